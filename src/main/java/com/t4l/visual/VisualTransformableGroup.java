/*
 * Group whose geometry can be changed by affine transforms in two ways. For clip art that is not a
 * button, transform only composes onto the stored "transform" value. Otherwise any stored
 * transform is folded into the incoming one. The combined transform is then added to the "applied
 * transform" and pushed into every child, the stored outline and the clipping shape, and the
 * group's caches are cleared. setTransform writes both stored values, and getAppliedTransform
 * hands out a copy so callers cannot change the stored matrix by accident.
 */
package com.t4l.visual;

import com.obberex.geom.AreaX;
import com.t4l.awt.CanTransform;
import com.t4l.geom.RectangularTransform;
import com.t4l.tree.DocumentNode;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;
import com.welvovo.geom.TransformUtils;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;

public class VisualTransformableGroup extends VisualGroup implements CanTransform {
	private static final long serialVersionUID = 1L;

	protected VisualTransformableGroup() { }

	protected VisualTransformableGroup(Object[] obj, StaxDocumentReader docReader, Hashtable groupProperties, Hashtable resources) {
		super(obj, docReader, groupProperties, resources);
	}
	
	protected VisualTransformableGroup(Object[] obj, XMLTag tag, Hashtable resources) {
		super(obj, tag, resources);
	}
	
	protected VisualTransformableGroup(VisualGroup source) {
		super(source);
	}
	
	@Override
	public DocumentNode cloneNode() {
		return new VisualTransformableGroup(this);
	}
	 
	@Override
	synchronized public void transform(AffineTransform at) {
		if(!isButton() && isClipArt()) {
			// A locked clip-art group silently ignores the request.
			if(isLocked())
				return;
			AffineTransform t = getTransform();
			// preConcatenate applies at after the existing transform: with an existing scale of 2
			// and at translating by (5,0), point (1,0) maps to (2,0) and then to (7,0).
			t.preConcatenate(at);
			// A zero determinant cannot be inverted; the call throws before setTransform is
			// reached.
			if(t.getDeterminant() == 0) {
				System.err.println(this.getTransform()+"\n"+at+"\n"+t);
				throw new RuntimeException("Transforming the current matrix as requested makes a non-invertible transform.");
			}
			setTransform(t);
			return;
		}
		
		AffineTransform ct = getTransform();
		// Folds the group's own transform into at and resets it. setTransform also sets the
		// applied transform to identity, so t below ends up equal to the folded at.
		if(!ct.isIdentity()) {
			ct.preConcatenate(at);
			at = ct;
			setTransform(new AffineTransform());
		}
		// getAppliedTransform returns a copy, so preConcatenate does not touch the stored value
		// until setAppliedTransform runs.
		AffineTransform t = getAppliedTransform();
		t.preConcatenate(at);
		if(t.getDeterminant() == 0)
			throw new RuntimeException("Illegal transform.");
		setAppliedTransform(t);
		
		// Every child must implement CanTransform, otherwise the cast throws ClassCastException.
		for(int a = 0; a<getChildCount(); a++) {
			VisualMember vm = (VisualMember)getChildAt(a);
			((CanTransform)vm).transform(at);
		}
		
		// AreaX and GeneralPath outlines are transformed in place; any other Shape is replaced by
		// a transformed copy.
		Shape newOutline = (Shape)getValue("untransformed member outline");
		if(newOutline instanceof AreaX) {
			((AreaX)newOutline).transform(at);
		} else if(newOutline instanceof GeneralPath) {
			((GeneralPath)newOutline).transform(at);
		} else {
			newOutline = at.createTransformedShape(newOutline);
		}
		clearCachedShapes(true);
		clearCachedImage();
		setValue("untransformed member outline", newOutline, true);

		// The clipping shape is turned into a GeneralPath if needed, so it can be transformed in
		// place and stored back.
		Shape clipping = getClipping(); 
		if(clipping!=null) {
			GeneralPath gp = null;
			if(clipping instanceof GeneralPath)
				gp = (GeneralPath)clipping;
			else
				gp = new GeneralPath(clipping);
			gp.transform(at);
			setClipping(gp);
		}
	}
	
	/**
	 * The same object is stored under both keys, and the group is marked dirty so it is redrawn.
	 */
	synchronized public void setTransform(AffineTransform at) {
		setValue("transform", at);
		setAppliedTransform(at); 
		clearCachedShapes(false); 
		setDirty(true);
	}

	/**
	 * Ungroups the members and applies this group's transform to each of them.
	 */
	@Override
	public VisualMember[] ungroup() {
		VisualMember[] group = super.ungroup();
		for(int a = 0; a<getChildCount(); a++) {
			((CanTransform)group[a]).transform(getTransform());
		}
		return group;
	}
	
	/**
	 * Returns identity when nothing is stored; otherwise returns a clone the caller may change
	 * freely.
	 */
	public AffineTransform getAppliedTransform() {
		AffineTransform t = (AffineTransform)getValue("applied transform");
		if(t==null)
			return new AffineTransform();
		return (AffineTransform)t.clone();
	}
	
	private void setAppliedTransform(AffineTransform transform) {
		setValue("applied transform", transform);
	}

	@Override
	public void setUntransformedBounds(Rectangle2D r2d) {
		// A width or height under 1e-6 would collapse the mapping, so it is rejected before any
		// state changes.
		if(Math.abs(r2d.getWidth())<1e-6 || Math.abs(r2d.getHeight())<1e-6)
			throw new IllegalArgumentException(r2d.toString());
		Rectangle2D src = getUntransformedBounds();
		RectangularTransform table = new RectangularTransform(src, r2d);
		// The inputs are logged to standard error and the exception is rethrown unchanged.
		try {
			setTransform( table.createAffineTransform() );
		} catch(RuntimeException e) {
			System.err.println("setUntransformedBounds src = "+src);
			System.err.println("setUntransformedBounds r = "+r2d);
			System.err.println("setUntransformedBounds t = "+table);
			throw e;
		}
	}
	

	/**
	 * The flag chooses whether the transformed or the untransformed bounds are mapped onto r. The
	 * result goes through transform, so it is composed with the current geometry rather than
	 * replacing it.
	 */
	public void setBounds(Rectangle2D r, boolean setTransform) {
	  Rectangle2D bounds = null;
    if(setTransform) {
      bounds = (Rectangle2D)getTransformedBounds().clone();
    } else {
      bounds = (Rectangle2D)getUntransformedBounds().clone();
    }
    AffineTransform t = TransformUtils.createAffineTransform(bounds, r);
    transform(t);
	}
}
