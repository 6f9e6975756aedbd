package com.t4l.net;

import java.io.File;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Hashtable;

/** A URL with a display name and a table of properties (as a media server lists them). */
public class ExtendedURL implements Serializable {
	private static final long serialVersionUID = 1L;

	private final URL url;
	private String name;
	private final Hashtable<String, Object> properties = new Hashtable<String, Object>();

	public ExtendedURL(URL url) {
		this.url = url;
	}

	/** @throws IllegalArgumentException when s is not a valid URL. */
	public ExtendedURL(String s) {
		this(toURL(s));
	}

	private static URL toURL(String s) {
		try {
			return new URL(s);
		} catch (MalformedURLException e) {
			// Unchecked, because the constructor chains to this(...) and cannot catch it there.
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public ExtendedURL(ExtendedURL e) {
		this.url = e.url;
		this.name = e.name;
		// Copies the table, so later puts on either object do not affect the other; the values
		// themselves are shared.
		this.properties.putAll(e.properties);
	}

	public URL getURL() {
		return url;
	}

	/** Returns null when the URL is not a valid URI. */
	public AuthenticatingURL getAuthenticatingURL() {
		try {
			return new AuthenticatingURL(url);
		} catch (URISyntaxException e) {
			return null;
		}
	}

	public String getHost() {
		return url.getHost();
	}

	public String getFile() {
		return url.getFile();
	}

	/** The last part of the URL's path, decoded. */
	public String getFileName() {
		String path = url.getPath();
		if (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		// With no slash, lastIndexOf is -1 and the whole path is kept.
		path = path.substring(path.lastIndexOf('/') + 1);
		try {
			// Decoding also turns + into a space.
			return URLDecoder.decode(path, "UTF-8");
		} catch (Exception e) {
			return path;
		}
	}

	/** The local file this URL names, or null when it is not a file URL. */
	public File createFile() {
		if (!"file".equals(url.getProtocol()))
			return null;
		try {
			return new File(url.toURI());
		} catch (Exception e) {
			// Falls back to the URL's path as written, without decoding.
			return new File(url.getPath());
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object get(String key) {
		return properties.get(key);
	}

	/** A null value removes the key. */
	public void put(String key, Object value) {
		if (value == null)
			properties.remove(key);
		else
			properties.put(key, value);
	}

	public String toString() {
		return url.toString();
	}

	public boolean equals(Object obj) {
		// Only the URL text is compared; the name and properties are ignored.
		return (obj instanceof ExtendedURL) && ((ExtendedURL) obj).url.toString().equals(url.toString());
	}

	public int hashCode() {
		return url.toString().hashCode();
	}
}
