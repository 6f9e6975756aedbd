package com.t4l.awt;

import com.t4l.image.ImageUtilities;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A texture paint whose image can be cached to a temporary file (cache()) to save memory and
 * is read back when it is next needed. Its PaintContext keeps the rasters it made.
 */
public class CachingTexturePaint implements IsTexturePaint, MiscAWT.TransformablePaint, Cacheable, Cloneable,
		Serializable {
	private static final long serialVersionUID = 1L;

	/** The rectangle one copy of the image fills. */
	Rectangle2D anchor;

	/** The size of the image. */
	int imageW, imageH;

	/** The file the image came from, or null. */
	private File file;

	private String name;

	private transient BufferedImage image;

	private transient int[] sourceArray;

	/** The temporary file holding the image while it is cached. */
	private File cacheFile;

	/** @param anchor the rectangle one copy of the image fills; null for the image's own size at the origin. */
	public CachingTexturePaint(BufferedImage image, Rectangle2D anchor) {
		setImage(image);
		this.anchor = anchor == null ? new Rectangle2D.Double(0, 0, imageW, imageH) : (Rectangle2D) anchor.clone();
	}

	/** Reads the image from a file, at its full size. */
	public CachingTexturePaint(File file, Rectangle2D anchor) {
		this(file, anchor, 0, 0);
	}

	/**
	 * Reads the image from a file, scaling it down to fit maxWidth x maxHeight if it is larger
	 * (a size of 0 or less means no limit).
	 */
	public CachingTexturePaint(File file, Rectangle2D anchor, int maxWidth, int maxHeight) {
		BufferedImage bi = ImageUtilities.createBufferedImage(file);
		if (bi == null)
			throw new IllegalArgumentException("The image could not be read from " + file);
		// Scales only when both limits are positive and the image exceeds one of them. k keeps
		// proportions: 400x200 into 100x100 gives k = 0.25, so 100x50.
		if (maxWidth > 0 && maxHeight > 0 && (bi.getWidth() > maxWidth || bi.getHeight() > maxHeight)) {
			double k = Math.min(((double) maxWidth) / bi.getWidth(), ((double) maxHeight) / bi.getHeight());
			// Sizes round to the nearest pixel and never drop below 1.
			int w = Math.max(1, (int) (bi.getWidth() * k + .5));
			int h = Math.max(1, (int) (bi.getHeight() * k + .5));
			BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = scaled.createGraphics();
			g.setRenderingHints(MiscAWT.getQualityHints());
			g.drawImage(bi, 0, 0, w, h, null);
			g.dispose();
			bi = scaled;
		}
		setImage(bi);
		this.file = file;
		this.name = file.getName();
		this.anchor = anchor == null ? new Rectangle2D.Double(0, 0, imageW, imageH) : (Rectangle2D) anchor.clone();
	}

	private CachingTexturePaint(CachingTexturePaint p, Rectangle2D anchor) {
		// getImage() reads a cached image back first, so the copy starts with the image in memory
		// and no temporary file.
		this.image = p.getImage();
		this.imageW = p.imageW;
		this.imageH = p.imageH;
		this.file = p.file;
		this.name = p.name;
		this.anchor = (Rectangle2D) anchor.clone();
	}

	private void setImage(BufferedImage bi) {
		// Every image is converted to TYPE_INT_ARGB so the paint always holds one layout with
		// alpha.
		if (bi.getType() != BufferedImage.TYPE_INT_ARGB) {
			BufferedImage b = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = b.createGraphics();
			g.drawImage(bi, 0, 0, null);
			g.dispose();
			bi = b;
		}
		image = bi;
		imageW = bi.getWidth();
		imageH = bi.getHeight();
		// The pixel array belonged to the previous image, so it is dropped.
		sourceArray = null;
	}

	/** The file the image was read from, or null. */
	public File getFile() {
		return file;
	}

	/** The name of the source file, or null. */
	public String getName() {
		return name;
	}

	public Rectangle2D getAnchorRect() {
		return (Rectangle2D) anchor.clone();
	}

	public AffineTransform getTransform() {
		return null;
	}

	public synchronized BufferedImage getImage() {
		// Reads the image back first if cache() let go of it.
		uncache();
		return image;
	}

	/** The image's ARGB pixels, row by row. */
	synchronized int[] getSourceArray() {
		// Built once and reused until setImage() or cache() clears it.
		if (sourceArray == null) {
			BufferedImage bi = getImage();
			sourceArray = bi.getRGB(0, 0, imageW, imageH, null, 0, imageW);
		}
		return sourceArray;
	}

	public IsTexturePaint derive(Rectangle2D newAnchor) {
		return new CachingTexturePaint(this, newAnchor);
	}

	public Paint transform(AffineTransform t) {
		// Only the bounding box of the transformed anchor is kept, so the texture is never rotated
		// or skewed.
		return derive(t.createTransformedShape(anchor).getBounds2D());
	}

	/** Writes the image to a temporary file and lets go of it. */
	public synchronized void cache() {
		if (image == null)
			return;
		try {
			// An existing temporary file is reused rather than written again.
			if (cacheFile == null)
				cacheFile = MiscAWT.cache(-1, image);
			// The image is released only after the write succeeded. On failure it stays in memory.
			image = null;
			sourceArray = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Reads the image back if it was cached. */
	public synchronized void uncache() {
		if (image != null || cacheFile == null)
			return;
		try {
			setImage(MiscAWT.uncache(null, cacheFile, name));
		} catch (IOException e) {
			// Rethrown unchecked because getImage() declares no checked exception.
			throw new RuntimeException(e);
		}
	}

	public synchronized boolean isCached() {
		return image == null;
	}

	public Object clone() {
		return new CachingTexturePaint(this, anchor);
	}

	public int getTransparency() {
		// Always TRANSLUCENT, without looking at the image's alpha.
		return TRANSLUCENT;
	}

	public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
			AffineTransform xform, RenderingHints hints) {
		// Fills sourceArray, reading a cached image back, before the context samples it.
		getSourceArray();
		// Smooth sampling unless nearest-neighbor interpolation is asked for. No hints counts as
		// smooth.
		boolean antialias = hints == null
				|| !RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR.equals(hints.get(RenderingHints.KEY_INTERPOLATION));
		return new CachingPaintContext(this, xform, antialias);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		// The image follows the default fields; readObject() reads it back in the same order.
		MiscAWT.cache(getImage(), out);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// The copy holds its image in memory and does not use the writer's temporary file.
		cacheFile = null;
		setImage(MiscAWT.uncache(null, in, name));
	}

	public String toString() {
		return "CachingTexturePaint[ " + (name == null ? "" : name + ", ") + imageW + "x" + imageH + ", anchor=" + anchor
				+ "]";
	}
}
