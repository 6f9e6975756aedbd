/*
 * Renders a theme page once into a background layer, a foreground layer and the transform where
 * the page's picture slot sits, then wraps any picture in those layers on demand. initializeView
 * fills the layers and transform from the first source that matches: values stored on the
 * document's master group, then values kept in preferences from an earlier session, then fresh
 * generation. generate paints the page through GeneratorImage, and cache writes the layers to
 * files and drops them from memory. getImageWithTheme reloads the layers with uncache, draws
 * background, scaled picture and foreground, then drops the layers again with recache. Image state
 * is guarded by the instance lock plus a lock on SlideShowTheme.class, and a static last-reloaded
 * pair lets a reload skip reading files whose names match.
 */
package com.t4l.slideshow;

import com.t4l.SystemConfiguration;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.MiscAWT;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFile;
import com.t4l.io.MiscIO;
import com.t4l.net.URLResource;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualImage;
import com.t4l.xml.XMLUtils;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;
import java.util.zip.CRC32;

/**
 * Manages the theme information related to the image identified
 * by the document.  This requires checksum, crop data, and a cached rendering
 * of the actual theme.
 * <p>
 * The data is stored on the VisualCanvasGroup wrapping the document graphics
 */
public class SlideShowThemeView  {
	final SlideShowTheme slideShowTheme;
	
	/**
	 * Page name handed to getPageCanvas; it is also part of every cache key.
	 */
	final String page;
	/**
	 * Passed to SlideShowTheme.removeButtons and included in every cache key, so each page type is
	 * cached separately.
	 */
	final int pageType;
	/**
	 * Not final because generate replaces both input sizes with the size that GeneratorImage
	 * reports.
	 */
	int inputImageWidth;
	int inputImageHeight;
	final int outputImageWidth;
	final int outputImageHeight;
	
	/**
	 * Set before any loading starts, so repeated calls return at once; every failure path resets
	 * it so the next call tries again.
	 */
	boolean initialized = false;
	/**
	 * Canvas paint target during generate; after generate it is the same object as overlayImage.
	 */
	BufferedImage workImage;
	BufferedImage underlayImage;
	BufferedImage overlayImage;
	/**
	 * Transform in effect when the picture slot was painted; mainImageRectangle is the input
	 * bounds mapped through it, giving where the picture lands in output pixels.
	 */
	AffineTransform mainImageTransform;
	Rectangle2D mainImageRectangle;
	/**
	 * Files that hold the layers while they are out of memory, set by cache or by either load
	 * method.
	 */
	File overlayImageFile = null;
	File underlayImageFile = null;
	
	static Object lastUncachedImageLock = new Object();
	/**
	 * Shared by all views: the most recently loaded or released layer pair and its files, kept so
	 * uncache can reuse pixels without reading files.
	 */
	static BufferedImage lastUncachedOverlayImage;
	static BufferedImage lastUncachedUnderlayImage;
	static File lastUncachedOverlayImageFile;
	static File lastUncachedUnderlayImageFile;
	
	public SlideShowThemeView(
		SlideShowTheme slideShowTheme,
		String themePage,
		int inputImageWidth, 
		int inputImageHeight,
		int outputImageWidth, 
		int outputImageHeight,
		int pageType
	) {
		this.slideShowTheme = slideShowTheme;
		this.page = themePage;
		this.inputImageWidth = inputImageWidth;
		this.inputImageHeight = inputImageHeight;
		this.outputImageWidth = outputImageWidth;
		this.outputImageHeight = outputImageHeight;
		this.pageType = pageType;
	}
	
