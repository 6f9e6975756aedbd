package com.t4l.io.novel;

/** The kinds of file dialog the library panel of a file dialog is made for. */
public class NovelFileChooser {
	/**
	 * Plain int codes: 0 opens, 1 saves.
	 */
	public static final int OPEN_DIALOG = 0;
	public static final int SAVE_DIALOG = 1;
}
