package com.obberex.io;

import java.io.OutputStream;

/** An OutputStream that discards its data, counting the bytes written. */
public class NullOutputStream extends OutputStream {
	/**
	 * The total number of bytes written since creation.
	 */
	private long size = 0;

	public void write(int b) {
		size++;
	}

	/**
	 * Counts len at once instead of one byte at a time.
	 */
	public void write(byte[] b, int off, int len) {
		size += len;
	}

	public long getSize() {
		return size;
	}
}
