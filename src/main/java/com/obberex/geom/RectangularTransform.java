/*
 * Adds nothing to its superclass: the constructor passes the two scales and the two translations
 * straight to it.
 */
package com.obberex.geom;

/** The same transform as com.t4l.geom.RectangularTransform. */
public class RectangularTransform extends com.t4l.geom.RectangularTransform {
	private static final long serialVersionUID = 1L;

	public RectangularTransform(double scaleX, double scaleY, double translateX, double translateY) {
		super(scaleX, scaleY, translateX, translateY);
	}
}
