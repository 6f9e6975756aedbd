/*
 * Adds a top ruler, a left ruler and a corner panel around the preview's content as border
 * components, and paints the guides over the content. The rulers read the shared unit, resolution
 * and highlight fields each time they paint, so the setters only store a value and repaint. A
 * ruler position is the content panel's offset in the ruler, plus the translation of
 * calculateTransform(), plus a length in units times unit size times zoom.
 */
package com.t4l.swing;

import com.t4l.awt.Guides;
import com.t4l.math.UnitConversion;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.text.DecimalFormat;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A ScrollablePreview with rulers along its top and left edges, measuring the contents in
 * the ruler units at the preview's resolution, and holding the guides of the contents.
 */
public abstract class MeasuredScrollablePreview extends ScrollablePreview {
	private static final long serialVersionUID = 1L;

	/**
	 * Both the thickness of each ruler and the length of a major tick; minor ticks are a quarter
	 * of it, which is 4 pixels in integer division.
	 */
	static final int RULER_SIZE = 18;

	UnitConversion.Unit rulerUnits = UnitConversion.Unit.PIXELS;
	double resolution = 72;
	Guides guides = new Guides();
	/**
	 * In content panel coordinates, and null means nothing is marked; setRulerHighlightBounds
	 * stores a copy, so later changes to the caller's rectangle don't move the mark.
	 */
	Rectangle rulerHighlightBounds;
	final Ruler topRuler = new Ruler(true);
	final Ruler leftRuler = new Ruler(false);
	final JPanel corner = new JPanel();

	/**
	 * One class serves both axes: horizontal chooses which coordinate is read and where ticks and
	 * labels are drawn.
	 */
	class Ruler extends JComponent {
		private static final long serialVersionUID = 1L;
		final boolean horizontal;

		Ruler(boolean horizontal) {
			this.horizontal = horizontal;
			setOpaque(true);
			setFont(new Font("Dialog", Font.PLAIN, 9));
			addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					if (isPopupTrigger(e)) showRulerPopup(e);
				}

