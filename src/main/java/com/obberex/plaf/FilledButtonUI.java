package com.obberex.plaf;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * A button UI that paints a filled (usually rounded) shape with a vertical gradient behind the
 * button's text and icon. Subclasses choose the corner size and colors. Buttons in a cluster
 * (see {@link ButtonCluster}) are joined: the client property "JButton.segmentPosition"
 * ("first", "middle", "last" or "only") says which sides are rounded.
 */
public abstract class FilledButtonUI extends BasicButtonUI {
	/**
	 * Client property key. The values are "first", "middle", "last" or "only"; a button without
	 * it, or with "only", is rounded on every side.
	 */
	public static final String SEGMENT_POSITION = "JButton.segmentPosition";

	/** Focus painting values returned by getFocusPainting: none, or a ring around the shape. */
	public static final int FOCUS_PAINTING_NONE = 0;
	public static final int FOCUS_PAINTING_RING = 1;

	@Override
	public void installDefaults(AbstractButton b) {
		super.installDefaults(b);
		// Not opaque, so the parent shows through outside the rounded corners.
		b.setOpaque(false);
		// Enabled so subclasses' rollover colors appear.
		b.setRolloverEnabled(true);
		Insets i = getContentInsets();
		// The border only pads the content and replaces whatever border the button had.
		b.setBorder(new EmptyBorder(i));
	}

	/** The space between the shape's edge and the text or icon. */
	protected Insets getContentInsets() {
		return new Insets(3, 8, 3, 8);
	}

	/** The diameter of the corners. */
	protected abstract int getCornerSize();

	/** The top and bottom colors of the fill, for the button's current state. */
	protected abstract Color[] getFillColors(ButtonModel m);

	protected Color getBorderColor(AbstractButton b) {
		return new Color(0x808080);
	}

	/** The smallest height of the button, or 0 for its natural height. */
	protected int getPreferredHeight() {
		return 22;
	}

	/** How focus is shown: FOCUS_PAINTING_NONE or FOCUS_PAINTING_RING. */
	public int getFocusPainting(AbstractButton b) {
		return FOCUS_PAINTING_RING;
	}

	/** The composite the button is painted with; disabled buttons are faded. */
	protected Composite getComposite(AbstractButton b) {
		if (b.isEnabled()) return AlphaComposite.SrcOver;
		return AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);
	}

	@Override
	public Dimension getPreferredSize(JComponent c) {
		Dimension d = super.getPreferredSize(c);
		// Only raises the height, never lowers it; a null size is passed through.
		if (d != null) d.height = Math.max(d.height, getPreferredHeight());
		return d;
	}

	/** The outline of the button, extended past the sides that join other buttons. */
	protected Shape getShape(AbstractButton b) {
		// Less 1 so the 1-pixel outline stays inside the bounds.
		int w = b.getWidth() - 1, h = b.getHeight() - 1;
		int r = getCornerSize();
		Object pos = b.getClientProperty(SEGMENT_POSITION);
		int x = 0;
		if ("first".equals(pos)) {
			// Extends past the right edge by one corner, so the right corners fall outside the
			// clip and that side looks square. For example, with width 50 and r 4, the shape
			// reaches x 53.
			w += r;
		} else if ("middle".equals(pos)) {
			// A middle segment overhangs both sides, leaving both sides square.
			x = -r;
			w += 2 * r;
		} else if ("last".equals(pos)) {
			x = -r;
			w += r;
		}
		// A corner size of 0 gives a plain rectangle.
		return new RoundRectangle2D.Float(x, 0, w, h, r, r);
	}

	@Override
	public void paint(Graphics g0, JComponent c) {
		AbstractButton b = (AbstractButton) c;
		// The copy keeps the hints and composite from leaking into the caller's Graphics; it is
		// disposed at the end.
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setComposite(getComposite(b));
		if (b.isContentAreaFilled() || b.isBorderPainted()) {
			Shape shape = getShape(b);
			if (b.isContentAreaFilled()) {
				Color[] colors = getFillColors(b.getModel());
				// The gradient runs from the top color at y 0 to the bottom color at the full
				// height.
				g.setPaint(new GradientPaint(0, 0, colors[0], 0, b.getHeight(), colors[1]));
				g.fill(shape);
			}
			if (b.isBorderPainted()) {
				g.setColor(getBorderColor(b));
				g.draw(shape);
				Object pos = b.getClientProperty(SEGMENT_POSITION);
				if ("first".equals(pos) || "middle".equals(pos)) {
					// The shape's right edge is clipped for first and middle segments, so a
					// divider is drawn there. A last segment's left side relies on the divider
					// drawn by its neighbor.
					g.drawLine(b.getWidth() - 1, 0, b.getWidth() - 1, b.getHeight());
				}
			}
			// The ring appears only while the button has focus and allows focus painting.
			if (b.isFocusPainted() && b.hasFocus() && getFocusPainting(b) == FOCUS_PAINTING_RING) {
				g.setColor(new Color(80, 130, 220, 160));
				g.setStroke(new BasicStroke(2));
				g.draw(shape);
			}
		}
		// Text and icon are painted on top with the same composite, so a disabled button fades as
		// a whole.
		super.paint(g, c);
		g.dispose();
	}

	/**
	 * Left empty so BasicButtonUI draws no pressed rectangle over the shape.
	 */
	@Override
	protected void paintButtonPressed(Graphics g, AbstractButton b) {
		// the pressed state is part of the fill colors
	}
}
