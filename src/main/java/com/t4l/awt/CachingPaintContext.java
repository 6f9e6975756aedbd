/*
 * Supplies ARGB rasters for a texture paint by mapping each device pixel through the inverse of
 * the device transform into units of the paint's anchor rectangle. It then reads the paint's
 * source int array, wrapping coordinates modulo the image size so the texture tiles. Each raster
 * is stored in cachedImageTable under its x,y,w,h string and returned again while the anchor
 * rectangle is unchanged. Images come from ImageUtilities.checkoutImage and go back through
 * checkinImage in clean_up. A non-invertible transform makes the constructor throw
 * ArithmeticException.
 */
package com.t4l.awt;

import com.t4l.Closet;
import com.t4l.image.ImageUtilities;

import java.awt.PaintContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.util.Enumeration;
import java.util.Hashtable;

class CachingPaintContext implements PaintContext {
	/** The texture paint. */
	CachingTexturePaint paint;

	/** The inverse transform of the Graphics2D space. */
	double[] inverseMatrix = new double[6];

	/** The ColorModel. */
	private static ColorModel model = ColorModel.getRGBdefault();

	/** The antialias flag. */
	boolean antialias = true;

	protected CachingPaintContext(CachingTexturePaint paint, AffineTransform xform, boolean antialias) {
		this.paint = paint;

		try {
			xform.createInverse().getMatrix(inverseMatrix);
		} catch (NoninvertibleTransformException e) {
			throw new ArithmeticException("This transform could not be inverted: " + xform);
		}

		this.antialias = antialias;
	}

	/**
	 * Flushes each cached image, checks it back in to the image pool, and removes its entry,
	 * leaving the table empty.
	 */
	public void clean_up() {
		Enumeration e = cachedImageTable.keys();
		while (e.hasMoreElements()) {
			Object k = e.nextElement();
			BufferedImage image = (BufferedImage) cachedImageTable.get(k);
			if (image != null) {
				image.flush();
			}
			ImageUtilities.checkinImage(image);
			image = null;
			cachedImageTable.remove(k);
		}
	}

	protected void finalize() throws Throwable {
		clean_up();

		super.finalize();
	}

	public ColorModel getColorModel() {
		return model;
	}

	public void dispose() {

	}

