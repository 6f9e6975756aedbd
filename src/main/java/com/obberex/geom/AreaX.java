package com.obberex.geom;

import java.awt.Shape;
import java.awt.geom.Area;

/** An Area that can be made from any shape and copied with clone(). */
public class AreaX extends Area {
	public AreaX() {
	}

	public AreaX(Shape s) {
		super(s);
	}

	/**
	 * Returns an AreaX rather than a plain Area, so copies keep this type.
	 */
	public Object clone() {
		return new AreaX(this);
	}
}
