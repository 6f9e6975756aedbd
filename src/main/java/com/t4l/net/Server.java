package com.t4l.net;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * A web server whose availability is tested once (in a background thread) on first use.
 * Status: 0 not tested, 1 testing, 2 available, 3 not available, 4 error (bad address).
 */
public class Server {
	public static final int NOT_TESTED = 0;
	public static final int TESTING = 1;
	public static final int AVAILABLE = 2;
	public static final int UNAVAILABLE = 3;
	public static final int ERROR = 4;

	private final String name;
	private String url;
	private int status = NOT_TESTED;
	private int statusCode = -1;
	private Thread thread;

	public Server(String name, String url) {
		this.name = name;
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public String getURL() {
		return url;
	}

	private synchronized void test() {
		// Tests once; only reset() puts the status back to not tested.
		if (status != NOT_TESTED)
			return;
		status = TESTING;
		thread = new Thread("Testing " + name) {
			public void run() {
				int s;
				int code = -1;
				try {
					URLConnection c = new URL(url).openConnection();
					// Ten-second limits, so an unreachable server ends as unavailable instead of
					// staying in testing.
					c.setConnectTimeout(10000);
					c.setReadTimeout(10000);
					if (c instanceof HttpURLConnection) {
						code = ((HttpURLConnection) c).getResponseCode();
						((HttpURLConnection) c).disconnect();
						// Success and redirect codes, 200 to 399, count as available.
						s = (code >= 200 && code < 400) ? AVAILABLE : UNAVAILABLE;
					} else {
						c.getInputStream().close();
						s = AVAILABLE;
					}
				} catch (java.net.MalformedURLException e) {
					s = ERROR;
				} catch (Exception e) {
					s = UNAVAILABLE;
				}
				// The result is stored under the lock, and callers waiting in isAvailable are
				// woken.
				synchronized (Server.this) {
					status = s;
					statusCode = code;
					Server.this.notifyAll();
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	/** Waits for the test to end; true if the server answered. */
	public synchronized boolean isAvailable() {
		test();
		while (status == TESTING) {
			try {
				// wait releases the lock, so the test thread can store its result.
				wait();
			} catch (InterruptedException e) {
				// An interrupt gives false while the test keeps running.
				return false;
			}
		}
		return status == AVAILABLE;
	}

	/** Starts the test if needed and returns the current status without waiting. */
	public synchronized int getStatus() {
		test();
		return status;
	}

	public synchronized int getStatusCode() {
		return statusCode;
	}

	public synchronized boolean isTested() {
		return status == AVAILABLE || status == UNAVAILABLE || status == ERROR;
	}

	public synchronized void reset() {
		// A test in progress is not reset; its result still lands when it ends.
		if (status != TESTING)
			status = NOT_TESTED;
	}

	public synchronized void reset(String newURL) {
		url = newURL;
		reset();
	}
}