	static int idCtr = 0;
	int id = idCtr++;
	Hashtable cachedImageTable = new Hashtable();
	int lastX, lastY, lastW, lastH;
	Rectangle2D lastAnchor;
	public synchronized Raster getRaster(int x, int y, int w, int h) {

		String key = x + "," + y + "," + w + "," + h;
		// A moved or resized anchor makes every cached raster stale, so all of them are released
		// before lookup.
		if (lastAnchor != null && !paint.anchor.equals(lastAnchor)) {
			clean_up();
		}
		BufferedImage image = (BufferedImage) cachedImageTable.get(key);

		if (image != null && paint.anchor.equals(lastAnchor)) {
			return image.getRaster();
		} else {
			if (image == null || image.getWidth() != w || image.getHeight() != h) {
				if (image != null) {
					ImageUtilities.checkinImage(image);
				}
				image = ImageUtilities.checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB, false);
			}

			cachedImageTable.put(key, image);
			lastX = x;
			lastY = y;
			lastW = w;
			lastH = h;
			lastAnchor = paint.getAnchorRect();

			float a00 = (float) inverseMatrix[0];
			float a10 = (float) inverseMatrix[1];
			float a01 = (float) inverseMatrix[2];
			float a11 = (float) inverseMatrix[3];
			float a02 = (float) inverseMatrix[4];
			float a12 = (float) inverseMatrix[5];
			double anchorW = lastAnchor.getWidth();
			double anchorH = lastAnchor.getHeight();
			int[] outRow = Closet.getIntArray(w);
			int[] srcArray = paint.getSourceArray();

			// Subtracting the anchor origin before scaling maps the anchor's top-left corner to
			// texture coordinate (0,0).
			a02 -= lastAnchor.getX();
			a12 -= lastAnchor.getY();

			// This is true when one device pixel spans exactly one texture pixel on each axis and
			// there is no rotation or shear. In that case nearest-pixel sampling is exact and the
			// averaging pass is skipped.
			boolean onlyTranslation = Math.abs(((a00 * (float) paint.imageW) / anchorW) - 1) < .00001 &&
				Math.abs(((a11 * (float) paint.imageH) / anchorH) - 1) < .00001 &&
				Math.abs(a01) < .00001 &&
				Math.abs(a10) < .00001;

			// scale the matrix into units of the anchor rectangle
			a00 /= anchorW;
			a01 /= anchorW;
			a02 /= anchorW;
			a10 /= anchorH;
			a11 /= anchorH;
			a12 /= anchorH;

			if (antialias && !onlyTranslation) {
				// The neighbour offsets are 0.2 user units, expressed in anchor units so they can
				// be added to X and Y.
				float dx = (float) (0.2 / anchorW);
				float dy = (float) (0.2 / anchorH);
				for (int yy = y; yy < y + h; yy++) {

					// k1 and k2 hold the parts of the transform that depend only on the row, so
					// the inner loop adds just the x term.
					float k1 = (a01 * yy + a02);
					float k2 = (a11 * yy + a12);

					for (int xx = x; xx < x + w; xx++) {
						// transformed coodinates
						double X = a00 * xx + k1;
						double Y = a10 * xx + k2;

						int ss = 0, sr = 0, sg = 0, sb = 0;
						// scale the coordinates
						int t2 = ((int) (Y * paint.imageH + 0.5)) % paint.imageH;
						int s2 = ((int) (X * paint.imageW + 0.5)) % paint.imageW;
						if (s2 < 0)
							s2 += paint.imageW;

						if (t2 < 0) {
							t2 += paint.imageH;
						}
						// sample one neighbour on each side horizontally and vertically
						for (int m = -1; m <= 1; m = m + 2) {
							double xoff = (X + m * dx);
							int sx = ((int) (xoff * paint.imageW + .5)) % paint.imageW;
							if (sx < 0)
								sx += paint.imageW;
							int tpix = t2 * paint.imageW + sx;
							ss += (srcArray[tpix] >> 24) & 0xff;
							sr += (srcArray[tpix] >> 16) & 0xff;
							sg += (srcArray[tpix] >> 8) & 0xff;
							sb += srcArray[tpix] & 0xff;

							double yoff = (Y + m * dy);
							int sy = ((int) (yoff * paint.imageH + .5)) % paint.imageH;
							if (sy < 0)
								sy += paint.imageH;
							tpix = sy * paint.imageW + s2;
							ss += (srcArray[tpix] >> 24) & 0xff;
							sr += (srcArray[tpix] >> 16) & 0xff;
							sg += (srcArray[tpix] >> 8) & 0xff;
							sb += srcArray[tpix] & 0xff;
						}

						// the center pixel counts twice
						{
							int tpix = t2 * paint.imageW + s2;
							ss += 2 * ((srcArray[tpix] >> 24) & 0xff);
							sr += 2 * ((srcArray[tpix] >> 16) & 0xff);
							sg += 2 * ((srcArray[tpix] >> 8) & 0xff);
							sb += 2 * (srcArray[tpix] & 0xff);
						}
						// Four neighbour samples plus the doubled centre make six weights, so
						// dividing by 6 keeps each channel within 0 to 255 before it is packed.
						ss /= 6;
						sr /= 6;
						sg /= 6;
						sb /= 6;
						// Packs alpha, red, green and blue into one int in the same layout as the
						// source pixels.
						outRow[(xx - x)] = (ss << 24) + (sr << 16) + (sg << 8) + (sb);
					}
					image.getRaster().setDataElements(0, yy - y, w, 1, outRow);
				}
			} else {
				for (int yy = y; yy < y + h; yy++) {

					float k1 = (a01 * yy + a02);
					float k2 = (a11 * yy + a12);

					for (int xx = x; xx < x + w; xx++) {
						// transformed coodinates
						double X = a00 * xx + k1;
						double Y = a10 * xx + k2;

						// scale the coordinates
						int s2 = ((int) (X * paint.imageW + 0.5)) % paint.imageW;
						int t2 = ((int) (Y * paint.imageH + 0.5)) % paint.imageH;
						if (s2 < 0)
							s2 += paint.imageW;
						if (t2 < 0)
							t2 += paint.imageH;

						// output the destination pixel
						int z = srcArray[s2 + t2 * paint.imageW];
						outRow[(xx - x)] = z;
					}
					image.getRaster().setDataElements(0, yy - y, w, 1, outRow);
				}
			}

			// Returns the row buffer obtained from Closet.getIntArray after every row has been
			// written.
			Closet.putIntArray(outRow);
		}
		return image.getRaster();
	}
}
