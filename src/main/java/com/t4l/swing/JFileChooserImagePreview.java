/*
 * Listens to a file chooser for changes of the selected file. When ImageIO can read that file as
 * an image, it keeps a scaled copy and paints it centred in a fixed 150-by-150 area. Any other
 * file, a directory or a read failure clears the preview.
 */
package com.t4l.swing;

import com.t4l.io.IFileChooser;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFileChooser;

/**
 * The accessory of a file chooser that shows a thumbnail of the selected image file.
 */
public class JFileChooserImagePreview extends JComponent implements PropertyChangeListener {
	private static final long serialVersionUID = 1L;

	public static final int width = 150;
	public static final int height = 150;

	Image thumbnail;

	public JFileChooserImagePreview(IFileChooser chooser) {
		setPreferredSize(new Dimension(width, height));
		chooser.addPropertyChangeListener(this);
	}

	public void propertyChange(PropertyChangeEvent e) {
		if (!JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(e.getPropertyName())) return;
		File f = (File) e.getNewValue();
		// Cleared first so a failed or non-image selection never leaves the previous thumbnail
		// showing.
		thumbnail = null;
		if (f != null && f.isFile()) {
			try {
				BufferedImage img = ImageIO.read(f);
				if (img != null) {
					// Fits the image within 140 by 140, a 5-pixel margin each side, and never
					// enlarges it: 700 by 350 gives scale min(1, 0.2, 0.4) = 0.2, so 140 by 70.
					double scale = Math.min(1, Math.min((width - 10) / (double) img.getWidth(), (height - 10) / (double) img.getHeight()));
					// Math.max keeps each side at least 1 pixel for very thin images.
					thumbnail = img.getScaledInstance(Math.max(1, (int) (img.getWidth() * scale)),
							Math.max(1, (int) (img.getHeight() * scale)), Image.SCALE_SMOOTH);
				}
			} catch (Exception ex) {
				thumbnail = null;
			}
		}
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (thumbnail == null) return;
		int w = thumbnail.getWidth(null), h = thumbnail.getHeight(null);
		g.drawImage(thumbnail, (getWidth() - w) / 2, (getHeight() - h) / 2, null);
	}
}
