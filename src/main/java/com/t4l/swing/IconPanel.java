/*
 * Paints a single icon centred in the component and asks for the icon's own size unless a
 * preferred size was set.
 */
package com.t4l.swing;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JComponent;

/** A component that shows an icon at its own size. */
public class IconPanel extends JComponent {
	private static final long serialVersionUID = 1L;

	Icon icon;

	public IconPanel(Icon icon) {
		this.icon = icon;
	}

	public void setIcon(Icon icon) {
		this.icon = icon;
		revalidate();
		repaint();
	}

	@Override
	public Dimension getPreferredSize() {
		if (isPreferredSizeSet() || icon == null) return super.getPreferredSize();
		return new Dimension(icon.getIconWidth(), icon.getIconHeight());
	}

	@Override
	protected void paintComponent(Graphics g) {
		// A 16-pixel icon in a 20-pixel-wide panel starts at x 2; in a smaller panel the offset
		// goes negative and the icon is clipped on both sides.
		if (icon != null) icon.paintIcon(this, g, (getWidth() - icon.getIconWidth()) / 2, (getHeight() - icon.getIconHeight()) / 2);
	}
}
