/*
 * Shows a left-aligned row of 32x32 swatches, each tiled with an 8x8 black and white pattern.
 * Pressing a swatch selects its pattern, repaints, and calls the change listeners. Swatches
 * compare their image to the selected one by reference to decide on the highlight. Four built-in
 * patterns are added at construction, and the first is selected. setPattern adds a new image and
 * selects it without calling the listeners.
 */
package com.t4l.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Lets the user pick a pattern (a small tiled image) for a texture paint from a set of
 * patterns; a pattern set with setPattern is added to the set and chosen.
 */
public class SimpleTexturePaintChooserPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	final Vector<BufferedImage> patterns = new Vector<BufferedImage>();
	final Vector<ChangeListener> listeners = new Vector<ChangeListener>();
	BufferedImage selected;

	class Swatch extends JComponent {
		private static final long serialVersionUID = 1L;
		final BufferedImage pattern;

		Swatch(BufferedImage pattern) {
			this.pattern = pattern;
			setPreferredSize(new Dimension(32, 32));
			addMouseListener(new java.awt.event.MouseAdapter() {
				@Override
				public void mousePressed(java.awt.event.MouseEvent e) {
					select(Swatch.this.pattern);
				}
			});
		}

		@Override
		protected void paintComponent(Graphics g0) {
			Graphics2D g = (Graphics2D) g0.create();
			// The anchor rectangle starts at the origin, so the tiles line up with the swatch's
			// top-left corner.
			g.setPaint(new TexturePaint(pattern, new Rectangle(0, 0, pattern.getWidth(), pattern.getHeight())));
			g.fillRect(0, 0, getWidth(), getHeight());
			// The selected swatch gets a blue outline two pixels thick; the others get a one-pixel
			// gray outline.
			g.setColor(pattern == selected ? Color.blue : Color.gray);
			g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
			if (pattern == selected) g.drawRect(1, 1, getWidth() - 3, getHeight() - 3);
			g.dispose();
		}
	}

	public SimpleTexturePaintChooserPanel() {
		super(new FlowLayout(FlowLayout.LEFT, 4, 4));
		addPattern(createStripes(false));
		addPattern(createStripes(true));
		addPattern(createChecks());
		addPattern(createDots());
		// Index 0 is the horizontal stripes, the first pattern added.
		selected = patterns.get(0);
	}

	void addPattern(BufferedImage img) {
		patterns.add(img);
		// Each pattern gets its own swatch, added in the same order as the patterns list.
		add(new Swatch(img));
		revalidate();
	}

	void select(BufferedImage img) {
		selected = img;
		repaint();
		ChangeEvent e = new ChangeEvent(this);
		for (ChangeListener l : listeners.toArray(new ChangeListener[0])) {
			l.stateChanged(e);
		}
	}

	/** Chooses a pattern, adding it to the set if it is new. */
	public void setPattern(BufferedImage img) {
		if (img == null) return;
		// BufferedImage keeps Object's equals, so only the very same image object counts as
		// already present.
		if (!patterns.contains(img)) addPattern(img);
		selected = img;
		repaint();
	}

	/** The texture paint of the chosen pattern. */
	public TexturePaint getTexture() {
		// Builds a new paint on each call, with the selected image's own size as the tile.
		return new TexturePaint(selected, new Rectangle(0, 0, selected.getWidth(), selected.getHeight()));
	}

	public void addChangeListener(ChangeListener l) {
		if (!listeners.contains(l)) listeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		listeners.remove(l);
	}

	static BufferedImage createStripes(boolean diagonal) {
		BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 8; x++) {
				// Horizontal: rows 0-1 and 4-5 are black, so stripes two pixels high repeat every
				// 4 rows. Diagonal: a pixel is black when (x + y) % 8 is 0, 1 or 2, which gives
				// three-pixel bands that repeat every 8 and so join across tiles.
				boolean on = diagonal ? ((x + y) % 8) < 3 : y % 4 < 2;
				img.setRGB(x, y, on ? 0xff000000 : 0xffffffff);
			}
		}
		return img;
	}

	static BufferedImage createChecks() {
		BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 8; x++) {
				// The tile splits into four 4x4 blocks, with the top-left and bottom-right blocks
				// black: (1,1) is black and (5,1) is white.
				img.setRGB(x, y, ((x / 4) + (y / 4)) % 2 == 0 ? 0xff000000 : 0xffffffff);
			}
		}
		return img;
	}

	static BufferedImage createDots() {
		BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 8; x++) {
				int dx = x - 3, dy = y - 3;
				// Integer offsets with dx² + dy² <= 3 are those within 1 of (3,3), so each tile
				// holds one black 3x3 dot from (2,2) to (4,4).
				img.setRGB(x, y, dx * dx + dy * dy <= 3 ? 0xff000000 : 0xffffffff);
			}
		}
		return img;
	}
}
