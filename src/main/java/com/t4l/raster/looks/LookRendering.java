package com.t4l.raster.looks;

import com.t4l.image.ImageUtilities;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

/**
 * The image a look is applied to, with its geometry (see LookRenderingInfo) and a table of
 * properties. An image given as pooled came from ImageUtilities.checkoutImage and belongs to
 * the rendering: it is checked in when it is replaced or the rendering is flushed. Any other
 * image is copied before it is changed.
 */
public class LookRendering extends LookRenderingInfo
{
   BufferedImage image;
   boolean pooled;
   Map<String, Object> properties = new HashMap<String, Object>();

   public LookRendering( BufferedImage image, boolean pooled )
   {
      // The size comes from the image, so the image must not be null here.
      super(image.getWidth(), image.getHeight());
      this.image = image;
      this.pooled = pooled;
   }

   /**
    * Returns the image. When <code>modify</code> is true and the image does not belong to the
    * rendering, a pooled copy is made first, so the caller may draw into the result.
    */
   public BufferedImage getImage( boolean modify )
   {
      // An image the rendering already owns, or a null image, is returned as it is.
      if (modify && !pooled && image != null)
      {
         // The copy is ARGB, whatever type the original has.
         BufferedImage copy = ImageUtilities.checkoutImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
         Graphics2D g = copy.createGraphics();
         g.drawImage(image, 0, 0, null);
         g.dispose();
         image = copy;
         pooled = true;
      }
      return image;
   }

   /**
    * Replaces the image; a pooled image that is replaced by another is checked in. The size
    * follows the new image.
    */
   public void setImage( BufferedImage newImage, boolean newPooled )
   {
      // Setting the same image again does not check it in, so the image is not released while
      // still in use.
      if (image != null && image != newImage && pooled)
         ImageUtilities.checkinImage(image);
      image = newImage;
      pooled = newPooled;
      // Null leaves the size as it was.
      if (newImage != null)
         setSize(newImage.getWidth(), newImage.getHeight());
   }

   /**
    * Releases the image.
    */
   public void flush()
   {
      setImage(null, false);
   }

   public void set( String key, Object value )
   {
      // A null value removes the key, so get cannot tell an absent key from a null one.
      if (value == null)
         properties.remove(key);
      else
         properties.put(key, value);
   }

   public Object get( String key )
   {
      return properties.get(key);
   }

   public Map<String, Object> getProperties()
   {
      // Returns the live map, not a copy.
      return properties;
   }

   public Object clone()
   {
      LookRendering c = (LookRendering) super.clone();
      // The map is copied so later puts do not reach the original; the values themselves are
      // shared.
      c.properties = new HashMap<String, Object>(properties);
      // the copy shares the image, but doesn't own it
      c.pooled = false;
      return c;
   }
}