	/**
	 * Writes both layers to files, releases them from memory, then records the files in
	 * preferences for later sessions.
	 */
	protected synchronized void cache() {
		synchronized(SlideShowTheme.class) {
			try {
				// A null layer means dispose already ran, so there is nothing to write.
				if(overlayImage==null || underlayImage==null)
					return; //Already disposed
				overlayImageFile = MiscAWT.cache(-1, overlayImage);
				underlayImageFile = MiscAWT.cache(-1, underlayImage);
				// dispose hands these layers to the static last pair, so an uncache right after
				// can reuse them instead of rereading the files just written.
				dispose();
				saveToPreviousSessionCache();
			} catch (Exception e) {
				ErrorManager.println(e);
				// Clearing the flag makes the next initializeView load or generate again.
				this.initialized = false;
			}
		}
	}
	
	/**
	 * Called after compositing; the files already exist, so this only releases the in-memory
	 * layers.
	 */
	protected synchronized void recache() {
		synchronized(SlideShowTheme.class) {
			dispose();
		}
	}
	
	protected synchronized void uncache() {
		synchronized(SlideShowTheme.class) {
			try {
				// Only when both layers are present is there nothing to do; if just one is, both
				// are reloaded.
				if(overlayImage!=null && underlayImage!=null)
					return; //Already uncached
				// Matching file names, for example right after this view's own dispose, mean the
				// static pair already holds these pixels.
				if( overlayImageFile.equals(lastUncachedOverlayImageFile) &&
					underlayImageFile.equals(lastUncachedUnderlayImageFile)
				) {
					overlayImage = lastUncachedOverlayImage;
					underlayImage = lastUncachedUnderlayImage;
				} else {
					// Pool images of output size serve as read targets; MiscAWT.uncache returns
					// the image to use, so its result is assigned back.
					overlayImage = ImageUtilities.checkoutImage(outputImageWidth, outputImageHeight);
					underlayImage = ImageUtilities.checkoutImage(outputImageWidth, outputImageHeight);
	
					overlayImage = MiscAWT.uncache(overlayImage, overlayImageFile, null);
					underlayImage = MiscAWT.uncache(underlayImage, underlayImageFile, null);
					// The freshly read pair becomes the static last pair, and the pair it replaces
					// goes back to the pool.
					updateLastUncachedImage(
						overlayImage,
						underlayImage,
						overlayImageFile,
						underlayImageFile
					);
				}
			} catch (Exception e) {
				ErrorManager.println(e);
				this.initialized = false;
			}
		}
	}

	/**
	 * Images are compared by identity and files with equals; images leave the static pair only
	 * through the pool check-in below.
	 */
	protected static void updateLastUncachedImage(
		BufferedImage newLastUsedOverlayImage,
		BufferedImage newLastUsedUnderlayImage,
		File newLastUsedOverlayImageFile,
		File newLastUsedUnderlayImageFile
	) {
		synchronized(SlideShowTheme.class) {
			// Same images and same files: nothing is replaced and nothing is checked in.
			if(
				newLastUsedOverlayImage==lastUncachedOverlayImage &&
				newLastUsedUnderlayImage==lastUncachedUnderlayImage &&
				newLastUsedOverlayImageFile.equals(lastUncachedOverlayImageFile) &&
				newLastUsedUnderlayImageFile.equals(lastUncachedUnderlayImageFile)
			) {
				if(Debugger.isDebugging())
					System.out.println("SSTV: last cached up to date");
				return; //nothing changed
			}

			if(Debugger.isDebugging())
				System.out.println("SSTV: changed cached");
			
			// Each image is swapped on its own, so an image kept in both the old and new pair is
			// not checked in.
			if(newLastUsedOverlayImage!=lastUncachedOverlayImage) {
				ImageUtilities.checkinImage(lastUncachedOverlayImage);
				lastUncachedOverlayImage = newLastUsedOverlayImage;
			}
			if(newLastUsedUnderlayImage!=lastUncachedUnderlayImage) {
				ImageUtilities.checkinImage(lastUncachedUnderlayImage);
				lastUncachedUnderlayImage = newLastUsedUnderlayImage;
			}
			lastUncachedOverlayImageFile = newLastUsedOverlayImageFile;
			lastUncachedUnderlayImageFile = newLastUsedUnderlayImageFile;
		}
	}
	
