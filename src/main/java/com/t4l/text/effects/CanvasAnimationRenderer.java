package com.t4l.text.effects;

import com.t4l.visual.VisualCanvas;
import com.welvovo.animation2d.Animation2D;

import java.awt.Graphics2D;

/**
 * A source of named whole-page animation effects, each with an optional list of options,
 * painted live or built as a flash animation.
 */
public interface CanvasAnimationRenderer {
	public String[] getNames();

	/**
	 * May be empty when the effect takes no options.
	 */
	public String[] getOptions(String effectName);

	public boolean canRender(VisualCanvas target);

	/** Paints the canvas as the effect shows it at progress (0 to 1); data is the effect's settings. */
	public void paintAnimation(Graphics2D g, VisualCanvas animatedCanvas, String effectName, String options,
			Object data, float progress);

	/**
	 * Whether getAnimation2D can build the named effect as a flash animation.
	 */
	public boolean canRenderFlash(String effectName);

	/** The flash animation of the effect applied to the canvas's own animation. */
	public Animation2D getAnimation2D(VisualCanvas canvas, Animation2D animation, String effectName, String options,
			Object data);
}
