package com.t4l.visual;

import com.t4l.Cancellable;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Vectorizer;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.util.Hashtable;

/**
 * Boxes are the most basic of shapes.  You give them a location, and a size, and
 * then they display a rectangle with those properties.
 * @deprecated Use {@link VisualShape} instead.
 */
@Deprecated
public class VisualBox extends VisualShape {
  public VisualBox(StaxDocumentReader docReader, Hashtable resources,Cancellable cancellable) {
    super(docReader, resources,cancellable);
  }
  
  public VisualBox(XMLTag tag, Hashtable resources,Cancellable cancellable) {
    super(tag, resources,cancellable);
  }
  
  public VisualBox(Vectorizer vectorizer) {
    super(vectorizer);
  }

  /**
   * Shapes that are not rectangles are replaced by their bounding box, so a box always stays
   * rectangular.
   */
  public VisualBox(Shape shape, boolean shouldCollapse) {
    if (!MiscAWT.isRectangle(shape)) {
      shape = shape.getBounds2D();
    }
    setShape(shape, shouldCollapse);
  }
  
  public VisualBox() {
  }
  
  /**
   * Creates a box with an outline size and location set to the location and size of the 
   * passed in shape.
   * @param shape the shape whose bounds the box takes
   */
  public VisualBox(Shape shape) {
    this(shape, false);
  }

  public VisualBox(VisualBox v) {
    super(v);
  }
  
  public synchronized Object clone() {
    return new VisualBox(this);
  }
  
  public String getXMLObjectType() {
    return "box";
  }
  
  /**
   * Only solid Color fills are accepted; gradients and textures throw IllegalArgumentException.
   */
  public synchronized void setFill(Paint p) {
    if (!(p instanceof Color)) {
      throw new IllegalArgumentException("Boxes only support solid color fills");
    }
    super.setFill(p);
  }
}
