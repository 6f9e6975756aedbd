package com.welvovo.animation2d.handler;

/**
 * State an instruction handler keeps while processing the instructions of one step.
 */
public interface InstructionContext
{
}
