package com.obberex.swing.io;

import java.awt.Frame;
import java.io.IOException;

import javax.swing.JComponent;

import com.obberex.plaf.SaveLocationPaneUI;

/** A pane to choose the name and folder to save a file (or a folder) to. */
public class SaveLocationPane extends LocationPane {
	private static final long serialVersionUID = 1L;

	private String suffix;
	private String saveName = "";
	private boolean directory = false;
	private JComponent accessory;

	public SaveLocationPane(LocationHistory locationHistory, IOSelectionModel selectionModel, GraphicCache graphicCache) {
		super(locationHistory, selectionModel, graphicCache);
	}

	public SaveLocationPane(String suffix) {
		// Single selection, since one location is saved.
		this(new LocationHistory(), new IOSelectionModel(false), new GraphicCache());
		setSuffix(suffix);
	}

	public SaveLocationPaneUI getUI() {
		return (SaveLocationPaneUI) ui;
	}

	public void setUI(SaveLocationPaneUI ui) {
		super.setUI(ui);
	}

	/** The suffix the saved name gets (without the dot), or null. */
	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String s) {
		// One leading dot is dropped, so ".txt" is stored as "txt". Null means no suffix.
		if (s != null && s.startsWith("."))
			s = s.substring(1);
		String old = suffix;
		suffix = s;
		// firePropertyChange sends no event when the old and new values are equal and non-null.
		firePropertyChange("suffix", old, s);
	}

	public String getSaveName() {
		return saveName;
	}

	public void setSaveName(String s) {
		String old = saveName;
		// Null is stored as "", so getSaveName never returns null and listeners see "" as the new
		// value.
		saveName = s == null ? "" : s;
		firePropertyChange("saveName", old, saveName);
	}

	/** Whether a folder (rather than a file) is being saved. */
	public boolean isDirectory() {
		return directory;
	}

	public void setDirectory(boolean b) {
		boolean old = directory;
		directory = b;
		firePropertyChange("directory", old, b);
	}

	public JComponent getAccessory() {
		return accessory;
	}

	public void setAccessory(JComponent c) {
		JComponent old = accessory;
		accessory = c;
		firePropertyChange("accessory", old, c);
	}

	/** The location to save to, or null when the dialog was cancelled. */
	public IOLocation showDialog(Frame parent, String title) {
		// A cancel gives null without asking the UI.
		if (!showDialogAndWait(parent, title))
			return null;
		try {
			// An IOException from the UI is printed and also gives null, so a caller cannot tell
			// it from a cancel.
			return getUI().getSaveLocation();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
