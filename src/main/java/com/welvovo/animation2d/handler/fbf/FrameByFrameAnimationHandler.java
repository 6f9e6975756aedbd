package com.welvovo.animation2d.handler.fbf;

import com.welvovo.animation.Animation;
import com.welvovo.animation.handler.AnimationContext;
import com.welvovo.animation.handler.AnimationHandler;
import com.welvovo.animation2d.Animation2D;
import com.welvovo.animation2d.Instruction2D;
import com.welvovo.animation2d.handler.InstructionHandler;
import com.welvovo.animation2d.handler.InstructionHandlerRegistry;

public abstract class FrameByFrameAnimationHandler implements AnimationHandler {

	/**
	 * Performs tasks which have to be performed before processing of an entire animation starts,
	 * such as loading of resources. 
	 */
	protected abstract void preprocessAnimation(Animation animation, FrameByFrameAnimationContext context);
	
	/**
	 * Performs tasks which have to be performed after processing of an entire animation ends.
	 */
	protected abstract void postprocessAnimation(Animation animation, FrameByFrameAnimationContext context);
	
	/**
	 * Performs tasks which have to be performed before processing of a frame starts. 
	 */
	protected abstract void preprocessFrame(Animation animation, FrameByFrameAnimationContext context, FrameContext frameContext);
	
	/**
	 * Performs tasks which have to be performed after processing of a frame ends. 
	 */
	protected abstract void postprocessFrame(Animation animation, FrameByFrameAnimationContext context, FrameContext frameContext);

	/**
	 * Performs tasks which have to be performed before processing of an instruction starts. 
	 */
	protected abstract void preprocessInstruction(Animation animation, Instruction2D instruction, FrameByFrameAnimationContext context, FrameContext frameContext, FrameByFrameInstructionContext instructionContext);
	
	/**
	 * Performs tasks which have to be performed after processing of an instruction ends. 
	 */
	protected abstract void postprocessInstruction(Animation animation, Instruction2D instruction, FrameByFrameAnimationContext context, FrameContext frameContext, FrameByFrameInstructionContext instructionContext);
	
	/* (non-Javadoc)
	 * @see com.welvovo.animation.handler.AnimationHandler#processAnimation(com.welvovo.animation.Animation, com.welvovo.animation.handler.AnimationContext)
	 */
	public void processAnimation(Animation animation, AnimationContext context) {
		FrameByFrameAnimationContext fContext = (FrameByFrameAnimationContext)context;
		preprocessAnimation(animation, fContext);
		
		// Frame count is duration times rate, rounded up. For example, 1.5 at 10 gives 15.
		long frames = (long)Math.ceil(fContext.getDuration() * fContext.getFrameRate());
		if(frames < 2){
			// At least two frames are required, so both progress 0 and 1 are rendered and the
			// division below never divides by zero.
			frames = 2;
		}
		
		for(int i=0; i<frames; i++){
			// Spreads frames evenly over 0 to 1 inclusive. For example, with 5 frames the times
			// are 0, 0.25, 0.5, 0.75 and 1.
			float time = (float)i / (frames - 1);
			time = Math.max(0, Math.min(1, time));
			FrameContext fc = fContext.getFrameContext(i, time);
			processFrame(animation, fContext, fc);
		}
		
		postprocessAnimation(animation, fContext);
	}
	
	/**
	 * Passes each visible instruction of the frame to the matching instruction handler.
	 */
	protected void processFrame(Animation animation, FrameByFrameAnimationContext context, FrameContext frameContext
	){
		// The frame pre- and post-hooks run even for animations that are not Animation2D.
		preprocessFrame(animation, context, frameContext);
		
		if(animation instanceof Animation2D){
			Animation2D anim = (Animation2D)animation;
			Instruction2D[] instruction = anim.getInstructions(frameContext.getProgress(), context.getSize());
			
			for(int i=0; i<instruction.length; i++){
				// The handler is looked up before the visibility check. It may be null if nothing
				// is registered for this export type and instruction.
				InstructionHandler handler = InstructionHandlerRegistry.getInstructionHandler(
					this.getExportType(), 
					instruction[i]
				);
				
				// Invisible instructions are skipped entirely, including their pre and post hooks.
				// Instructions without a registered handler are skipped in the same way.
				if(handler != null && instruction[i].isVisible(context.getSize())){	
					// A new instruction context is fetched per visible instruction, keyed by the
					// frame's progress.
					FrameByFrameInstructionContext instructionContext = 
						(FrameByFrameInstructionContext)context.getInstructionContext(
							frameContext.getProgress()
						);
					preprocessInstruction(animation, instruction[i], context, frameContext, instructionContext);
					handler.processInstruction(instruction[i], context, instructionContext);
					postprocessInstruction(animation, instruction[i], context, frameContext, instructionContext);
				}
			}
		}
		postprocessFrame(animation, context, frameContext);
	}
	
	/* (non-Javadoc)
	 * @see com.welvovo.animation.handler.AnimationHandler#supports(com.welvovo.animation.Animation)
	 */
	public boolean supports(Animation animation) {
		return(animation instanceof Animation2D);
	}
}
