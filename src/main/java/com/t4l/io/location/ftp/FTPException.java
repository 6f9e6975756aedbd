package com.t4l.io.location.ftp;

import java.io.IOException;

/** An FTP command failed: the server's reply, or the error of the connection. */
public class FTPException extends IOException {
	private static final long serialVersionUID = 1L;

	private final int replyCode;

	public FTPException(String reply) {
		super(reply);
		// -1 means there is no server reply code.
		replyCode = -1;
	}

	/** @param replyCode the server's reply code. */
	public FTPException(int replyCode) {
		super("FTP server reply " + replyCode);
		this.replyCode = replyCode;
	}

	/** The server's reply code, or -1. */
	public int getReplyCode() {
		return replyCode;
	}

	public FTPException(Throwable cause) {
		// A null cause gives a null message. Otherwise the cause's message is reused and the cause
		// kept for its stack trace.
		super(cause == null ? null : cause.getMessage(), cause);
		replyCode = -1;
	}
}
