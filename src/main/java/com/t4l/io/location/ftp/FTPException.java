package com.t4l.io.location.ftp;

import java.io.IOException;

/** An FTP command failed: the server's reply, or the error of the connection. */
public class FTPException extends IOException {
	private static final long serialVersionUID = 1L;

	public FTPException(String reply) {
		super(reply);
	}

	public FTPException(Throwable cause) {
		super(cause == null ? null : cause.getMessage(), cause);
	}
}
