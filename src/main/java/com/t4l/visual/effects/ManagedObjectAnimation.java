/*
 * Adapts a named object effect to ObjectAnimation by passing each paint call to
 * ObjectAnimationManager with the stored member, effect name and option.
 */
package com.t4l.visual.effects;

import com.t4l.text.effects.ObjectAnimationManager;
import com.t4l.visual.VisualMember;

import java.awt.Graphics;
import java.awt.Graphics2D;

public class ManagedObjectAnimation extends AbstractObjectAnimation {
	VisualMember animatedMember;
	String effectName;
	String effectOption;
	
	public ManagedObjectAnimation(VisualMember member, String effectName, String effectOption) {
		animatedMember = member;
		this.effectName = effectName;
		this.effectOption = effectOption;
	}
	
	public String getName() {
		return effectName;
	}
	
	public String getOption() {
		return effectOption;
	}
	
	public void paint(float dt, Graphics g, boolean editor, boolean paintBackground, boolean own) {
		// Scales dt by 1/100, so 25 gives 0.25; g must be a Graphics2D, and the editor, background
		// and own flags are not used.
		float percent = dt/100;
		ObjectAnimationManager.paintAnimation((Graphics2D) g, animatedMember, effectName, effectOption, percent);
	}
}
