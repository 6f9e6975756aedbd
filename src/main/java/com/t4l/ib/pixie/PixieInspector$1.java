/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.t4l.ib.pixie;

class PixieInspector$1 {}
