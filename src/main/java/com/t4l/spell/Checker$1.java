/*
 * Declares an empty package-private class in the spell package, with no members.
 */
package com.t4l.spell;

class Checker$1 {
}
