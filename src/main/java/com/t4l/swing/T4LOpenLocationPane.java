/*
 * Open pane that can replace its own chooser with the platform file browser. When the installed UI
 * is a NovelOpenPaneUI and the roaming preference under the given key (or "openDialog.type") reads
 * "os", the file comes from that UI's browser; any other case falls back to the inherited dialog.
 */
package com.t4l.swing;

import com.obberex.plaf.OpenLocationPaneUI;
import com.obberex.swing.io.GraphicCache;
import com.obberex.swing.io.IOLocation;
import com.obberex.swing.io.IOSelectionModel;
import com.obberex.swing.io.LocationHistory;
import com.obberex.swing.io.OpenLocationPane;
import com.t4l.io.location.FileLocation;
import com.t4l.io.novel.NovelOpenPaneUI;
import com.t4l.prefs.PreferenceManager;

import java.awt.Frame;
import java.io.File;

/**
 * This LocationPane extends OpenLocationPane so that, when the UI is a
 * <code>NovelOpenPaneUI</code> and the dialog type preference is "os",
 * the OS file browser is shown instead of the custom dialog.
 *
 */
public class T4LOpenLocationPane extends OpenLocationPane {
	private static final long serialVersionUID = 1L;

	public IOLocation[] showDialog(final String preferenceKey, final Frame parent, final String dialogTitle) {
		final OpenLocationPaneUI ui = getUI();
		if(ui instanceof NovelOpenPaneUI) {
			final String key;
			if(preferenceKey==null) key = "openDialog.type";
			else key = preferenceKey;
			final NovelOpenPaneUI n = (NovelOpenPaneUI)ui;
			// A missing preference reads as "custom", so the OS browser is used only when "os" is
			// stored.
			final String type = PreferenceManager.roaming.getString(key, "custom");
			if("os".equals(type)) {
				final File file = n.getBrowsedFile(parent);
				// Cancelling gives an empty array, not null; a chosen file gives a one-element
				// array.
				if(file==null) return new IOLocation[0];
				return new FileLocation[] { new FileLocation(file) };
			}
		}
		return super.showDialog(parent, dialogTitle);
	}
	
	/**
	 * Sends callers of the inherited two-argument form through the preference check with the
	 * default key.
	 */
	public IOLocation[] showDialog(Frame parent, String dialogTitle) {
		return showDialog(null, parent, dialogTitle);
	}

	public T4LOpenLocationPane(LocationHistory directoryStack, IOSelectionModel selectionModel, GraphicCache graphicCache) {
		super(directoryStack, selectionModel, graphicCache);
	}

	public T4LOpenLocationPane(String suffix) {
		super(suffix);
	}

	public T4LOpenLocationPane(String[] suffixes, boolean multipleSelection) {
		super(suffixes, multipleSelection);
	}

}
