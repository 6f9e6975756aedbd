// Stand-in for the 2.x API of the Transform SWF library (com.flagstone.transform FS* classes), which no
// Maven registry serves: keeps the FS* objects and hands encoding and decoding to Transform 3.0.2.
package com.flagstone.transform;

import com.flagstone.transform.linestyle.LineStyle1;

/** A line style: a width in twips and a color. */
public class FSSolidLine {
	private final int width;
	private final FSColor color;

	public FSSolidLine(int width, FSColor color) {
		this.width = width;
		this.color = color;
	}

	public int getWidth() {
		return width;
	}

	public FSColor getColor() {
		return color;
	}

	LineStyle1 toLineStyle() {
		return new LineStyle1(width, color.toColor());
	}
}
