/*
 * Wraps another brush so that each dot is painted with an alpha composite whose alpha is the dot's
 * pressure. Eraser dots use DST_OUT, which removes destination pixels, and other dots use
 * SRC_OVER, which blends over them.
 */
package com.t4l.raster.paint;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;

public class CompositePressureBrush extends Brush {
  private static final long serialVersionUID=1L;

  public CompositePressureBrush(Brush innerBrush)
  {
	  this.innerBrush = innerBrush;
  }
	Brush innerBrush;
	public String getBrushKey() {
    return "cp:"+innerBrush.getBrushKey();
	}
  public Dimension getBrushSize() {
    return innerBrush.getBrushSize();
  }
  public Rectangle paintDot(Graphics2D g, DotLocation loc) {
    // Works on a copy of the graphics so that the composite set next does not change the caller's
    // context. AlphaComposite.getInstance throws IllegalArgumentException unless the pressure lies
    // between 0 and 1.
    g = (Graphics2D) g.create();
    g.setComposite(AlphaComposite.getInstance(loc.isEraser()?AlphaComposite.DST_OUT:AlphaComposite.SRC_OVER,loc.getPressure()));
    return innerBrush.paintDot(g, loc);
  }
  public void dispose() {
    innerBrush.dispose();
  }
  public String toString() {
     return "composite pressure brush:"+innerBrush;
   }

}
