package com.t4l.doc;

import java.io.File;

/**
 * Opens documents handed to the program, by the system or from a recent documents menu.
 */
public interface DocumentOpener {
	/** File names the system leaves in folders that are never opened as documents. */
	public static final String[] ignorableNames = new String[] { ".DS_Store", "Thumbs.db", "desktop.ini", "Icon\r",
			".localized" };

	/**
	 * The name "Icon\r" in ignorableNames includes the trailing carriage return as part of the
	 * name.
	 */
	public void openDocument(File file);
}
