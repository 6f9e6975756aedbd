package com.t4l.doc;

import java.awt.Desktop;
import java.io.File;
import java.util.List;

/**
 * Passes the files the system asks the program to open to a DocumentOpener. This needs a desktop
 * that delivers open-file events; elsewhere the constructor fails.
 */
class Mac141DocumentHandler {
	final DocumentOpener opener;

	Mac141DocumentHandler(final DocumentOpener documentOpener) {
		// Support is checked before registering the handler, since setOpenFileHandler throws where
		// open-file events are unsupported.
		if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.APP_OPEN_FILE))
			throw new UnsupportedOperationException("Open-file events are not available here.");
		opener = documentOpener;
		Desktop.getDesktop().setOpenFileHandler(e -> {
			List<File> files = e.getFiles();
			// Each file is passed on in the event's order, with one call per file.
			for (File file : files)
				opener.openDocument(file);
		});
	}
}
