package com.t4l.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;

import com.t4l.net.HttpClientFactory;
import com.t4l.online.URLVariables;

/** Posts requests of an online application to its host, naming the application in the user agent. */
public class HTTPrequestPoster {
	private final String appName;
	private final String appVersion;
	private final String host;

	public HTTPrequestPoster(String appName, String appVersion, String host) {
		this.appName = appName;
		this.appVersion = appVersion;
		this.host = host;
	}

	public String getHost() {
		return host;
	}

	/** Posts the variables to the URL and copies the response body to out. */
	public void postData(URLVariables vars, URL url, OutputStream out) throws IOException {
		HttpClient client = HttpClientFactory.getClient();
		PostMethod post = new PostMethod(url.toString());
		// Sent as "<appName>/<appVersion>".
		post.setRequestHeader("User-Agent", appName + "/" + appVersion);
		try {
			post.setRequestEntity(vars.toRequestEntity());
			int status = client.executeMethod(post);
			// Every status other than 200, including other 2xx codes and redirects, fails.
			if (status != 200)
				throw new IOException("Server Error: \"" + status + "\" from " + url);
			InputStream in = post.getResponseBodyAsStream();
			if (in != null) {
				try {
					MiscIO.readInputStream(out, in, null, -1);
				} finally {
					in.close();
				}
			}
		} finally {
			// Released in every case, so HttpClient can reuse the connection.
			post.releaseConnection();
		}
	}

	/** Copies all the characters of the reader to the writer. */
	public static void pipe(Reader in, Writer out) throws IOException {
		char[] buf = new char[4096];
		int k;
		while ((k = in.read(buf)) != -1)
			out.write(buf, 0, k);
		// Flushed but not closed; the caller still owns both streams.
		out.flush();
	}
}
