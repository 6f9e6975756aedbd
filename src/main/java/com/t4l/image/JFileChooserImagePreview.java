package com.t4l.image;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import com.obberex.image.pixel.Scaling;

import javax.swing.JComponent;
import javax.swing.JFileChooser;

/**
 * A file chooser accessory showing a thumbnail of the selected image file.
 */
public class JFileChooserImagePreview extends JComponent implements PropertyChangeListener {
	/**
	 * The size of the preview.
	 */
	public static int width = 150, height = 150;

	BufferedImage thumbnail;

	public JFileChooserImagePreview(JFileChooser chooser) {
		setPreferredSize(new Dimension(width, height));
		chooser.addPropertyChangeListener(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY, this);
	}

	public void propertyChange(PropertyChangeEvent e) {
		thumbnail = null;
		File f = (File) e.getNewValue();
		if (f != null && f.isFile()) {
			try {
				BufferedImage bi = javax.imageio.ImageIO.read(f);
				if (bi != null) {
					Dimension d = Scaling.scaleDimensionsProportionally(new Dimension(bi.getWidth(), bi.getHeight()), new Dimension(width - 10, height - 10));
					thumbnail = Scaling.scale(bi, d.width, d.height);
				}
			} catch (Exception ex) {
				thumbnail = null;
			}
		}
		repaint();
	}

	protected void paintComponent(Graphics g) {
		if (thumbnail != null) {
			g.drawImage(thumbnail, (getWidth() - thumbnail.getWidth()) / 2, (getHeight() - thumbnail.getHeight()) / 2, null);
		}
	}
}
