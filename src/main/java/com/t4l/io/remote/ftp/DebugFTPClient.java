package com.t4l.io.remote.ftp;

import java.io.PrintWriter;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTPClient;

import com.t4l.debug.Debugger;

/**
 * An FTP client that prints the commands and replies to the console while debugging. It takes
 * the settings (timeouts, encoding) of the client given.
 */
public class DebugFTPClient extends FTPClient {
	public DebugFTPClient(FTPClient settings) {
		super();
		// Copies only the default timeout and control encoding from the given client.
		setDefaultTimeout(settings.getDefaultTimeout());
		setControlEncoding(settings.getControlEncoding());
		if (Debugger.isDebugging())
			addProtocolCommandListener(new PrintCommandListener(new PrintWriter(System.out), true));
	}
}
