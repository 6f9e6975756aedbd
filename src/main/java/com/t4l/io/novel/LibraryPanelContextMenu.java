package com.t4l.io.novel;

import java.awt.Point;

import com.t4l.swing.library.LibraryPanel;
import com.t4l.swing.library.LibraryPanelContextualMenu;
import com.t4l.swing.ResourceLabel;

/** The contextual menu of a library panel, made for the panel alone. */
public class LibraryPanelContextMenu extends LibraryPanelContextualMenu {
	private static final long serialVersionUID = 1L;

	public LibraryPanelContextMenu(LibraryPanel libraryPanel) {
		// The menu's owner frame is the one of the panel it serves.
		super(libraryPanel.getApplicationFrame(), libraryPanel);
	}

	/**
	 * Only hands the directory, label and point on to show.
	 */
	public void showContextualMenu(Object currentDirectory, ResourceLabel selectedLabel, Point loc) {
		show(currentDirectory, selectedLabel, loc);
	}
}
