/*
 * Wraps an icon and, when a flag is set, paints a warning badge over its bottom-left corner; its
 * size is always that of the wrapped icon.
 */
package com.t4l.animation.export;

import com.t4l.Tech4Learning;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

class WarningIcon implements Icon {
	Icon bkgnd;
	Icon decoration = Tech4Learning.getIcon("resources/warning24.png");
	boolean showDecoration=false;
	public WarningIcon(Icon bkgnd) {
		this.bkgnd = bkgnd;
	}
	public int getIconHeight() {
		return bkgnd.getIconHeight();
	}
	public void setShowDecoration(boolean b) {
		showDecoration = b;
	}
	public int getIconWidth() {
		return bkgnd.getIconWidth();
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		bkgnd.paintIcon(c, g, x, y);
		if (showDecoration) {
			// The badge's bottom edge is lined up with the icon's: a 48-high icon with a 24-high
			// badge puts the badge at y+24.
			decoration.paintIcon(c, g, x, y  + getIconHeight() - decoration.getIconHeight());
		}
	}
}
