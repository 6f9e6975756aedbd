package com.t4l.raster.paint;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.Serializable;

/**
 * Paints the dots of a brush stroke.
 */
public abstract class Brush implements Serializable {
  private static final long serialVersionUID=1L;

  /**
   * A key that is the same for brushes that paint the same dots.
   */
  public abstract String getBrushKey();

  /**
   * The size of one dot.
   */
  public abstract Dimension getBrushSize();

  /**
   * Paints one dot centered on the location; returns the area painted.
   */
  public abstract Rectangle paintDot(Graphics2D g, DotLocation loc);

  /**
   * Releases what the brush holds; the brush must not paint afterwards.
   */
  public abstract void dispose();

  /**
   * Returns a new image, the size of the brush, holding one dot in its middle.
   */
  public BufferedImage createImage() {
    Dimension d = getBrushSize();
    // Each side is at least 1, because BufferedImage rejects empty sizes.
    BufferedImage bi = new BufferedImage(Math.max(1, d.width), Math.max(1, d.height), BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = bi.createGraphics();
    // Index 0 marks a lone dot, which BallBrush lays whole. The pressure is full and the dot
    // doesn't erase.
    paintDot(g, new DotLocation(d.width / 2, d.height / 2, 0, 1f, false));
    g.dispose();
    return bi;
  }
}
