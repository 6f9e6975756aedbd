package com.t4l.awt;

import java.awt.Color;

/** An object with a background color that can be switched off. */
public interface BackgroundFillable {
	public Color getBackgroundFill();

	public void setBackgroundFill(Color c);

	/**
	 * Whether the fill is on, apart from which color is set.
	 */
	public boolean isBackgroundFillActive();

	public void setBackgroundFillActive(boolean b);
}