	/**
	 * Rather than checking the layers in, this passes them to the static last pair, so the newest
	 * pair stays in memory; the nulled fields make uncache reload next time.
	 */
	protected synchronized void dispose() {
		synchronized(SlideShowTheme.class) {
			updateLastUncachedImage(
				overlayImage,
				underlayImage,
				overlayImageFile,
				underlayImageFile
			);
			workImage = null;
			overlayImage = null;
			underlayImage = null;
		}
	}
	
	protected synchronized void initializeView() throws Exception {
		if (this.initialized)
			return;
		this.initialized = true;
		// Order matters: document data first, preferences from an earlier session next, and the
		// costly page rendering last.
		synchronized(SlideShowTheme.class) {
			try {
				if(loadFromDocument()) return;
				
				if(loadFromPreviousSessionCache()) return; 
				
				generate();
			} catch (Exception e) {
				this.initialized = false;
				ErrorManager.println(e);
				// The flag is reset before rethrowing so a later call retries.
				throw e;
			}
		}
	}

	/**
	 * Returns the key prefix for cached data, bound to the theme source crc, page, and pageType
	 */
	private String getCachingPrefix() {
		// The key holds a CRC32 of the lowercased theme source text, the page and the page type,
		// giving "themeview-<crc>-<page>-<pageType>-", to which each stored value's name is
		// appended.
		CRC32 crc = new CRC32();
		crc.update(slideShowTheme.themeReader.getThemeSource().toString().toLowerCase().getBytes());
		return "themeview-" + crc.getValue() + "-" + this.page + "-" + this.pageType + "-";
	}

	/**
	 * Returns true if matching theme data has been saved to the document.
	 */
	protected boolean loadFromDocument() {
		try {
			// Fields are filled before they are checked, so a false return can leave partial
			// values; the next loader or generate overwrites them.
			String prefix = getCachingPrefix();
			VisualCanvasGroup group = slideShowTheme.themeReader.getMasterGroup();
			underlayImageFile = loadImageFromDocument(prefix+"underlay", group);
			overlayImageFile = loadImageFromDocument(prefix+"overlay", group);
			mainImageRectangle = (Rectangle2D)group.getValue(prefix+"mainImageRectangle");
			mainImageTransform = (AffineTransform)group.getValue(prefix+"mainImageTransform");
			Integer inputImageHeight = (Integer)group.getValue(prefix+"inputImageHeight");
			Integer inputImageWidth = (Integer)group.getValue(prefix+"inputImageWidth");
			Integer outputImageHeight = (Integer)group.getValue(prefix+"outputImageHeight");
			Integer outputImageWidth = (Integer)group.getValue(prefix+"outputImageWidth");
			// A missing stored size counts as a mismatch, as does one that differs from this
			// view's size.
			if(inputImageHeight==null || inputImageHeight.intValue() != this.inputImageHeight) return false;
			if(inputImageWidth==null || inputImageWidth.intValue() != this.inputImageWidth) return false;
			if(outputImageHeight==null || outputImageHeight.intValue() != this.outputImageHeight) return false;
			if(outputImageWidth==null || outputImageWidth.intValue() != this.outputImageWidth) return false;
			// Stored file references must still point at existing files.
			if(underlayImageFile==null || !underlayImageFile.exists()) return false;
			if(overlayImageFile==null || !overlayImageFile.exists()) return false;
			if(mainImageRectangle==null) return false;
			if(mainImageTransform==null) return false;
		} catch (Exception e) {
			ErrorManager.println(e);
			return false;
		}
		return true;
	}

