package com.t4l.error;

import java.io.PrintStream;

/**
 * Wraps System.out or System.err; everything printed passes on to the wrapped stream.
 */
public class ErrorFilter extends PrintStream {
	public ErrorFilter(PrintStream out) {
		// With auto-flush on, println and newline writes reach the wrapped stream at once.
		super(out, true);
	}
}
