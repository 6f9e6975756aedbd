/*
 * Asks the user for a file and writes a canvas to it as PNG, JPEG, GIF or BMP, with the type taken
 * from the file filter in use.
 */
package com.t4l.image.export;

import com.t4l.image.ImageUtilities;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Saves a canvas as a flat image (png, jpg, gif or bmp, by the chosen filter).
 */
public class BasicExportDialog {
	static final String[] TYPES = { "png", "jpg", "gif", "bmp" };

	/**
	 * Asks for a file and writes the canvas to it; does nothing when cancelled.
	 */
	public static void export(JFrame owner, VisualCanvas canvas) throws Exception {
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle(Strings.Get("BasicExportDialog.Title"));
		// With the accept-all filter turned off, the current filter is always one of the
		// FileNameExtensionFilters, which the cast below relies on.
		chooser.setAcceptAllFileFilterUsed(false);
		FileNameExtensionFilter[] filters = new FileNameExtensionFilter[TYPES.length];
		for (int i = 0; i < TYPES.length; i++) {
			filters[i] = new FileNameExtensionFilter(TYPES[i].toUpperCase(), TYPES[i]);
			chooser.addChoosableFileFilter(filters[i]);
		}
		chooser.setFileFilter(filters[0]);
		if (chooser.showSaveDialog(owner) != JFileChooser.APPROVE_OPTION) return;
		File file = chooser.getSelectedFile();
		String type = ((FileNameExtensionFilter) chooser.getFileFilter()).getExtensions()[0];
		// The chosen type's suffix is added when missing: "chart" saved under JPG becomes
		// "chart.jpg", and "chart.png" becomes "chart.png.jpg".
		if (!file.getName().toLowerCase().endsWith("." + type)) file = new File(file.getParentFile(), file.getName() + "." + type);
		// Any answer but Yes, including closing the box, returns without writing.
		if (file.exists() && JOptionPane.showConfirmDialog(owner, Strings.Get("BasicExportDialog.Overwrite", file.getName()), chooser.getDialogTitle(),
				JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
		ImageUtilities.writeImage(canvas, file, type, null);
	}
}
