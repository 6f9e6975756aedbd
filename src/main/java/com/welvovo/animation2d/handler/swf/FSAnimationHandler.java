/*
 * Drives SWF export on top of the frame-by-frame handler and casts its contexts to the SWF types.
 * Before any frame, each image resource is resolved to a movie ID. After each frame, that frame's
 * audio instructions are emitted, the frame is shown, and the depths it used are removed. The base
 * layer, the next free depth, goes from the frame context into each instruction context before the
 * instruction runs and is copied back afterwards, so the instructions of one frame use successive
 * depths.
 */
package com.welvovo.animation2d.handler.swf;

import com.flagstone.transform.FSRemoveObject2;
import com.welvovo.animation.Animation;
import com.welvovo.animation2d.Instruction2D;
import com.welvovo.animation2d.handler.fbf.FrameByFrameAnimationContext;
import com.welvovo.animation2d.handler.fbf.FrameByFrameAnimationHandler;
import com.welvovo.animation2d.handler.fbf.FrameByFrameInstructionContext;
import com.welvovo.animation2d.handler.fbf.FrameContext;

import java.awt.image.BufferedImage;

public class FSAnimationHandler extends FrameByFrameAnimationHandler {
	public String getExportType() {
		return FSExportType.KEY;
	}

    protected void preprocessAnimation(Animation animation, FrameByFrameAnimationContext context) {
        FSAnimationContext frameByFrameContext = (FSAnimationContext) context;

        // for each image in the context, add the image to the movie so that we
        // can start delegating using a known set of IDs
        for (int i = 0; i < context.getImageResourceCount(); i++) {
        	// getImageResource adds a pending image to the movie and stores its Integer ID, so
        	// after this loop every index already has an ID and later calls only look it up.
        	Object obj = context.getImageResource(i);
            if (obj instanceof BufferedImage) {
                try {
                    obj = new Integer(frameByFrameContext.addImageToMovie((BufferedImage) obj));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            } else if (obj instanceof Integer) {
                // already present - do nothing
            } else {
                // A null resource, for an index holding neither an image nor an ID, stops the
                // export.
                throw new IllegalArgumentException();
            }
        }
    }

    protected void postprocessAnimation(Animation animation, FrameByFrameAnimationContext context) {
    	
    }

    protected void preprocessFrame(Animation animation,
            FrameByFrameAnimationContext context, FrameContext frameContext) {
    	
    }

    protected void postprocessFrame(Animation animation,
            FrameByFrameAnimationContext context, FrameContext frameContext) {
        // finish up audio instructions
        ((FSAnimationContext) context)
                .addAudioInstructions(frameContext.getFrame());

        ((FSAnimationContext) context).finishFrame();

        // clean up the current render depth for this frame for all instructions
        FSFrameContext swfContext = (FSFrameContext) frameContext;
        // These removals come after the ShowFrame written by finishFrame, so they take effect in
        // the next frame. With a base layer of 4, depths 1, 2 and 3 are removed, and depth 0 never
        // is.
        for (int i = 1; i < swfContext.getBaseLayer(); i++) {
            ((FSAnimationContext) context).addToMovie(new FSRemoveObject2(i),
                    null);
        }
    }

    protected void preprocessInstruction(Animation animation,
            Instruction2D instruction, FrameByFrameAnimationContext context,
            FrameContext frameContext,
            FrameByFrameInstructionContext instructionContext) {
        FSFrameContext fsFrameContext = (FSFrameContext) frameContext;
        FSInstructionContext fsInstructionContext = (FSInstructionContext) instructionContext;
        // The instruction continues from the depth where earlier instructions in this frame
        // stopped.
        fsInstructionContext.setBaseLayer(fsFrameContext.getBaseLayer());
    }

    protected void postprocessInstruction(Animation animation,
            Instruction2D instruction, FrameByFrameAnimationContext context,
            FrameContext frameContext,
            FrameByFrameInstructionContext instructionContext) {
        FSFrameContext fsFrameContext = (FSFrameContext) frameContext;
        FSInstructionContext fsInstructionContext = (FSInstructionContext) instructionContext;
        fsFrameContext.setBaseLayer(fsInstructionContext.getBaseLayer());
    }
}
