/*
 * Base class for the SWF instruction handlers: it ties each handler to FSExportType.KEY and lets
 * wrapper handlers pass their wrapped instruction on. delegate looks up the handler registered for
 * that instruction and runs it with the same animation and instruction contexts, so wrappers can
 * nest.
 */
package com.welvovo.animation2d.handler.swf;

import com.welvovo.animation.handler.AnimationContext;
import com.welvovo.animation2d.Instruction2D;
import com.welvovo.animation2d.handler.InstructionContext;
import com.welvovo.animation2d.handler.InstructionHandler;
import com.welvovo.animation2d.handler.InstructionHandlerRegistry;

public abstract class FSInstructionHandler implements InstructionHandler {
    public String getExportType() {
        return FSExportType.KEY;
    }

    protected void delegate(Instruction2D delegate, AnimationContext docContext, InstructionContext instructionContext) {
        InstructionHandler handler = InstructionHandlerRegistry.getInstructionHandler(FSExportType.KEY, delegate);
        // An instruction without a registered handler is skipped.
        if (handler != null) {
            handler.processInstruction(delegate, docContext, instructionContext);
        }
    }
}
