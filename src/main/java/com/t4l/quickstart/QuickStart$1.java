/*
 * Declares an empty package-private class that has no members.
 */
package com.t4l.quickstart;

class QuickStart$1 {
}
