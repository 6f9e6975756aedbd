package com.t4l.awt;

import java.awt.BasicStroke;
import java.awt.Stroke;
import java.io.Serializable;

/** A stroke of this program's own design, with a line width. */
public abstract class StyledStroke implements Stroke, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The width is set once, at construction.
	 */
	public final float width;

	protected StyledStroke(float width) {
		this.width = width;
	}

	public float getLineWidth() {
		return width;
	}

	/** The line width of any stroke this program uses (1 for unknown kinds). */
	public static float getLineWidth(Stroke s) {
		// The kinds are checked in this order. Any stroke that is none of them counts as width 1.
		if (s instanceof BasicStroke)
			return ((BasicStroke) s).getLineWidth();
		if (s instanceof StyledStroke)
			return ((StyledStroke) s).width;
		if (s instanceof HasInnerStroke)
			return ((HasInnerStroke) s).getLineWidth();
		return 1;
	}
}
