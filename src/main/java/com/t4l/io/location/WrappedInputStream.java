package com.t4l.io.location;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.HttpMethod;

/** The body of an HTTP response; closing it releases the method's connection. */
public class WrappedInputStream extends FilterInputStream {
	private final HttpMethod method;

	public WrappedInputStream(HttpMethod method, InputStream in) {
		super(in);
		this.method = method;
	}

	public void close() throws IOException {
		try {
			super.close();
		} finally {
			// In finally, so the connection is released even when closing the stream throws.
			method.releaseConnection();
		}
	}
}
