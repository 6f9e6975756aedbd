package com.welvovo.animation2d.generic;

import com.welvovo.animation2d.Animation2D;
import com.welvovo.animation2d.Instruction2D;
import com.welvovo.animation2d.instructions.TransformedInstruction;
import com.welvovo.geom.TransformUtils;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;

/**
 * An abstract class that can be used to draw animations on transformed
 * backgrounds. Concrete implementations override the getTransform method which
 * is used to map points of the target frame used for rendering to the base frame
 * to be rendered on.
 * <p>
 * WARNING: This transform is inverted, see example below.
 * <p>
 * Example: To transform an animation from a width of 200 to a width of 100,
 * this transform would have to divide the x coordinates of points by two, but
 * the transform that may be returned by getTransform should multiply them by two.
 */
public abstract class TransformedAnimation2D extends DelegatingAnimation2D {

	public TransformedAnimation2D(Animation2D base) {
		super(base);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(getTransformName());
		buf.append(" (");
		buf.append(getBaseAnimation());
		buf.append(")");
		return(buf.toString());
	}
	
	/**
	 * Returns the name of the effect as it is presented to users. 
	 * This method should be overridden by subclasses to
	 * get a useful display for users.
	 */
	public String getTransformName(){
		return("Transform");
	}
	
	/**
	 * Returns an Affine transform that can be used to transform this animation.
	 * Keep in mind that this transform will be inverted and applied to the
	 * pixels in the target area to obtain the source pixels. Therefore, if 
	 * you map the size 200 to the size 100, the transform should double the 
	 * x coordinates.
	 */
	protected abstract AffineTransform getTransform(float progress, Dimension framesize);
	
	/**
	 * Changes the instructions produced by the base animation by mapping them 
	 * to the new size. 
	 */
	public final Instruction2D[] getInstructions(float progress, Dimension frameSize
	){
		// Falls back to the frame size if the transform is null or not invertible.
		Dimension baseSize = frameSize;
		try {
			// The inverse maps the frame back to the base animation's coordinate space, so the
			// base animation renders at the size it will be shown from.
			AffineTransform t = getTransform(progress, frameSize).createInverse();
			baseSize = TransformUtils.getTransformedDimension(t, frameSize);
		} catch(Exception e){
			// On failure the base animation keeps the frame size
		}
		// Uses the same progress value, so the transform only affects space, not time.
		Instruction2D[] baseInstructions = getBaseAnimation().getInstructions(progress, baseSize);
		Instruction2D[] instructions = new Instruction2D[baseInstructions.length];
		
		// Called a second time, so subclasses should return an equivalent transform for the same
		// arguments.
		AffineTransform transform = getTransform(progress, frameSize);
		for(int i=0; i<baseInstructions.length; i++){
			// Each base instruction is wrapped with the non-inverted transform. The output array
			// always has the same length as the base output.
			instructions[i] = new TransformedInstruction(baseInstructions[i], transform);
		}
		return(instructions);
	}
}
