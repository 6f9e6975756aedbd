// Stand-in for the 2.x API of the Transform SWF library (com.flagstone.transform FS* classes), which no
// Maven registry serves: keeps the FS* objects and hands encoding and decoding to Transform 3.0.2.
package com.flagstone.transform;

import com.flagstone.transform.shape.Line;
import com.flagstone.transform.shape.ShapeRecord;

/** A straight line, relative to the current point, in twips. */
public class FSLine extends FSShapeRecord {
	private final int x, y;

	public FSLine(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	ShapeRecord toRecord() {
		return new Line(x, y);
	}
}
