package com.t4l.raster.paint;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

/**
 * The brush factories the paint tools offer, by name: the round brush, the pencil, the pen and the
 * crayon. Each of them can also paint in 3D.
 */
public class Brushes {
  public static final String DEFAULT_BRUSH = "round";
  public static final float DEFAULT_SOFTNESS = 0f;

  /**
   * The table is built once, on the first call and under the class lock. Every caller shares these
   * factories and their softness and 3D settings.
   */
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
    /**
     * Spacing grows from .015 when hard to .03 at softness 1.
     */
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
        // The gradient is centered at 35% of the width and height and reaches 75% of the larger
        // side. It goes from a white highlight, to clear at 45%, to a dark rim.
        g.setPaint(new RadialGradientPaint(w * .35f, h * .35f, Math.max(w, h) * .75f,
            new float[] { 0f, .45f, 1f }, new Color[] { new Color(255, 255, 255, 190), new Color(255, 255, 255, 0), new Color(0, 0, 0, 140) }));
        g.fillRect(0, 0, w, h);
      } else if(softness > 0 && w > 6 && h > 6) {
        // fade the alpha from the solid center out to the edge
        float inner = Math.max(0f, Math.min(.99f, 1 - softness));
        // DstIn keeps the dot's colors and multiplies its alpha by the gradient's.
        g.setComposite(AlphaComposite.DstIn);
        g.setPaint(new RadialGradientPaint(w / 2f, h / 2f, Math.max(w, h) / 2f,
            new float[] { inner, 1f }, new Color[] { Color.black, new Color(0, 0, 0, 0) }));
        g.fillRect(0, 0, w, h);
      }
      g.dispose();
      return stamp;
    }

    public Brush createBrush(Dimension size, Paint fill) {
      BufferedImage stamp = createStamp(Math.max(1, size.width), Math.max(1, size.height), fill);
      // A BallBrush keeps the dots of the current stroke, which is why 3D refreshes on release.
      return threeD ? new BallBrush(stamp) : new ImageBrush(stamp);
    }

    /** A 3D brush remembers the dots of a stroke, so it is made anew for each stroke. */
    public RefreshPolicy getRefreshPolicy() {
      return threeD ? RefreshPolicy.REFRESH_ON_MOUSE_RELEASE : RefreshPolicy.NEVER;
    }
  }

  /**
   * A brush whose dots are shaded balls. Where the balls of a stroke overlap, each pixel shows the
   * ball whose center is nearest, as the tops of overlapping balls do, so the stroke shows the
   * shading across its width all along, as a tube would: after the first dots, each dot is laid
   * only ahead of the line across the stroke through its center, the way of the stroke taken from
   * a dot a little way back.
   */
  static class BallBrush extends ImageBrush {
    private static final long serialVersionUID=1L;

    /** The centers of the last dots, as many as mirrored strokes need to find the dot behind each of theirs. */
    private final int[] lastX = new int[256], lastY = new int[256];
    private int count = 0;

    BallBrush(BufferedImage ball) {
      super(ball);
    }

    public String getBrushKey() {
      return "ball:"+super.getBrushKey();
    }

    /** A dot numbered 0 stands alone (as the one of createImage): it is laid whole and not remembered. */
    public Rectangle paintDot(Graphics2D g, DotLocation loc) {
      if(loc.getIndex() == 0) return super.paintDot(g, loc);
      Dimension d = getBrushSize();
      int size = Math.max(d.width, d.height);
      int x = loc.getX(), y = loc.getY();
      // the last dot at least a quarter of the size back and still overlapping this one
      int back = -1;
      // The search goes newest first, looks back no more than the buffer holds, and stops at the
      // first match.
      for(int k = count - 1; k >= 0 && k >= count - lastX.length && back < 0; k--) {
        double dist = Point2D.distance(x, y, lastX[k % lastX.length], lastY[k % lastX.length]);
        // With size 40, a dot 10 to 39 pixels back qualifies.
        if(dist >= Math.max(1, size / 4.0) && dist < size) back = k % lastX.length;
      }
      // The dot is remembered even when it is laid whole below.
      lastX[count % lastX.length] = x;
      lastY[count % lastX.length] = y;
      count++;
      if(back < 0) return super.paintDot(g, loc);
      double dx = x - lastX[back], dy = y - lastY[back];
      double length = Math.sqrt(dx * dx + dy * dy);
      // The direction is stretched to twice the size, so the clip reaches past the ball on every
      // side ahead of the center line.
      dx = dx / length * 2 * size;
      dy = dy / length * 2 * size;
      // the ball's center, where ImageBrush puts the middle of the stamp
      double mx = x - d.width / 2 + d.width / 2.0;
      double my = y - d.height / 2 + d.height / 2.0;
      Path2D.Double ahead = new Path2D.Double();
      ahead.moveTo(mx - dy, my + dx);
      ahead.lineTo(mx - dy + dx, my + dx + dy);
      ahead.lineTo(mx + dy + dx, my - dx + dy);
      ahead.lineTo(mx + dy, my - dx);
      ahead.closePath();
      // The clip goes on a copy, so the caller's graphics stays unclipped.
      g = (Graphics2D) g.create();
      g.clip(ahead);
      Rectangle r = super.paintDot(g, loc);
      g.dispose();
      return r;
    }
  }

  /** A pen with a slanted nib: its lines are broad in one direction and thin in the other. */
  static class PenBrushFactory extends RoundBrushFactory {
    PenBrushFactory() { super("pen"); }

    public Shape getOutline(Dimension size) {
      // The nib is an ellipse the full width and a third of the height, centered on the origin,
      // then turned 45 degrees and moved to the middle of the box.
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
      // This always makes a CrayonBrush. In 3D the stamp is still shaded, but the dots are not
      // clipped as a BallBrush's are.
      return new CrayonBrush(createStamp(Math.max(1, size.width), Math.max(1, size.height), fill));
    }
  }
}
