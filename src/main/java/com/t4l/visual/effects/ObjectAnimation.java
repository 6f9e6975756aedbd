/*
 * Contract for animations tied to one member: a name and per-frame painting.
 */
package com.t4l.visual.effects;

import java.awt.Graphics;

public interface ObjectAnimation {
	public String getName();
	
	public void paint(float dt, Graphics g, boolean editor, boolean paintBackground, boolean own);
}
