package com.t4l.raster.looks;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * The geometry a look works on: where the image lies (image bounds, in the member's
 * coordinates), the size of the image in pixels, and the four corners of the original graphic
 * inside the image (in image pixels). Look elements grow or shrink these as they add borders,
 * shadows and so on.
 */
public class LookRenderingInfo implements Cloneable
{
   Rectangle2D imageBounds;
   int width, height;
   Point2D topLeft, topRight, bottomLeft, bottomRight;

   public LookRenderingInfo( Rectangle2D bounds )
   {
      imageBounds = new Rectangle2D.Double(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
      // Rounded up so a fractional size still gets whole pixels covering it, e.g. 10.2 wide gives
      // 11 pixels.
      width = (int) Math.ceil(bounds.getWidth());
      height = (int) Math.ceil(bounds.getHeight());
      // Corners start at the image's own corners, in pixels from (0, 0).
      setCorners(0, 0, bounds.getWidth(), bounds.getHeight());
   }

   protected LookRenderingInfo( int width, int height )
   {
      this(new Rectangle2D.Double(0, 0, width, height));
   }

   /**
    * Bounds too small to hold a rendering (less than a pixel wide or high) are trivial: looks
    * don't change them.
    */
   public static boolean isTrivial( Rectangle2D bounds )
   {
      // Null counts as trivial, as does anything under one pixel, e.g. 0.5 wide.
      return bounds == null || bounds.getWidth() < 1 || bounds.getHeight() < 1;
   }

   public Rectangle2D getImageBounds()
   {
      // A copy, so callers changing it don't move this info's bounds.
      return new Rectangle2D.Double(imageBounds.getX(), imageBounds.getY(), imageBounds.getWidth(), imageBounds.getHeight());
   }

   public void setImageBounds( Rectangle2D r )
   {
      setImageBounds(r.getX(), r.getY(), r.getWidth(), r.getHeight());
   }

   public void setImageBounds( double x, double y, double w, double h )
   {
      imageBounds = new Rectangle2D.Double(x, y, w, h);
   }

   public int getWidth()
   {
      return width;
   }

   public int getHeight()
   {
      return height;
   }

   public void setSize( int width, int height )
   {
      this.width = width;
      this.height = height;
   }

   public void setCorners( Rectangle2D r )
   {
      setCorners(r.getX(), r.getY(), r.getWidth(), r.getHeight());
   }

   public void setCorners( double x, double y, double w, double h )
   {
      topLeft = new Point2D.Double(x, y);
      topRight = new Point2D.Double(x + w, y);
      bottomLeft = new Point2D.Double(x, y + h);
      bottomRight = new Point2D.Double(x + w, y + h);
   }

   public void setCorners( Point2D tl, Point2D tr, Point2D bl, Point2D br )
   {
      setTopLeft(tl);
      setTopRight(tr);
      setBottomLeft(bl);
      setBottomRight(br);
   }

   /**
    * Getters and setters copy the points, so each info owns its corners and grow() may move them
    * in place.
    */
   public Point2D getTopLeft() { return (Point2D) topLeft.clone(); }
   public Point2D getTopRight() { return (Point2D) topRight.clone(); }
   public Point2D getBottomLeft() { return (Point2D) bottomLeft.clone(); }
   public Point2D getBottomRight() { return (Point2D) bottomRight.clone(); }

   public void setTopLeft( Point2D p ) { topLeft = new Point2D.Double(p.getX(), p.getY()); }
   public void setTopRight( Point2D p ) { topRight = new Point2D.Double(p.getX(), p.getY()); }
   public void setBottomLeft( Point2D p ) { bottomLeft = new Point2D.Double(p.getX(), p.getY()); }
   public void setBottomRight( Point2D p ) { bottomRight = new Point2D.Double(p.getX(), p.getY()); }

   /**
    * The smallest rectangle holding the four corners.
    */
   public Rectangle2D getCornerBounds2D()
   {
      Rectangle2D r = new Rectangle2D.Double(topLeft.getX(), topLeft.getY(), 0, 0);
      r.add(topRight);
      r.add(bottomLeft);
      r.add(bottomRight);
      return r;
   }

   /**
    * Moves the corners and the image bounds' origin by the same amount, for elements that add
    * room (dx, dy) on the top and left of the image.
    */
   public void grow( double left, double top, double right, double bottom )
   {
      // The corners only shift by left and top; right and bottom just widen the image. Negative
      // amounts shrink it, which is how an element takes its room back out.
      Point2D[] p = { topLeft, topRight, bottomLeft, bottomRight };
      for (int i = 0; i < p.length; i++)
         p[i].setLocation(p[i].getX() + left, p[i].getY() + top);
      setImageBounds(imageBounds.getX() - left, imageBounds.getY() - top,
         imageBounds.getWidth() + left + right, imageBounds.getHeight() + top + bottom);
      // Rounded up after adding, e.g. width 10 grown by 2.3 on both sides gives ceil(14.6) = 15.
      // Shrinking that by 2.3 on both sides gives ceil(10.4) = 11, not 10.
      width = (int) Math.ceil(width + left + right);
      height = (int) Math.ceil(height + top + bottom);
   }

   public Object clone()
   {
      try
      {
         // super.clone() copies width and height; the bounds and points are then replaced by
         // copies, so growing the clone leaves this info as it is.
         LookRenderingInfo c = (LookRenderingInfo) super.clone();
         c.imageBounds = getImageBounds();
         c.topLeft = getTopLeft();
         c.topRight = getTopRight();
         c.bottomLeft = getBottomLeft();
         c.bottomRight = getBottomRight();
         return c;
      }
      catch (CloneNotSupportedException e)
      {
         // Cannot happen, since the class implements Cloneable; rethrown unchecked.
         throw new RuntimeException(e);
      }
   }
}
