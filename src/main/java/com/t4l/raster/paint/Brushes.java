package com.t4l.raster.paint;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

/**
 * The brush factories the paint tools offer, by name.
 */
public class Brushes {
  public static final String DEFAULT_BRUSH = "round";
  public static final float DEFAULT_SOFTNESS = 0f;

  private static Hashtable<String,AbstractBrushFactory> brushes;

  public static synchronized Hashtable<String,AbstractBrushFactory> getBrushes() {
    if(brushes == null) {
      brushes = new Hashtable<String,AbstractBrushFactory>();
      AbstractBrushFactory round = new RoundBrushFactory();
      brushes.put(round.getName(), round);
    }
    return brushes;
  }

  /**
   * A round brush whose edge fades out with the softness (0 hard, 1 fully soft).
   */
  static class RoundBrushFactory extends AbstractBrushFactory {
    float softness = DEFAULT_SOFTNESS;

    public String getName() { return DEFAULT_BRUSH; }
    public boolean hasSoftness() { return true; }
    public boolean has3D() { return false; }
    public void set3D(boolean b) { }
    public void setSoftness(float softness) { this.softness = softness; }
    public double calculateSpacing() { return .015 + .015 * softness; }

    public Shape getOutline(Dimension size) {
      return new Ellipse2D.Float(0, 0, size.width, size.height);
    }

    public Brush createBrush(Dimension size, Paint fill) {
      int w = Math.max(1, size.width), h = Math.max(1, size.height);
      BufferedImage stamp = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = stamp.createGraphics();
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g.setPaint(fill);
      g.fill(getOutline(new Dimension(w, h)));
      if(softness > 0 && w > 6 && h > 6) {
        // fade the alpha from the solid center out to the edge
        float inner = Math.max(0f, Math.min(.99f, 1 - softness));
        g.setComposite(AlphaComposite.DstIn);
        g.setPaint(new RadialGradientPaint(w / 2f, h / 2f, Math.max(w, h) / 2f,
            new float[] { inner, 1f }, new Color[] { Color.black, new Color(0, 0, 0, 0) }));
        g.fillRect(0, 0, w, h);
      }
      g.dispose();
      return new ImageBrush(stamp);
    }
  }
}
