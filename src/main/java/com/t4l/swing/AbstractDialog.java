package com.t4l.swing;

import java.awt.Component;
import java.awt.Container;

import javax.swing.Icon;
import javax.swing.JRootPane;

/**
 * A modal dialog, whether shown as its own window or inside another window.
 */
public interface AbstractDialog {
	public Container getContentPane();

	public JRootPane getRootPane();

	public void pack();

	/**
	 * Places the dialog relative to c.
	 */
	public void setLocationRelativeTo(Component c);

	public void setResizable(boolean b);

	public void setTitle(String title);

	public String getTitle();

	/**
	 * Sets the icon of the dialog's frame.
	 */
	public void setFrameIcon(Icon icon);

	public void setVisible(boolean b);

	public boolean isVisible();

	public void dispose();
}
