package com.t4l.swing;

import java.awt.Component;

import javax.swing.JToolBar;

/**
 * A fixed (not floatable) toolbar of ToolbarButtons whose icon size and text labels can be
 * switched together.
 */
public class Toolbar extends JToolBar {
	private static final long serialVersionUID = 1L;

	public Toolbar() {
		this(HORIZONTAL);
	}

	public Toolbar(int orientation) {
		super(orientation);
		setFloatable(false);
		setRollover(true);
	}

	/** Switches every ToolbarButton in this toolbar between large and small icons. */
	public void setLargeIcon(boolean large) {
		for (Component c : getComponents()) {
			if (c instanceof ToolbarButton) ((ToolbarButton) c).setLargeIcon(large);
		}
		revalidate();
		repaint();
	}

	/** Shows or hides the text labels of every ToolbarButton in this toolbar. */
	public void setTextVisible(boolean b) {
		for (Component c : getComponents()) {
			if (c instanceof ToolbarButton) ((ToolbarButton) c).setTextVisible(b);
		}
		revalidate();
		repaint();
	}
}
