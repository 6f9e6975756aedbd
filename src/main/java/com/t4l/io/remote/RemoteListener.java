package com.t4l.io.remote;

/** Hears what a remote connection sends and receives. */
public interface RemoteListener {
	public void logCommand(String command);

	public void logReply(String reply);

	/** The count of bytes moved so far. */
	public void bytesTransferred(long count);

	/** The count of bytes moved so far, of the total of the transfer. */
	public void bytesTransferred(long count, long total);
}
