/*
 * Draws the button as an antialiased circle with a vertical gradient, centered in its bounds, and
 * centers the icon on top of it. Swing's own content fill, border and focus painting are switched
 * off, so this painting is all that shows. The preferred size is a square derived from the icon.
 */
package com.t4l.swing;

import com.t4l.i18n.LocalizedButton;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.ButtonModel;
import javax.swing.Icon;

/**
 * A round button showing only an icon.
 */
public class RoundIconButton extends LocalizedButton {
	private static final long serialVersionUID = 1L;

	public RoundIconButton(Icon icon) {
		super(icon);
		setContentAreaFilled(false);
		setBorderPainted(false);
		setFocusPainted(false);
		setOpaque(false);
		setRolloverEnabled(true);
	}

	@Override
	public Dimension getPreferredSize() {
		if (isPreferredSizeSet()) return super.getPreferredSize();
		Icon icon = getIcon();
		// A 16x20 icon gives 20 + 10 = 30, so a 30x30 square; with no icon the button asks for
		// 24x24.
		int d = icon == null ? 24 : Math.max(icon.getIconWidth(), icon.getIconHeight()) + 10;
		return new Dimension(d, d);
	}

	@Override
	protected void paintComponent(Graphics g0) {
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// On a 40x30 button, d = 28, x = 6 and y = 1; the 2 taken off keeps the outline inside the
		// component.
		int d = Math.min(getWidth(), getHeight()) - 2;
		int x = (getWidth() - d) / 2, y = (getHeight() - d) / 2;
		ButtonModel m = getModel();
		// The pressed colors show only while the mouse is still over the armed button, so dragging
		// off it shows the raised look again.
		boolean down = m.isPressed() && m.isArmed();
		Color top = down ? new Color(0xc0c8d4) : new Color(0xffffff);
		Color bottom = down ? new Color(0xe4e8ee) : m.isRollover() ? new Color(0xdde6f2) : new Color(0xdcdcdc);
		g.setPaint(new GradientPaint(0, y, top, 0, y + d, bottom));
		g.fillOval(x, y, d, d);
		g.setColor(isEnabled() ? new Color(0x808080) : new Color(0xc0c0c0));
		g.drawOval(x, y, d, d);
		// A disabled button uses its disabled icon when one is set and falls back to the normal
		// icon, then paints it at 40% opacity.
		Icon icon = isEnabled() ? getIcon() : (getDisabledIcon() != null ? getDisabledIcon() : getIcon());
		if (icon != null) {
			if (!isEnabled()) g.setComposite(java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, 0.4f));
			icon.paintIcon(this, g, (getWidth() - icon.getIconWidth()) / 2, (getHeight() - icon.getIconHeight()) / 2);
		}
		g.dispose();
	}
}
