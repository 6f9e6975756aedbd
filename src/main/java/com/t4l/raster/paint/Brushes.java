package com.t4l.raster.paint;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

/**
 * The brush factories the paint tools offer, by name: the round brush, the pencil, the pen and the
 * crayon. Each of them can also paint in 3D.
 */
public class Brushes {
  public static final String DEFAULT_BRUSH = "round";
  public static final float DEFAULT_SOFTNESS = 0f;

  private static Hashtable<String,AbstractBrushFactory> brushes;

  public static synchronized Hashtable<String,AbstractBrushFactory> getBrushes() {
    if(brushes == null) {
      brushes = new Hashtable<String,AbstractBrushFactory>();
      AbstractBrushFactory[] factories = { new RoundBrushFactory(DEFAULT_BRUSH), new RoundBrushFactory("pencil"),
          new PenBrushFactory(), new CrayonBrushFactory() };
      for(AbstractBrushFactory f : factories)
        brushes.put(f.getName(), f);
    }
    return brushes;
  }

  /**
   * A round brush whose edge fades out with the softness (0 hard, 1 fully soft). In 3D its dots
   * are shaded as balls, lit from the top left.
   */
  static class RoundBrushFactory extends AbstractBrushFactory {
    final String name;
    float softness = DEFAULT_SOFTNESS;
    boolean threeD = false;

    RoundBrushFactory(String name) { this.name = name; }

    public String getName() { return name; }
    public boolean hasSoftness() { return true; }
    public boolean has3D() { return true; }
    public void set3D(boolean b) { threeD = b; }
    public void setSoftness(float softness) { this.softness = softness; }
    public double calculateSpacing() { return .015 + .015 * softness; }

    public Shape getOutline(Dimension size) {
      return new Ellipse2D.Float(0, 0, size.width, size.height);
    }

    /** One dot, filled with the paint, in a new image of the size given. */
    BufferedImage createStamp(int w, int h, Paint fill) {
      BufferedImage stamp = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = stamp.createGraphics();
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g.setPaint(fill);
      g.fill(getOutline(new Dimension(w, h)));
      if(threeD) {
        // a highlight at the top left and a shadow at the bottom right, over the paint
        g.setComposite(AlphaComposite.SrcAtop);
        g.setPaint(new RadialGradientPaint(w * .35f, h * .35f, Math.max(w, h) * .75f,
            new float[] { 0f, .45f, 1f }, new Color[] { new Color(255, 255, 255, 190), new Color(255, 255, 255, 0), new Color(0, 0, 0, 140) }));
        g.fillRect(0, 0, w, h);
      } else if(softness > 0 && w > 6 && h > 6) {
        // fade the alpha from the solid center out to the edge
        float inner = Math.max(0f, Math.min(.99f, 1 - softness));
        g.setComposite(AlphaComposite.DstIn);
        g.setPaint(new RadialGradientPaint(w / 2f, h / 2f, Math.max(w, h) / 2f,
            new float[] { inner, 1f }, new Color[] { Color.black, new Color(0, 0, 0, 0) }));
        g.fillRect(0, 0, w, h);
      }
      g.dispose();
      return stamp;
    }

    public Brush createBrush(Dimension size, Paint fill) {
      return new ImageBrush(createStamp(Math.max(1, size.width), Math.max(1, size.height), fill));
    }
  }

  /** A pen with a slanted nib: its lines are broad in one direction and thin in the other. */
  static class PenBrushFactory extends RoundBrushFactory {
    PenBrushFactory() { super("pen"); }

    public Shape getOutline(Dimension size) {
      Shape nib = new Ellipse2D.Double(-size.width / 2.0, -size.height / 6.0, size.width, size.height / 3.0);
      AffineTransform t = AffineTransform.getTranslateInstance(size.width / 2.0, size.height / 2.0);
      t.rotate(-Math.PI / 4);
      return t.createTransformedShape(nib);
    }
  }

  /** A crayon: a round brush whose dots show the grain of the paper. */
  static class CrayonBrushFactory extends RoundBrushFactory {
    CrayonBrushFactory() { super("crayon"); }

    public Brush createBrush(Dimension size, Paint fill) {
      return new CrayonBrush(createStamp(Math.max(1, size.width), Math.max(1, size.height), fill));
    }
  }
}
