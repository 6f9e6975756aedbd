/*
 * Declares what a renderer gives ObjectAnimationManager: the effect names and options it offers,
 * whether it can render a member, painting one moment of an effect, and an Animation2D with its
 * source images.
 */
package com.t4l.text.effects;

import com.t4l.visual.VisualMember;
import com.welvovo.animation2d.Animation2D;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public interface ObjectAnimationRenderer {
	public String[] getNames();

	public String[] getOptions(String effectName);

	public boolean canRender(VisualMember target);
	
	public void paintAnimation(Graphics2D g, VisualMember animatedMember,
			String effectName, String options, float progress);
	
	public boolean canFlashRender(VisualMember target, String effectName,
			String optionName);

	public Animation2D getFlashAnimation(VisualMember animatedMember,
			String effectName, String options);

	public BufferedImage[] getFlashAnimationImages(VisualMember animatedMember,
			String effectName, String optionName);

}
