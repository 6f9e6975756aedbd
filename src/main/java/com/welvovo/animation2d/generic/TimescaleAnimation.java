package com.welvovo.animation2d.generic;

import com.welvovo.animation2d.Animation2D;
import com.welvovo.animation2d.Instruction2D;

import java.awt.Dimension;

/**
 * An animation which scales the time of the given base animation. That way,
 * parts of longer animations can be extracted.
 */
public class TimescaleAnimation extends DelegatingAnimation2D {

	/**
	 * Defaults cover the full 0 to 1 range, so the progress passes through unchanged.
	 */
	float startTime = 0;
	float endTime = 1;
	
	/**
	 * Creates a new TimescaleAnimation decorator which scales the base animation 
	 * time to a range from 0 to 1 even if the time passed to the animation
	 * object is in a different scale. If the time given by the renderer is smaller 
	 * than the start time of the given time interval, the resulting animation will
	 * stay at time 0, if larger, at time 1. Otherwise, the time is scaled to the
	 * interval.
	 */
	public TimescaleAnimation(Animation2D base, float startTime, float endTime
	){
		super(base);
		this.startTime = startTime;
		this.endTime = endTime;
	}
	
	/**
	 * Returns the instructions of the base animation at the progress scaled
	 * to the interval between start and end time.
	 */
	public Instruction2D[] getInstructions(float progress, Dimension framesize
	){
		float p = 0;
		
		if(progress < startTime){
			p = 0;
		} else if(progress >= endTime){
			p = 1;
		} else {	
			// For example, with start 0.2, end 0.6 and progress 0.4, p = 0.5. If start equals end,
			// this branch is never reached.
			p = (progress - startTime) / (endTime - startTime);
		}
		// Keeps p in 0 to 1 even if start is greater than end, which would otherwise yield a
		// negative denominator.
		p = Math.max(Math.min(p, 1), 0);
		
		Instruction2D[] result = getBaseAnimation().getInstructions(p, framesize);
		return(result);
	}
}
