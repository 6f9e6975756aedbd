// Stand-in for the 2.x API of the Transform SWF library (com.flagstone.transform FS* classes), which no
// Maven registry serves: keeps the FS* objects and hands encoding and decoding to Transform 3.0.2.
package com.flagstone.transform;

import com.flagstone.transform.datatype.ColorTransform;

/** Changes colors: each channel is multiplied, then the add term is added. */
public class FSColorTransform {
	private final float multiplyRed, multiplyGreen, multiplyBlue, multiplyAlpha;
	private final int addRed, addGreen, addBlue, addAlpha;

	/** The transform that leaves colors as they are. */
	public FSColorTransform() {
		this(1, 1, 1, 1, 0, 0, 0, 0);
	}

	public FSColorTransform(float multiplyRed, float multiplyGreen, float multiplyBlue, float multiplyAlpha, int addRed,
			int addGreen, int addBlue, int addAlpha) {
		this.multiplyRed = multiplyRed;
		this.multiplyGreen = multiplyGreen;
		this.multiplyBlue = multiplyBlue;
		this.multiplyAlpha = multiplyAlpha;
		this.addRed = addRed;
		this.addGreen = addGreen;
		this.addBlue = addBlue;
		this.addAlpha = addAlpha;
	}

	FSColorTransform(ColorTransform t) {
		this(t.getMultiplyRed(), t.getMultiplyGreen(), t.getMultiplyBlue(), t.getMultiplyAlpha(), t.getAddRed(),
				t.getAddGreen(), t.getAddBlue(), t.getAddAlpha());
	}

	public float getMultiplyRed() {
		return multiplyRed;
	}

	public float getMultiplyGreen() {
		return multiplyGreen;
	}

	public float getMultiplyBlue() {
		return multiplyBlue;
	}

	public float getMultiplyAlpha() {
		return multiplyAlpha;
	}

	public int getAddRed() {
		return addRed;
	}

	public int getAddGreen() {
		return addGreen;
	}

	public int getAddBlue() {
		return addBlue;
	}

	public int getAddAlpha() {
		return addAlpha;
	}

	ColorTransform toColorTransform() {
		// SWF add terms run from -255 to 255
		return new ColorTransform(clamp(addRed), clamp(addGreen), clamp(addBlue), clamp(addAlpha), multiplyRed,
				multiplyGreen, multiplyBlue, multiplyAlpha);
	}

	private static int clamp(int v) {
		return Math.max(-255, Math.min(255, v));
	}
}
