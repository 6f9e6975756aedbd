/*
 * Shapes a filled button as a circle of the given diameter, centred in the button and shrunk when
 * the button is smaller. The preferred size is the diameter rounded up.
 */
package com.t4l.plaf.mac;

import com.obberex.plaf.FilledButtonUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;

/** A round button of a fixed diameter. */
public class CircleButtonUI extends FilledButtonUI {
	final float diameter;

	public CircleButtonUI(float diameter) {
		this.diameter = diameter;
	}

	@Override
	protected int getCornerSize() {
		// The corner size equals the diameter, truncated to whole pixels.
		return (int) diameter;
	}

	@Override
	protected Insets getContentInsets() {
		return new Insets(2, 2, 2, 2);
	}

	@Override
	protected Color[] getFillColors(ButtonModel m) {
		// Pressed-and-armed or selected buttons use the darker pair of colors.
		if ((m.isPressed() && m.isArmed()) || m.isSelected()) return new Color[] { new Color(0xa0a0a0), new Color(0xd0d0d0) };
		return new Color[] { new Color(0xfafafa), new Color(0xd4d4d4) };
	}

	@Override
	public Dimension getPreferredSize(JComponent c) {
		int d = (int) Math.ceil(diameter);
		return new Dimension(d, d);
	}

	@Override
	protected Shape getShape(AbstractButton b) {
		// The diameter is capped at the smaller side minus 1; a 24-wide, 20-high button with
		// diameter 30 gets a circle of 19 placed at x 2, y 0.
		float d = Math.min(diameter, Math.min(b.getWidth(), b.getHeight()) - 1);
		return new Ellipse2D.Float((b.getWidth() - d) / 2f - 0.5f, (b.getHeight() - d) / 2f - 0.5f, d, d);
	}
}
