package com.t4l.io.location;

/** Hears the commands a remote location sends and the replies it gets. */
public interface IOLocationListener {
	/**
	 * Gets the text of each command sent to the remote location.
	 */
	public void logCommand(String command);

	public void logReply(String reply);
}
