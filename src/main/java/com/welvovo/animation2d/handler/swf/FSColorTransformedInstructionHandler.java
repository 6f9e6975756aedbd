/*
 * Applies a colour-transform instruction by composing its multipliers and offsets onto the
 * instruction context's current transform. The wrapped instruction then runs under the combined
 * transform, and the previous transform is put back afterwards.
 */
package com.welvovo.animation2d.handler.swf;

import com.flagstone.transform.FSColorTransform;
import com.welvovo.animation.handler.AnimationContext;
import com.welvovo.animation2d.Instruction2D;
import com.welvovo.animation2d.handler.InstructionContext;
import com.welvovo.animation2d.instructions.ColorTransformedInstruction;

public class FSColorTransformedInstructionHandler extends
		FSInstructionHandler {

	public boolean supports(Instruction2D instruction) {
		return instruction instanceof ColorTransformedInstruction;
    }

    public void processInstruction(Instruction2D instruction,
            AnimationContext context, InstructionContext instructionContext) {
        ColorTransformedInstruction colorInstruction = (ColorTransformedInstruction) instruction;
        FSInstructionContext fsCtx = (FSInstructionContext) instructionContext;

        FSColorTransform initialColorTransform = fsCtx.getCurrentColorTransform();
        FSColorTransform ct = initialColorTransform;

        // With no current transform, a default-constructed one is composed with the instruction.
        if (ct == null) {
        	ct = new FSColorTransform(); // create a default transform
        }

        // The old offsets are scaled by the new multipliers before the new offsets are added, and
        // the sum is truncated to int. For red, a current multiply of 0.5 and add of 10 with an
        // instruction multiply of 2 and add of 5 gives multiply 1.0 and add 25.
        fsCtx.setCurrentColorTransform(new FSColorTransform(
                ct.getMultiplyRed() * colorInstruction.getMultiplyRed(),
                ct.getMultiplyGreen() * colorInstruction.getMultiplyGreen(),
                ct.getMultiplyBlue() * colorInstruction.getMultiplyBlue(),
                ct.getMultiplyAlpha() * colorInstruction.getMultiplyAlpha(),
                (int) (ct.getAddRed() * colorInstruction.getMultiplyRed() + colorInstruction.getAddRed()),
                (int) (ct.getAddGreen() * colorInstruction.getMultiplyGreen() + colorInstruction.getAddGreen()),
                (int) (ct.getAddBlue() * colorInstruction.getMultiplyBlue() + colorInstruction.getAddBlue()),
                (int) (ct.getAddAlpha() * colorInstruction.getMultiplyAlpha() + colorInstruction.getAddAlpha())));
        
        delegate(colorInstruction.getDelegate(), context, fsCtx);
        // The current colour transform is restored after the delegate.
        fsCtx.setCurrentColorTransform(initialColorTransform);
    }
}
