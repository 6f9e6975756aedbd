/*
 * Counts every byte read through it and folds those bytes into a CRC32. skip reads through the
 * same path, so skipped bytes are counted too. markSupported reports false, so callers won't reset
 * and reread bytes that were already counted.
 */
package com.t4l.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/** Counts the bytes read through it and keeps their CRC32. */
public class MeasuredInputStream extends FilterInputStream {
	private long bytesRead = 0;
	private final CRC32 checksum = new CRC32();

	public MeasuredInputStream(InputStream in) {
		super(in);
	}

	public long getBytesRead() {
		return bytesRead;
	}

	public Checksum getChecksum() {
		return checksum;
	}

	public int read() throws IOException {
		int b = in.read();
		if (b != -1) {
			bytesRead++;
			checksum.update(b);
		}
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int k = in.read(b, off, len);
		if (k > 0) {
			bytesRead += k;
			checksum.update(b, off, k);
		}
		return k;
	}

	public long skip(long n) throws IOException {
		// The buffer holds at most 8192 bytes: skip(10000) reads 8192, then 1808. A negative n
		// makes an empty buffer, skips nothing and returns 0.
		byte[] b = new byte[(int) Math.min(8192, Math.max(0, n))];
		long left = n;
		while (left > 0) {
			int k = read(b, 0, (int) Math.min(b.length, left));
			if (k < 0)
				break;
			left -= k;
		}
		return n - left;
	}

	public boolean markSupported() {
		return false;
	}
}
