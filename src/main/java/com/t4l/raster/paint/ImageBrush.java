/*
 * Stamps a fixed raster image centred on each dot location and reports the rectangle it covered.
 * The image is transient, so custom serialization writes it through MiscAWT.cache after the
 * default fields and reads it back with MiscAWT.uncache. Disposing the brush hands the image to
 * ImageUtilities.checkinImage.
 */
package com.t4l.raster.paint;

import com.t4l.awt.MiscAWT;
import com.t4l.image.ImageUtilities;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

 public class ImageBrush extends Brush {
  private static final long serialVersionUID=1L;

	public ImageBrush(BufferedImage image)
  {
    this.image = image;
  }
  public Dimension getBrushSize() {
    return new Dimension(image.getWidth(),image.getHeight());
  }

	public String getBrushKey() {
    return Integer.toString(image.hashCode());
	}

  public Rectangle paintDot(Graphics2D g, DotLocation loc) {
    int w = image.getWidth();
    int h = image.getHeight();
    // Integer halving centres the image, so a 9x9 image at (20,20) covers x and y from 16 to 25.
    Rectangle r = new Rectangle(loc.getX() - w / 2, loc.getY() - h / 2, w, h);
    g.drawImage(image, r.x, r.y, r.x + w, r.y + h, 0, 0, w, h, null, null);
    return r;
  }
  public void dispose()
  {
    ImageUtilities.checkinImage(image);
  }
  private void writeObject(ObjectOutputStream s) throws IOException {
    s.defaultWriteObject();
    // Must follow defaultWriteObject so that readObject reads the image at the same stream
    // position, after the default fields.
    MiscAWT.cache(image, s);

  }
  private void readObject(ObjectInputStream s) throws IOException,
      ClassNotFoundException {

    s.defaultReadObject();
    image = MiscAWT.uncache(null, s, null);
  }
  public String toString() {
    return "image brush: "+image;
  }
  transient private BufferedImage image;

}
