package com.t4l.awt;

import java.awt.geom.AffineTransform;

/** An object that takes any affine transform (rotation, flips, skew). */
public interface CanTransform {
	public AffineTransform getTransform();

	public void setTransform(AffineTransform t);

	public void transform(AffineTransform t);
}
