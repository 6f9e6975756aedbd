package com.t4l.swing;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * Shows one or more thumbnail images (stacked, the first on top) in a frame, with a line of
 * text below them.
 */
public abstract class ThumbnailComponent extends JComponent {
	private static final long serialVersionUID = 1L;

	/** Where the parts of a thumbnail go in a cell. */
	public static class ThumbnailLayout {
		public final Rectangle frameBounds;
		public final Rectangle imageBounds;
		public final Rectangle2D textBounds;

		public ThumbnailLayout(Rectangle frameBounds, Rectangle imageBounds, Rectangle2D textBounds) {
			this.frameBounds = frameBounds;
			this.imageBounds = imageBounds;
			this.textBounds = textBounds;
		}
	}

	/**
	 * The pixel shift of each image drawn behind the first. The layout leaves this much room so
	 * the shifted copies are not clipped.
	 */
	static final int STACK_OFFSET = 3;

	Insets insets = new Insets(4, 4, 4, 4);

	/** The images to show; the first is drawn on top. */
	public abstract BufferedImage[] getImages();

	/** The text shown below the images. */
	public String getText() {
		return "";
	}

	public void setInsets(Insets i) {
		// The insets are copied in and out, so callers can never change them in place. Null means
		// no insets.
		insets = i == null ? new Insets(0, 0, 0, 0) : (Insets) i.clone();
	}

	@Override
	public Insets getInsets() {
		return (Insets) insets.clone();
	}

	protected Color getTextColor() {
		Color c = UIManager.getColor("List.foreground");
		return c == null ? Color.black : c;
	}

	/**
	 * Lays out a thumbnail of content of the given size in a cell: the image is scaled to fit
	 * above a line of text, keeping its proportions, and centered.
	 */
	public ThumbnailLayout getThumbnailLayout(int cellWidth, int cellHeight, double contentWidth, double contentHeight) {
		// Without a component font, the look and feel's label font is measured; paint() uses the
		// same fallback.
		FontMetrics fm = getFontMetrics(getFont() == null ? UIManager.getFont("Label.font") : getFont());
		int textHeight = fm.getHeight();
		// The frame takes the cell minus the insets, one text line and a 4 pixel gap. It is never
		// smaller than 1x1.
		Rectangle frame = new Rectangle(insets.left, insets.top, Math.max(1, cellWidth - insets.left - insets.right),
				Math.max(1, cellHeight - insets.top - insets.bottom - textHeight - 4));
		// Example: a 100x80 frame with 400x300 content gives min(97/400, 77/300) = 0.2425, so the
		// image is 97x72. The max(1, ...) guards against division by zero.
		double scale = Math.min((frame.width - STACK_OFFSET) / Math.max(1, contentWidth),
				(frame.height - STACK_OFFSET) / Math.max(1, contentHeight));
		int w = Math.max(1, (int) (contentWidth * scale)), h = Math.max(1, (int) (contentHeight * scale));
		Rectangle image = new Rectangle(frame.x + (frame.width - w) / 2, frame.y + (frame.height - h) / 2, w, h);
		String text = getText();
		// The text width is capped at the cell width, and the text is centered 2 pixels below the
		// frame.
		int tw = text == null ? 0 : Math.min(cellWidth, fm.stringWidth(text));
		Rectangle2D textBounds = new Rectangle2D.Float((cellWidth - tw) / 2f, frame.y + frame.height + 2, tw, textHeight);
		return new ThumbnailLayout(frame, image, textBounds);
	}

	@Override
	protected void paintComponent(Graphics g0) {
		Graphics2D g = (Graphics2D) g0.create();
		BufferedImage[] images = getImages();
		if (images == null) images = new BufferedImage[0];
		// With no non-null image, a 4:3 shape is laid out. Otherwise the first non-null image sets
		// the proportions.
		double cw = 4, ch = 3;
		for (BufferedImage img : images) {
			if (img != null) {
				cw = img.getWidth();
				ch = img.getHeight();
				break;
			}
		}
		ThumbnailLayout layout = getThumbnailLayout(getWidth(), getHeight(), cw, ch);
		paint(g, layout.frameBounds, images, layout.imageBounds, getText(), getTextColor(), layout.textBounds);
		g.dispose();
	}

	/** Paints the images (stacked behind each other) and the text. */
	protected void paint(Graphics2D g, Rectangle frameBounds, BufferedImage[] images, Rectangle imageBounds,
			String text, Color textColor, Rectangle2D textBounds) {
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		// At most three images are drawn, from the back forward, so images[0] is painted last and
		// ends up on top.
		for (int a = Math.min(images.length, 3) - 1; a >= 0; a--) {
			int off = a * STACK_OFFSET;
			Rectangle r = new Rectangle(imageBounds.x + off, imageBounds.y + off, imageBounds.width, imageBounds.height);
			g.setColor(Color.white);
			g.fill(r);
			if (images[a] != null) g.drawImage(images[a], r.x, r.y, r.width, r.height, null);
			g.setColor(new Color(0, 0, 0, 90));
			g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
		}
		if (text != null && text.length() > 0) {
			Font f = getFont() == null ? UIManager.getFont("Label.font") : getFont();
			g.setFont(f);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			FontMetrics fm = g.getFontMetrics();
			String s = text;
			// Each pass drops two characters and adds one ellipsis, so the text shrinks by one
			// until it fits or is one character long.
			while (s.length() > 1 && fm.stringWidth(s) > textBounds.getWidth() + 1) {
				s = s.substring(0, s.length() - 2) + "\u2026";
			}
			g.setColor(textColor);
			g.drawString(s, (float) textBounds.getX(), (float) (textBounds.getY() + fm.getAscent()));
		}
	}
}
