/*
 * Wraps an input stream and passes its bytes through unchanged, except that an 'O' as the very
 * first byte is returned as 'P'. read counts the bytes consumed by every read and skip, and reset
 * restores it when marks are supported, so only stream position 0 is altered. This reverses the
 * first-byte change made by XMLZipOutputStream.
 */
package com.t4l.xml;

import java.io.IOException;
import java.io.InputStream;

public class XMLZipInputStream extends InputStream {
	int read = 0;
	int lastMarkedRead = 0;
	InputStream in;
	public XMLZipInputStream(InputStream in) {
		this.in = in;
	}
	@Override
	public int available() throws IOException {
		return in.available();
	}
	@Override
	public void close() throws IOException {
		in.close();
	}
	@Override
	public synchronized void mark(int readlimit) {
		in.mark(readlimit);
		lastMarkedRead = read;
	}
	@Override
	public boolean markSupported() {
		return in.markSupported();
	}
	@Override
	public int read() throws IOException {
		if(read == 0) {
			int i = in.read();
			if(i!=-1) {
				read++; 
			} 
			if(i==(byte)'O') {
				return (byte)'P';
			}
			return i;
		} else {
			int i = in.read();
			if(i!=-1) {
				read++; 
			} 
			return i;
		}
	}
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int oldRead = read;
		int i = in.read(b,off,len); 
		if(i!=-1) { 
			read+=i;
		}
		// Compared with the count from before this read, so only a read that starts at position 0
		// changes b[off]; adding 1 turns 'O' into 'P'.
		if(oldRead == 0 && i>=1 && (char)(b[off])=='O') {
			b[off]+=1;
		}
		return i;
	}
	@Override
	public int read(byte[] b) throws IOException {
		int oldRead = read;
		int i = in.read(b);
		if(i!=-1) { 
			read+=i;
		}
		if(oldRead == 0 && i>=1 && (char)(b[0])=='O') {
			b[0]+=1;
		}
		return i;
	}
	@Override
	public synchronized void reset() throws IOException {
		if(markSupported()) {
			read = lastMarkedRead;
		}
		in.reset();
	}
	@Override
	public long skip(long n) throws IOException {
		long l = in.skip(n); 
		read += l;
		return l;
	}
}
