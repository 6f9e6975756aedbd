package com.t4l.awt;

import java.awt.Paint;

/** An object painted with one fill. */
public interface Fillable {
	public Paint getFill();

	/**
	 * On a HasMultipleFills object this sets the fill of every part.
	 */
	public void setFill(Paint p);
}
