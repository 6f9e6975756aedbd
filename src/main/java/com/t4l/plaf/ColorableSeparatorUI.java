package com.t4l.plaf;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicSeparatorUI;

/**
 * A separator drawn as a line in a chosen color, optionally with a second (highlight) line
 * beside it.
 */
public class ColorableSeparatorUI extends BasicSeparatorUI {
	final Color foreground;
	final Color background;

	public ColorableSeparatorUI() {
		this(UIManager.getColor("Separator.foreground"), UIManager.getColor("Separator.highlight"));
	}

	/** @param background the color of the second line, or null for none. */
	public ColorableSeparatorUI(Color foreground, Color background) {
		// Gray is the fallback when the look and feel defines no Separator.foreground.
		this.foreground = foreground == null ? Color.gray : foreground;
		this.background = background;
	}

	@Override
	public void paint(Graphics g, JComponent c) {
		Dimension s = c.getSize();
		// Works only on a JSeparator; any other component throws ClassCastException.
		boolean vertical = ((JSeparator) c).getOrientation() == JSeparator.VERTICAL;
		g.setColor(foreground);
		if (vertical) {
			// The main line sits on the first pixel row or column. The highlight goes on the next
			// one, which is why the preferred thickness is 1 or 2.
			g.drawLine(0, 0, 0, s.height);
		} else {
			g.drawLine(0, 0, s.width, 0);
		}
		if (background != null) {
			g.setColor(background);
			if (vertical) {
				g.drawLine(1, 0, 1, s.height);
			} else {
				g.drawLine(0, 1, s.width, 1);
			}
		}
	}

	@Override
	public Dimension getPreferredSize(JComponent c) {
		// 2 px with a highlight line, 1 px without. The length is left at 0 for the layout to
		// decide.
		int t = background == null ? 1 : 2;
		return ((JSeparator) c).getOrientation() == JSeparator.VERTICAL ? new Dimension(t, 0) : new Dimension(0, t);
	}
}
