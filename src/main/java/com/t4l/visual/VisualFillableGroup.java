/*
 * Group that applies fills through its children: setFill hands the paint to every Fillable child
 * and drops the cached image. getFill reports the fill of the topmost Fillable child, or null when
 * there is none.
 */
package com.t4l.visual;

import com.t4l.awt.Fillable;
import com.t4l.awt.HasMultipleFills;
import com.t4l.tree.DocumentNode;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.Paint;
import java.util.Hashtable;

/** A group object that can have fill properties assigned to it */
class
    VisualFillableGroup
    extends VisualTransformableGroup
    implements HasMultipleFills
{
    public static final long
	serialVersionUID = -345122L;

    protected
	VisualFillableGroup(Object[] children, StaxDocumentReader reader, Hashtable groupProperties, Hashtable resourceMap)
    {
	super(children,reader,groupProperties,resourceMap);
    }

    protected
	VisualFillableGroup(Object[] children, XMLTag tag, Hashtable resourceMap)
    {
	super(children,tag,resourceMap);
    }

    protected
	VisualFillableGroup(VisualGroup g)
    {
	super(g);
    }

    protected
	VisualFillableGroup(VisualFillableGroup g)
    {
	super(g);
    }

    protected
	VisualFillableGroup()
    { }

    public DocumentNode
	cloneNode()
    {
	// Copies through the copy constructor so the clone keeps this subclass.
	return new VisualFillableGroup(this);
    }

    public void
	setFill(Paint p)
    {
	for (int i=0; i<getChildCount(); i++) {
	    VisualMember m = (VisualMember)getChildAt(i);
	    if (m instanceof Fillable) {
		((Fillable)m).setFill(p);
	    }
	}
	// Dropped so the next paint shows the new fill instead of a stale image.
	clearCachedImage();
    }
    public Paint
	getFill()
    {
	// Fill returned should be the top fill //
	for (int i=getChildCount()-1; i>=0; i--) {
	    // Scanning from the last index means children ordered red rectangle then blue ellipse
	    // yield blue.
	    VisualMember m = (VisualMember)getChildAt(i);
	    if (m instanceof Fillable) {
		return ((Fillable)m).getFill();
	    }
	}
	return null;
    }
}
