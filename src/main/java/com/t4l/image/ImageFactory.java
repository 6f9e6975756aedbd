/*
 * Keeps a pool of BufferedImages keyed by width, height and type, so that images can be reused
 * instead of reallocated. checkoutImage takes an exact match from the pool or creates a new image.
 * checkoutAnyImage takes the closest pooled image that is up to tolerance pixels larger on each
 * side. checkinImage returns an image to its key's list, which holds at most 20 images. suspend
 * and resume nest through a counter: while it is above zero, checked-in images are stacked and
 * pooled once it falls back to zero. A background task started in the constructor drops keys whose
 * time is older than LIFETIME.
 */
package com.t4l.image;

import com.t4l.OSTricks;
import com.t4l.action.BackgroundRunnableScheduler;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ImageFactory {

	/**
	 * Handles storage of checked-out BufferedImages by width, height, and image type.
	 */
	private static class ImageKey {
		@Override
		public String toString() {
			return new StringBuffer().append("ImageKey[ width=").append(width).append(" height=").append(height).append(" type=")
					.append(type).append(" time=").append(time).append("]").toString();
		}

		/**
		 * time starts at construction. The cleaner compares it with LIFETIME.
		 */
		public ImageKey(int width, int height, int type) {
			this.width = width;
			this.height = height;
			this.type = type;
			time = System.currentTimeMillis();
		}

		public ImageKey(BufferedImage image) {
			this.width = image.getWidth();
			this.height = image.getHeight();
			this.type = image.getType();
			time = System.currentTimeMillis();
		}

		/**
		 * Different sizes can share a hash, for example 2x3 and 3x2 of the same type. equals tells
		 * them apart.
		 */
		@Override
		public int hashCode() {
			return width * height * type;
		}

		/**
		 * A match has a side effect: both keys take the later time. So a table lookup with a fresh
		 * key refreshes the stored key and keeps its images from expiring.
		 */
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof ImageKey)) {
				return false;
			}
			ImageKey other = (ImageKey) obj;
			if (width == other.width && height == other.height && type == other.type) {
				long latestTime = Math.max(time, other.time);
				time = latestTime;
				other.time = latestTime;
				return true;
			}
			return false;
		}

		int width, height;
		int type;
		long time;
	}

	/**
	 * Milliseconds. A key whose time is 1000 is removed by the first cleaner run after 6000.
	 */
	public static long LIFETIME = 5000;
	Hashtable<ImageKey, Vector<BufferedImage>> imageTable = new Hashtable<ImageKey, Vector<BufferedImage>>();
	/**
	 * Counts how many times each stack trace has been logged when IMAGE_OUTPUT tracing is on.
	 */
	private static Hashtable<String, Integer> checkoutTraces;

	public ImageFactory() { // periodically drop expired entries from the image cache
		Runnable cleaner = new Runnable() {
			public void run() {
				long t = System.currentTimeMillis();

				// Runs under the same lock as checkout and checkin, so the table is never iterated
				// while they change it. Removing a key discards every image pooled under it.
				synchronized (ImageFactory.this) {
					Iterator<ImageKey> keys = imageTable.keySet().iterator();
					while (keys.hasNext()) {
						ImageKey key = keys.next();
						long storedTime = key.time;
						if ((t - storedTime) > LIFETIME) {
							keys.remove();
						}
					}
				}
			}
		};

		BackgroundRunnableScheduler.scheduleTimedRunnable(cleaner, 500);
	}

	private static boolean shutdownCheckoutImage = false;
	private static boolean imageOutput = false;
	static {
		// The two flags change only when the Debugger reports a change, and until then both stay
		// false.
		Debugger.addStaticChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				imageOutput = Debugger.getMask(Debugger.Mask.IMAGE_OUTPUT);
				shutdownCheckoutImage = Debugger.getMask(Debugger.Mask.SHUTDOWN_CHECKOUT_IMAGE);
			}
		});
	}

	public BufferedImage checkoutImage(int w, int h) {
		return checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB, false);
	}

	public BufferedImage checkoutImage(int w, int h, int type) {
		return checkoutImage(w, h, type, false);
	}

	public BufferedImage checkoutAnyImage(final int w, final int h, int type, boolean clear) {
		return checkoutAnyImage(w, h, type, clear, 200);
	}

	/**
	 * A candidate needs the same type, a non-empty list, and a width in [w, w+tolerance] and
	 * height in [h, h+tolerance]. For a 100x100 request, a pooled 150x110 has distance 60 and a
	 * 120x130 has distance 50, so 120x130 wins. On a tie the first key found is kept.
	 */
	public BufferedImage checkoutAnyImage(final int w, final int h, int type, boolean clear, final int tolerance) {
		try {
			BufferedImage ret = null;
			synchronized (this) { // find the closest cached image within the tolerance
				ImageKey min = null;
				int minValue = -1;
				Iterator<ImageKey> keys = imageTable.keySet().iterator();
				while (keys.hasNext()) {
					ImageKey key = keys.next();

					Vector<BufferedImage> vector = imageTable.get(key);

					if (w <= key.width && key.width <= w + tolerance && h <= key.height && key.height <= h + tolerance
							&& key.type == type && vector != null && vector.size() > 0) {
						int distance = (key.width - w) + (key.height - h);
						if (min == null || distance < minValue) {
							min = key;
							minValue = distance;
						}
					}
				}
				if (min != null) {
					Vector<BufferedImage> vector = imageTable.get(min);
					// The image returned may be larger than requested, and clearing applies only
					// to a pooled image.
					BufferedImage bi = vector.remove(0);
					if (clear) {
						Graphics2D g = bi.createGraphics();
						g.setComposite(AlphaComposite.Clear);
						g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
						g.dispose();
					}
					ret = bi;
				}
			}

			// Each trace is counted. After a trace has been stored 20 times, its next call prints
			// it and removes the entry, so counting starts again.
			if (imageOutput) {
				if (checkoutTraces == null)
					checkoutTraces = new Hashtable<String, Integer>();
				System.out.println("\t...checkoutAnyImage called for " + w + "x" + h + " type=" + type + " tolerance=" + tolerance);
				String s = ErrorManager.getStackTrace();

				Integer traceCount = checkoutTraces.get(s);
				if (traceCount != null && traceCount.intValue() >= 20) {
					System.err.println("This stack trace has occurred 20 times now:\n" + s);
					checkoutTraces.remove(s);
				} else {
					int count = 0;
					if (traceCount != null)
						count = traceCount.intValue();
					checkoutTraces.put(s, new Integer(count + 1));
				}
			}

			// With no match, a new image is made at exactly w by h.
			if (ret == null) { // if no images are available...
				ret = ImageUtilities.createBufferedImage(w, h, type, true);
			}

			ImageUtilities.prepImageForTiger(ret, false);
			if (ret instanceof MutableBufferedImage) {
				MutableBufferedImage m = (MutableBufferedImage) ret;
				m.setProperty("t4l.checkInTraces", null);
			}
			return ret;
		} catch (OutOfMemoryError e) {
			System.err.println("requested image size: width = " + w + ", height = " + h);
			ErrorManager.printOnce(new RuntimeException("Stack Trace"));
			throw e;
		}
	}

	public BufferedImage checkoutImage(int w, int h, int type, boolean clear) {
		try {
			// When the shutdown mask is set, every request gets a new image and the pool is never
			// read.
			if (shutdownCheckoutImage) {
				return ImageUtilities.createBufferedImage(w, h, type, true);
			}
			ImageKey key = new ImageKey(w, h, type);

			synchronized (this) {
				BufferedImage ret = null;
				Vector<BufferedImage> vector = imageTable.get(key);
				int creationPoint = -1;
				// creationPoint records how a new image was made: 0 when there is no compatible
				// table, 1 when the type has no mapping or the OS is Linux or Windows 2000, 2 for
				// a GraphicsConfiguration-compatible image, and 3 as the last fallback. Point 2 is
				// reached only with a non-null mapping, because a null one already produced an
				// image at point 1.
				if (vector == null || vector.size() == 0) { // if no images are available...
					if (ImageUtilities.compatibleImageTable == null) {
						creationPoint = 0;
						ret = ImageUtilities.createBufferedImage(w, h, type, true);
					} else {
						Integer i = ImageUtilities.compatibleImageTable.get(new Integer(type));
						if (i == null || OSTricks.usingLinux || OSTricks.getOS() == OSTricks.WIN_2000) {
							ret = ImageUtilities.createBufferedImage(w, h, type, true);
							creationPoint = 1;
						}
						if (ret == null && !OSTricks.usingLinux) {
							creationPoint = 2;
							ret = ImageUtilities.gc.createCompatibleImage(w, h, i.intValue());
						}
					}
					if (ret == null) { // if it failed, make the image incompatible with the GPU
						creationPoint = 3;
						ret = ImageUtilities.createBufferedImage(w, h, type, true);
					}
				} else {
					ret = vector.remove(0);
				}

				ImageUtilities.prepImageForTiger(ret, false);
				if (clear) {
					Graphics2D g = ret.createGraphics();
					g.setComposite(AlphaComposite.Clear);
					g.fill(new Rectangle(0, 0, ret.getWidth(), ret.getHeight()));
					g.dispose();
				}
				ImageUtilities.prepImageForTiger(ret, false);
				// Only newly created images are traced, and reuse from the pool is not logged.
				if (creationPoint != -1 && imageOutput) {
					if (checkoutTraces == null)
						checkoutTraces = new Hashtable<String, Integer>();
					System.out.println("\t...checkoutImage called at point " + creationPoint + " for " + w + "x" + h + " type="
							+ type);
					String s = ErrorManager.getStackTrace();

					Integer traceCount = checkoutTraces.get(s);
					if (traceCount != null && traceCount.intValue() >= 20) {
						System.err.println("This stack trace has occurred 20 times now:\n" + s);
						checkoutTraces.remove(s);
					} else {
						int count = 0;
						if (traceCount != null)
							count = traceCount.intValue();
						checkoutTraces.put(s, new Integer(count + 1));
					}
				}
				// Removes earlier checkin traces, so a later duplicate report shows only checkins
				// since this checkout.
				if (ret instanceof MutableBufferedImage) {
					MutableBufferedImage m = (MutableBufferedImage) ret;
					m.setProperty("t4l.checkInTraces", null);
				}
				return ret;
			}
		} catch (OutOfMemoryError e) {
			System.err.println("requested image size: width = " + w + ", height = " + h);
			ErrorManager.printOnce(new RuntimeException("Stack Trace"));
			throw e;
		}
	}

	/**
	 * ctr is the suspend nesting depth, and checked-in images are held in suspendedImages while it
	 * is above zero.
	 */
	private int ctr;
	private java.util.Stack<BufferedImage> suspendedImages;

	public void suspend() {
		if (suspendedImages == null) {
			suspendedImages = new java.util.Stack<BufferedImage>();
		}
		ctr++;
	}

	/**
	 * Extra resume calls stop ctr at zero. Once ctr reaches zero, each stacked image is passed
	 * back through checkinImage and this time goes into the pool.
	 */
	public void resume() {
		ctr--;
		if (ctr < 0) {
			ctr = 0;
		}

		if (ctr == 0) {
			while (suspendedImages.size() > 0) {
				checkinImage(suspendedImages.pop());
			}
		}
	}

	public boolean isSuspended() {
		return ctr > 0;
	}

	static Color blankColor = new Color(0, 0, 0, 0);

	public static void fixTigerImage(BufferedImage image) { // blank the image out
		// This only happens on Mac 10.4 or later, where it writes one transparent pixel at the
		// origin; on other systems the image is not touched.
		if (OSTricks.usingMac && OSTricks.getOS() >= OSTricks.MAC_10_4) {
			Graphics2D g = image.createGraphics();
			g.setClip(null); // reset the clip so the fill always applies
			g.setColor(blankColor);
			g.fillRect(0, 0, 1, 1);
			g.dispose();
		}
	}

	public void checkinImage(BufferedImage image) {
		if (image == null) {
			return;
		}
		// Each checkin records its stack trace on the image, so a double checkin can print where
		// the earlier ones came from.
		if (Debugger.getMask(Debugger.Mask.IMAGE_OUTPUT)) {
			if (image instanceof MutableBufferedImage) {
				String s = ErrorManager.getStackTrace();
				MutableBufferedImage m = (MutableBufferedImage) image;
				Vector<String> traces = (Vector<String>) m.getProperty("t4l.checkInTraces");
				if (traces == null) {
					traces = new Vector<String>();
					m.setProperty("t4l.checkInTraces", traces);
				}
				traces.add(s);
			}
		}

		fixTigerImage(image);

		image.flush(); // release any resources held by the image
		if (ctr > 0) { // if we're suspended, just cache the image
			suspendedImages.push(image);
			return;
		}

		// In shutdown mode, checked-in images are discarded instead of pooled.
		if (shutdownCheckoutImage) {
			return;
		}

		ImageKey key = new ImageKey(image);
		synchronized (this) {
			Vector<BufferedImage> vector = imageTable.get(key);
			if (vector == null) {
				vector = new Vector<BufferedImage>();
				imageTable.put(key, vector);
			}
			if (vector.contains(image)) {
				// the same image was checked in twice
				if (image instanceof MutableBufferedImage) {
					MutableBufferedImage m = (MutableBufferedImage) image;
					Vector<String> traces = (Vector<String>) m.getProperty("t4l.checkInTraces");
					if (traces == null) {
						Thread.dumpStack();
					} else {
						System.err.println(traces);
					}
				} else {
					Thread.dumpStack();
				}
				return;
			}
			// Each key holds at most 20 images, and any beyond that are left for the garbage
			// collector.
			if (vector.size() < 20)
				vector.add(image);
		}
	}
}
