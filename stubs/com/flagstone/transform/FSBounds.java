// Stand-in for the 2.x API of the Transform SWF library (com.flagstone.transform FS* classes), which no
// Maven registry serves: keeps the FS* objects and hands encoding and decoding to Transform 3.0.2.
package com.flagstone.transform;

import com.flagstone.transform.datatype.Bounds;

/** A rectangle in twips: the corners (minX, minY) and (maxX, maxY). */
public class FSBounds {
	private final int minX, minY, maxX, maxY;

	public FSBounds(int minX, int minY, int maxX, int maxY) {
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
	}

	FSBounds(Bounds b) {
		this(b.getMinX(), b.getMinY(), b.getMaxX(), b.getMaxY());
	}

	public int getMinX() {
		return minX;
	}

	public int getMinY() {
		return minY;
	}

	public int getMaxX() {
		return maxX;
	}

	public int getMaxY() {
		return maxY;
	}

	public int getWidth() {
		return maxX - minX;
	}

	public int getHeight() {
		return maxY - minY;
	}

	Bounds toBounds() {
		return new Bounds(minX, minY, maxX, maxY);
	}
}
