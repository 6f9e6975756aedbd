/*
 * Groups shapes so that one fill or stroke change is pushed to every child, while style reads come
 * from the last child. Five flags record whether all children are known to share the same style.
 * They are worked out from the children after XML loading and after assignment from a non-group.
 * Each style setter then marks its own flag as true. The getters expect at least one child, and
 * every child must implement the stroke and optional-fill interfaces, since each access is a cast.
 */
package com.t4l.visual;

import com.t4l.awt.Fillable;
import com.t4l.awt.HasMultipleFills;
import com.t4l.awt.HasMultipleStrokes;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.HasStroke;
import com.t4l.raster.filters.Chromakey;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.tree.DocumentNode;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.util.Hashtable;

/**
 * A group of shapes whose fill and stroke settings are applied to all of its children.
 **/
class VisualShapeGroup extends VisualFillableGroup implements HasOptionalFill, HasMultipleStrokes
{
  public static final long serialVersionUID = -345128L;

  /**
   * Each flag stays false unless the shared style has been proven by proofVisualShapeProperties,
   * or set by a setter, or copied in assign.
   */
  boolean strokePaintEqual = false;
  boolean strokeEqual = false;
  boolean strokeActiveEqual = false;
  boolean fillActiveEqual = false;
  boolean fillEqual = false;
  
  protected VisualShapeGroup(Object [] vals, StaxDocumentReader docReader, Hashtable keys, Hashtable resources)
  {
    super(vals, docReader, keys, resources);      
    proofVisualShapeProperties();
  }
                
  protected VisualShapeGroup(Object [] vals, final XMLTag tag, Hashtable resources)
  {
    super(vals, tag, resources);
    proofVisualShapeProperties();
  }
                
  protected VisualShapeGroup() { }
  
  // Sets the *Equal flags only when all children share the same fill and stroke settings
  private void proofVisualShapeProperties()
  {
	  if (getChildCount() == 0)
		  return;
	  strokePaintEqual = false;
	  strokeEqual = false;
	  strokeActiveEqual = false;
	  fillActiveEqual = false;
	  fillEqual = false;
	  VisualMember vm = (VisualMember)getChildAt(0);
	  if (vm instanceof VisualShapeGroup)
	  {
		  VisualShapeGroup vsg = (VisualShapeGroup)vm;
		  if (!vsg.strokePaintEqual ||
				  !vsg.strokeEqual ||
				  !vsg.strokeActiveEqual ||
				  !vsg.fillActiveEqual ||
				  !vsg.fillEqual)
			  return;
	  }
	  else if (vm instanceof HasMultipleFills || vm instanceof HasMultipleStrokes)
		  return;
	  boolean strokeActive = ((HasStroke)vm).isStrokeActive();
	  boolean fillActive = ((HasOptionalFill)vm).isFillActive();
	  Paint fill = ((Fillable)vm).getFill();
	  Stroke stroke = ((HasStroke)vm).getStroke();
	  Paint strokePaint = ((HasStroke)vm).getStrokePaint();
	  for (int i = 1 ; i < getChildCount() ; ++i)
	  {
		  vm = (VisualMember)getChildAt(i);
		  if (((HasStroke)vm).isStrokeActive() != strokeActive ||
				  ((HasOptionalFill)vm).isFillActive() != fillActive ||
				  !((Fillable)vm).getFill().equals(fill) ||
				  !((HasStroke)vm).getStroke().equals(stroke) ||
				  !((HasStroke)vm).getStrokePaint().equals(strokePaint))
			  return;
		  if (vm instanceof VisualShapeGroup)
		  {
			  VisualShapeGroup vsg = (VisualShapeGroup)vm;
			  if (!vsg.strokePaintEqual ||
					  !vsg.strokeEqual ||
					  !vsg.strokeActiveEqual ||
					  !vsg.fillActiveEqual ||
					  !vsg.fillEqual)
				  return;
		  }
		  else if (vm instanceof HasMultipleFills || vm instanceof HasMultipleStrokes)
			  return;
	  }
	  strokePaintEqual = true;
	  strokeEqual = true;
	  strokeActiveEqual = true;
	  fillActiveEqual = true;
	  fillEqual = true;
  }

  public VisualShapeGroup(VisualShapeGroup vg) { super(vg); }

  /**
   * When copying from another group, the flags are taken from it as they are; any other source has
   * its flags worked out again from the copied children.
   */
  public void assign(Object obj)
  {
    super.assign(obj);
    if (obj instanceof VisualShapeGroup)
    {
      VisualShapeGroup vsg = (VisualShapeGroup)obj;
      fillEqual = vsg.fillEqual;
      strokeEqual = vsg.strokeEqual;
      strokePaintEqual = vsg.strokePaintEqual;
      strokeActiveEqual = vsg.strokeActiveEqual;
      fillActiveEqual = vsg.fillActiveEqual;
    }
    else
    {
    	proofVisualShapeProperties();
    }
  }
  public DocumentNode cloneNode() { return new VisualShapeGroup(this); }
    
        /**
         * The group reports the last child's value, since a setter gives every child the same one.
         */
        public boolean isFillActive()
        {
                return ((HasOptionalFill)getChildAt(getChildCount()-1)).isFillActive();
        }
 
        public void setFillActive(boolean b)
        {
            for (int i=0; i<getChildCount(); ++i)
              ((HasOptionalFill)getChildAt(i)).setFillActive(b);
            fillActiveEqual = true;
            clearCachedImage();
        }

        public Paint getStrokePaint()
        {
          return ((HasStroke)getChildAt(getChildCount()-1)).getStrokePaint();
        }
        
        public Stroke getStroke()
        {
          return ((HasStroke)getChildAt(getChildCount()-1)).getStroke();
        }

        public boolean isStrokeActive()
        {
          return ((HasStroke)getChildAt(getChildCount()-1)).isStrokeActive();
        }
    
        public void setStrokePaint(Paint p)
        {
            for (int i=0; i<getChildCount(); ++i)
              ((HasStroke)getChildAt(i)).setStrokePaint(p);
            strokePaintEqual = true;
            clearCachedImage();
        }
    
        /**
         * A new stroke can change the outline, so the cached shapes are cleared along with the
         * cached image.
         */
        public void setStroke(Stroke stroke)
        {
            for (int i=0; i<getChildCount(); ++i)
              ((HasStroke)getChildAt(i)).setStroke(stroke);
            strokeEqual = true;
            clearCachedShapes(true);
            clearCachedImage();
        }
    
        public void setStrokeActive(boolean b)
        {
            for (int i=0; i<getChildCount(); ++i)
              ((HasStroke)getChildAt(i)).setStrokeActive(b);
            strokeActiveEqual = true;
            clearCachedImage();
        }
    /**
     * The superclass stores the fill; this group then records that all children share it and
     * clears the cached image.
     */
    @Override
    public void setFill(Paint p)
    {
   	super.setFill(p);
   	fillEqual = true;
   	clearCachedImage();
    }
    
    /**
     * Applies the group's stroke, taken from the last child, to the group's untransformed outline.
     */
    public Shape getStrokedShape()
    {
      return getStroke().createStrokedShape(getUntransformedOutline(false));
    }

  @Override
  public ImageFilter [] getImageFilter()
  {
    // If this group has no filters, the root filters are used. Otherwise the root filters and this
    // group's filters go to Chromakey.replaceChromaValues, and this group's array is returned.
    ImageFilter[] filters = super.getImageFilter();
    if (filters==null)
    {
        return getRootImageFilter();
    }
    else
    {
        Chromakey.replaceChromaValues(getRootImageFilter(), filters);
        return filters;
    }
  }

}
