// Stand-in for the 2.x API of the Transform SWF library (com.flagstone.transform FS* classes), which no
// Maven registry serves: keeps the FS* objects and hands encoding and decoding to Transform 3.0.2.
package com.flagstone.transform;

import com.flagstone.transform.shape.Curve;
import com.flagstone.transform.shape.ShapeRecord;

/**
 * A quadratic curve. The control point is relative to the current point and the anchor point
 * relative to the control point, in twips.
 */
public class FSCurve extends FSShapeRecord {
	private final int controlX, controlY, anchorX, anchorY;

	public FSCurve(int controlX, int controlY, int anchorX, int anchorY) {
		this.controlX = controlX;
		this.controlY = controlY;
		this.anchorX = anchorX;
		this.anchorY = anchorY;
	}

	public int getControlX() {
		return controlX;
	}

	public int getControlY() {
		return controlY;
	}

	public int getAnchorX() {
		return anchorX;
	}

	public int getAnchorY() {
		return anchorY;
	}

	ShapeRecord toRecord() {
		return new Curve(controlX, controlY, anchorX, anchorY);
	}
}
