// Stand-in for the 2.x API of the Transform SWF library (com.flagstone.transform FS* classes), which no
// Maven registry serves: keeps the FS* objects and hands encoding and decoding to Transform 3.0.2.
package com.flagstone.transform;

import com.flagstone.transform.shape.ShapeRecord;
import com.flagstone.transform.shape.ShapeStyle;

/**
 * Selects the line style, fill style and alternate fill style (1-based indexes into the shape's
 * style lists, 0 for none) and moves the current point to (moveX, moveY), in twips.
 */
public class FSShapeStyle extends FSShapeRecord {
	private final int lineStyle, fillStyle, altFillStyle, moveX, moveY;

	public FSShapeStyle(int lineStyle, int fillStyle, int altFillStyle, int moveX, int moveY) {
		this.lineStyle = lineStyle;
		this.fillStyle = fillStyle;
		this.altFillStyle = altFillStyle;
		this.moveX = moveX;
		this.moveY = moveY;
	}

	public int getLineStyle() {
		return lineStyle;
	}

	public int getFillStyle() {
		return fillStyle;
	}

	public int getAltFillStyle() {
		return altFillStyle;
	}

	public int getMoveX() {
		return moveX;
	}

	public int getMoveY() {
		return moveY;
	}

	ShapeRecord toRecord() {
		return new ShapeStyle().setLineStyle(lineStyle).setFillStyle(fillStyle).setAltFillStyle(altFillStyle).setMove(moveX, moveY);
	}
}
