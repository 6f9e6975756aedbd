package com.t4l.io;

import java.io.OutputStream;
import java.io.PrintStream;

/** A PrintStream that discards everything written to it. */
public class NullPrintStream extends PrintStream {
	public NullPrintStream() {
		super(new OutputStream() {
			public void write(int b) {
			}

			// Overriding the array write as well keeps bulk writes from going byte by byte.
			public void write(byte[] b, int off, int len) {
			}
		});
	}
}
