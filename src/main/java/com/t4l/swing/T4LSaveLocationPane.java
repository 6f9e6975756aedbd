/*
 * Save pane that can replace its own chooser with the platform file browser. When the installed UI
 * is a NovelSavePaneUI and the roaming preference under the given key (or "saveDialog.type") reads
 * "os", the location comes from that UI's browser; any other case uses the inherited dialog.
 */
package com.t4l.swing;

import com.obberex.plaf.SaveLocationPaneUI;
import com.obberex.swing.io.GraphicCache;
import com.obberex.swing.io.IOLocation;
import com.obberex.swing.io.IOSelectionModel;
import com.obberex.swing.io.LocationHistory;
import com.obberex.swing.io.SaveLocationPane;
import com.t4l.io.location.FileLocation;
import com.t4l.io.novel.NovelSavePaneUI;
import com.t4l.prefs.PreferenceManager;

import java.awt.Frame;
import java.io.File;

/**
 * This LocationPane extends SaveLocationPane so that, when the UI is a
 * <code>NovelSavePaneUI</code> and the dialog type preference is "os",
 * the OS file browser is shown instead of the custom dialog.
 *
 */
public class T4LSaveLocationPane extends SaveLocationPane {
	private static final long serialVersionUID = 1L;

	public IOLocation showDialog(final String preferenceKey, final Frame parent, final String dialogTitle) {
		final SaveLocationPaneUI ui = getUI();
		if(ui instanceof NovelSavePaneUI) {
			final String key;
			if(preferenceKey==null) key = "saveDialog.type";
			else key = preferenceKey;
			final NovelSavePaneUI n = (NovelSavePaneUI)ui;
			// A missing preference reads as "custom", so only a stored "os" selects the platform
			// browser.
			final String type = PreferenceManager.roaming.getString(key, "custom");
			if("os".equals(type)) {
				final File file = n.getBrowsedFile(parent);
				// Cancelling the OS browser returns null; a chosen file is wrapped in a
				// FileLocation.
				if(file==null) return null;
				return new FileLocation(file);
			}
		}
		return super.showDialog(parent, dialogTitle);
	}
	@Override
	public IOLocation showDialog(final Frame parent, final String dialogTitle) {
		return showDialog(null, parent, dialogTitle);
	}
	
	public T4LSaveLocationPane(final LocationHistory locationHistory, final IOSelectionModel selectionModel, final GraphicCache graphicCache) {
		super(locationHistory, selectionModel, graphicCache);
	}

	public T4LSaveLocationPane(final String suffix) {
		super(suffix);
	}
}
