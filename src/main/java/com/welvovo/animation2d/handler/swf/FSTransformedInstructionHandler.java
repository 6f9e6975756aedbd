/*
 * Runs a wrapped instruction under its transform combined with the one already current on the
 * instruction context, then puts the earlier transform back.
 */
package com.welvovo.animation2d.handler.swf;

import com.welvovo.animation.handler.AnimationContext;
import com.welvovo.animation2d.Instruction2D;
import com.welvovo.animation2d.handler.InstructionContext;
import com.welvovo.animation2d.instructions.TransformedInstruction;

import java.awt.geom.AffineTransform;

public class FSTransformedInstructionHandler extends FSInstructionHandler {
    public boolean supports(Instruction2D instruction) {
        return instruction instanceof TransformedInstruction;
    }

    public void processInstruction(Instruction2D instruction, AnimationContext animationContext, InstructionContext instructionContext) {
        TransformedInstruction transformInstruction = (TransformedInstruction) instruction;
        FSInstructionContext fsContext = (FSInstructionContext) instructionContext;
        FSAnimationContext fsAnimationContext = (FSAnimationContext) animationContext;
        AffineTransform initialTransform = fsContext.getCurrentTransform();
        AffineTransform transform = transformInstruction.getTransform();
        if (initialTransform != null) {
            if (transform != null) {
                // preConcatenate makes points pass through the instruction's transform first, then
                // the outer one; for example, a scale of 2 inside a translation of (10, 0) maps
                // (1, 1) to (12, 2). If both transforms are null, the current transform stays
                // null.
                transform.preConcatenate(initialTransform);
            }
            else {
                transform = initialTransform;
            }
        }
        fsContext.setCurrentTransform(transform);
        delegate(transformInstruction.getDelegate(), animationContext, fsContext);
        // The current transform is restored after the delegate.
        fsContext.setCurrentTransform(initialTransform);
    }
}
