package com.welvovo.animation2d.handler;

import com.welvovo.animation.handler.AnimationContext;
import com.welvovo.animation2d.Instruction2D;

/**
 * Processes one kind of instruction for one export type (see InstructionHandlerRegistry).
 */
public interface InstructionHandler
{
	public String getExportType();
	
	public boolean supports( Instruction2D instruction );
	
	/**
	 * The instruction context carries state across the instructions of one step; the animation
	 * context covers the whole animation.
	 */
	public void processInstruction( Instruction2D instruction, AnimationContext context, InstructionContext instructionContext );
}
