package com.welvovo.animation2d.handler.fbf;

import com.welvovo.animation2d.handler.InstructionContext;

/**
 * The instruction context of a frame by frame export.
 */
public interface FrameByFrameInstructionContext extends InstructionContext
{
}
