// Stand-in for the 2.x API of the Transform SWF library (com.flagstone.transform FS* classes), which no
// Maven registry serves: keeps the FS* objects and hands encoding and decoding to Transform 3.0.2.
package com.flagstone.transform;

import com.flagstone.transform.fillstyle.FillStyle;
import com.flagstone.transform.fillstyle.SolidFill;

/** Fills a shape with one color. */
public class FSSolidFill extends FSFillStyle {
	private final FSColor color;

	public FSSolidFill(FSColor color) {
		this.color = color;
	}

	public FSColor getColor() {
		return color;
	}

	FillStyle toFillStyle() {
		return new SolidFill(color.toColor());
	}
}
