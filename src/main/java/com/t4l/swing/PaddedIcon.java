/*
 * Reports the wrapped icon's size plus the four margins, and paints the icon shifted by the left
 * and top margins, leaving the margins blank.
 */
package com.t4l.swing;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.Icon;

/** An icon with empty space around another icon. */
public class PaddedIcon implements Icon {
	final Icon icon;
	final int top, left, bottom, right;

	public PaddedIcon(Icon icon, int top, int left, int bottom, int right) {
		this.icon = icon;
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
	}

	/** Centers the icon in a space of the rectangle's size. */
	public PaddedIcon(Icon icon, Rectangle size) {
		// Splits the spare space on each axis and gives the odd pixel to the bottom or right: a
		// 16-wide icon in 21 gets left 2 and right 3. An icon larger than the rectangle gets
		// negative margins.
		this(icon, (size.height - icon.getIconHeight()) / 2, (size.width - icon.getIconWidth()) / 2,
				size.height - icon.getIconHeight() - (size.height - icon.getIconHeight()) / 2,
				size.width - icon.getIconWidth() - (size.width - icon.getIconWidth()) / 2);
	}

	public int getIconWidth() {
		return icon.getIconWidth() + left + right;
	}

	public int getIconHeight() {
		return icon.getIconHeight() + top + bottom;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		icon.paintIcon(c, g, x + left, y + top);
	}
}
