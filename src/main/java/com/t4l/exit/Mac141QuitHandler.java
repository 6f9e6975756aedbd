package com.t4l.exit;

import com.t4l.OSTricks;

import java.awt.Desktop;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitHandler;
import java.awt.desktop.QuitResponse;

/**
 * Passes the Mac's Quit command (from the application menu) to an ExitHandler.
 * Making one fails where there is no such command.
 */
public class Mac141QuitHandler {
	public Mac141QuitHandler(final ExitHandler h) {
		// Checked first, so setQuitHandler is only called where the quit action is supported;
		// otherwise this throws UnsupportedOperationException for the caller to catch.
		if (!OSTricks.usingMac || !Desktop.isDesktopSupported()
				|| !Desktop.getDesktop().isSupported(Desktop.Action.APP_QUIT_HANDLER))
			throw new UnsupportedOperationException("no application quit command");
		Desktop.getDesktop().setQuitHandler(new QuitHandler() {
			public void handleQuitRequestWith(QuitEvent e, QuitResponse response) {
				// The handler quits the program itself if it may, so the system must not.
				response.cancelQuit();
				h.exit();
			}
		});
	}
}
