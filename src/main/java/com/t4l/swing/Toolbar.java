package com.t4l.swing;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.Action;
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
		// Floating is turned off and rollover effects are turned on.
		setFloatable(false);
		setRollover(true);
	}

	/** Enables or disables the buttons of this toolbar that perform an action. */
	public void setEnabled(Action action, boolean b) {
		// Buttons are matched by identity with the Action, not by equals().
		for (Component c : getComponents()) {
			if (c instanceof AbstractButton && ((AbstractButton) c).getAction() == action) c.setEnabled(b);
		}
	}

	/** Selects or deselects the buttons of this toolbar that perform an action. */
	public void setSelected(Action action, boolean b) {
		for (Component c : getComponents()) {
			if (c instanceof AbstractButton && ((AbstractButton) c).getAction() == action) ((AbstractButton) c).setSelected(b);
		}
	}

	/** Sets the size of the buttons' text. */
	public void setFontSize(int size) {
		for (Component c : getComponents()) {
			// Every child with a font gets the new size, not only ToolbarButtons. revalidate()
			// then lets the preferred sizes change.
			if (c.getFont() != null) c.setFont(c.getFont().deriveFont((float) size));
		}
		revalidate();
	}

	/** Switches every ToolbarButton in this toolbar between large and small icons. */
	public void setLargeIcon(boolean large) {
		// Buttons that are not ToolbarButtons keep their icons.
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
