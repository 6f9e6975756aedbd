/*
 * Wraps the URLConnection opened from an AuthenticatingURL. When the URL carries user info, the
 * constructor decodes it and adds a Basic Authorization header before anything is sent. The input
 * stream is opened once and cached until close. disconnect also drops an HTTP connection.
 */
package com.t4l.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Base64;

/** A connection to an {@link AuthenticatingURL}; sends the URL's user info as basic authentication. */
public class AuthenticatingURLConnection {
	private final AuthenticatingURL url;
	private final URLConnection connection;
	private InputStream in;

	AuthenticatingURLConnection(AuthenticatingURL url) throws IOException {
		this.url = url;
		connection = url.getURL().openConnection();
		String userInfo = url.getURL().getUserInfo();
		if (userInfo != null && userInfo.length() > 0) {
			// The user info is percent-decoded before encoding, so "user:p%40ss" is sent as the
			// Base64 of "user:p@ss".
			String s = URLDecoder.decode(userInfo, "UTF-8");
			connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(s.getBytes("UTF-8")));
		}
	}

	public AuthenticatingURL getURL() {
		return url;
	}

	public void connect() throws IOException {
		connection.connect();
	}

	/** The HTTP status code, or 200 for a connection that is not HTTP and could be opened. */
	public int getStatus() throws IOException {
		if (connection instanceof HttpURLConnection)
			return ((HttpURLConnection) connection).getResponseCode();
		// For other protocols, connect throws an IOException when the resource cannot be opened,
		// so reaching the next line means success.
		connection.connect();
		return 200;
	}

	public long getContentLength() {
		return connection.getContentLengthLong();
	}

	public String getContentType() {
		return connection.getContentType();
	}

	public synchronized InputStream getInputStream() throws IOException {
		// Repeated calls share one stream. After close, the next call asks the same connection
		// again.
		if (in == null)
			in = connection.getInputStream();
		return in;
	}

	public synchronized void close() throws IOException {
		if (in != null) {
			in.close();
			in = null;
		}
	}

	public void disconnect() {
		// A failure to close is ignored so that the HTTP connection is still disconnected.
		try {
			close();
		} catch (IOException e) {
		}
		if (connection instanceof HttpURLConnection)
			((HttpURLConnection) connection).disconnect();
	}
}
