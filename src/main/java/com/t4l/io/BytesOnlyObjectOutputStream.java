package com.t4l.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * An ObjectOutputStream whose data must not refer to local files: objects written to it keep their
 * resources as bytes (for a stream that leaves this machine).
 */
public class BytesOnlyObjectOutputStream extends ObjectOutputStream {
	/**
	 * Behaves as a plain ObjectOutputStream; only its type sets it apart.
	 */
	public BytesOnlyObjectOutputStream(OutputStream out) throws IOException {
		super(out);
	}
}
