/*
 * Holds the size, fill and background flag shared by canvas animations; they are set once in the
 * constructor and returned by the CanvasAnimation getters, while subclasses supply the name and
 * painting.
 */
package com.t4l.visual.effects;

import java.awt.Paint;

public abstract class AbstractCanvasAnimation implements CanvasAnimation {
	int height;
	int width;
	Paint fill;
	boolean backgroundActive;
	
	public AbstractCanvasAnimation(int width, int height, Paint fill, boolean isBackgroundActive) {
		this.width = width;
		this.height = height;
		this.fill = fill;
		this.backgroundActive = isBackgroundActive;
	}
	
	public int getHeight() {
		return this.height;
	}

	public int getWidth() {
		return this.width;
	}

	public Paint getFill() {
		return this.fill;
	}

	public boolean isBackgroundActive() {
		return this.backgroundActive;
	}
}
