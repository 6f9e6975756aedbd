/*
 * Paints a thumbnail like a list cell: the selection fill and focus outline go down first, then
 * the superclass drawing on top.
 */
package com.t4l.swing;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.UIManager;

/**
 * A thumbnail component showing one image and a line of text, drawn as selected and/or focused
 * like a list cell.
 */
public class ImageThumbnailComponent extends ThumbnailComponent {
	private static final long serialVersionUID = 1L;

	BufferedImage image;
	String text = "";
	boolean selected, focused;

	public void setImage(BufferedImage img) {
		image = img;
		repaint();
	}

	@Override
	public BufferedImage[] getImages() {
		// Holds zero or one image: an empty array when no image is set.
		return image == null ? new BufferedImage[0] : new BufferedImage[] { image };
	}

	public void setText(String s) {
		text = s;
		repaint();
	}

	@Override
	public String getText() {
		return text;
	}

	/**
	 * Neither this nor setFocused repaints; the new state shows on the next paint the caller
	 * triggers.
	 */
	public void setSelected(boolean b) {
		selected = b;
	}

	public void setFocused(boolean b) {
		focused = b;
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (selected) {
			Color c = UIManager.getColor("List.selectionBackground");
			// Falls back to a fixed light blue when the look and feel has no list selection
			// colour.
			g.setColor(c == null ? new Color(0xb8cfe5) : c);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		if (focused) {
			g.setColor(Color.gray);
			g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
		}
		// The superclass painting is skipped entirely when no image is set.
		if (image != null) super.paintComponent(g);
	}
}
