package com.t4l.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

/**
 * A panel that shows an image at its own size, with an optional border. An image given by URL
 * is loaded lazily: on the first paint or size query, or when callLazyConstructor() is called.
 */
public class ImagePanel extends JPanel {
	private static final long serialVersionUID = 1L;

	BufferedImage image;
	URL imageSource;
	int borderThickness = 0;
	public Color borderColor = Color.black;

	public ImagePanel(BufferedImage image) {
		this.image = image;
		setOpaque(false);
	}

	public ImagePanel(URL imageSource) {
		this.imageSource = imageSource;
		setOpaque(false);
	}

	/** Loads the image from its URL now, if it has not been loaded yet. */
	public synchronized void callLazyConstructor() {
		// Nothing to load once an image exists, or when the panel was built from a BufferedImage
		// and has no URL.
		if (image != null || imageSource == null) return;
		try {
			image = ImageIO.read(imageSource);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A failed read, or a URL ImageIO has no reader for, leaves a 1x1 transparent image. The
		// URL is then never read again and the preferred size becomes 1x1.
		if (image == null) image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		revalidate();
		repaint();
	}

	public BufferedImage getImage() {
		callLazyConstructor();
		return image;
	}

	public void setBorderThickness(int t) {
		borderThickness = t;
		repaint();
	}

	@Override
	public Dimension getPreferredSize() {
		if (isPreferredSizeSet()) return super.getPreferredSize();
		// Asking for the size is enough to load the image from its URL.
		BufferedImage img = getImage();
		if (img == null) return super.getPreferredSize();
		return new Dimension(img.getWidth(), img.getHeight());
	}

	@Override
	protected void paintComponent(Graphics g0) {
		super.paintComponent(g0);
		BufferedImage img = getImage();
		Graphics2D g = (Graphics2D) g0.create();
		if (img != null) g.drawImage(img, 0, 0, null);
		if (borderThickness > 0) {
			g.setColor(borderColor);
			g.setStroke(new BasicStroke(borderThickness));
			// A stroke is centred on its path, so insetting by half the thickness keeps the border
			// inside the bounds. For example, a thickness of 4 draws the rectangle at (2, 2),
			// sized w-4 by h-4.
			int h = borderThickness / 2;
			g.drawRect(h, h, getWidth() - borderThickness, getHeight() - borderThickness);
		}
		g.dispose();
	}
}
