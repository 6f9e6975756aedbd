/*
 * Reads and sets an object's transparency as a float alpha value.
 */
package com.t4l.awt;

public interface HasTransparency {
	public float getAlpha();

	public void setAlpha(float alpha);
}
