/*
 * Passes bytes through to another stream, but writes a leading 'P' as 'O' unless the debugger's
 * ZIP mask is set. written counts the bytes sent so far, so only the first byte is touched.
 */
package com.t4l.xml;

import com.t4l.debug.Debugger;

import java.io.IOException;
import java.io.OutputStream;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class XMLZipOutputStream extends OutputStream {
	
	int written = 0;
	OutputStream out;
	public XMLZipOutputStream(OutputStream out) {
		this.out = out;
	}

	@Override
	public void close() throws IOException {
		out.close();
	}

	@Override
	public void flush() throws IOException {
		out.flush();
	}
	
	/**
	 * A static listener keeps this current, so toggling the mask also affects streams that are
	 * already open.
	 */
	private static boolean changeOutput = Debugger.getMask(Debugger.Mask.ZIP);
	static {
		Debugger.addStaticChangeListener(new ChangeListener(){
			public void stateChanged(ChangeEvent e) {
				changeOutput = Debugger.getMask(Debugger.Mask.ZIP);
			}
		});
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// The array forms change the caller's buffer in place.
		if(!changeOutput) {
			if(written == 0) {
				if(b[off]=='P') {
					b[off] = 'O'; 
				}
			}
		}
		out.write(b, off, len);
		written+=len;
	}
	@Override
	public void write(byte[] b) throws IOException {
		if(!changeOutput && written == 0 && b.length>=1 && b[0]=='P') {
			b[0] = 'O'; 
		}
		out.write(b);
		written+=b.length;
	}
	@Override
	public void write(int b) throws IOException {
		if(!changeOutput && written == 0 && b=='P') {
			out.write('O'); 
			written++;
		} else {
			out.write(b);
			written ++;
		}
	}

}
