/*
 * Keeps a raster image for a visual member, holding its pixels either in memory or in temp cache
 * files, with an optional smaller resampled preview sized for the current display. Constructors
 * decode a file, URL, XML resource or BufferedImage and pass it to setInternalBufferedImage, which
 * clears the old cache paths and writes the new pixels to a fresh cache file. cacheOriginal and
 * cacheResampled write dirty images and drop them from memory, while getInternalBufferedImage and
 * getResampledImage reload them lazily, so a null field means "on disk". Geometric changes either
 * update the affine transform or, when the default look uses corners, move the corners of all
 * three looks. Serialization and XML output both depend on the cache files and the recorded
 * original file.
 */
package com.t4l.visual;

import com.t4l.Cancellable;
import com.t4l.SystemConfiguration;
import com.t4l.UserCancelledException;
import com.t4l.awt.CanTransform;
import com.t4l.awt.HasBufferedImage;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.error.ErrorManager;
import com.t4l.geom.RectangularTransform;
import com.t4l.image.ImageIOToolkit;
import com.t4l.image.ImageUtilities;
import com.t4l.image.PngImageToolkit;
import com.t4l.io.BetterFile;
import com.t4l.io.EncodedResourceWriter;
import com.t4l.io.FileManager;
import com.t4l.io.MiscFile;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.io.TempFilePath;
import com.t4l.job.Job;
import com.t4l.job.JobManager;
import com.t4l.raster.filters.Chromakey;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.looks.Look;
import com.t4l.raster.looks.LookEffect;
import com.t4l.raster.looks.LookElement;
import com.t4l.raster.looks.LookRenderingInfo;
import com.t4l.raster.looks.LookTransform;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class VisualImage
	extends VisualMember
	implements HasBufferedImage, CanTransform, Serializable
{
	public	static final long	serialVersionUID	= -4064959453474137823L;
	/**
	 * Shared by every instance; isResizingForSelection only reports this static flag.
	 */
	public static boolean RESIZE_IMAGES_FOR_SELECTION = false;
	
	public boolean isResizingForSelection() {
		return RESIZE_IMAGES_FOR_SELECTION;
	}
	/**
	 * Delegates with cropToImage false, so the image may grow to cover every merged member.
	 */
	public void merge(VisualMember[] m,boolean dontChangeOpacityAndShadow) {
		merge(m,dontChangeOpacityAndShadow,false);
	}
	/**
	 * Paints the given members into this image's pixels, either in place or into a new image that
	 * covers them all, then restores the caching, alpha, visibility and shadow state recorded
	 * first.
	 */
	public void merge(VisualMember[] m,boolean dontChangeOpacityAndShadow,boolean cropToImage) {
		boolean wasCached = isCached();
		VisualMember[] m2 = new VisualMember[m.length+1];
		
		// This member goes at index 0 so that, when a new image is built, its own pixels are
		// painted first and the other members land on top.
		System.arraycopy(m, 0, m2, 1, m.length);
		m2[0] = this;
		
		float originalAlpha = getAlpha();
		// Alpha, shadow and visibility are recorded first because the block below sets them to
		// neutral values so this image paints unfaded and without a shadow, and they are put back
		// after painting.
		boolean wasShadowActive = getLook(MouseState.DEFAULT).getEffect().isShadow();
		boolean wasVisible = isVisible();
		if (dontChangeOpacityAndShadow) {
			this.setAlpha(1f);
			this.setVisible(true);
				getLook(MouseState.DEFAULT).getEffect().assign(new LookEffect(null));
		}
		
		Rectangle2D r = MiscAWT.getBounds(m2);
		Rectangle2D r2 = getBounds();
		
		Rectangle2D union = r2.createUnion(r);
		
		boolean newImage = false;
		BufferedImage bi;

		// A new image is needed when the members reach past this image's bounds (unless cropping)
		// or a transform is active. Example: own bounds (0,0,100,100) plus a member at
		// (80,80,40,40) gives r=(0,0,120,120), so a 120x120 image is built. With cropToImage and
		// an identity transform, the existing 100x100 pixels are drawn into and anything past them
		// is lost.
		if ((cropToImage == false && !union.equals(r2)) || !getTransform().isIdentity()) {
			newImage = true;
			bi = ImageUtilities.createBufferedImage((int)(r.getWidth()+.5), (int)(r.getHeight()+.5),BufferedImage.TYPE_INT_ARGB,true);
			imageOnlyUsedInternally = true;
		} else  {
			bi = getInternalBufferedImage();
			m2 = m;
			ImageUtilities.prepImageForTiger(bi, true);
		}
		Graphics2D g = bi.createGraphics();
		// The translation maps the top-left of the painted area to pixel (0,0): r for a new image,
		// this image's own bounds otherwise.
		if (newImage)
			g.translate(-r.getX(), -r.getY());
		else
			g.translate(-r2.getX(), -r2.getY());
		for (int i = 0; i < m2.length; i++)
			if (m2[i] == this && newImage == false)
				m2[i].paint(g, false, false);
			else
				m2[i].paint(g, false);
		g.dispose();
		// The new pixels already hold the transformed and clipped rendering, so the bounds take
		// the pixel size and the transform and clipping are reset.
		if (newImage) {
			setBounds(new Rectangle2D.Double(r.getX(),r.getY(),bi.getWidth(),bi.getHeight()));
			setTransform(new AffineTransform());
			setClipping(null);
		}
		
		// When bi is the object already held, setInternalBufferedImage takes its changed-in-place
		// path instead of replacing the image.
		setInternalBufferedImage(bi);
		
		if (dontChangeOpacityAndShadow) {
			if (wasShadowActive)
				getLook(MouseState.DEFAULT).getEffect().setEffectType("shadow");
			this.setAlpha(originalAlpha);
			setVisible(wasVisible);
		} else {
			this.setVisible(true);
			this.setAlpha(1f);
		}
		setTransform(new AffineTransform());
		// Puts the image back out of memory if it was cached before the merge started.
		if (wasCached)
			cache();
	}
	public boolean isObjectAnimationSupported() {
		return true;
	}
	/**
	 * Grows the image so its untransformed area covers the union of the selection rectangles. An
	 * empty array or a null first element returns at once.
	 */
	public void merge(Rectangle2D[] r) {
		if (r.length == 0 ||
			r[0] == null)
			return;
		Rectangle2D organicSelectionBounds = (Rectangle2D)r[0].clone();
		
		//the union of all the selection bounds
		for (int i = 1; i < r.length; i++)
			organicSelectionBounds.add(r[i]);
		
		// Example: bounds (0,0,100,100) and a selection at (90,90,30,30) are not contained, so the
		// union with the old bounds becomes (0,0,120,120).
		if (getBounds().contains(organicSelectionBounds))
			/*If the image already contains the selection then there's no point in creating a new image*/
			return;
		
		Rectangle2D orgBounds = getBounds(false,false);
		organicSelectionBounds.add(orgBounds);
		Rectangle rounded = MiscAWT.round(organicSelectionBounds,true);
		// The image is checked out from the ImageUtilities pool and marked internal below, so
		// cacheOriginal later checks it back in.
		BufferedImage bi = ImageUtilities.checkoutImage(rounded.width,rounded.height,BufferedImage.TYPE_INT_ARGB,true);
		
		Graphics2D g = bi.createGraphics();
		BufferedImage oldImage = getInternalBufferedImage();
		g.translate(-rounded.getX(),-rounded.getY());
		// The old pixels are drawn through the current transform at their old bounds, offset so
		// the rounded union's origin is pixel (0,0).
		g.transform(getTransform());
		

		drawImage(g,oldImage,orgBounds,null);
		
		
		g.dispose();	
		imageOnlyUsedInternally = true;
		setInternalBufferedImage(bi);
		// The new pixels cover the rounded bounds, which become the image's own; setBounds alone
		// only moves the corners of an image they place.
		setUntransformedBounds(rounded);
		setBounds(rounded);
	}
	/**
	 * Erases every pixel to full transparency with the Clear composite, then hands back the same
	 * image object, which marks it changed and drops the stale cache files.
	 */
	public void clear() {
		BufferedImage bi = getInternalBufferedImage();
		Graphics2D g = bi.createGraphics();
		
		g.setComposite(AlphaComposite.Clear);
		g.fillRect(0,0,bi.getWidth(),bi.getHeight());
		
		g.dispose();
		setInternalBufferedImage(bi);
	}
	
	/**
	 * This is the maximum recommended dimension for an image in a canvas.
	 * If this is exceeded in the VisualImage constructor then the image will be scaled down to this size.
	 * When the image belongs to a canvas, the limit is derived from the canvas size.
	 */
	 public static  Dimension MAX_DIMENSION = null;
	 /**
	  * Only the XML constructors and the file constructor's size comparison read this flag; the
	  * BufferedImage constructor checks MAX_DIMENSION alone.
	  */
	 public static  boolean MAX_DIMENSION_ENFORCED = true;
	
	
	
	/**
	 * When false, resampleCachedPreview returns without doing anything, so only the original is
	 * painted.
	 */
	public static boolean ENABLE_RESAMPLING = true;
	/**
	 * When true, the XMLTag constructor loads the flattened "imagewithselection" resource if
	 * present and rebuilds the "child" tags.
	 */
	public static boolean OPEN_WITH_IMAGE_SELECTIONS = false;

	
	/**
	 * Set whenever a new image is installed and serialized by hand, so getImageSize still answers
	 * while the pixels are cached out.
	 */
	private	transient int imageWidth,imageHeight;
	/**
	 * True while this class owns the pixels, so cacheOriginal and scaleToFitInside may return them
	 * to the ImageUtilities pool; handing the image to callers sets it false.
	 */
	private transient boolean imageOnlyUsedInternally = false;
	
	/**
	 * Transient key holding the timestamp of the newest ResampleJob, read by each job to decide
	 * whether it is stale.
	 */
	final private static String LAST_RESAMPLE_REQUESTED = "LAST RESAMPLE REQUESTED";

	/**
	 * Size of the current resampled preview; -1 means none is held.
	 */
	private transient int lastResampledHeight = -1;
	private transient int lastResampledWidth = -1;
	
	/*
	 * The job guarantees that we'll get the most recently requested resample.
	 */
	
	
	long originalFileModificationTime;
	/**
	 * Builds a preview scaled to the on-screen size. Each job stamps the time it was created into
	 * the transient value, so an older job finds a newer stamp and quits. Two jobs created in the
	 * same millisecond share a stamp and both run.
	 */
	class ResampleJob extends Job
	{
		long myStamp;
		Repaintable repaintable;
		
		public ResampleJob(Repaintable r) {
			repaintable = r;
			myStamp = System.currentTimeMillis();
			setTransientValue(LAST_RESAMPLE_REQUESTED,new Long(myStamp));
		}
		public void run() {
			//if a newer resample was requested then throw this job away
			Long requested = (Long)getTransientValue(LAST_RESAMPLE_REQUESTED);
			if (requested == null)
				requested = new Long(0);
			long requestedStamp = requested.longValue();
			
			if (requestedStamp != myStamp)
				return;
			
			Rectangle2D r = getBounds(false,false);
			
			AffineTransform t = getTransform();

			// Mapping three corners and measuring the edges gives the drawn width and height even
			// under rotation or shear, where the bounding box would be larger.
			Point2D p1 = new Point2D.Double(r.getX(),r.getY()),
							p2 = new Point2D.Double(r.getX()+r.getWidth(),r.getY()),
							p3 = new Point2D.Double(r.getX(),r.getY()+r.getHeight());
			
			t.transform(p1,p1);
			t.transform(p2,p2);
			t.transform(p3,p3);
	
			float width = (float)p1.distance(p2), 
						height = (float)p1.distance(p3);
			// The +1 then truncation rounds up. Example: a 400x300 image drawn at scale 0.5 gives
			// 200x150, so w=201, h=151. A job whose size matches the last preview, while the
			// preview file still exists, quits below.
			int w = (int)(width+1), h = (int)(height+1);
			
			
			//if the same size as we've already requested then don't rescale
			if (getTransientValue(RESAMPLED_CACHED_IMAGE_PATH) != null &&
					w == lastResampledWidth &&
					h == lastResampledHeight)
				return;
			
			// Cache states are recorded because reading the original below pulls it into memory,
			// and they are restored at the end.
			boolean wasOriginalCached = isOriginalCached();
			boolean wasResampledCached = isResampledCached();
			
			BufferedImage bi = getInternalBufferedImage();
			
			// When the screen size is at least the original, no preview is kept; clearing its path
			// makes painting fall back to the original.
			if (w >= bi.getWidth() && h >= bi.getHeight()) {
				//then the original image is sufficiently large.
				cacheResampled();
				//so get rid of the resampled cached image path so that the image will just be drawn like the default.
				setTransientValue(RESAMPLED_CACHED_IMAGE_PATH,null,true);
				lastResampledWidth = lastResampledHeight = -1;
			} else {
				BufferedImage resized = ImageUtilities.checkoutImage(w,h,bi.getType(),true);

				Graphics2D g = resized.createGraphics();

				AffineTransform scale = new AffineTransform();
				// Scale factors use the exact float size, not w and h. Example: a 4000 px wide
				// original shown 200 wide scales by 0.05 into a 201 px image.
				scale.scale(width/bi.getWidth(), height/bi.getHeight());
				g.setTransform(scale);
				g.drawImage(bi,0,0,null);
				g.dispose();

				resampledImage = resized;
				lastResampledWidth = resized.getWidth();
				lastResampledHeight = resized.getHeight();

				// Marks the new preview unsaved so the next cacheResampled writes it to a temp
				// file before dropping it.
				needToSaveResampled = true;
			}
			// The preview is dropped again only if both images were out of memory beforehand.
			if (wasOriginalCached)
				cacheOriginal();
			if (wasOriginalCached && wasResampledCached)
				cacheResampled();
				
			if (repaintable != null)
				repaintable.repaint(VisualImage.this);
		}
	}
	/**
	 * Runs the job inline when asked to block or when nothing can be repainted afterwards;
	 * otherwise it is queued on the background JobManager and repaints on completion.
	 */
	public void resampleCachedPreview(boolean blocking) {
		if (ENABLE_RESAMPLING == false)
			return;
		Repaintable r = getRepaintable();
		Job resampleJob = new ResampleJob(r);
		
		if (blocking || r == null)
			resampleJob.run();
		else
			JobManager.background.addJob(resampleJob);
	}
	

	
	/**
	 * A locked member ignores the call. When the default look uses corners, t moves the corners of
	 * all three looks and the affine transform is left as it is; otherwise t is concatenated onto
	 * the transform.
	 */
	public void	transform(AffineTransform t) {
		if (isLocked())
			return;
		
		setDirty(true);
		
		Look look = getLook(MouseState.DEFAULT);
		// The non-effect, non-transform elements of the default look fill one info object, and
		// each look's transform then works on its own clone, so the three looks do not affect each
		// other.
		if (look.isUsed(getUntransformedBounds())) {
			
			LookElement[] elements = look.getElements();
			LookRenderingInfo info = new LookRenderingInfo(getUntransformedBounds());

			for (int i = 0; i < elements.length; i++)
				if (elements[i] instanceof LookEffect == false &&
						elements[i] instanceof LookTransform == false)
					elements[i].applyBounds(info);
			
			
			Look[] looks = new Look[]{getLook(MouseState.DEFAULT),
															 getLook(MouseState.ROLLOVER),
															 getLook(MouseState.PRESSED)
			};
			for (int i = 0; i < looks.length; i++) {
				LookTransform lt = looks[i].getTransform();
				LookRenderingInfo tempInfo = (LookRenderingInfo)info.clone();
				lt.applyBounds(tempInfo,false);
				
				
				// The info reports corners relative to the image bounds' origin, so that origin is
				// added to make them absolute before t maps them.
				Rectangle2D r = tempInfo.getImageBounds();
				//the rectangle represents the translation of the corners
				
				/*
				 * Corners are entered as absolute positions
				 */
				Point2D topLeft = tempInfo.getTopLeft();
				Point2D topRight = tempInfo.getTopRight();
				Point2D bottomLeft = tempInfo.getBottomLeft();
				Point2D bottomRight = tempInfo.getBottomRight();
				
				//the internal rep of corners is absolute
				topLeft.setLocation(topLeft.getX() + r.getX(),topLeft.getY() + r.getY());
				topRight.setLocation(topRight.getX() + r.getX(),topRight.getY() + r.getY());
				bottomLeft.setLocation(bottomLeft.getX() + r.getX(),bottomLeft.getY() + r.getY());
				bottomRight.setLocation(bottomRight.getX() + r.getX(),bottomRight.getY() + r.getY());
				
				//now transform
				lt.setCorners(t.transform(topLeft,null),
												t.transform(topRight,null),
												t.transform(bottomLeft,null),
												t.transform(bottomRight,null));
			}
			return;
		}
		AffineTransform temp = getTransform();
		
		// With concatenate, t acts first, in the member's own coordinates, and the existing
		// transform is applied after it.
		temp.concatenate(t);

		// A zero determinant, such as a scale of 0 on either axis, cannot be inverted, so the
		// transform is printed and a RuntimeException is thrown before anything is stored.
		if (temp.getDeterminant() == 0)
		{
			System.err.println(this.getTransform()+"\n"+
												 t+"\n"+
												 temp);
			throw new RuntimeException("Transforming the current matrix as requested makes a non-invertible transform.");
		}
		setTransform(temp);
	}
	public void	translate(double dx, double dy) {
		//if the look is in use then translate its corners
		Look look = getLook(MouseState.DEFAULT);
		// With corners in use, translation goes through transform so the corners move, instead of
		// the superclass moving the bounds.
		if (look.isUsed(getUntransformedBounds())) {
			transform(AffineTransform.getTranslateInstance(dx,dy));
			setDirty(true);
		} else
			super.translate(dx,dy);
	}
	
	/**
	 * Concatenate the current transformation with the new transformation.
	 */
	public void transform(RectangularTransform transform) {
		// Goes through the same path as an affine transform, including the corner branch and the
		// determinant check.
		transform(transform.createAffineTransform());
	}
	
	/**
	 * Does not store t. It moves each look's four corners by t and then clears the "transform"
	 * value. Corners start from the untransformed bounds when t is identity or a look has none, so
	 * identity resets them. Otherwise t is applied on top of the existing corners, so repeating a
	 * non-identity call compounds it. Example: bounds (0,0,100,50) and a translate of 10 give
	 * corners (10,0), (110,0), (10,50), (110,50).
	 */
	public	void	setTransform(AffineTransform t) {
		if (t == null)
			t = new AffineTransform();
		

		
		//now go through and update all of the corners position
		Look[] array = new Look[]{getLook(MouseState.DEFAULT),
															 getLook(MouseState.ROLLOVER),
															 getLook(MouseState.PRESSED)
		};

		
		Rectangle2D bounds = getUntransformedBounds();
		
		for (int i = 0; i < array.length; i++) { 

			//if the new transform is identity or there aren't any
			//then go ahead and wipe them out
			LookTransform lt = array[i].getTransform();
			Point2D topLeft,topRight,bottomLeft,bottomRight;
			
			if (t.isIdentity() || lt.hasCorners() == false) {
				//get the current bounds
			
				topLeft = new Point2D.Double(bounds.getX(),bounds.getY());
				topRight = new Point2D.Double(bounds.getX()+bounds.getWidth(),bounds.getY());
				bottomLeft = new Point2D.Double(bounds.getX(),bounds.getY()+bounds.getHeight());
				bottomRight = new Point2D.Double(bounds.getX()+bounds.getWidth(),bounds.getY()+bounds.getHeight());
			} else {
				topLeft = lt.getTopLeft();
				topRight = lt.getTopRight();
				bottomLeft = lt.getBottomLeft();
				bottomRight = lt.getBottomRight();
			}
			lt.setCorners(t.transform(topLeft,null),
												t.transform(topRight,null),
												t.transform(bottomLeft,null),
												t.transform(bottomRight,null));

		}		

		
		setValue("transform",null);
	}

	
	
	/**
	 * save(true) forces both images to disk first, because only the cache path and the size are
	 * written to the stream, not the pixels.
	 */
	private void writeObject(ObjectOutputStream	out) throws IOException
	{
			save(true);
			super.writeObjectData(out);

			String tempFilePath = (String)getTransientValue("cached image path");
			out.writeObject(new TempFilePath(tempFilePath));
			out.writeInt(imageWidth);
			out.writeInt(imageHeight);
	}

	public Dimension getImageSize() {
		return new Dimension(imageWidth,imageHeight);
	}
	/**
	 * Reads in exactly the order writeObject wrote: superclass data, the cache path, then width
	 * and height.
	 */
	private	void readObject(ObjectInputStream	in)
		throws IOException, ClassNotFoundException
	{

		super.readObjectData(in);
		TempFilePath	tempFilePath			= (TempFilePath) in.readObject();

		setTransientValue("cached image path", tempFilePath.getFilePath() , true);

		File	file	= new File((String) getTransientValue("cached image path"));

		// The pixels exist only in that cache file, so a missing file ends deserialization with a
		// RuntimeException.
		if (!file.exists())
		{
			throw (new RuntimeException("Cached file is missing." + file.getName()));
		}
		
		imageWidth = in.readInt();
		imageHeight = in.readInt();

	}
	


	/**
	 * Releases both images and deletes only the resampled cache file; the original cache file
	 * stays because loadURL may share it between instances through originalCacheMap.
	 */
	protected void finalize() {
		if (image != null)
			image.flush();
		if (resampledImage != null)
			resampledImage.flush();
		image = null;
		resampledImage = null;
		needToSaveOriginal = true;
		needToSaveResampled = true;
		String path = (String)getTransientValue(RESAMPLED_CACHED_IMAGE_PATH);
		if (path != null) {
			File file = new File(path);
			file.delete();
		}
	}
	/**
	 * Under this key the untransformed bounds are stored; getBounds turns a non-rectangular value
	 * into its bounding rectangle.
	 */
	public final static String IMAGE_BOUNDS_KEY = "bounds";
	
	public final static String RESAMPLED_CACHED_IMAGE_PATH = "RESAMPLED CACHED IMAGE PATH";
	public final static String IMAGE_ORIGINAL_FILE = "originalFile";
	public final static String IMAGE_ORIGINAL_FILE_MOD = "originalFileModificationTime";
	public final static String IMAGE_ORIGINAL_FILENAME = "originalFileName";
	
	
	/**
	 * A null field means that image currently lives only in its cache file.
	 */
	BufferedImage	image, resampledImage;
	
	
	
	public BetterFile getOriginalFile() {
		File file = (File)getTransientValue(IMAGE_ORIGINAL_FILE);
		return BetterFile.getBetterFile(file);
	}
	/**
	 * The file's modification time is kept so that allocateResource reuses the file only while it
	 * has not changed since.
	 */
	public void setOriginalFile(File f) {
		setTransientValue(IMAGE_ORIGINAL_FILE,f,true);
		if (f != null)
			 originalFileModificationTime = f.lastModified();
	}
	public void setOriginalFileName(File file) {
		if (file != null) 
			setOriginalFileName(file.getName());
		else
			setOriginalFileName((String)null);
	}
	public void setOriginalFileName(String name) {
		setValue(IMAGE_ORIGINAL_FILENAME,name);
	}
	public String getOriginalFileName() {
		String name = (String)getValue(IMAGE_ORIGINAL_FILENAME);
		return name;
	}
	
	
	/**
	 * This returns the resampled image for the purpose of displaying it at the current screen size and zoom
	 */
	public BufferedImage getResampledImage() {
		// Reloads the preview lazily from its cache file. A failure is logged and null is
		// returned, which makes paintMember use the original.
		if (resampledImage == null && 
				getTransientValue(RESAMPLED_CACHED_IMAGE_PATH) != null) {
			try {
				resampledImage = uncache(null,RESAMPLED_CACHED_IMAGE_PATH);
				needToSaveResampled = true;				
			} catch (Exception e) {
				ErrorManager.println(e);
			}
		}
		return resampledImage;	
	}

	
	
	/**
	 * Cancellation is checked before and after loading. The member is unlocked while loading
	 * because setInternalBufferedImage ignores locked members. The stored transform is applied
	 * last, so it turns into look corners.
	 */
	public VisualImage( StaxDocumentReader docReader, Hashtable resources,Cancellable cancellable) {
		if (cancellable != null && cancellable.isCancelled())
			throw new UserCancelledException();
		
		loadKeys(docReader,resources);

		boolean wasLocked = isLocked();
		setLocked(false);
		URL url = (URL)getValue("image");
		String shadowPath = (String)getTransientValue("shadow image path");
		loadURL(url);
		if (shadowPath != null) {
			//yes, there's a shadow path keyed resource
			setTransientValue("shadow image path",shadowPath);
		}
		
		constructionMaxDimensionConstraint();
		setLocked(wasLocked);
		
		if (cancellable != null && cancellable.isCancelled())
			throw new UserCancelledException();

		
		if (getValue("transform") != null)
			setTransform((AffineTransform)getValue("transform"));
	}
	/**
	 * Same steps as the Stax constructor, plus optional selection children when
	 * OPEN_WITH_IMAGE_SELECTIONS is set.
	 */
	public VisualImage(XMLTag tag, Hashtable resources, Cancellable cancellable) {
		if (cancellable != null && cancellable.isCancelled())
			throw new UserCancelledException();
			
		
		loadKeys(tag, resources);
		boolean wasLocked = isLocked();
		setLocked(false);

		
		URL imageURL = null;
		
		// The flattened selection image is preferred when the flag is set; a missing one falls
		// back to the plain "image" resource.
		if (OPEN_WITH_IMAGE_SELECTIONS)
			imageURL = (URL)getValue("imagewithselection");
		if (imageURL == null)
			imageURL = (URL)getValue("image");
		String s = (String)getTransientValue("shadow image path");
		loadURL(imageURL);
		if (s != null)
			setTransientValue("shadow image path",s);

		constructionMaxDimensionConstraint();
		setLocked(wasLocked);
		
		if (OPEN_WITH_IMAGE_SELECTIONS) {
			Vector children = new Vector();
			for (int i = 0; i < tag.getTagCount(); i++) {
				XMLTag childTag = tag.getTag(i);
				// Tag names are compared in lowercase, so "Child" or "CHILD" also produce members.
				if (childTag.getName().toLowerCase().equals("child")) {
					VisualMember child = VisualMember.createVisualMember(childTag, resources, null);
					children.add(child);
				}
			}
			addAll(-1,children);
		}
		
		if (cancellable != null && cancellable.isCancelled())
			throw new UserCancelledException();

		
		if (getValue("transform") != null)
			setTransform((AffineTransform)getValue("transform"));
	}
		/*
		 * If max size is set and this image is bigger then resize the BufferedImage 
		 */
		private void constructionMaxDimensionConstraint() {
			// Scales the just-loaded image down to fit the limit. Example: on an 800x600 canvas
			// the limit is 800x800, so a 1600x900 image is shrunk proportionally, while a 700x500
			// one is left as it is.
			if (MAX_DIMENSION_ENFORCED && MAX_DIMENSION != null) {
				Dimension max_d = new Dimension(MAX_DIMENSION);
				if (this.getCanvas() != null) {
					VisualCanvas c = getCanvas();
					// The larger canvas side is used for both limits of this image only; the
					// shared MAX_DIMENSION is left as it is for later images.
					max_d.width = Math.max(c.getWidth(),c.getHeight());
					max_d.height = Math.max(c.getWidth(),c.getHeight());
				}
				
				BufferedImage bi = getInternalBufferedImage();
				
				if (bi.getWidth() <= max_d.width &&
                    bi.getHeight() <= max_d.height)
					return;

				//only scale down
				bi = ImageUtilities.createScaledImage(bi,max_d.width,max_d.height,true,false);
				// The JPEG flag follows the original file name's extension, so allocateResource
				// later encodes the scaled pixels as JPEG or PNG.
				boolean encodeAsJPEG = false;
				if (getValue(IMAGE_ORIGINAL_FILENAME) != null) {
					String ofile = ((String)getValue(IMAGE_ORIGINAL_FILENAME)).toLowerCase();
					encodeAsJPEG = ofile.endsWith(".jpg") ||
                                   ofile.endsWith(".jpeg");
				}
				setInternalBufferedImage(bi);
				setTransientValue("encodeImageAsJPEG",new Boolean(encodeAsJPEG));
			}
		}
		/**
		 * Only ImageSelection children are accepted, unless the inherited ALWAYS_ACCEPT_CHILDREN
		 * flag is set.
		 */
		public boolean canAcceptChild(DocumentNode n) {
			if (ALWAYS_ACCEPT_CHILDREN)
				return true;
			boolean accepts = n instanceof ImageSelection;
			return accepts;
		}
		public boolean getAllowsChildren() {
			return true;
		}

	

	/**
	 * Static map from a normalized source path to its cache file path; this class only adds
	 * entries to it.
	 */
	private static Hashtable originalCacheMap = new Hashtable();
	/**
	 * Decodes the URL into the image and registers its cache file. A URL that cannot be decoded
	 * throws a RuntimeException instead of leaving the member without pixels.
	 */
	private void loadURL(URL url) {
		BufferedImage bi = ImageUtilities.createBufferedImage(url);

		
		if (bi == null)
		{
			System.err.println("URL: " + url.toString());
			throw (new RuntimeException("I couldn't read an image file.  It's" +
																	" possible that the machine this file was written on" +
																	" supports file formats that this machine doesn't support." +
																	"  See the help files for more details."));
		}
		

		imageOnlyUsedInternally = true;
		setInternalBufferedImage(bi);
		File file = MiscFile.getFile(url);
		// Only file: URLs become the original file, which allocateResource may later copy byte for
		// byte.
		if (url.toString().startsWith("file:"))
			setOriginalFile(file);
		String path = file.getAbsolutePath();
		// Separators are normalized so the path matches both the temp-directory check and the map
		// keys.
		path = MiscIO.replaceText(path,"/",File.separator);
		String tempdir = SystemConfiguration.getTempDirectoryPath();
		// A temp-directory source seen before reuses the recorded cache file and skips saving, so
		// several instances loaded from one cache file share it. A first load writes its own cache
		// and records it.
		if (path.indexOf(tempdir) != -1 && originalCacheMap.containsKey(path)) {
			/*
			 * If this is a temp file in the tmp-cache-directory then its not something that should be resampled
			 * (since its derived from a file I'd like to create new files out of)
			 * so I'll keep in memory a map of these image cache files so if they're loaded more then once
			 * they get shared.
			 *
			 * Image selections can be temporarily added to the file and flattened, so the same
			 * cache file can be loaded more than once; deleting one of them because the resampled
			 * cache image is based on it would break the original cache file.
			 */
			setTransientValue("cached image path",originalCacheMap.get(path),true);
			needsToCache = false;
			needToSaveOriginal = false;
		} else {
			save();
			originalCacheMap.put(path,getTransientValue("cached image path"));
		}
	}
	public String getXMLObjectType() {
		return "image";
	}
	
	/**
	 * Copies member data and then shares the other instance's image objects and cache paths
	 * instead of copying pixels.
	 */
	public void assign( Object c)
	{
		assignMember((VisualMember) c,true);

		// Stores the bounds again through setUntransformedBounds, which keeps a clone.
		setUntransformedBounds(getUntransformedBounds());
		
		if (c instanceof VisualImage == false)
			throw new IllegalArgumentException("Was expecting a VisualImage, instead received a " + c.getClass().getName());

		VisualImage other = (VisualImage) c;
		/*
		 * Check to see if the cache image is still in Memory
		 */
		boolean otherCacheExists = other.isCached();
		setTransientValue("cached image path",other.getTransientValue("cached image path"),true);
		setTransientValue(RESAMPLED_CACHED_IMAGE_PATH,other.getTransientValue(RESAMPLED_CACHED_IMAGE_PATH),true);
		
		image = other.image;
		resampledImage = other.resampledImage;
		needToSaveOriginal = other.needToSaveOriginal;
		needToSaveResampled = other.needToSaveResampled;
		imageHeight = other.imageHeight;
		imageWidth = other.imageWidth;
		setOriginalFile(other.getOriginalFile());
		originalFileModificationTime = other.originalFileModificationTime;

		//this line works because of how cache works.
		//the image file is only created if the image isn't in memory
		if (image == null) {
			// needsToCache is copied only when no pixels are in memory; otherwise the value left
			// by earlier steps stays.
			needsToCache = other.needsToCache;
		}
		
	}
	/**
	 * Writes the "image" resource, and also "imagewithselection" (pixels without a painted
	 * selection) when a selection is active. "cropping bounds" holds the untransformed bounds only
	 * while the superclass writes.
	 */
	public void outputXML( XMLStreamWriter writer,  ResourceManager rm) throws XMLStreamException {
		String resourceName = allocateResource(rm, true);
		writer.writeStartElement("property");
		writer.writeAttribute("key", "image");
		writer.writeAttribute("type", "resource");
		writer.writeCharacters(resourceName);
		writer.writeEndElement();
		
		if (ImageSelection.getActiveImageSelection(this) != null) {
			String selectionResourceName = allocateResource(rm,false);
			writer.writeStartElement("property");
			writer.writeAttribute("key","imagewithselection");
			writer.writeAttribute("type","resource");
			writer.writeCharacters(selectionResourceName);
			writer.writeEndElement();
		}
		setValue("image",null,true);
		
		
		setValue("cropping bounds",getBounds(false,false),true);
		super.outputXML( writer, rm);
		setValue("cropping bounds",null);
	}
	/**
	 * Older plain-text format following the same steps as the XMLStreamWriter version.
	 */
	public void outputXML( PrintStream out, String offset, ResourceManager rm) {
		String resourceName = allocateResource(rm, true);
		out.println(offset+"<key>image</key>\n"+
								offset+"<resource>"+resourceName+"</resource>");
		
			if (ImageSelection.getActiveImageSelection(this) != null) {
				String selectionResourceName = allocateResource(rm,false);
				out.println(offset+"<key>imagewithselection</key>\n"+
										offset+"<resource>"+selectionResourceName+"</resource>");
			}
		setValue("image",null,true);
		setValue("cropping bounds",getBounds(false,false),true);
		super.outputXML(out,offset,rm);
		setValue("cropping bounds",null);
	}
	/**
	 * Returns a resource name for the pixels. An unchanged, non-empty original file with no active
	 * selection is copied as is; otherwise the pixels are encoded. Any Throwable from the resource
	 * manager leaves through rethrow.
	 */
	private String allocateResource( final ResourceManager rm,final boolean resolveImageSelection)
	{

		try {
			String	resourceName	= null;
	
	
	
			// Example: the file was recorded at time T and later edited, so lastModified exceeds T
			// and the pixels are re-encoded instead of copied.
			if (	getOriginalFile() != null && getOriginalFile().exists()  &&
					getOriginalFile().length() > 0 &&	ImageSelection.getActiveImageSelection(this) == null &&
					getOriginalFile().lastModified() <= originalFileModificationTime)
			{
				final File	theFile			= getOriginalFile();
	
				resourceName	= rm.addUniqueResource(theFile.getName(), new ResourceWriter()
				{
						public void outputResource( OutputStream out) throws IOException
						{
							/*
							 * If the file exists
							 */
							if (BetterFile.getBetterFile(theFile).exists(true)) {
								MiscIO.writeFileToOutputStream(theFile, out);
							}
						}
						public boolean isComparable() {
							return true;
						}
				});
			}
			
			
			if (resourceName == null)
			{
				String text = "png";
				boolean useJPEG = false;
				// The extension is jpg when the JPEG flag is true and png when it is false. Only
				// when the flag is absent does the original name decide. Example: "scan.tiff"
				// gives "tiff".
				if (getTransientValue(ENCODE_AS_JPEG) != null) {
					useJPEG = ((Boolean)getTransientValue(ENCODE_AS_JPEG)).booleanValue();
					if (useJPEG)
						text = "jpg";
				}
					if (getOriginalFileName() != null &&
							getTransientValue(ENCODE_AS_JPEG) == null) {
						String name = getOriginalFileName();
						if (name.indexOf(".") > -1)
							text = name.substring(name.lastIndexOf('.')+1);					
				}
				
				final String ext = text;
				resourceName	= rm.addUniqueResource(getName()+"."+ext, new EncodedResourceWriter()
				{
					public boolean isCachingActive() {
						return true;
					}
					public String getSuffix() {
						return ext;
					}
					public String getName() {
						return VisualImage.this.getName();
					}
					public void encodeResource( OutputStream out)
						throws IOException
					{
						boolean wasCached = isOriginalCached();
						if (ImageUtilities.supportsWritingFileType(ext))
						{
							BufferedImage bi = getInternalBufferedImage();
							boolean checkin = false;
							// With resolveImageSelection, the selection is painted into a copy so
							// the stored pixels stay untouched, and the copy is checked in after
							// writing.
							if (resolveImageSelection) {
								ImageSelection selection = ImageSelection.getActiveImageSelection(VisualImage.this);
								if (selection != null)  {
									
									BufferedImage newBI = ImageUtilities.copy(bi);
									selection.paint(newBI.getGraphics(),false);
									bi = newBI;
									checkin = true;
								}
							}
							// When the extension cannot be written, the original file's bytes are
							// copied instead, if one is recorded; otherwise nothing is written.
							ImageUtilities.writeImage(bi, out, ext, null);
							if (checkin)
								ImageUtilities.checkinImage(bi);
						}
						else if (getOriginalFile() != null)
						{
							MiscIO.writeFileToOutputStream(getOriginalFile(), out);
						}
						// Encoding loads the original into memory, so it is dropped again if it
						// was cached before.
						if (wasCached)
							cacheOriginal();
					}
	
					// After writing, the new file becomes the original file, letting the next save
					// copy it. This is skipped when a selection is active, because such output
					// need not match the stored pixels.
					public void fileFinished(File file)
					{
						if (ImageSelection.getActiveImageSelection(VisualImage.this) == null) {
							setOriginalFile(file);
								
						}
					}
					public boolean isComparable() {
						return true;
					}
	
				});
			}
			return resourceName;
	} catch (Throwable t) { throw rethrow(t); }}
	/**
	 * Two images are equivalent only when they share a cache path or the same image object, and
	 * the superclass then agrees. Different pixels that happen to be equal do not count, since
	 * BufferedImage uses identity equality.
	 */
	public boolean isEquivalentTo(Object object)
	{
		if (!(object instanceof VisualImage)) {
			return false;
		}
		if (object == this) {
			return true;
		}
		// Preconditions - object != "this", object instanceof VisualImage
		VisualImage vi = (VisualImage) object;
		if (((vi.getTransientValue("cached image path") != null) &&
			getTransientValue("cached image path") != null &&
			vi.getTransientValue("cached image path").
				    equals(getTransientValue("cached image path"))))
			return super.isEquivalentTo(object);
		if (image != null && vi.image != null && vi.image == image)
			return super.isEquivalentTo(object);
		if (image != null && vi.image != null && vi.image.equals(image))
			return super.isEquivalentTo(object);
		return false;
	}
	/**
	 * The copy constructor shares the image. With pointToSameImage false, the copy is saved and
	 * cached, then loaded again if it was in memory before.
	 */
	public VisualImage clone( boolean pointToSameImage)
	{
		VisualImage	vi	= new VisualImage(this);

		if (pointToSameImage == false) {
			vi.save();
			boolean wasCached = vi.isCached();
			vi.cache();
			if (wasCached == false)
				vi.uncache();
		}
	
		return (vi);
	}
	public DocumentNode cloneNode() {
		saveOriginal();
		saveResampled();
		boolean wasCached = isCached();
		uncache();
		// pointToSameImage is true only when neither image is in memory after uncache.
		DocumentNode clone = clone(isOriginalCached() && isResampledCached());
		if (wasCached)
			cache();
		return clone;
	}
	
	public VisualImage( VisualImage vi)
	{
		assign(vi);
	}
	/**
	 * Set when the BufferedImage constructor shrank the image to MAX_DIMENSION; the file
	 * constructor may reset it after comparing encoded sizes.
	 */
	boolean		imageScaledWhenConstructed	= false;
    public static final String ENCODE_AS_JPEG = "encodeImageAsJPEG";
	/**
	 * Decides by the type MiscIO reports for the file; only "jpg" and "jpeg" count.
	 */
	private static boolean isJPEG(File file) {
		String type = MiscIO.getFileType(file, true);
		if (type.equals("jpg") == false && type.equals("jpeg") == false)
			return false;
		return true;
	}
	
	/**
	 * Loads a file, shrinking it to MAX_DIMENSION when needed. If enforcement is off, it keeps the
	 * shrunk pixels only when they encode smaller than the file. Example: a 5 MB photo shrunk to a
	 * 1 MB JPEG is kept, while a 200 KB GIF whose shrunk copy encodes to 250 KB is reloaded at
	 * full size.
	 */
	public VisualImage( final File file, TaskDescription taskDescription)
	{
		this(ImageUtilities.createBufferedImage(file,taskDescription),isJPEG(file));
		imageOnlyUsedInternally = true;
		setOriginalFileName(file);
		setName(MiscIO.getHumanReadableFileName(file));
		/*
		 * If the scaled image, once encoded, isn't smaller than the
		 * original file, then use the original image instead.
		 */
		if (imageScaledWhenConstructed && 
				MAX_DIMENSION_ENFORCED == false)
			{
				// The extension check is case-sensitive, so ".JPG" is measured through the PNG
				// branch.
				String name = file.getName();
				int dot = name.lastIndexOf('.');
				String ext = dot >= 0 ? name.substring(dot) : "";
				try {
					if (ext.equals(".jpg") ||
							ext.equals(".jpeg")) {
						ByteArrayOutputStream out2 = new ByteArrayOutputStream();
						ImageIOToolkit.instance.writeImage(getInternalBufferedImage(),
                                                   out2, "jpg", null, null);
						out2.close();
						byte b2[] = out2.toByteArray();
				    getOriginalFile();
						long originalLength = file.length();
			
						if (b2.length >= originalLength)
							imageScaledWhenConstructed = false;
		
					} else if (ext.equals(".gif")) {
						ByteArrayOutputStream out2 = new ByteArrayOutputStream();
						ImageUtilities.writeGIF(getInternalBufferedImage(), out2);
						out2.close();
						byte b2[] = out2.toByteArray();
						long originalLength = file.length();
						if (b2.length >= originalLength)
							imageScaledWhenConstructed = false;
					} else {
						ByteArrayOutputStream out2 = new ByteArrayOutputStream();
						PngImageToolkit.exportPNG(getInternalBufferedImage(), out2, true);

						out2.close();
						byte b2[] = out2.toByteArray();
						long originalLength = file.length();
						if (b2.length >= originalLength)
							imageScaledWhenConstructed = false;
					}
				} catch (Exception e) {
					//keep the scaled image
				}
	
				// Reloading puts the full-size pixels back and resets the bounds to their pixel
				// size.
				if (imageScaledWhenConstructed == false) {
                    BufferedImage bi = ImageUtilities.createBufferedImage(file);

					setInternalBufferedImage(bi);
					imageOnlyUsedInternally = true;
					save();
					setBounds(new Rectangle2D.Float(0,0,bi.getWidth(),bi.getHeight()));
				}
			}
	

		
		// The original file is recorded unless the shrunk pixels were kept in a writable format;
		// the recorded file is what allocateResource can copy directly.
		boolean canWrite = ImageUtilities.supportsWritingFileType(MiscIO.getFileType(file, true));
		if (imageScaledWhenConstructed == false ||
			 canWrite == false) {
			setOriginalFile(file);
		} 
		// Cancellation is only checked once everything has been loaded.
		if (taskDescription != null) taskDescription.checkCancellation();
	}
	public VisualImage(BufferedImage bi) {
		this(bi,false);
	}
	/**
	 * A null image throws NullPointerException. An image larger than MAX_DIMENSION on either side
	 * is shrunk whatever MAX_DIMENSION_ENFORCED says.
	 */
	public VisualImage(BufferedImage bi, boolean encodeAsJPEG)
	{
		if (bi == null)
			throw new NullPointerException("The selected image could not be opened.");

		if (MAX_DIMENSION != null &&
				(bi.getWidth() > MAX_DIMENSION.width ||
				 bi.getHeight() > MAX_DIMENSION.height)) {
			
			imageScaledWhenConstructed = true;
			
			imageOnlyUsedInternally = true;
			bi = ImageUtilities.createScaledImage(bi, MAX_DIMENSION.width, MAX_DIMENSION.height, true, false);
		}
		
		setInternalBufferedImage(bi);
		setTransientValue(ENCODE_AS_JPEG,new Boolean(encodeAsJPEG));
		save();

		// The superclass setBounds is called directly, skipping this class's override that resets
		// the transform.
		super.setBounds(new Rectangle2D.Float(0,
															 0,
															 bi.getWidth(),
															 bi.getHeight()));
	}
	/**
	 * Shared 1x1 image so that the protected constructor starts with valid pixels and bounds.
	 */
	private static final BufferedImage PLACEHOLDER_IMAGE = new BufferedImage(1,1,BufferedImage.TYPE_INT_ARGB);
	protected VisualImage()
	{
		BufferedImage bi = PLACEHOLDER_IMAGE;
		setInternalBufferedImage(bi);
		setTransientValue(ENCODE_AS_JPEG,Boolean.FALSE);
		setUntransformedBounds(new Rectangle2D.Float(0,
				0,
				bi.getWidth(),
				bi.getHeight()));
		setBounds(new Rectangle2D.Float(0,
																				0,
																				bi.getWidth(),
																				bi.getHeight()));

	}
	
	public Shape getUntransformedOutline(boolean includeStroke) {
		return getBounds(false,true);
	}
	/**
	 * A passed path is reset and set to even-odd winding before the bounds rectangle is appended,
	 * so the same path object can be reused between calls.
	 */
	public GeneralPath getUntransformedOutline(boolean includeStroke,GeneralPath dest) {
		if (dest == null)
			dest = new GeneralPath();
		else {
			dest.reset();
			dest.setWindingRule(GeneralPath.WIND_EVEN_ODD);
		}
		dest.append(getBounds(false,true), true);
		return dest;
	}
	/**
	 * Locked members are not moved. Otherwise the stored untransformed bounds shift by (dx,dy) and
	 * each child is translated the same amount.
	 */
	public void	translateMember(double dx,double dy)
	{
		if (isLocked())
			return;
		
		Rectangle2D	r	= getBounds(false,false);

		
		r = (Rectangle2D) MiscAWT.translate(r, dx, dy);
		setUntransformedBounds(r);

		translateChildrenMembers(dx,dy);
	}
	protected void translateChildrenMembers(double dx, double dy) {
		int i = 0;
		for (i = 0; i < getChildCount(); i++) {
			VisualMember m = (VisualMember)getChildAt(i);
			m.translate(dx,dy);
		}

	}

	/**
	 * True only when neither the original nor the preview is held in memory.
	 */
	public boolean isCached() {
		if (isResampledCached() == false)
			return false;
		if (isOriginalCached() == false)
			return false;
		return true;
	}
	/**
	 * "Cached" here means the field is null, so the pixels exist only on disk.
	 */
	public boolean isResampledCached() {
		return resampledImage == null;
	}
	public boolean isOriginalCached() {
		return image == null;
	}
	public void cache() {
		cacheOriginal();
		cacheResampled();
		super.cache();
	}
	/**
	 * Writes the original if needed, flushes it, and returns pool-owned pixels with checkinImage.
	 * The flag is cleared because the file now matches.
	 */
	public void cacheOriginal() {
		needToSaveOriginal  = true;
		saveOriginal();

		if (image != null) {
			image.flush();
			if (imageOnlyUsedInternally)
				ImageUtilities.checkinImage(image);
		}
		image = null;
		needToSaveOriginal = false;
	}
	/**
	 * After dropping the preview, the flag stays true, so the next load is treated as unsaved.
	 */
	public void cacheResampled() {
		needToSaveResampled = true;
		saveResampled();
		if (resampledImage != null) {
			resampledImage.flush();
			resampledImage = null;
			needToSaveResampled = true;
		}
	}
	/**
	 * The original is loaded only when no preview can be loaded.
	 */
	public void uncache() {
		if (getResampledImage() == null)
			getInternalBufferedImage();
		super.uncache();
	}
	/**
	 * True means the in-memory image may be newer than its cache file.
	 */
	private transient boolean needToSaveOriginal = true, needToSaveResampled = true;
	/**
	 * Only the first child is saved, and only when it is a VisualImage.
	 */
	public void save() {
		saveOriginal();
		saveResampled();
		if (getChildAt(0) instanceof VisualImage) {
			((VisualImage)getChildAt(0)).save();
		}
	}
	public void save(boolean forceSaveAll) {
		if (forceSaveAll) {
			needToSaveOriginal = true;
			needToSaveResampled = true;
		if (getChildAt(0) instanceof VisualImage) {
			((VisualImage)getChildAt(0)).needToSaveOriginal = true;
			((VisualImage)getChildAt(0)).needToSaveResampled = true;
		}
		}
		save();
	}
	/**
	 * The cache file is written only when none exists yet. Code that changes pixels must clear
	 * "cached image path" first, as setInternalBufferedImage and changeInternalBufferedImage do.
	 */
	private void saveOriginal() {
		if (image == null || needToSaveOriginal == false)
			return;
		if (cacheExists("cached image path") == false) {
			cache(image,"cached image path");
		}
		needToSaveOriginal = false;
	}
	private boolean cacheExists(String key) {
			String v = (String)getTransientValue(key);
			if (v == null)
				return false;
			File file = new File(v);
			return file.exists();
	}
	private void saveResampled() {
		if (resampledImage == null || needToSaveResampled == false)
			return;
		// needsToCache is forced true just for this write and then restored.
		boolean wasneedsToCache = needsToCache;
		needsToCache = true;
		// A dirty member rewrites its preview even when the file exists, so a stale preview is not
		// reused.
		if (isDirty() || cacheExists(RESAMPLED_CACHED_IMAGE_PATH) == false) {
			cache(resampledImage,RESAMPLED_CACHED_IMAGE_PATH);
		}
		needsToCache = wasneedsToCache;
		needToSaveResampled = false;
	}
	protected File cache(BufferedImage bi,String prefix,String valueName) throws IOException {
		File cacheFile = null;
		if (valueName.equals("cached image path"))
		cacheFile = FileManager.createTempFile(-1,null,"vi_ci","img",true);
		else if (valueName.equals(RESAMPLED_CACHED_IMAGE_PATH)) {
			// The resampled file's id is the unique ID with "0002" appended, e.g. ID 57 gives
			// 570002; the original file uses id -1. Other value names get no file.
			long id = Long.decode(this.getUniqueID()+"0002").longValue();
			cacheFile = FileManager.createTempFile(id,null,"vi_rci","img",true);
		}
		return cache(cacheFile,bi,prefix,valueName);
	}
	/**
	 * Maps a rectangle from full-size pixels to preview pixels, rounding half up. Example:
	 * 1000x500 to 200x100 scales by 0.2, so (100,50,300,250) becomes (20,10,60,50).
	 */
	protected Rectangle scale(Rectangle r,int totalWidth,int totalHeight,int resampledWidth,int resampledHeight) {
		float x =(float)resampledWidth/totalWidth,
					y =(float)resampledHeight/totalHeight;
		Rectangle scaled = new Rectangle((int)(r.x*x+.5),(int)(r.y*y+.5),
																		 (int)(r.width*x+.5),(int)(r.height*y+.5));
		System.out.println("x = "+x+" y = "+y+" r = "+scaled);
		return scaled;
	}
	/**
	 * A quality resolution hint forces the full original; otherwise the preview is used when one
	 * can be loaded. Images loaded only for this paint are dropped again afterwards.
	 */
	public void	paintMember(float frame, Graphics2D	g)
	{
		boolean wasResampledCached = isResampledCached();
		boolean wasOriginalCached = isOriginalCached();
		BufferedImage bi = null;

		boolean useResampledImage = true;
		
		if (g.getRenderingHint(KEY_RESOLUTION) != null &&
				g.getRenderingHint(KEY_RESOLUTION).equals(VALUE_RESOLUTION_QUALITY))
			useResampledImage = false;
		
		if (useResampledImage)
			bi = getResampledImage();
		if (bi == null)
			bi = getInternalBufferedImage();

		if (bi == null) {
			System.err.println("Error: Trying to paint a VisualImage that has no image.");
			return;
		}
	
		Rectangle2D r = getBounds(false,false);

		drawImage(g,bi,r,null);

		if (wasResampledCached)
			cacheResampled();

		// The original is dropped again only when both images were out of memory before painting.
		if (wasOriginalCached)
			if (wasResampledCached)
				cacheOriginal();
	}
	/**
	 * Locked members are left alone. The original is loaded, replaced by a flipped copy, and
	 * cached again if it was out of memory before.
	 */
	public void	flipHorizontal(Rectangle2D	r)
	{
		if (isLocked())
			return;

		boolean wasCached = isOriginalCached();
		getInternalBufferedImage();

		imageOnlyUsedInternally = true;
		
		setInternalBufferedImage(MiscAWT.flipHorizontal(image));
		if (wasCached)
			cache();
	}
	public void	flipVertical(Rectangle2D	r)
	{
		if (isLocked())
			return;
		
		boolean wasCached = isOriginalCached();
		getInternalBufferedImage();
		imageOnlyUsedInternally = true;
		
		setInternalBufferedImage(MiscAWT.flipVertical(image));
		if (wasCached)
			cache();
	}
	/**
	 * A non-rectangular stored shape is replaced by its bounding rectangle. With applyTransform,
	 * the result is the bounding box of the transformed rectangle. A clone is returned so callers
	 * cannot change the stored value.
	 */
	public Rectangle2D	getBounds(boolean applyTransform,boolean considerClipping)
	{
		Shape s= (Shape)getValue(IMAGE_BOUNDS_KEY);
		
		if (s instanceof Rectangle2D == false) {
			s = MiscAWT.getBounds(s,null,null);
			setValue(IMAGE_BOUNDS_KEY,s);
		}
		Rectangle2D r = (Rectangle2D)s;

		if (applyTransform)
			r = getTransform().createTransformedShape(r).getBounds2D();


		return ((Rectangle2D) r.clone());
	}
	public void	setUntransformedBounds(Rectangle2D newBounds)
	{
		if (isLocked())
			return;

		// A clone is stored, so later changes to the caller's rectangle do not move the image.
		setValue(IMAGE_BOUNDS_KEY,newBounds.clone());
	}
	/**
	 * Reloads the original from its cache file. A failure is logged and null is returned, which
	 * callers must handle.
	 */
	private BufferedImage getInternalBufferedImage() {
		if (image == null) {
			try {
				image = uncache(null,"cached image path");
				imageOnlyUsedInternally = true;
				needToSaveOriginal = true;
			} catch (Exception e) {
				ErrorManager.println(e);
			}
		}
		return image;	
	}
	/**
	 * Installs new pixels. Passing the held object counts as an in-place edit; any other image
	 * drops both cache paths and the original-file link, writes a fresh cache file and fires
	 * "image". Locked members ignore the call.
	 */
	private void setInternalBufferedImage(BufferedImage bi) {
		if (isLocked())
			return;
		
		if (image == bi) {
			changeInternalBufferedImage(bi);
			setDirty(true);
			return;
		}
		
		cacheResampled();
		setTransientValue(RESAMPLED_CACHED_IMAGE_PATH,null,true);
		setTransientValue("cached image path",null,true);
		setTransientValue(IMAGE_ORIGINAL_FILE,null,true);
		needsToCache = true;
		if (image != null)
			image.flush();
		image = bi;
		needToSaveOriginal = true;
		imageWidth = image.getWidth();
		imageHeight = image.getHeight();
		// Writing straight away gives the new pixels a cache file before any caller can drop them
		// from memory.
		cache(image,"cached image path");
		setDirty(true);
		firePropertyChanged("image",bi,bi);
	}

	/**
	 * Marks the pixels as caller-owned so they are never checked into the pool, and turns off JPEG
	 * so the encoded output becomes PNG.
	 */
	public void	changeBufferedImage(BufferedImage bi)
	{
		imageOnlyUsedInternally = false;
		changeInternalBufferedImage(bi);
		
		setTransientValue(ENCODE_AS_JPEG,Boolean.FALSE);
		
	}
	/**
	 * Handing out the image marks it caller-owned, so cacheOriginal will not return it to the
	 * pool.
	 */
	public BufferedImage getBufferedImage() {
		imageOnlyUsedInternally = false;
		return getInternalBufferedImage();
	}
	public void setBufferedImage(BufferedImage bi) {
		imageOnlyUsedInternally = false;
		setInternalBufferedImage(bi);
		
		setTransientValue(ENCODE_AS_JPEG,Boolean.FALSE);
		
	}
	public void scaleToFitInside(int w, int h) {
		scaleToFitInside(w,h,true,false);
	}
	/**
	 * With allowGrowing false, an image already inside the box is left as is. Example: 300x200
	 * into 500x500 returns immediately.
	 */
	public void	scaleToFitInside(int w, int h,boolean proportional,boolean allowGrowing)
	{
		BufferedImage bi = getBufferedImage();
		if (allowGrowing == false &&
				bi.getWidth() <= w && bi.getHeight() <= h)
			return;
		boolean wasCached = isCached();
		BufferedImage bi2 = ImageUtilities.createScaledImage(bi, w, h, proportional,false);
		// createScaledImage may return the same object; only a new one replaces the image, and the
		// old one goes back to the pool if it was internal.
		if (bi != bi2) {
			if (imageOnlyUsedInternally)
				ImageUtilities.checkinImage(bi);
			bi = null;
			imageOnlyUsedInternally = true;
			setInternalBufferedImage(bi2);
		}

		if (wasCached)
			cache();
	}
	
	/**
	 * A null image throws NullPointerException. Stale cache files are dropped so the next save
	 * writes fresh ones. With no image in memory, bi is installed; otherwise the held pixels were
	 * edited in place and only a change event fires.
	 */
	private void changeInternalBufferedImage(BufferedImage	bi)
	{
		if (bi == null)
			throw new NullPointerException("The buffered image is null.");


		needsToCache = true;
		
		cacheResampled();
		setTransientValue(RESAMPLED_CACHED_IMAGE_PATH,null,true);
		setTransientValue("cached image path",null,true);
		setTransientValue(IMAGE_ORIGINAL_FILE,null,true);
		if (isCached())
			setInternalBufferedImage(bi);
		else
			firePropertyChanged("image changed",bi,bi);
	}
	/**
	 * Without filters of its own, the root filter is returned; otherwise the root's chroma values
	 * are copied into the member's filters.
	 */
	public ImageFilter[] getImageFilter() {
		ImageFilter[] fs = super.getImageFilter();
		if (fs == null)
			return getRootImageFilter();
		else
			Chromakey.replaceChromaValues(getRootImageFilter(),fs);
		return fs;
	}
	public void setBounds(Rectangle2D rect) {
		Look mainLook = getLook(MouseState.DEFAULT);
		// Without corners, setTransform(null) resets all three looks' corners to the current
		// bounds before the superclass changes them.
		if (mainLook.getTransform().hasCorners() == false) {
			setTransform(null);
		}
		super.setBounds(rect);
	}

	/*
	 * Rethrows any throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site and the cast is erased, so a checked
		// exception passes unchanged. The RuntimeException return type lets callers write "throw
		// rethrow(t)".
		throw (T) thrown;
	}
}
