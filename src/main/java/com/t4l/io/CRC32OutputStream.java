package com.t4l.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;

/** Passes data on to another stream and keeps a CRC32 of it. */
public class CRC32OutputStream extends FilterOutputStream {
	private final CRC32 crc = new CRC32();

	public CRC32OutputStream(OutputStream out) {
		super(out);
	}

	public void write(int b) throws IOException {
		out.write(b);
		crc.update(b);
	}

	/**
	 * Overridden because FilterOutputStream's version passes the bytes one at a time through
	 * write(int).
	 */
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
		crc.update(b, off, len);
	}

	public long getChecksum() {
		return crc.getValue();
	}
}
