package com.obberex.swing.io;

import java.awt.Frame;

import com.obberex.plaf.OpenLocationPaneUI;

/** A pane to choose one or several existing locations to open. */
public class OpenLocationPane extends LocationPane {
	private static final long serialVersionUID = 1L;

	public OpenLocationPane(LocationHistory locationHistory, IOSelectionModel selectionModel, GraphicCache graphicCache) {
		super(locationHistory, selectionModel, graphicCache);
	}

	/** Shows the files with this suffix (all files when it is null or empty) and directories. */
	public OpenLocationPane(String suffix) {
		// An empty array rather than null, so the array constructor sets no filter and every file
		// shows. Selection is single.
		this((suffix == null || suffix.length() == 0) ? new String[0] : new String[] { suffix }, false);
	}

	public OpenLocationPane(String[] suffixes, boolean multipleSelection) {
		// Each pane made this way gets its own history, selection model and cache.
		super(new LocationHistory(), new IOSelectionModel(multipleSelection), new GraphicCache());
		if (suffixes != null && suffixes.length > 0)
			setFilter(new SuffixFilter(suffixes));
	}

	/** Keeps directories and the locations whose name ends with one of the suffixes. */
	static class SuffixFilter implements IOLocationFilter {
		final String[] suffixes;

		SuffixFilter(String[] suffixes) {
			this.suffixes = new String[suffixes.length];
			for (int i = 0; i < suffixes.length; i++) {
				// Suffixes are lowercased and lose one leading dot, so ".PNG" and "png" both
				// become "png". The filter lowercases names too, which makes matching
				// case-insensitive.
				String s = suffixes[i].toLowerCase();
				this.suffixes[i] = s.startsWith(".") ? s.substring(1) : s;
			}
		}

		public IOLocation filter(IOLocation loc) {
			if (loc.isDirectory())
				return loc;
			String name = loc.getName();
			// A location without a name is dropped.
			if (name == null)
				return null;
			name = name.toLowerCase();
			for (int i = 0; i < suffixes.length; i++) {
				// The dot is put back before matching, so "png" keeps "a.PNG" but not "a.apng".
				if (name.endsWith("." + suffixes[i]))
					return loc;
			}
			return null;
		}
	}

	public OpenLocationPaneUI getUI() {
		// The cast holds only while the installed UI is an OpenLocationPaneUI.
		return (OpenLocationPaneUI) ui;
	}

	public void setUI(OpenLocationPaneUI ui) {
		super.setUI(ui);
	}

	/** The selected locations, or an empty array when the dialog was cancelled. */
	public IOLocation[] showDialog(Frame parent, String title) {
		if (!showDialogAndWait(parent, title))
			return new IOLocation[0];
		return getSelectionModel().getSelection();
	}
}
