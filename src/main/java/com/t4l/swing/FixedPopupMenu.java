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
		if (invoker != null && invoker.isShowing()) {
			Point p = new Point(x, y);
			SwingUtilities.convertPointToScreen(p, invoker);
			GraphicsConfiguration gc = invoker.getGraphicsConfiguration();
			Rectangle screen = gc == null ? new Rectangle(java.awt.Toolkit.getDefaultToolkit().getScreenSize()) : gc.getBounds();
			java.awt.Dimension d = getPreferredSize();
			if (p.x + d.width > screen.x + screen.width) x -= p.x + d.width - (screen.x + screen.width);
			if (p.y + d.height > screen.y + screen.height) y -= p.y + d.height - (screen.y + screen.height);
			if (p.x + (x - p.x) < screen.x) x += screen.x - p.x;
		}
		super.show(invoker, x, y);
	}
}
