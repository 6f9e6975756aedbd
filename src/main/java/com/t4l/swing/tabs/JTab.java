/*
 * Draws a tab as a rounded rectangle that runs past the component's bottom edge, so only the top
 * corners show, with its title centred. setTitle revalidates because the preferred width depends
 * on the title, while setSelected only repaints, since the size stays the same.
 */
package com.t4l.swing.tabs;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;

/**
 * A tab of a tabbed document panel: a rounded tab shape with a title, lighter when selected.
 */
public class JTab extends JComponent {
	private static final long serialVersionUID = 1L;

	String title;
	boolean selected;

	public JTab(String title) {
		this.title = title;
		setOpaque(false);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String s) {
		title = s;
		revalidate();
		repaint();
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean b) {
		selected = b;
		repaint();
	}

	@Override
	public Dimension getPreferredSize() {
		if (isPreferredSizeSet()) return super.getPreferredSize();
		FontMetrics fm = getFontMetrics(getFont());
		// Title width plus 24 by font height plus 8: a 60 px title with a 15 px font height gives
		// 84 x 23, and a null title gives a width of 24.
		return new Dimension((title == null ? 0 : fm.stringWidth(title)) + 24, fm.getHeight() + 8);
	}

	@Override
	protected void paintComponent(Graphics g0) {
		// Paints on a copy, so the rendering hint and colour changes don't reach the caller's
		// Graphics.
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// The width is reduced by one so the right edge of the outline stays inside the component.
		int w = getWidth() - 1, h = getHeight();
		g.setColor(selected ? Color.white : new Color(0xdcdcdc));
		g.fillRoundRect(0, 0, w, h + 8, 10, 10);
		g.setColor(Color.gray);
		g.drawRoundRect(0, 0, w, h + 8, 10, 10);
		if (title != null) {
			g.setFont(getFont());
			FontMetrics fm = g.getFontMetrics();
			g.setColor(getForeground());
			// Baseline for vertical centring: with h 23, font height 15 and ascent 12, the
			// baseline is 4 + 12 = 16.
			g.drawString(title, (getWidth() - fm.stringWidth(title)) / 2, (h - fm.getHeight()) / 2 + fm.getAscent());
		}
		g.dispose();
	}
}
