package com.t4l.io.remote;

/** A saved account on a remote site (FTP, WebDAV, cloud), kept in the preferences. */
public interface RemoteAccount extends Comparable, Cloneable {
	/**
	 * The name is what lists of accounts show.
	 */
	public String getName();

	public void setName(String name);

	public String getHost();

	public void setHost(String host);

	public String getUser();

	public void setUser(String user);

	public String getPassword();

	public void setPassword(String password);

	public int getPort();

	public void setPort(int port);

	public String getDefaultDir();

	public void setDefaultDir(String dir);

	public boolean getRememberPass();

	public void setRememberPass(boolean b);

	public int getTimeout();

	/**
	 * The timeout is in milliseconds.
	 */
	public void setTimeout(int millis);

	/** Removes the account from the preferences. */
	public void delete();

	/** Gives the account's settings to a remote connection. */
	public void putSettings(Remote remote);

	/**
	 * Declared public because Object.clone is protected.
	 */
	public Object clone();
}
