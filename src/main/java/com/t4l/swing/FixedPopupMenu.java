/*
 * Shows a popup menu moved, when needed, so the whole menu lies on the screen holding its invoker.
 * The requested point is converted to screen coordinates, clamped against that screen's bounds,
 * and the same shift is applied back to the invoker-relative coordinates.
 */
package com.t4l.swing;

import java.awt.Component;
import java.awt.GraphicsConfiguration;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * A popup menu that is moved, when shown, so that it stays entirely on the screen.
 */
public class FixedPopupMenu extends JPopupMenu {
	private static final long serialVersionUID = 1L;

	public FixedPopupMenu() {
		super();
	}

	public FixedPopupMenu(String label) {
		super(label);
	}

	@Override
	public void show(Component invoker, int x, int y) {
		// Screen coordinates can only be worked out for an invoker on screen; otherwise x and y
		// are passed on as given.
		if (invoker != null && invoker.isShowing()) {
			Point p = new Point(x, y);
			SwingUtilities.convertPointToScreen(p, invoker);
			GraphicsConfiguration gc = invoker.getGraphicsConfiguration();
			Rectangle screen = gc == null ? new Rectangle(java.awt.Toolkit.getDefaultToolkit().getScreenSize()) : gc.getBounds();
			java.awt.Dimension d = getPreferredSize();
			int sx = p.x, sy = p.y;
			// Right and bottom are clamped before left and top, so a menu larger than the screen
			// keeps its top left corner on screen; a 200 wide menu at x 1800 on a 1920 wide screen
			// moves to 1720.
			if (sx + d.width > screen.x + screen.width) sx = screen.x + screen.width - d.width;
			if (sy + d.height > screen.y + screen.height) sy = screen.y + screen.height - d.height;
			if (sx < screen.x) sx = screen.x;
			if (sy < screen.y) sy = screen.y;
			x += sx - p.x;
			y += sy - p.y;
		}
		super.show(invoker, x, y);
	}
}