				@Override
				public void mouseReleased(MouseEvent e) {
					if (e.isPopupTrigger()) showRulerPopup(e);
				}
			});
		}

		@Override
		public Dimension getPreferredSize() {
			return new Dimension(RULER_SIZE, RULER_SIZE);
		}

		@Override
		protected void paintComponent(Graphics g0) {
			Graphics2D g = (Graphics2D) g0;
			int w = getWidth();
			int h = getHeight();
			g.setColor(new Color(0xf0f0f0));
			g.fillRect(0, 0, w, h);
			JComponent content = getContentPanel();
			AffineTransform t = calculateTransform();
			double zoom = getZoom();
			// The content panel's origin in this ruler's coordinates, so the ticks follow the
			// content as it scrolls.
			int offset = horizontal
					? SwingUtilities.convertPoint(content, 0, 0, this).x
					: SwingUtilities.convertPoint(content, 0, 0, this).y;
			double origin = horizontal ? t.getTranslateX() : t.getTranslateY();
			if (rulerHighlightBounds != null) {
				g.setColor(new Color(0xc0d0f0));
				if (horizontal) {
					g.fillRect(offset + rulerHighlightBounds.x, 0, rulerHighlightBounds.width, h);
				} else {
					g.fillRect(0, offset + rulerHighlightBounds.y, w, rulerHighlightBounds.height);
				}
			}
			// abstract pixels per unit
			double unitSize = getUnitSize(horizontal);
			// pick a step of units that is at least 40 screen pixels apart
			double step = 1;
			// Candidate steps run 0.001, 0.002, 0.005, 0.01 and so on, so labels fall on round
			// numbers; at 72 pixels per inch and zoom 1, 0.5 inch is only 36 pixels apart, so the
			// step becomes 1 inch, or 72 pixels.
			double[] factors = { 1, 2, 5 };
			double scale = 0.001;
			loop: while (true) {
				for (int a = 0; a < factors.length; a++) {
					step = factors[a] * scale;
					if (step * unitSize * zoom >= 40) break loop;
				}
				scale *= 10;
				// With a zero or tiny unit size times zoom, the search stops here and does not
				// loop forever; the step is then the last candidate tried, 5e7.
				if (scale > 1e7) break;
			}
			DecimalFormat format = new DecimalFormat("#.###");
			g.setColor(Color.darkGray);
			int length = horizontal ? w : h;
			// The last whole step at or before the ruler's start edge, where position 0 is
			// (-offset - origin) / (unitSize * zoom) units; starting there shows a label cut off
			// at the edge instead of dropping it.
			double first = Math.floor((-offset - origin) / (unitSize * zoom) / step) * step;
			// Advances in fifths of a step, so four minor ticks follow each major one, and stops
			// once past the end of the ruler.
			for (double u = first;; u += step / 5) {
				int pos = (int) Math.round(offset + origin + u * unitSize * zoom);
				if (pos > length) break;
				// A tick is major when u is a whole number of steps; the tolerance absorbs the
				// rounding that builds up over repeated step / 5 additions.
				boolean major = Math.abs(u / step - Math.round(u / step)) < 1e-6;
				int tick = major ? RULER_SIZE : RULER_SIZE / 4;
				if (horizontal) {
					g.drawLine(pos, h - tick, pos, h);
					if (major) g.drawString(format.format(u), pos + 2, 10);
				} else {
					g.drawLine(w - tick, pos, w, pos);
					if (major) g.drawString(format.format(u), 1, pos + 10);
				}
			}
			g.setColor(Color.gray);
			if (horizontal) {
				g.drawLine(0, h - 1, w, h - 1);
			} else {
				g.drawLine(w - 1, 0, w - 1, h);
			}
		}
	}

	public MeasuredScrollablePreview() {
		super();
		corner.setBackground(new Color(0xf0f0f0));
		addBorderComponent(corner, 0, 0);
		addBorderComponent(topRuler, 1, 0);
		addBorderComponent(leftRuler, 0, 1);
	}

	/** The number of abstract units (pixels) in one ruler unit. */
	double getUnitSize(boolean horizontal) {
		// An inch is resolution pixels and a centimeter is that divided by 2.54, so at 72 pixels
		// per inch one centimeter is about 28.35 pixels.
		if (rulerUnits == UnitConversion.Unit.INCHES) return resolution;
		if (rulerUnits == UnitConversion.Unit.CENTIMETERS) return resolution / 2.54;
		if (rulerUnits == UnitConversion.Unit.PERCENTAGE) {
			int size = horizontal ? getContentsWidth() : getContentsHeight();
			// One percent of the contents along this axis; with no contents it falls back to one
			// pixel, so the step search still gets a positive size.
			return size > 0 ? size / 100.0 : 1;
		}
		return 1;
	}

	public UnitConversion.Unit getRulerUnits() {
		return rulerUnits;
	}

	public void setRulerUnits(UnitConversion.Unit u) {
		rulerUnits = u;
		repaintRulers();
	}

	/** Sets the resolution (pixels per inch) the rulers measure with. */
	public void setResolution(double d) {
		resolution = d;
		repaintRulers();
	}

	public double getResolution() {
		return resolution;
	}

	public Guides getGuides() {
		return guides;
	}

	public void setGuides(Guides g) {
		guides = g;
		getContentPanel().repaint();
	}

	/** Removes every guide. */
	public void clearGuides() {
		guides.clear();
		getContentPanel().repaint();
	}

	/** Paints the guides, if they are visible: lines across the whole content panel. */
	@Override
	protected void paintOverlay(Graphics2D g, AffineTransform toScreen) {
		if (guides != null && guides.areVisible()) {
			g.setColor(new Color(0, 160, 255, 180));
			int w = getContentPanel().getWidth(), h = getContentPanel().getHeight();
			// A horizontal guide's value goes through toScreen as an x coordinate and is drawn
			// from top to bottom; a vertical guide's value is used as a y coordinate and is drawn
			// across.
			for (int a = 0; a < guides.getHorizontalGuideCount(); a++) {
				int x = (int) Math.round(toScreen.transform(new java.awt.geom.Point2D.Double(guides.getHorizontalGuide(a), 0), null).getX());
				g.drawLine(x, 0, x, h);
			}
			for (int a = 0; a < guides.getVerticalGuideCount(); a++) {
				int y = (int) Math.round(toScreen.transform(new java.awt.geom.Point2D.Double(0, guides.getVerticalGuide(a)), null).getY());
				g.drawLine(0, y, w, y);
			}
		}
		g.dispose();
	}

	public boolean areRulersVisible() {
		// The top ruler stands for all three border pieces, because setRulersVisible shows or
		// hides them together.
		return topRuler.isVisible();
	}

	public void setRulersVisible(boolean b) {
		topRuler.setVisible(b);
		leftRuler.setVisible(b);
		corner.setVisible(b);
		// Revalidating lets the layout give the rulers' space to the content, or take it back.
		revalidate();
		repaint();
	}

	/** Marks a range of the rulers (in content panel coordinates), or none for null. */
	public void setRulerHighlightBounds(Rectangle r) {
		rulerHighlightBounds = r == null ? null : new Rectangle(r);
		repaintRulers();
	}

	/**
	 * Shows a contextual menu for the rulers.
	 * @return true if a menu was shown.
	 */
	public boolean showRulerPopup(MouseEvent e) {
		// The rulers' mouse listener calls this on popup triggers; here no menu is shown.
		return false;
	}

	@Override
	public void repaintRulers() {
		// The ruler fields are still null while the ScrollablePreview constructor runs, so these
		// checks keep a call made then from failing.
		if (topRuler != null) topRuler.repaint();
		if (leftRuler != null) leftRuler.repaint();
	}
}
