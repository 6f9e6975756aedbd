package com.t4l.awt;

import java.awt.Stroke;

/** A stroke that decorates another stroke (the inner stroke). */
public interface HasInnerStroke extends Stroke {
	public Stroke getInnerStroke();

	public void setInnerStroke(Stroke s);

	/** A copy of this stroke, so its inner stroke can be replaced without changing this one. */
	public HasInnerStroke cloneStroke();

	/** The width of the inner stroke. */
	public float getLineWidth();
}
