/*
 * Holds one shape with its fill colour, stroke colour and stroke width, and returns it as a single
 * shape instruction whatever progress and frame size are passed. It takes no input images.
 */
package com.welvovo.animation2d.generic;

import com.welvovo.animation2d.Animation2D;
import com.welvovo.animation2d.Instruction2D;
import com.welvovo.animation2d.instructions.ShapeInstruction;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Shape;

public class StaticShapeAnimation2D extends Animation2D {

	Shape shape;
	Color fillColor;
	Color strokeColor;
	float strokeWidth;
	
	public StaticShapeAnimation2D(Shape shape,
								  Color fillColor,
								  Color strokeColor,
								  float strokeWidth
	){
		this.shape = shape;
		this.fillColor = fillColor;
		this.strokeColor = strokeColor;
		this.strokeWidth = strokeWidth;
	}
	
	/* (non-Javadoc)
	 * @see com.welvovo.animation2d.Animation2D#getInstructions(float, java.awt.Dimension)
	 */
	public Instruction2D[] getInstructions(float progress,
			Dimension framesize) {
		
		// Progress and framesize are ignored. A new instruction is built from the stored fields on
		// each call, so every frame draws the same shape.
		ShapeInstruction si = new ShapeInstruction(
			shape, 
			fillColor,
			strokeColor,
			strokeWidth
		);
		
		return(new ShapeInstruction[] { si });
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return("Shape");
	}
	/* (non-Javadoc)
	 * @see com.welvovo.animation2d.Animation2D#getInputImageCount()
	 */
	public int getInputImageCount() {
		return(0);
	}
}
