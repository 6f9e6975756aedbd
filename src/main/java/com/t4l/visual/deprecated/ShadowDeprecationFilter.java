/*
 * Moves a member's legacy shadow values onto the shadow effect of its default, rollover and
 * pressed looks, then clears those values. Animation members skip the transfer but are still
 * cleared. Each setting is applied only when present, so a missing key keeps that look's current
 * effect setting.
 */
package com.t4l.visual.deprecated;

import com.t4l.raster.looks.Look;
import com.t4l.visual.VisualMember;
import com.t4l.visual.animation.VisualAnimationMember;

import java.awt.Color;

public class ShadowDeprecationFilter implements DeprecationFilter {
	public void filter(VisualMember member) {
		if (! (member instanceof VisualAnimationMember)) {
			Look[]looks = new Look[] {
				member.getLook(VisualMember.MouseState.DEFAULT),
				member.getLook(VisualMember.MouseState.ROLLOVER),
				member.getLook(VisualMember.MouseState.PRESSED)
				};
			
			for(int i = 0; i < looks.length; i++) {
				Number angle = (Number) member.getValue("shadow angle");
				Number offset = (Number) member.getValue("shadow offset");
				Number diffusion = (Number) member.getValue("shadow blur");
				Number alpha = (Number) member.getValue("shadow alpha");
				Color color = (Color) member.getValue("shadow color");
				Boolean active = (Boolean) member.getValue("shadow on");
				
				if (angle != null) {
					// Converts degrees to radians and subtracts a quarter turn, so 90 becomes 0
					// and 180 becomes PI/2.
					looks[i].getEffect().setShadowAngle(Math.PI*angle.doubleValue()/180.0 - Math.PI/2);
				}
				if (offset != null) {
					looks[i].getEffect().setShadowOffset(offset.doubleValue());
				}
				if (diffusion != null) {
					looks[i].getEffect().setShadowAmount(diffusion.doubleValue());
				}
				if (alpha != null) {
					looks[i].getEffect().setShadowOpacity(alpha.doubleValue());
				}
				// Whether the flag is true or false, its presence also sets the effect type to
				// shadow and the shadow type to drop.
				if (active != null) {
					looks[i].getEffect().setActive(active.booleanValue());
					looks[i].getEffect().setEffectType("shadow");
					looks[i].getEffect().setShadowType("drop");
				}
			}
		}
		
		/*
		 * clean up
		 */
		
		member.setValue("shadow angle", null);
		member.setValue("shadow offset", null);
		member.setValue("shadow blur", null);
		member.setValue("shadow alpha", null);
		member.setValue("shadow color", null);
		member.setValue("shadow on", null);
	}
}
