package com.t4l.net;

/** Sets up the proxy the network code goes through. */
public class Proxy {
	private static boolean initialized = false;

	/** Lets the JVM use the system's proxy settings, unless a proxy host is set explicitly. */
	public static synchronized void initialize() {
		if (initialized)
			return;
		initialized = true;
		// An explicitly set proxy host takes precedence; system proxies are enabled only when none
		// is set.
		if (System.getProperty("http.proxyHost") == null)
			System.setProperty("java.net.useSystemProxies", "true");
	}
}
