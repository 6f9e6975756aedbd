package com.t4l.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * A URL that is opened through an {@link AuthenticatingURLConnection}, which carries the user
 * name and password written in the URL (user:password@host) as basic authentication.
 */
public class AuthenticatingURL {
	private final URL url;
	private final URI uri;

	public AuthenticatingURL(String s) throws MalformedURLException, URISyntaxException {
		this(new URL(s));
	}

	public AuthenticatingURL(URL url) throws URISyntaxException {
		this.url = url;
		this.uri = toURI(url);
	}

	private static URI toURI(URL url) throws URISyntaxException {
		try {
			// URL.toURI rejects characters such as spaces; the multi-argument URI constructor
			// quotes them instead.
			return url.toURI();
		} catch (URISyntaxException e) {
			// unescaped characters (spaces ...) in the path
			return new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
		}
	}

	/** Returns null when the URI is not a valid URL. */
	public static AuthenticatingURL create(URI uri) {
		try {
			return new AuthenticatingURL(uri.toURL());
		} catch (Exception e) {
			return null;
		}
	}

	public URL getURL() {
		return url;
	}

	public URI getURI() {
		return uri;
	}

	public String getFile() {
		return url.getFile();
	}

	public String getPath() {
		return url.getPath();
	}

	public String getHost() {
		return url.getHost();
	}

	public String getProtocol() {
		return url.getProtocol();
	}

	public AuthenticatingURLConnection openConnection() throws IOException {
		// Each call makes a new connection, whose constructor already opens the underlying
		// URLConnection.
		return new AuthenticatingURLConnection(this);
	}

	public InputStream openStream() throws IOException {
		AuthenticatingURLConnection c = openConnection();
		return c.getInputStream();
	}

	public String toString() {
		return url.toString();
	}

	public boolean equals(Object obj) {
		// Compares the URL text instead of using URL.equals, which can resolve host names.
		return (obj instanceof AuthenticatingURL) && ((AuthenticatingURL) obj).url.toString().equals(url.toString());
	}

	public int hashCode() {
		return url.toString().hashCode();
	}
}
