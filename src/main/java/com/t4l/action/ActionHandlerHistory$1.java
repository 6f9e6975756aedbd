/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.t4l.action;

class ActionHandlerHistory$1 {}
