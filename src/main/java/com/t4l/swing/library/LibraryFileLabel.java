/*
 * A FileLabel for library entries that disables entries the panel cannot use and keeps a cached
 * tooltip. The constructor checks only non-container objects: a File must exist, be readable and,
 * unless it is a directory, pass the panel's suffix and filename checks, while a URL's file name
 * must pass the same two checks. Icon size follows the library view preference, and drag
 * permission depends on the underlying URL.
 */
package com.t4l.swing.library;

import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.io.BetterFile;
import com.t4l.io.MiscIO;
import com.t4l.net.ExtendedURL;
import com.t4l.prefs.general.LibraryViewPreference;
import com.t4l.swing.FileLabel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;

import javax.swing.ToolTipManager;

public class LibraryFileLabel extends FileLabel implements LibraryResourceLabel {
	Font nameFieldFont = new Font("Default", Font.PLAIN, 11);
	ResourceObject lo;
	String tooltip;
	int child_count = Integer.MIN_VALUE;

	public LibraryFileLabel(ResourceObject lo, LibraryPanel panel) {
		this.lo = lo;

		setFont(nameFieldFont);

		if (lo.isResourceContainer()) {
			return;
		}

		Object obj = lo.getObject();
		if (obj instanceof File) {
			File f = BetterFile.getBetterFile((File) obj);
			// The lowercased absolute path supplies the suffix and is also the name handed to the
			// filter, with the parent directory as the filter's directory argument.
			String fileName = f.getAbsolutePath().toLowerCase();
			String suffix = MiscIO.getSuffix(fileName);
			boolean forbidden = !f.isDirectory()
					&& (!panel.isFileSuffixSupported(suffix) || !panel
							.getSupportedFilenameFilter().accept(
									f.getParentFile(), fileName));
			if (!f.exists() || !f.canRead() || forbidden) {
				String tip = "Resource is unavailable.";
				setToolTipText(tip);

				setEnabled(false);
			}
		} else if (obj instanceof ExtendedURL || obj instanceof URL) {
			ExtendedURL url = null;
			if (obj instanceof URL)
				url = new ExtendedURL((URL) obj);
			else
				url = (ExtendedURL) obj;
			String fileName = url.getFileName().toLowerCase();
			String suffix = MiscIO.getSuffix(fileName);
			boolean forbidden = !panel.isFileSuffixSupported(suffix)
					|| !panel.getSupportedFilenameFilter()
							.accept(null, fileName);
			if (forbidden) {
				String tip = "Resource is unavailable.";
				setToolTipText(tip);

				setEnabled(false);
			}
		}

	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
	}

	public void setSelected(boolean isSelected) {
		super.setSelected(isSelected);
	}

	private String orgTipText = null;
	private String setTipText = null;

	/**
	 * orgTipText keeps the first text ever set. A different text discards the cached tooltip, and
	 * null unregisters the label from the shared ToolTipManager so that no tooltip appears.
	 */
	public void setToolTipText(String text) {
		if (orgTipText == null)
			orgTipText = text;
		if (setTipText != null && !setTipText.equals(text))
			tooltip = null;
		setTipText = text;
		ToolTipManager ttManager = ToolTipManager.sharedInstance();
		if (text != null) {
			ttManager.registerComponent(this);
		} else
			ttManager.unregisterComponent(this);
	}

	/**
	 * Lazily copies the last set text into the cache; a subclass can reset tooltip to force a
	 * fresh copy.
	 */
	public String getToolTipText() {
		if (tooltip == null && setTipText != null) {
			String tt = setTipText;
			tooltip = tt;
		}
		return tooltip;
	}

	public ResourceObject getLibraryObject() {
		return lo;
	}

	public BetterFile getThumbnailFile() {
		return super.getThumbnailFile();
	}

	public URL getThumbnailURL() {
		return super.getThumbnailURL();
	}

	public static final Dimension iconModeDimension = new Dimension(64, 64);
	public static final Dimension listModeDimension = new Dimension(32, 32);

	/**
	 * Returns copies so that callers can't alter the shared constants; icon mode gives 64x64 and
	 * any other mode gives 32x32.
	 */
	public Dimension getIconSize() {
		LibraryViewPreference.Mode viewMode = LibraryViewPreference.getMode();
		if (viewMode.equals(LibraryViewPreference.Mode.icon)) {
			return (Dimension) iconModeDimension.clone();
		} else {
			return (Dimension) listModeDimension.clone();
		}
	}

	public static Color fillColor = Color.white;

	protected Color fillIconColor() {
		return fillColor;
	}

	/**
	 * fillColor is static, so this changes the fill for every label.
	 */
	protected void setFillIconColor(Color c) {
		LibraryFileLabel.fillColor = c;
	}

	public void dispatchEvent(MouseEvent me) {
		super.dispatchEvent(me);
	}

	public LocalizedMenuItem[] getContextualMenuItems() {
		return null;
	}

	public boolean isDraggable() {
		URL u = null;
		if (getObject() instanceof ExtendedURL) {
			if (((ExtendedURL) getObject()).get("draggable") != null)
				return ((ExtendedURL) getObject()).get("draggable").equals(
						"true");
			u = ((ExtendedURL) getObject()).getURL();
		}
		if (getObject() instanceof URL) {
			u = (URL) getObject();
		}

		return u == null || !urlIsQuery(u);
	}

	protected boolean urlIsQuery(URL u) {
		String s = u.toString();
		return s.indexOf("?") != -1;
	}
}
