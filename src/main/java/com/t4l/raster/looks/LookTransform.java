/*
 * Pins an image's four corners to absolute points and warps the image with a projective map. The
 * constructors read the active flag and corners from XML, and createElement writes them back. The
 * setters report each change through the parent look's property listeners. applyBounds predicts
 * the resulting bounds and corners in a LookRenderingInfo. apply builds the warped pixels by
 * taking each destination pixel back into the source through the inverted map. Both use the same
 * map from homography, so for the same size, corners and pinned points their bounds agree.
 */
package com.t4l.raster.looks;

import com.t4l.image.ImageUtilities;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A perspective distortion: the corners of the graphic are pinned to four points (absolute
 * positions, in the same coordinates as the member's bounds). Without corners the transform
 * does nothing.
 */
public class LookTransform extends LookElement
{
   /**
    * Receives the property change events fired by setCorners and setActive.
    */
   final Look parent;
   boolean active = true;
   /**
    * The transform counts as having corners only while all four are non-null.
    */
   Point2D topLeft, topRight, bottomLeft, bottomRight;

   protected LookTransform( Look parent )
   {
      this.parent = parent;
   }

   protected LookTransform( Look parent, Element el )
   {
      this(parent);
      // Anything other than the exact text "false" leaves the transform active.
      active = !"false".equals(el.getAttribute(KEY_TRANSFORM_ACTIVE));
      // Only the first corners child is read; without one the corners stay null.
      NodeList nl = el.getElementsByTagName(NAME_CORNERS);
      if (nl != null && nl.getLength() > 0)
      {
         Element c = (Element) nl.item(0);
         try
         {
            topLeft = new Point2D.Double(Double.parseDouble(c.getAttribute(KEY_TOPLEFT_X)), Double.parseDouble(c.getAttribute(KEY_TOPLEFT_Y)));
            topRight = new Point2D.Double(Double.parseDouble(c.getAttribute(KEY_TOPRIGHT_X)), Double.parseDouble(c.getAttribute(KEY_TOPRIGHT_Y)));
            bottomLeft = new Point2D.Double(Double.parseDouble(c.getAttribute(KEY_BOTTOMLEFT_X)), Double.parseDouble(c.getAttribute(KEY_BOTTOMLEFT_Y)));
            bottomRight = new Point2D.Double(Double.parseDouble(c.getAttribute(KEY_BOTTOMRIGHT_X)), Double.parseDouble(c.getAttribute(KEY_BOTTOMRIGHT_Y)));
         }
         catch (NumberFormatException e)
         {
            // A single unparsable coordinate clears all four, so a half-read set never counts as
            // corners.
            topLeft = topRight = bottomLeft = bottomRight = null;
         }
      }
   }

   public boolean hasCorners()
   {
      return topLeft != null && topRight != null && bottomLeft != null && bottomRight != null;
   }

   public Point2D getTopLeft() { return copy(topLeft); }
   public Point2D getTopRight() { return copy(topRight); }
   public Point2D getBottomLeft() { return copy(bottomLeft); }
   public Point2D getBottomRight() { return copy(bottomRight); }

   private static Point2D copy( Point2D p )
   {
      return p == null ? null : new Point2D.Double(p.getX(), p.getY());
   }

   /**
    * Pins the corners; passing nulls removes them.
    */
   public void setCorners( Point2D tl, Point2D tr, Point2D bl, Point2D br )
   {
      // The old value is taken before the fields are replaced. While the corners are incomplete,
      // the event carries null rather than a partial array.
      Object old = hasCorners() ? new Point2D[] { topLeft, topRight, bottomLeft, bottomRight } : null;
      topLeft = copy(tl);
      topRight = copy(tr);
      bottomLeft = copy(bl);
      bottomRight = copy(br);
      parent.firePropertyChangeListeners(NAME_CORNERS, old, hasCorners() ? new Point2D[] { topLeft, topRight, bottomLeft, bottomRight } : null);
   }

   /**
    * The smallest rectangle holding the corners, or null without corners.
    */
   public Rectangle2D getCornerBounds()
   {
      if (!hasCorners())
         return null;
      Rectangle2D r = new Rectangle2D.Double(topLeft.getX(), topLeft.getY(), 0, 0);
      r.add(topRight);
      r.add(bottomLeft);
      r.add(bottomRight);
      return r;
   }

   /**
    * Scales and moves the corners so that their bounds become the given rectangle.
    */
   public void setCornerBounds( Rectangle2D r )
   {
      Rectangle2D b = getCornerBounds();
      if (b == null)
         return;
      // An axis with zero extent, such as corners all on one line, keeps scale 1 instead of
      // dividing by zero. For example, corner bounds (10,10,100,50) fitted into (0,0,200,100) give
      // sx=2 and sy=2, so a corner at (110,60) moves to (200,100).
      double sx = b.getWidth() == 0 ? 1 : r.getWidth() / b.getWidth();
      double sy = b.getHeight() == 0 ? 1 : r.getHeight() / b.getHeight();
      Point2D[] p = { topLeft, topRight, bottomLeft, bottomRight };
      Point2D[] q = new Point2D[4];
      for (int i = 0; i < 4; i++)
         q[i] = new Point2D.Double(r.getX() + (p[i].getX() - b.getX()) * sx, r.getY() + (p[i].getY() - b.getY()) * sy);
      // Going through setCorners reports the change to the parent.
      setCorners(q[0], q[1], q[2], q[3]);
   }

   public boolean isActive()
   {
      return active;
   }

   public void setActive( boolean b )
   {
      boolean old = active;
      active = b;
      parent.firePropertyChangeListeners(KEY_TRANSFORM_ACTIVE, Boolean.valueOf(old), Boolean.valueOf(b));
   }

   public void assign( LookTransform t )
   {
      // Copying through the setters gives listeners one event for the flag and one for the
      // corners. setCorners copies the points, so the two transforms share none.
      setActive(t.isActive());
      setCorners(t.topLeft, t.topRight, t.bottomLeft, t.bottomRight);
   }

   public boolean isUsed()
   {
      return active && hasCorners();
   }

   public boolean isUsed( LookRenderingInfo info )
   {
      // The info is not consulted; use depends only on the flag and the corners.
      return isUsed();
   }

   public boolean isDefault()
   {
      // Active with no corners is the state that changes nothing.
      return active && !hasCorners();
   }

   public void applyBounds( LookRenderingInfo info )
   {
      applyBounds(info, true);
   }

   /**
    * The image is taken to where the corners pin it: the bounds become those of the distorted
    * image, and the info's corners are the pinned corners relative to those bounds (so the
    * bounds' origin plus a corner gives the absolute corner). With resize, the pixel size also
    * becomes that of the distorted image; otherwise it is left as it is.
    */
   public void applyBounds( LookRenderingInfo info, boolean resize )
   {
      if (!isUsed())
         return;
      double[] h = homography(info);
      // These are the bounds of the whole image rectangle (0,0)-(width,height) after the map, not
      // just of the corners.
      Rectangle2D b = mappedBounds(h, info.getWidth(), info.getHeight());
      info.setImageBounds(b);
      if (resize)
         info.setSize((int) Math.ceil(b.getWidth()), (int) Math.ceil(b.getHeight()));
      // The info's corners become the pinned points minus the new origin, the same values apply
      // stores on the rendering.
      info.setCorners(relative(topLeft, b), relative(topRight, b), relative(bottomLeft, b), relative(bottomRight, b));
   }

   /**
    * The corners are absolute, so taking them back out leaves the info as it is.
    */
   public void applyInverseBounds( LookRenderingInfo info )
   {
   }

   /**
    * Distorts the rendering's image so its corners land on the pinned corners (bilinear
    * sampling).
    */
   public void apply( LookRendering rendering )
   {
      if (!isUsed())
         return;
      BufferedImage src = rendering.getImage(false);
      int sw = src.getWidth(), sh = src.getHeight();
      double[] h = homography(rendering);
      Rectangle2D b = mappedBounds(h, sw, sh);
      // The output is filled by inverse mapping: each destination pixel is taken back into the
      // source, so every destination pixel gets a value.
      double[] inv = invert(h);
      // The image is at least one pixel each way, even when the mapped bounds have no width or
      // height.
      int dw = Math.max(1, (int) Math.ceil(b.getWidth()));
      int dh = Math.max(1, (int) Math.ceil(b.getHeight()));
      int[] spx = src.getRGB(0, 0, sw, sh, null, 0, sw);
      int[] dpx = new int[dw * dh];
      for (int y = 0; y < dh; y++)
      {
         for (int x = 0; x < dw; x++)
         {
            // This is the pixel's centre in absolute coordinates. After the projective divide by
            // z, the .5 is taken off again so that source pixel centres fall on whole numbers for
            // sample.
            double ax = b.getX() + x + .5, ay = b.getY() + y + .5;
            double z = inv[6] * ax + inv[7] * ay + inv[8];
            double sx = (inv[0] * ax + inv[1] * ay + inv[2]) / z - .5;
            double sy = (inv[3] * ax + inv[4] * ay + inv[5]) / z - .5;
            dpx[y * dw + x] = sample(spx, sw, sh, sx, sy);
         }
      }
      // The pixels go into a pooled image from ImageUtilities, which then becomes the rendering's
      // image.
      BufferedImage dst = ImageUtilities.checkoutImage(dw, dh, BufferedImage.TYPE_INT_ARGB, true);
      dst.setRGB(0, 0, dw, dh, dpx, 0, dw);
      rendering.setImage(dst, true);
      // The bounds use dw and dh, so they match the new image's pixel size.
      rendering.setImageBounds(new Rectangle2D.Double(b.getX(), b.getY(), dw, dh));
      rendering.setCorners(relative(topLeft, b), relative(topRight, b), relative(bottomLeft, b), relative(bottomRight, b));
   }

   private static Point2D relative( Point2D p, Rectangle2D b )
   {
      return new Point2D.Double(p.getX() - b.getX(), p.getY() - b.getY());
   }

   /**
    * The projective map (3x3, row by row) from the info's image pixels to absolute positions
    * that takes the info's corners to the pinned corners.
    */
   private double[] homography( LookRenderingInfo info )
   {
      // The map is built in three steps: the info's corners back to the unit square, the unit
      // square to the pinned corners measured from the image origin, then a shift to absolute
      // positions. multiply(a, b) applies b first, so each product reads right to left.
      Rectangle2D ib = info.getImageBounds();
      // The info's corners are in image pixels, so this maps the unit square into image pixel
      // space.
      double[] fromUnit = squareToQuad(info.getTopLeft(), info.getTopRight(), info.getBottomLeft(), info.getBottomRight());
      double[] toUnit = invert(fromUnit);
      Point2D[] abs = { topLeft, topRight, bottomLeft, bottomRight };
      Point2D[] rel = new Point2D[4];
      // the pinned corners relative to the image's origin, so the map stays in image terms
      for (int i = 0; i < 4; i++)
         rel[i] = new Point2D.Double(abs[i].getX() - ib.getX(), abs[i].getY() - ib.getY());
      double[] m = multiply(squareToQuad(rel[0], rel[1], rel[2], rel[3]), toUnit);
      // then move to absolute positions
      double[] shift = { 1, 0, ib.getX(), 0, 1, ib.getY(), 0, 0, 1 };
      return multiply(shift, m);
   }

   private static Rectangle2D mappedBounds( double[] h, int w, int hh )
   {
      // Each point is divided by its projective z. The box is then widened outward to whole
      // pixels; for example, x from 3.2 to 10.7 gives x=3 and width 8.
      double[][] pts = { { 0, 0 }, { w, 0 }, { 0, hh }, { w, hh } };
      Rectangle2D r = null;
      for (int i = 0; i < 4; i++)
      {
         double z = h[6] * pts[i][0] + h[7] * pts[i][1] + h[8];
         Point2D p = new Point2D.Double((h[0] * pts[i][0] + h[1] * pts[i][1] + h[2]) / z, (h[3] * pts[i][0] + h[4] * pts[i][1] + h[5]) / z);
         if (r == null)
            r = new Rectangle2D.Double(p.getX(), p.getY(), 0, 0);
         else
            r.add(p);
      }
      return new Rectangle2D.Double(Math.floor(r.getX()), Math.floor(r.getY()),
         Math.ceil(r.getMaxX()) - Math.floor(r.getX()), Math.ceil(r.getMaxY()) - Math.floor(r.getY()));
   }

   /**
    * The projective map taking the unit square's corners (0,0), (1,0), (0,1), (1,1) to the
    * given points.
    */
   private static double[] squareToQuad( Point2D p0, Point2D p1, Point2D p3, Point2D p2 )
   {
      // The parameters are ordered with p3 third. Callers pass top-left, top-right, bottom-left,
      // bottom-right, so bottom-left becomes p3 at (0,1) and bottom-right becomes p2 at (1,1).
      double x0 = p0.getX(), y0 = p0.getY(), x1 = p1.getX(), y1 = p1.getY();
      double x2 = p2.getX(), y2 = p2.getY(), x3 = p3.getX(), y3 = p3.getY();
      double dx1 = x1 - x2, dy1 = y1 - y2, dx2 = x3 - x2, dy2 = y3 - y2;
      // sx and sy are zero for a parallelogram, which makes g and h zero and the map affine.
      double sx = x0 - x1 + x2 - x3, sy = y0 - y1 + y2 - y3;
      double g, h;
      double det = dx1 * dy2 - dx2 * dy1;
      // A zero determinant, from parallel edge vectors, is replaced by a tiny value so that the
      // divisions below still yield numbers.
      if (det == 0)
         det = 1e-12;
      g = (sx * dy2 - dx2 * sy) / det;
      h = (dx1 * sy - sx * dy1) / det;
      // These are the rows for x' = (a u + b v + c)/(g u + h v + 1). At (1,0) the x row gives (x1
      // - x0 + g x1 + x0)/(g + 1) = x1, and the other corners work out the same way.
      return new double[] {
         x1 - x0 + g * x1, x3 - x0 + h * x3, x0,
         y1 - y0 + g * y1, y3 - y0 + h * y3, y0,
         g, h, 1 };
   }

   /**
    * This is the row-major 3x3 product a times b; applied to a column vector, b acts first.
    */
   private static double[] multiply( double[] a, double[] b )
   {
      double[] c = new double[9];
      for (int i = 0; i < 3; i++)
         for (int j = 0; j < 3; j++)
            c[i * 3 + j] = a[i * 3] * b[j] + a[i * 3 + 1] * b[3 + j] + a[i * 3 + 2] * b[6 + j];
      return c;
   }

   /**
    * The inverse is the adjugate over the determinant expanded along the first row. A projective
    * map is unchanged by scaling, so only the ratios of the entries matter.
    */
   private static double[] invert( double[] m )
   {
      double a = m[0], b = m[1], c = m[2], d = m[3], e = m[4], f = m[5], g = m[6], h = m[7], i = m[8];
      double A = e * i - f * h, B = -(d * i - f * g), C = d * h - e * g;
      double det = a * A + b * B + c * C;
      if (det == 0)
         det = 1e-12;
      return new double[] {
         A / det, -(b * i - c * h) / det, (b * f - c * e) / det,
         B / det, (a * i - c * g) / det, -(a * f - c * d) / det,
         C / det, -(a * h - b * g) / det, (a * e - b * d) / det };
   }

   private static int sample( int[] px, int w, int h, double x, double y )
   {
      // Points more than a pixel outside the image give transparent black.
      if (x < -1 || y < -1 || x > w || y > h)
         return 0;
      int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y);
      double fx = x - x0, fy = y - y0;
      // Colour is summed weighted by each neighbour's alpha times its bilinear weight, then
      // divided by the summed alpha. Transparent neighbours therefore don't darken the result, and
      // neighbours off the image add nothing.
      double a = 0, r = 0, g = 0, b = 0;
      for (int j = 0; j < 2; j++)
      {
         for (int i = 0; i < 2; i++)
         {
            int xx = x0 + i, yy = y0 + j;
            double wgt = (i == 0 ? 1 - fx : fx) * (j == 0 ? 1 - fy : fy);
            if (xx < 0 || yy < 0 || xx >= w || yy >= h || wgt == 0)
               continue;
            int p = px[yy * w + xx];
            double pa = (p >>> 24) * wgt;
            a += pa;
            r += ((p >> 16) & 0xff) * pa;
            g += ((p >> 8) & 0xff) * pa;
            b += (p & 0xff) * pa;
         }
      }
      // For example, x=0.25 and y=0, between an opaque red pixel and a fully transparent one, give
      // a=0.75*255, about 191, and r/a=255. The colour stays pure red while the alpha drops.
      if (a <= 0)
         return 0;
      // Alpha is the weighted sum itself, and each channel is clamped to 255 after rounding.
      int ia = (int) Math.min(255, Math.round(a));
      return (ia << 24) | ((int) Math.min(255, Math.round(r / a)) << 16) | ((int) Math.min(255, Math.round(g / a)) << 8) | (int) Math.min(255, Math.round(b / a));
   }

   public Element createElement( Document dom )
   {
      Element t = dom.createElement(NAME_TRANSFORM);
      // The active flag is always written. The corners element is written only when all four
      // corners exist, in the form the element constructor reads back.
      t.setAttribute(KEY_TRANSFORM_ACTIVE, String.valueOf(active));
      if (hasCorners())
      {
         Element c = dom.createElement(NAME_CORNERS);
         // Coordinates are written as Java's default double text, which Double.parseDouble reads
         // back to the same value.
         c.setAttribute(KEY_TOPLEFT_X, topLeft.getX() + "");
         c.setAttribute(KEY_TOPLEFT_Y, topLeft.getY() + "");
         c.setAttribute(KEY_TOPRIGHT_X, topRight.getX() + "");
         c.setAttribute(KEY_TOPRIGHT_Y, topRight.getY() + "");
         c.setAttribute(KEY_BOTTOMLEFT_X, bottomLeft.getX() + "");
         c.setAttribute(KEY_BOTTOMLEFT_Y, bottomLeft.getY() + "");
         c.setAttribute(KEY_BOTTOMRIGHT_X, bottomRight.getX() + "");
         c.setAttribute(KEY_BOTTOMRIGHT_Y, bottomRight.getY() + "");
         t.appendChild(c);
      }
      return t;
   }

   public boolean isEquivalentTo( LookTransform t )
   {
      // Corners are compared through their string forms. Without corners both strings are empty,
      // and only the flag decides.
      return t != null && active == t.active && createElementString().equals(t.createElementString());
   }

   private String createElementString()
   {
      return hasCorners() ? topLeft + " " + topRight + " " + bottomLeft + " " + bottomRight : "";
   }
}
