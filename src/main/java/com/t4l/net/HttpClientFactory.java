package com.t4l.net;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;

/** Creates the commons-httpclient clients, with the proxy that the system properties name. */
public class HttpClientFactory {
	/**
	 * One connection manager shared by every client, so connections are pooled across them.
	 */
	private static final MultiThreadedHttpConnectionManager manager = new MultiThreadedHttpConnectionManager();

	/** A startup job that sets up the proxy settings. */
	public static class ProxySettingsRunnable implements Runnable {
		public void run() {
			Proxy.initialize();
		}
	}

	public static HttpClient getClient() {
		// Runs only once; makes sure proxy setup is done before the proxy properties are read.
		Proxy.initialize();
		HttpClient client = new HttpClient(manager);
		String host = System.getProperty("http.proxyHost");
		if (host != null && host.length() > 0) {
			int port = 80;
			try {
				// An unparsable port leaves 80.
				port = Integer.parseInt(System.getProperty("http.proxyPort", "80"));
			} catch (NumberFormatException e) {
			}
			client.getHostConfiguration().setProxy(host, port);
		}
		return client;
	}
}
