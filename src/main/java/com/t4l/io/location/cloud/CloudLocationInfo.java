package com.t4l.io.location.cloud;

/** Where a cloud account's server is: scheme, host, port, and the socket timeout. */
public class CloudLocationInfo {
	private final String scheme;
	private final String host;
	private final int port;
	private final int timeout;

	/**
	 * Values are stored as given, unchecked, so a port or timeout of zero passes through.
	 */
	public CloudLocationInfo(String scheme, String host, int port, int timeout) {
		this.scheme = scheme;
		this.host = host;
		this.port = port;
		this.timeout = timeout;
	}

	public String getScheme() {
		return scheme;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public int getTimeout() {
		return timeout;
	}
}
