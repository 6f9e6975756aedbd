package com.t4l.raster.paint;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * Stamps a fixed image centered on each dot location, as an ImageBrush does, with the grain of
 * the paper showing through: some pixels are left out and others are laid on lightly. The grain
 * belongs to the place on the image, so strokes that cross show the same grain.
 */
public class CrayonBrush extends ImageBrush {
  private static final long serialVersionUID=1L;

  public CrayonBrush(BufferedImage image) {
    super(image);
  }

  public String getBrushKey() {
    return "crayon:"+super.getBrushKey();
  }

  /** How much of the paint the paper takes at x, y: 0 (none) to 1 (all). */
  static float grain(int x, int y) {
    // The grain depends only on x and y, so the same pixel always gets the same value, stroke
    // after stroke.
    int h = x * 73856093 ^ y * 19349663;
    h ^= h >>> 13;
    h *= 0x5bd1e995;
    h ^= h >>> 15;
    int v = h & 0xff;
    // Values under 90, about a third, leave the pixel out. The rest let through from about .35 to
    // 1 of the paint.
    if(v < 90) return 0;
    return v / 255f;
  }

  public Rectangle paintDot(Graphics2D g, DotLocation loc) {
    Dimension d = getBrushSize();
    // The brush size must be at least 1 by 1 here, since BufferedImage rejects empty sizes.
    BufferedImage dot = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g2 = dot.createGraphics();
    // The dot is painted into its own image first, so its alpha can be thinned pixel by pixel
    // before it is laid down.
    super.paintDot(g2, new DotLocation(d.width / 2, d.height / 2, loc.getIndex(), 1f, false));
    g2.dispose();
    Rectangle r = new Rectangle(loc.getX() - d.width / 2, loc.getY() - d.height / 2, d.width, d.height);
    for(int y = 0; y < d.height; y++) {
      for(int x = 0; x < d.width; x++) {
        int argb = dot.getRGB(x, y);
        // The grain uses the pixel's place on the target, not within the dot, so overlapping dots
        // agree.
        int alpha = (int) ((argb >>> 24) * grain(r.x + x, r.y + y));
        dot.setRGB(x, y, (alpha << 24) | (argb & 0xffffff));
      }
    }
    g.drawImage(dot, r.x, r.y, null);
    return r;
  }

  public String toString() {
    return "crayon brush: "+super.toString();
  }
}
