// Stand-in for the 2.x API of the Transform SWF library (com.flagstone.transform FS* classes), which no
// Maven registry serves: keeps the FS* objects and hands encoding and decoding to Transform 3.0.2.
package com.flagstone.transform;

import com.flagstone.transform.datatype.Color;

/** A color with red, green, blue and alpha from 0 to 255. */
public class FSColor {
	private final int red, green, blue, alpha;

	public FSColor(int red, int green, int blue) {
		this(red, green, blue, 255);
	}

	public FSColor(int red, int green, int blue, int alpha) {
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.alpha = alpha;
	}

	public int getRed() {
		return red;
	}

	public int getGreen() {
		return green;
	}

	public int getBlue() {
		return blue;
	}

	public int getAlpha() {
		return alpha;
	}

	Color toColor() {
		return new Color(red, green, blue, alpha);
	}
}
