package com.t4l.raster.paint;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * Fills the area of similar colored pixels around a point with a paint. The tolerance (0 to 1)
 * is how far, as a part of the largest possible difference, a pixel's color (alpha included)
 * may be from the start pixel's and still be filled.
 */
public class FloodFiller {
  Paint paint;
  float tolerance;

  public FloodFiller(Paint paint, float tolerance) {
    this.paint = paint;
    this.tolerance = tolerance;
  }

  /**
   * Fills the area around (x, y) in place; returns the rectangle that changed (empty when the
   * point is outside the image).
   */
  public Rectangle fill(BufferedImage bi, int x, int y) {
    int w = bi.getWidth(), h = bi.getHeight();
    // A point outside the image leaves the image untouched.
    if(x < 0 || y < 0 || x >= w || y >= h) return new Rectangle();
    int[] px = bi.getRGB(0, 0, w, h, null, 0, w);
    int start = px[y * w + x];
    // This is the square of the allowed distance. Tolerance 1 gives 4 * 255², the largest possible
    // difference across four channels. Tolerance .5 allows 255 in one channel, or about 128 in all
    // four.
    int max = (int) (tolerance * tolerance * 4 * 255 * 255);
    boolean[] mask = new boolean[w * h];
    // The stack starts small and grows as needed below.
    int[] stack = new int[Math.max(16, w + h)];
    int sp = 0;
    stack[sp++] = y * w + x;
    int minX = x, maxX = x, minY = y, maxY = y;
    while(sp > 0) {
      int p = stack[--sp];
      // A pixel can be pushed many times before it is filled, so repeats are skipped here.
      if(mask[p]) continue;
      int py = p / w;
      // walk left and right along the row
      int l = p % w, r = l;
      while(l > 0 && !mask[py * w + l - 1] && close(px[py * w + l - 1], start, max)) l--;
      while(r < w - 1 && !mask[py * w + r + 1] && close(px[py * w + r + 1], start, max)) r++;
      for(int i = l; i <= r; i++) {
        mask[py * w + i] = true;
        if(py > 0 && !mask[(py - 1) * w + i] && close(px[(py - 1) * w + i], start, max)) stack[sp++] = (py - 1) * w + i;
        if(py < h - 1 && !mask[(py + 1) * w + i] && close(px[(py + 1) * w + i], start, max)) stack[sp++] = (py + 1) * w + i;
        // This keeps room for the two pushes of the next pixel. Filled entries are dropped first,
        // and the stack doubles only if that isn't enough.
        if(sp >= stack.length - 2) {
          sp = compact(stack, sp, mask);
          if(sp >= stack.length - 2) stack = java.util.Arrays.copyOf(stack, stack.length * 2);
        }
      }
      minX = Math.min(minX, l); maxX = Math.max(maxX, r);
      minY = Math.min(minY, py); maxY = Math.max(maxY, py);
    }
    Rectangle area = new Rectangle(minX, minY, maxX - minX + 1, maxY - minY + 1);

    // paint the whole area, then keep it only where the mask is set
    BufferedImage layer = new BufferedImage(area.width, area.height, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = layer.createGraphics();
    // The paint is laid in image coordinates, so gradients and textures line up with the image and
    // not with the area.
    g.translate(-area.x, -area.y);
    g.setPaint(paint);
    g.fill(area);
    g.dispose();
    int[] lp = layer.getRGB(0, 0, area.width, area.height, null, 0, area.width);
    for(int j = 0; j < area.height; j++)
      for(int i = 0; i < area.width; i++)
        if(mask[(area.y + j) * w + area.x + i]) px[(area.y + j) * w + area.x + i] = lp[j * area.width + i];
    bi.setRGB(0, 0, w, h, px, 0, w);
    return area;
  }

  private static boolean close(int a, int b, int max) {
    // This is the squared distance over alpha, red, green and blue.
    int da = (a >>> 24) - (b >>> 24);
    int dr = ((a >> 16) & 0xff) - ((b >> 16) & 0xff);
    int dg = ((a >> 8) & 0xff) - ((b >> 8) & 0xff);
    int db = (a & 0xff) - (b & 0xff);
    return da * da + dr * dr + dg * dg + db * db <= max;
  }

  /**
   * Drops stacked pixels that are already filled, to make room.
   */
  private static int compact(int[] stack, int sp, boolean[] mask) {
    int n = 0;
    for(int i = 0; i < sp; i++) if(!mask[stack[i]]) stack[n++] = stack[i];
    return n;
  }
}
