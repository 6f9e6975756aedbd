/*
 * Adapts a named canvas effect to CanvasAnimation by passing each paint call to
 * CanvasAnimationManager with the stored canvas, effect name, option and extra data. The size is
 * copied from the canvas at construction, with no fill and the background flag off.
 */
package com.t4l.visual.effects;

import com.t4l.text.effects.CanvasAnimationManager;
import com.t4l.visual.VisualCanvas;

import java.awt.Graphics;
import java.awt.Graphics2D;

public class ManagedCanvasAnimation extends AbstractCanvasAnimation {
	VisualCanvas animatedCanvas;
	String effectName;
	String effectOption;
	Object additionalData;
	
	public ManagedCanvasAnimation(VisualCanvas canvas, String effectName, String effectOption, Object additionalData) {
		super(canvas.getWidth(), canvas.getHeight(), null, false);
		animatedCanvas = canvas;
		this.effectName = effectName;
		this.effectOption = effectOption;
		this.additionalData = additionalData;
	}
	
	public String getName() {
		return effectName;
	}
	
	public String getOption() {
		return effectOption;
	}
	
	public Object getData() {
		return additionalData;
	}

	public void paint(float dt, Graphics g, boolean editor, boolean paintBackground) {
		// Dividing dt by 100 gives the progress fraction, so 50 becomes 0.5; g must be a
		// Graphics2D, and the editor and background flags are ignored.
		float percent = dt/100;
		CanvasAnimationManager.paintAnimation((Graphics2D) g, animatedCanvas, effectName, effectOption, additionalData, percent);
	}
}