	/**
	 * Saves the theme data to the document.
	 */
	protected void saveToDocument() throws Exception {
		// Only file URLs are stored for the layers, not their pixels; sizes are stored as Integer
		// to match the casts in loadFromDocument.
		String prefix = getCachingPrefix();
		VisualCanvasGroup group = slideShowTheme.themeReader.getMasterGroup();
		saveImageToDocument(prefix+"underlay", underlayImageFile, group);
		saveImageToDocument(prefix+"overlay", overlayImageFile, group);
		group.setValue(prefix+"mainImageRectangle", mainImageRectangle);
		group.setValue(prefix+"mainImageTransform", mainImageTransform);
		group.setValue(prefix+"inputImageHeight", new Integer(this.inputImageHeight));
		group.setValue(prefix+"inputImageWidth", new Integer(this.inputImageWidth));
		group.setValue(prefix+"outputImageHeight", new Integer(this.outputImageHeight));
		group.setValue(prefix+"outputImageWidth", new Integer(this.outputImageWidth));
	}

	/**
	 * Returns true if matching theme data from a previous session is in the preferences.
	 */
	protected boolean loadFromPreviousSessionCache() {
		try {
			String prefix = getCachingPrefix();
			overlayImageFile = PreferenceManager.protectedManager.getFile(prefix+"overlay.img", null);
			underlayImageFile = PreferenceManager.protectedManager.getFile(prefix+"underlay.img", null);
			mainImageRectangle = PreferenceManager.protectedManager.getRectangle2D(prefix+"mainImageRectangle", null);
			String encodedMainImageTransform = PreferenceManager.protectedManager.getString(prefix+"mainImageTransform", null);
			if(encodedMainImageTransform!=null) {
				// The six numbers written by saveToPreviousSessionCache feed AffineTransform's
				// array constructor, which reads them in the order getMatrix produced.
				float[] matrix = (float[])XMLUtils.decodeNumberArray(encodedMainImageTransform);
				mainImageTransform = new AffineTransform(matrix);
			} else {
				mainImageTransform = null;
			}
			// A missing key reads as -1, which fails the comparison below unless the view's own
			// size is -1.
			int inputImageHeight = PreferenceManager.protectedManager.getInt(prefix+"inputImageHeight", -1);
			int inputImageWidth = PreferenceManager.protectedManager.getInt(prefix+"inputImageWidth", -1);
			int outputImageHeight= PreferenceManager.protectedManager.getInt(prefix+"outputImageHeight", -1);
			int outputImageWidth = PreferenceManager.protectedManager.getInt(prefix+"outputImageWidth", -1);
			if(inputImageHeight != this.inputImageHeight) return false;
			if(inputImageWidth != this.inputImageWidth) return false;
			if(outputImageHeight != this.outputImageHeight) return false;
			if(outputImageWidth != this.outputImageWidth) return false;
			if(underlayImageFile==null || !underlayImageFile.exists() || !underlayImageFile.canRead()) return false;
			if(overlayImageFile==null || !overlayImageFile.exists() || !overlayImageFile.canRead()) return false;
			if(mainImageRectangle==null) return false;
			if(mainImageTransform==null) return false;
			// The entry is also tied to the document's transient checksum: a missing current
			// checksum always fails, and a missing stored crc reads as 0.
			Long currentCRC = (Long)slideShowTheme.themeReader.getMasterGroup().getTransientValue("checksum");
			long expectedCRC = PreferenceManager.protectedManager.getLong(prefix+"crc", 0);
			if(currentCRC==null || currentCRC.longValue()!=expectedCRC)
				return false;
			return true;
		} catch (Exception e) {
			ErrorManager.println(e);
			return false;
		}
	}

