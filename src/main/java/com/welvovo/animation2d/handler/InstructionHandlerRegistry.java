package com.welvovo.animation2d.handler;

import com.welvovo.animation2d.Instruction2D;

import java.util.ArrayList;

/**
 * Stores references to the available handlers in a static global list.
 * The registry is used to find the right instruction handler for an animation.
 */
public class InstructionHandlerRegistry {

	/**
	 * Shared across all callers and not synchronized. The list is raw, so entries are cast to
	 * InstructionHandler on lookup.
	 */
	private static ArrayList handlers = new ArrayList();
	
	/**
	 * Adds the given handler to the global registry.
	 */
	public static void addInstructionHandler(InstructionHandler handler
	){
		handlers.add(handler);
	}
	
	/**
	 * Removes an instruction handler from the registry.
	 */
	public static void removeInstructionHandler(InstructionHandler handler
	){
		handlers.remove(handler);
	}
	
	/**
	 * Returns an instruction handler for the given export type and instruction.
	 */
	public static InstructionHandler getInstructionHandler(String export, 
													       Instruction2D instruction
	){
		// A null export type never matches any handler.
		if(export == null){ 
			return(null);
		}
		// Handlers are checked in registration order, and the first one that matches wins. Adding
		// a handler twice keeps both entries, and remove deletes only the first.
		for(int i=0; i<handlers.size(); i++){
			InstructionHandler handler = (InstructionHandler)handlers.get(i);
			if(handler.getExportType().equals(export)){
				if(handler.supports(instruction)) {
					return(handler);
				}
			}
		}
		return(null);
	}
}
