package com.t4l.swing;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Robot;

/**
 * A ColorWell whose eyedropper can pick any paint (such as the fill of a shape under the mouse),
 * not just a screen color.
 */
public class PaintWell extends ColorWell {
	private static final long serialVersionUID = 1L;

	/**
	 * One Robot is shared by all wells and is created on the first pick.
	 */
	private static Robot robot;

	public PaintWell(Color c) {
		super(c);
		installPicker();
	}

	public PaintWell(Color c, boolean clickable) {
		super(c, clickable);
		installPicker();
	}

	public PaintWell(Color c, boolean clickable, int iconWidth, int iconHeight) {
		super(c, clickable, iconWidth, iconHeight);
		installPicker();
	}

	void installPicker() {
		// The picker is only installed when the well has a palette.
		if (palette != null) palette.setScreenColorPicker((x, y) -> getScreenPixelColor(x, y), p -> setPaint(p));
	}

	/** The paint under a point of the screen; here, the screen's color there. */
	protected Paint getScreenPixelColor(int x, int y) {
		try {
			if (robot == null) robot = new Robot();
			return robot.getPixelColor(x, y);
		} catch (AWTException | SecurityException e) {
			return null;
		}
	}

	/** Whether a new current paint may be put in this well. */
	public boolean canSetPaint() {
		return true;
	}

	public Paint getPaint() {
		return getColor();
	}

	/** Shows a color; other paints are not held by a plain well. */
	public void setPaint(Paint p) {
		// Paints that are not Colors are ignored.
		if (p instanceof Color) setColor((Color) p);
	}
}