	/**
	 * Copies the cached images to the temp directory and records them in the preferences
	 * for later sessions.
	 */
	protected void saveToPreviousSessionCache() {
		try {
			String prefix = getCachingPrefix();
			File vfile;
			File underlayFile;
			// Picks a random number and retries until neither "overlay<n>.img" nor
			// "underlay<n>.img" exists in the temp directory, so the pair shares one number.
			do {
				int seed = Math.abs((new Random()).nextInt());
				vfile = new File(SystemConfiguration.getTempDirectoryPath(), "overlay"+seed+".img");
				underlayFile = new File(SystemConfiguration.getTempDirectoryPath(), "underlay"+seed+".img");
			} while(vfile.exists() || underlayFile.exists());
			// The preferences point at these copies, not at the files made by MiscAWT.cache.
			MiscIO.copyFile(overlayImageFile, vfile);
			MiscIO.copyFile(underlayImageFile, underlayFile);
			PreferenceManager.protectedManager.setFile(prefix+"overlay.img", vfile);
			PreferenceManager.protectedManager.setFile(prefix+"underlay.img", underlayFile);
			PreferenceManager.protectedManager.setRectangle2D(prefix+"mainImageRectangle", mainImageRectangle);
			// getMatrix fills m00, m10, m01, m11, m02, m12, including translation.
			double[] matrixD = new double[6];
			mainImageTransform.getMatrix(matrixD);
			String encodedMainImageTransform = XMLUtils.encodeNumberArray(matrixD, false);
			PreferenceManager.protectedManager.setString(prefix+"mainImageTransform", encodedMainImageTransform);
			PreferenceManager.protectedManager.setInt(prefix+"inputImageHeight", this.inputImageHeight);
			PreferenceManager.protectedManager.setInt(prefix+"inputImageWidth", this.inputImageWidth);
			PreferenceManager.protectedManager.setInt(prefix+"outputImageHeight", this.outputImageHeight);
			PreferenceManager.protectedManager.setInt(prefix+"outputImageWidth", this.outputImageWidth);
			// Without a current checksum no crc is written, so this call leaves whatever crc the
			// preferences already held.
			Long currentCRC = (Long)slideShowTheme.themeReader.getMasterGroup().getTransientValue("checksum");
			if(currentCRC!=null)
				PreferenceManager.protectedManager.setLong(prefix+"crc", currentCRC.longValue());
		} catch (Exception e) {
			ErrorManager.println(e);
		}
	}
	
	protected void generate() {
		System.out.println("generating");
		// Both output-size images come from the pool; underlayImage gets the drawing that precedes
		// the picture slot.
		this.workImage = ImageUtilities.checkoutImage(this.outputImageWidth, this.outputImageHeight);
		this.underlayImage = ImageUtilities.checkoutImage(this.outputImageWidth, this.outputImageHeight);

		// A blank input-size image wrapped in GeneratorImage takes the picture's place, so
		// painting the page records where the picture goes.
		BufferedImage tmpImage = ImageUtilities.checkoutImage(this.inputImageWidth, this.inputImageHeight);
		final VisualImage dummyVisualImage = new GeneratorImage(tmpImage);
		inputImageWidth = dummyVisualImage.getWidth();
		inputImageHeight = dummyVisualImage.getHeight();			
		// The canvas is built and painted inside this runnable; the lines after it read workImage
		// and mainImageTransform, which that painting fills in.
		MiscAWT.runInEventDispatchThread(true, new Runnable() {
			public void run() {
				VisualCanvas visualCanvas = slideShowTheme.themeReader.getPageCanvas(
					dummyVisualImage, 
					page, 
					"Dummy"
				);
				// Removes buttons for this page type before painting, so they are not part of
				// either layer.
				SlideShowTheme.removeButtons(visualCanvas, pageType);
				visualCanvas.paint(workImage);
			}
		});
		// paintMember cleared workImage at the picture slot, so what remains is only the drawing
		// that came after it.
		overlayImage = workImage;
		// Example: input 400x300 under a transform scaling by 0.5 and moving by (100,50) gives the
		// rectangle from (100,50) to (300,200).
		mainImageRectangle = AffineTransformUtils.transform(mainImageTransform, new Rectangle2D.Double(0, 0, this.inputImageWidth, this.inputImageHeight));
		ImageUtilities.checkinImage(tmpImage);

		// Writes the new layers to files and releases them; the next getImageWithTheme reloads
		// them.
		cache();
	}

