/*
 * Sets the wrapped instruction's offset on the shared animation context, dispatches the wrapped
 * instruction through the registry, then sets the offset to 0.
 */
package com.welvovo.animation2d.handler.swf;

import com.welvovo.animation.handler.AnimationContext;
import com.welvovo.animation2d.Instruction2D;
import com.welvovo.animation2d.handler.InstructionContext;
import com.welvovo.animation2d.instructions.ImageOffsetInstruction;

public class FSImageOffsetInstructionHandler extends FSInstructionHandler {
    public boolean supports(Instruction2D instruction) {
        return instruction instanceof ImageOffsetInstruction;
    }

    public void processInstruction(Instruction2D instruction, AnimationContext docContext, InstructionContext instructionContext) {
        FSInstructionContext fsContext = (FSInstructionContext) instructionContext;
        FSAnimationContext ctx = (FSAnimationContext) docContext;
        ImageOffsetInstruction imageInstruction = (ImageOffsetInstruction) instruction;
        // The offset lives on the animation context, which all instructions share, so it must be
        // in place before the delegate runs.
        ctx.setImageOffset(imageInstruction.getOffset());
        Instruction2D delegate = imageInstruction.getDelegate();
        delegate(delegate, docContext, fsContext);
        //restore the default offset once the delegate is processed
        ctx.setImageOffset(0);
    }

}
