package com.t4l.online;

/** What a successful login returns. */
public class OnlineAppSession {
	/**
	 * Final: a session always stands for the user it was made with.
	 */
	private final User user;

	public OnlineAppSession(User user) {
		this.user = user;
	}

	public User getUser() {
		return user;
	}
}