	/**
	 * The returned image is checked out of the pool for the caller; the view keeps no reference to
	 * it.
	 */
	protected synchronized BufferedImage getImageWithTheme(VisualCanvas rawImage) throws Exception {
		BufferedImage image;
		synchronized(SlideShowTheme.class) {
			if(Debugger.isDebugging())
				System.out.println("getImageWithTheme: " + rawImage + " " + System.currentTimeMillis());
			initializeView();
			uncache();
			// The picture is fetched at the input size the slot was laid out for.
			BufferedImage rawImageImage =
				rawImage.getThumbnail(null, new Dimension(this.inputImageWidth, this.inputImageHeight), true);
			image = ImageUtilities.checkoutImage(this.outputImageWidth, this.outputImageHeight);
			Graphics g = image.getGraphics();
			if(this.underlayImage!=null)
				g.drawImage(
					this.underlayImage,
					0, 0, image.getWidth(), image.getHeight(),
					0, 0, this.underlayImage.getWidth(), this.underlayImage.getHeight(),
					null
				);
			// The picture is stretched into mainImageRectangle, with corners truncated to whole
			// pixels, between the two layers.
			g.drawImage(
				rawImageImage,
				(int)this.mainImageRectangle.getMinX(),
				(int)this.mainImageRectangle.getMinY(),
				(int)this.mainImageRectangle.getMaxX(),
				(int)this.mainImageRectangle.getMaxY(),
				0, 0, rawImageImage.getWidth(), rawImageImage.getHeight(),
				null
			);
			if(this.overlayImage!=null)
				g.drawImage(
					this.overlayImage,
					0, 0, image.getWidth(), image.getHeight(),
					0, 0, this.overlayImage.getWidth(), this.overlayImage.getHeight(),
					null
				);
			g.dispose();
			ImageUtilities.checkinImage(rawImageImage);
			// Releases the layers again; the next call reloads them, often from the static pair.
			recache();
		}
		return image;
	}
	
	/**
	 * Placeholder picture: instead of drawing anything, it splits the page drawing at the point
	 * where the picture would be drawn.
	 */
	private final class GeneratorImage extends VisualImage {
		private GeneratorImage(BufferedImage image) {
			super(image);
		}
		/**
		 * Note: called on the EventThread, so we can change certain things here
		 */
		public void paintMember(float time, Graphics2D g2) {
			// record the transform drawn
			mainImageTransform = (AffineTransform)g2.getTransform().clone();
			
			//Copy what has been drawn so far into the underlay
			saveWorkImageAsUnderlayImage();
			//Clear the work image
			clearWorkImage();
		}

		/**
		 * The Clear composite makes every pixel fully transparent, so later drawing starts from
		 * nothing.
		 */
		private void clearWorkImage() {
			Graphics2D g2 = workImage.createGraphics();
			g2.setComposite(AlphaComposite.Clear);
			g2.fillRect(0, 0, workImage.getWidth(), workImage.getHeight());
			g2.dispose();
		}

		/**
		 * Copies everything drawn so far into the background layer, scaling if the two sizes
		 * differ.
		 */
		private  void saveWorkImageAsUnderlayImage() {
			Graphics2D g2 = underlayImage.createGraphics();
			g2.drawImage(
				workImage,
				0, 0, underlayImage.getWidth(), underlayImage.getHeight(),
				0, 0, 		workImage.getWidth(), 		workImage.getHeight(),
				null
			);
			g2.dispose();
		}
	}

	/**
	 * Turns the URL resource stored under the key into a File; a missing key or URL yields null,
	 * which loadFromDocument treats as no match.
	 */
	private static File loadImageFromDocument(String prefix, VisualCanvasGroup group) {
		URLResource resource = ((URLResource)group.getValue(prefix));
		if(resource==null || resource.getURL()==null) {
			return null;
		} else {
			return MiscFile.getFile(resource.getURL());
		}
		
	}
	/**
	 * Stores the file's URI as a URL resource under the key.
	 */
	private static void saveImageToDocument(String prefix, File vfile, VisualCanvasGroup group) throws Exception {
		group.setValue(prefix, new URLResource(vfile.toURI().toURL()));
	}
}
