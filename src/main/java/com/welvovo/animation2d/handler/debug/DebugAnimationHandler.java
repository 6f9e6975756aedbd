package com.welvovo.animation2d.handler.debug;

import com.welvovo.animation.Animation;
import com.welvovo.animation.handler.AnimationContext;
import com.welvovo.animation.handler.AnimationHandler;
import com.welvovo.animation2d.Animation2D;
import com.welvovo.animation2d.Instruction2D;
import com.welvovo.animation2d.handler.Animation2DContext;
import com.welvovo.animation2d.handler.InstructionContext;
import com.welvovo.animation2d.handler.InstructionHandler;
import com.welvovo.animation2d.handler.InstructionHandlerRegistry;
import com.welvovo.image.transition.vanilla.DropTransition2D;

import java.awt.Dimension;

public class DebugAnimationHandler implements AnimationHandler {

	public static class GeneralAnimationContext implements AnimationContext, Animation2DContext {
		/**
		 * Returns the number of image resources passed to the animation.
		 */
		public int getImageResourceCount(){
			// Reports 100 resources, and each resource is simply its index as an Integer, so
			// animations can run without real images.
			return(100);
		}
		
		/**
		 * Returns the image resource with the given index.
		 */
		public Object getImageResource(int index){
			return(new Integer(index));
		}
		
		/**
		 * Returns the instruction context for the given progress. The progress is mainly
		 * used to get a unique identifier for each instruction context and can be ignored
		 * in most cases.
		 */
		public InstructionContext getInstructionContext(float progress){
			// A fresh context is created per call, so the step counter restarts for every progress
			// value.
			return(new GeneralInstructionContext());
		}
		
		/**
		 * Returns the target dimension.
		 */
		public Dimension getSize(){
			// Fixed frame size used for every debug run.
			return(new Dimension(244, 192));
		}
		
		/**
		 * Returns the image size of an image.
		 */
		public Dimension getImageSize(int index){
			return(new Dimension(100,100));
		}
	}
	
	public static class GeneralInstructionHandler implements InstructionHandler {
		public String getExportType(){
			return("IMG");
		}
		
		public boolean supports(Instruction2D instruction
		){
			// Accepts every instruction, so any instruction finds a handler under the IMG export
			// type.
			return(true);
		}
		
		public void processInstruction(Instruction2D instruction, 
					 				   AnimationContext context,
					 				   InstructionContext instructionContext
		){
			// Requires the context to come from GeneralAnimationContext, otherwise the cast
			// throws.
			GeneralInstructionContext ic = (GeneralInstructionContext)instructionContext;
			System.out.println(ic.step + " " + instruction);
		}
	}
	
	public static class GeneralInstructionContext implements InstructionContext {
		int step;
	}
	
	static {
		// Runs when this class loads, so the IMG handler exists before processAnimation looks it
		// up.
		InstructionHandlerRegistry.addInstructionHandler(new GeneralInstructionHandler());
	}
	
	/* (non-Javadoc)
	 * @see com.welvovo.animation.handler.AnimationHandler#getExportType()
	 */
	public String getExportType() {
		return "IMG";
	}

	/* (non-Javadoc)
	 * @see com.welvovo.animation.handler.AnimationHandler#processAnimation(com.welvovo.animation.Animation, com.welvovo.animation.handler.AnimationContext)
	 */
	public void processAnimation(Animation animation, AnimationContext context) {
		Animation2D anim = (Animation2D)animation;
		// Casts the context to Animation2DContext, which main's GeneralAnimationContext also
		// implements.
		Animation2DContext ctx = (Animation2DContext)context;
		
		// Samples 11 evenly spaced progress values, 0.0, 0.1 and so on up to 1.0, so both
		// endpoints are included.
		for(int i=0; i<11; i++){
			float progress = (float)i / 10;
			System.out.println(progress);
			Instruction2D[] instructions = anim.getInstructions(progress, context.getSize());
			GeneralInstructionContext ic = (GeneralInstructionContext)ctx.getInstructionContext(progress);
			
			// Print instructions
			for(int j=0; j<instructions.length; j++){
				InstructionHandler handler = InstructionHandlerRegistry.getInstructionHandler(
					"IMG", 
					instructions[j]
				);
				// Numbers instructions within one progress step, starting at 1.
				ic.step++;
				handler.processInstruction(instructions[j], context, ic);
			}
			System.out.println();
		}
	}

	/* (non-Javadoc)
	 * @see com.welvovo.animation.handler.AnimationHandler#supports(com.welvovo.animation.Animation)
	 */
	public boolean supports(Animation animation) {
		return(animation instanceof Animation2D);
	}
	
	public static void main(String[] args){
		DropTransition2D anim = new DropTransition2D();
		DebugAnimationHandler handler = new DebugAnimationHandler();
		handler.processAnimation(anim, new GeneralAnimationContext());
	}

}
