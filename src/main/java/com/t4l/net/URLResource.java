/*
 * Wraps a URL as a serializable value, and equals and hashCode both compare the URL's string form.
 * A null URL therefore matches another null URL and reads as the text "null".
 */
package com.t4l.net;

import java.io.Serializable;
import java.net.URL;

/** A document value that refers to a resource by its URL. */
public class URLResource implements Serializable {
	private static final long serialVersionUID = 1L;

	private final URL url;

	public URLResource(URL url) {
		this.url = url;
	}

	public URL getURL() {
		return url;
	}

	public String toString() {
		return String.valueOf(url);
	}

	public boolean equals(Object obj) {
		return (obj instanceof URLResource) && String.valueOf(((URLResource) obj).url).equals(String.valueOf(url));
	}

	public int hashCode() {
		return String.valueOf(url).hashCode();
	}
}
