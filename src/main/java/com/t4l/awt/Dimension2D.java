/*
 * Holds a mutable float width and height with value equality, and fits a size into a bound while
 * keeping its proportions.
 */
package com.t4l.awt;

import java.io.Serializable;

/** A width and height in floats. */
public class Dimension2D implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	public float width, height;

	public Dimension2D(float width, float height) {
		this.width = width;
		this.height = height;
	}

	/** The largest size with the proportions of size that fits in max. */
	public static Dimension2D scaleDimensionsProportionally(Dimension2D size, Dimension2D max) {
		// A zero or negative side has no proportions to keep, so the result is an empty size.
		if (size.width <= 0 || size.height <= 0)
			return new Dimension2D(0, 0);
		// The tighter of the two ratios wins: fitting 200x100 into 100x100 gives k = 0.5, and so a
		// size of 100x50.
		float k = Math.min(max.width / size.width, max.height / size.height);
		return new Dimension2D(size.width * k, size.height * k);
	}

	public Object clone() {
		return new Dimension2D(width, height);
	}

	public boolean equals(Object obj) {
		return obj instanceof Dimension2D && ((Dimension2D) obj).width == width && ((Dimension2D) obj).height == height;
	}

	public int hashCode() {
		return Float.floatToIntBits(width) * 31 + Float.floatToIntBits(height);
	}

	public String toString() {
		return "Dimension2D[" + width + "x" + height + "]";
	}
}
