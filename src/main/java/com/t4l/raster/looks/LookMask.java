/*
 * Holds a mask's active flag and corner radius for a look, fires a change on the parent look for
 * every set, and reads and writes both as XML. apply clears everything outside a rounded rectangle
 * laid over the rendering's corner bounds.
 */
package com.t4l.raster.looks;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Rounds the corners of the graphic: everything outside a rounded rectangle (of the given
 * corner radius, in pixels) over the graphic's corners is cleared.
 */
public class LookMask extends LookElement
{
   final Look parent;
   boolean active = true;
   double cornerRadius = 0;

   protected LookMask( Look parent )
   {
      this.parent = parent;
   }

   protected LookMask( Look parent, Element el )
   {
      this(parent);
      // Only the exact text "false" turns the mask off. A missing attribute leaves it active.
      active = !"false".equals(el.getAttribute(KEY_MASK_ACTIVE));
      // Searches all descendants but reads only the first match.
      NodeList nl = el.getElementsByTagName(NAME_MASK_ROUNDED_CORNERS);
      if (nl != null && nl.getLength() > 0)
      {
         String r = ((Element) nl.item(0)).getAttribute(KEY_CORNER_RADIUS);
         try
         {
            // An empty or unparsable radius leaves cornerRadius at 0 instead of failing the read.
            if (r != null && r.length() > 0)
               cornerRadius = Double.parseDouble(r);
         }
         catch (NumberFormatException e)
         {
         }
      }
   }

   public boolean isActive()
   {
      return active;
   }

   public void setActive( boolean b )
   {
      boolean old = active;
      active = b;
      parent.firePropertyChangeListeners(KEY_MASK_ACTIVE, Boolean.valueOf(old), Boolean.valueOf(b));
   }

   public double getCornerRadius()
   {
      return cornerRadius;
   }

   public void setCornerRadius( double r )
   {
      double old = cornerRadius;
      cornerRadius = r;
      parent.firePropertyChangeListeners(KEY_CORNER_RADIUS, new Double(old), new Double(r));
   }

   public void assign( LookMask m )
   {
      setActive(m.isActive());
      setCornerRadius(m.getCornerRadius());
   }

   public boolean isUsed()
   {
      // A zero or negative radius counts as not used, even when the mask is active.
      return active && cornerRadius > 0;
   }

   public boolean isUsed( LookRenderingInfo info )
   {
      return isUsed();
   }

   public boolean isDefault()
   {
      // An inactive mask with radius 0 does nothing, yet is not default.
      return active && cornerRadius == 0;
   }

   /**
    * The mask only clears pixels, so the bounds stay as they are.
    */
   public void applyBounds( LookRenderingInfo info )
   {
   }

   public void applyInverseBounds( LookRenderingInfo info )
   {
   }

   public void apply( LookRendering rendering )
   {
      if (!isUsed())
         return;
      // Passing true makes the rendering own a pooled copy before anything is drawn into it.
      BufferedImage bi = rendering.getImage(true);
      Rectangle2D r = rendering.getCornerBounds2D();
      // d is the arc diameter, capped at the shorter side. Example: radius 20 over a 100 by 30
      // rectangle gives min(40, 30) = 30.
      double d = Math.min(cornerRadius * 2, Math.min(r.getWidth(), r.getHeight()));
      Area outside = new Area(new Rectangle2D.Double(0, 0, bi.getWidth(), bi.getHeight()));
      outside.subtract(new Area(new RoundRectangle2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight(), d, d)));
      Graphics2D g = bi.createGraphics();
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      // Clear sets the filled pixels fully transparent. Antialiasing softens the curved border.
      g.setComposite(AlphaComposite.Clear);
      g.fill(outside);
      g.dispose();
   }

   public Element createElement( Document dom )
   {
      Element mask = dom.createElement(NAME_MASK);
      mask.setAttribute(KEY_MASK_ACTIVE, String.valueOf(active));
      // Radius 0 is written without a child element, which reads back as 0. A negative radius is
      // also dropped and reads back as 0.
      if (cornerRadius > 0)
      {
         Element rc = dom.createElement(NAME_MASK_ROUNDED_CORNERS);
         // Double's string form is what Double.parseDouble reads back in the XML constructor.
         rc.setAttribute(KEY_CORNER_RADIUS, cornerRadius + "");
         mask.appendChild(rc);
      }
      return mask;
   }

   public boolean isEquivalentTo( LookMask m )
   {
      // Exact double comparison, so radii that differ only by rounding are not equivalent.
      return m != null && active == m.active && cornerRadius == m.cornerRadius;
   }
}
