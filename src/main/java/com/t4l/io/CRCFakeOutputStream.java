package com.t4l.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;

/**
 * An OutputStream that doesn't collect output data, but performs a CRC on
 * whatever is sent to it.
 */
public class CRCFakeOutputStream extends OutputStream {
	/**
	 * The running CRC32 of every byte accepted while open; nothing else is stored.
	 */
	CRC32 checksum;
	boolean closed = false;
	int size = 0;

	// ================================================================
	/** Create a new CRCFakeOutputStream. */
	public CRCFakeOutputStream() {
		this.checksum = new CRC32();
	}

	// ================================================================
	/** Reset the fake output stream. */
	public synchronized void reset() {
		this.checksum.reset();
		this.size = 0;
	}

	// ================================================================
	/** Get the size of data sent to the stream so far. */
	public int size() {
		return this.size;
	}

	/** Print debug information for the CRCFakeOutputStream. */
	public String toString() {
		return "CRCFakeOutputStream[" + "size=" + size + " crc="
				+ this.checksum + "]";
	}

	// ================================================================
	/** Get the value of the CRC on the data sent to the stream. */
	public long getChecksum() {
		return this.checksum.getValue();
	}

	// ================================================================
	/** Mark the stream as closed; later writes are ignored. */
	public void close() throws IOException {
		// Only sets a flag, so checksum and size stay readable after close, and reset() does not
		// reopen the stream.
		this.closed = true;
	}

	/**
	 * Pump buffer to the CRC checker.
	 * 
	 * @param b
	 *            the buffer to write to the stream.
	 * @param offset
	 *            the offset in the buffer.
	 * @param length
	 *            the number of bytes in the buffer.
	 */
	public void write(byte[] b, int offset, int length) {
		// This overload is not synchronized, unlike the other two writes. Length is added to size
		// as given, so a count past the int range wraps negative.
		if (!this.closed) {
			this.checksum.update(b, offset, length);
			this.size += length;
		}
	}

	/**
	 * Pump buffer to the CRC checker.
	 * 
	 * @param b
	 *            the buffer of bytes to write.
	 */
	public synchronized void write(byte[] b) throws IOException {
		if (!this.closed) {
			this.checksum.update(b);
			// A null array fails on update before size changes.
			this.size += b.length;
		}
	}

	/**
	 * Update the checksum one byte at a time. This "overrides"
	 * java.io.OutputStream.write(int).
	 * 
	 * @param b
	 *            the byte to write.
	 */
	public synchronized void write(int b) {
		if (!this.closed) {
			// CRC32.update(int) uses only the low eight bits of b.
			this.checksum.update(b);
			this.size++;
		}
	}

}
