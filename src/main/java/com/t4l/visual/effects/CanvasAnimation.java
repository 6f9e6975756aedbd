/*
 * Contract for whole-canvas animations: name, size, fill, background flag and painting one frame.
 */
package com.t4l.visual.effects;

import java.awt.Graphics;
import java.awt.Paint;

public interface CanvasAnimation {
	public String getName();

	public int getWidth();
	
	public int getHeight();

	public Paint getFill();

	public boolean isBackgroundActive();

	public void paint(float dt, Graphics g, boolean editor, boolean paintBackground);
}
