package com.t4l.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/** Writes the data a URL points to as a resource. */
public class URLResourceWriter implements ResourceWriter {
	protected final URL url;

	public URLResourceWriter(URL url) {
		this.url = url;
	}

	public void outputResource(OutputStream out) throws IOException {
		// Opens a new stream on every call, so comparing and then storing reads the URL twice.
		try (InputStream in = url.openStream()) {
			MiscIO.readInputStream(out, in, null, -1);
		}
	}

	public boolean isComparable() {
		return true;
	}
}
