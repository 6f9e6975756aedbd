/*
 * Turns a GIF file into a playable animation: every frame is rendered on top of the previous one,
 * written to a cache file, and given a delay in milliseconds. Calling start schedules an
 * AnimatorThread to run every 25 ms. Each run moves frameIndex forward once that frame's delay has
 * passed, then asks for a repaint. getCurrentImage and paint read frames back from the cache files
 * by index. Serialization stores the cache file paths rather than the pixels, so deserialized
 * copies depend on those files still existing.
 */
package com.t4l.visual.animation;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.action.BackgroundRunnableScheduler;
import com.t4l.audio.AudioTrack;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.gif.Gif;
import com.t4l.io.MiscFile;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;
import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

public class VisualGIFAnimationMember extends VisualAnimationMember {
	public static final long serialVersionUID=-109626067789708727L;
	/**
	 * One cache file per frame, and getFrameCount is this array's length. delays runs parallel to
	 * it and holds milliseconds.
	 */
	File cachedImages[];
	int delays[];

	private int imageWidth;
	private int imageHeight;
	/**
	 * Index of the frame being shown. The runnable advances it, start resets it, and
	 * getCurrentImage wraps it back to 0.
	 */
	int frameIndex = 0;

	transient BufferedImage currentImage;


	class AnimatorThread implements Runnable {
		/**
		 * Returns without advancing unless there is a repaintable, the member is visible, the
		 * delay has passed and playback is not paused. The first call only records the time.
		 * Example: with a 100 ms delay and lastCall at 1000, a tick at 1075 returns and a tick at
		 * 1125 advances.
		 */
		public void run() {
			if (frame == null) {
				return;
			}
			if (!isVisible()) {
				return;
			}
			if (lastCall == 0) {
				lastCall = System.currentTimeMillis();
			}
			
			if (System.currentTimeMillis() - lastCall <= delays[frameIndex]) {
				return;
			}
			if (isPaused()) {
				return;
			}

			// frameIndex is incremented before the bounds check, so if a non-looping animation
			// stops it stays equal to getFrameCount(). getCurrentImage then wraps it to the first
			// frame.
			frameIndex++;
			lastCall = System.currentTimeMillis();
			needToRepaint();
			if (frameIndex >= getFrameCount()) {
				if (isLooping()) {
					frameIndex = 0;
				} else {
					VisualGIFAnimationMember.this.stop();
				}
			}
		}
	}

	/**
	 * Transient fields come back as null or 0 after deserialization and their initializers do not
	 * run, which is why start and stop recreate runnable when it is null.
	 */
	transient AnimatorThread runnable = new AnimatorThread();

	transient long lastCall = 0;

	public VisualGIFAnimationMember(Repaintable frame, File file, Cancellable cancellable) {
		setRepaintable(frame);
		setOriginalFile(file);
		extractGIFImages(file, cancellable);
		setBounds(new Rectangle2D.Float(0, 0, imageWidth, imageHeight));
	}
	
	/**
	 * assign shares the source's arrays, so they are replaced here with new arrays. The copy
	 * points to the same cache files by absolute path but owns its own delays.
	 */
	public VisualGIFAnimationMember(VisualGIFAnimationMember original) {
		this.frame = original.getRepaintable();
		assign(original);
		this.imageWidth = original.imageWidth;
		this.imageHeight = original.imageHeight;
		int count = original.getFrameCount();
		cachedImages = new File[count];
		delays= new int[count];
		for (int loop=0; loop<count; loop++) {
			cachedImages[loop] = original.cachedImages[loop].getAbsoluteFile();
			delays[loop] = original.delays[loop];
		}
	}

	/**
	 * The "animation" value must be a file: URL, otherwise this throws. The lock is cleared while
	 * the file loads and the bounds are set, then restored. Bounds default to the GIF size only
	 * when no "bounds" key was loaded.
	 */
	public VisualGIFAnimationMember(XMLTag tag, Hashtable resourceTable, TaskDescription td) {
		if (td!=null) {
			td.checkCancellation();
		}
		loadKeys(tag, resourceTable);
		boolean wasLocked = isLocked();
		setLocked(false);
		URL url = (URL) getValue("animation");
		if (url.toString().startsWith("file:")) {
			File file = MiscFile.getFile(url);
			setOriginalFile(file);
			extractGIFImages(file, td);
			if (getValue("bounds")==null) {
				Rectangle2D r = new Rectangle2D.Double(0, 0, imageWidth, imageHeight);
				setBounds(r);
			}
			setLocked(wasLocked);
			if (td!=null) {
				td.checkCancellation();
			}
			return;
		}

		throw (new RuntimeException("I couldn't read an image file.  It's possible that the machine this file was written on supports file formats that this machine doesn't support.  See the help files for more details."));
	}

	/**
	 * Same loading steps as the XML constructor, but the keys come from a table passed to the
	 * superclass.
	 */
	protected VisualGIFAnimationMember(Hashtable memberKeys, TaskDescription td) {
		super(memberKeys);
		if (td!=null) {
			td.checkCancellation();
		}
		boolean wasLocked = isLocked();
		setLocked(false);
		URL url = (URL) getValue("animation");
		if (url.toString().startsWith("file:")) {
			File file = MiscFile.getFile(url);
			setOriginalFile(file);
			extractGIFImages(file, td);
			if (getValue("bounds")==null) {
				Rectangle2D r = new Rectangle2D.Double(0, 0, imageWidth, imageHeight);
				setBounds(r);
			}
			setLocked(wasLocked);
			if (td!=null) {
				td.checkCancellation();
			}
			return;
		}

		throw (new RuntimeException("I couldn't read an image file.  It's possible that the machine this file was written on supports file formats that this machine doesn't support.  See the help files for more details."));
	}

	public boolean isAutoplay() {
		return true;
	}

	public boolean isShowingControls() {
		return false;
	}



	public void extractGIFImages(File f, Cancellable cancellable) {
		try {
		extractGIFImages(new FileInputStream(f), cancellable);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * A loop count of 0 turns looping on, and other counts leave it unchanged. Exceptions are
	 * printed but not rethrown, so a failed parse leaves the arrays only as far as they were
	 * filled.
	 */
	public void extractGIFImages(InputStream in, Cancellable cancellable) {
		imageWidth = 0;
		imageHeight = 0;
		try {
			Gif gif = new Gif(in);
			gif.getGifColorTable();
			int loops = gif.getLoopCount();
			if (loops == 0) {
				setLooping(true);
			}

			Dimension d = gif.getSize();
			imageWidth = d.width;
			imageHeight = d.height;

			int count = gif.getFrameCount();
			cachedImages = new File[count];
			delays = new int[count];
			BufferedImage lastFrame = null;
			for (int loop=0; loop<count; loop++) {
				if (cancellable!=null && cancellable.isCancelled()) {
					throw new UserCancelledException();
				}
				// GIF delays are in hundredths of a second, so a stored 7 becomes 70 ms.
				delays[loop] = gif.getFrameAt(loop).getDelay() * 10;
				// Each frame is rendered over the previous rendered frame, so frames that cover
				// only part of the image build up correctly.
				BufferedImage bi = gif.renderFrame(loop, lastFrame, false);
			cachedImages[loop] = MiscAWT.cache(-1, bi);
				lastFrame = bi;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		uncache();	// kick for the first time
		// Repeated outside the try so that a cancellation still reaches the caller whatever the
		// catch above swallowed.
		if (cancellable!=null && cancellable.isCancelled()) {
			throw new UserCancelledException();
		}
	}

	public void pause() {
		setPaused(true);
	}

	/**
	 * Resuming from pause keeps the current frame. Otherwise playback restarts at frame 0, ticking
	 * every 25 ms, and only when a repaintable is set.
	 */
	public void start() {
		setRunning(true);
		if (isPaused()) {
			setPaused(false);
			return;
		}
		frameIndex=0;
		if (frame!=null) {
			if (runnable==null) {
				runnable = new AnimatorThread();
			}
			BackgroundRunnableScheduler.scheduleTimedRunnable(runnable, 25);
		}
	}

	public void stop() {
		setRunning(false);
		setPaused(false);
		if (runnable==null) {
			runnable = new AnimatorThread();
		}
		BackgroundRunnableScheduler.stopRunnable(runnable);
	}

	/**
	 * Arrays are shared by reference here, not copied.
	 */
	public void assign(Object obj) {
		super.assignMember((VisualMember) obj, false);
		if (obj instanceof VisualGIFAnimationMember) {
			VisualGIFAnimationMember source = (VisualGIFAnimationMember) obj;
			setOriginalFile(source.getOriginalFile());
			cachedImages = source.cachedImages;

			imageWidth = source.imageWidth;
			imageHeight = source.imageHeight;
			delays = source.delays;
		}
	}

	public DocumentNode cloneNode() {
		return (new VisualGIFAnimationMember(this));
	}

	public boolean canAdjustFps() {
		return false;
	}

	public AudioTrack getAudioTrack(int i) {
		return null;
	}
	
	public int getAudioTrackCount() {
		return 0;
	}

	public int getFrameCount() {
		return cachedImages.length;
	}
	
	public int getFrameLength(int which, int timescale) {
		//delays are in milliseconds
		return (int) (delays[which]*timescale/getPreferredTimeScale() + 0.5);
	}
	
	/**
	 * gets the length in seconds.
	 */
	public double getLength() {
		// Adds up the frame lengths at the 1000 scale, which are the delays, then converts to
		// seconds: delays 70, 70, 100 give 240, which is 0.24 s.
		double length = 0;
		for (int loop=0; loop<getFrameCount(); loop++) {
			length+=getFrameLength(loop, getPreferredTimeScale());
		}
		length/=getPreferredTimeScale();
		return (length);
	}
	
	/**
	 * returns the preferred timescale for frames of this member.
	 */
	public int getPreferredTimeScale() {
		return 1000;
	}

	public boolean isFrameAlphaEnabled(int frame) {
		return true;
	}

	public Rectangle[] paint(Graphics2D g, float frame) {
		try {
			// The float frame is truncated to an index. Returns null if the image cannot be read
			// or anything fails.
			BufferedImage bi = MiscAWT.uncache(null, cachedImages[(int)frame], null);
			if (bi == null) {
				return null;
			}
			Rectangle2D r = getBounds(false, true);
			// Shifts by the negative bounds origin around drawImage and shifts back afterwards, so
			// the transform of g is left as it was.
			g.translate(-r.getX(), -r.getY());
			drawImage(g, bi, r, null);
			g.translate(r.getX(), r.getY());
			return new Rectangle[] { new Rectangle(0, 0, getWidth(), getHeight()) };
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public void setFps(int fps) {
		int index=0;
		while (index < delays.length) {
			// Every frame gets the same integer delay: 30 fps gives 33 ms.
			delays[index]=1000/fps;
			index++;
		}
	}

	/**
	 * Frame index of currentImage, starting at -1 so the first call always loads. On IOException
	 * the previous image is returned and lastIndex is not updated.
	 */
	transient int lastIndex=-1;
	public BufferedImage getCurrentImage() {
		if (frameIndex >= cachedImages.length) {
			frameIndex = 0;
		}
		if ((frameIndex == lastIndex) && (currentImage!=null)) {
			return currentImage;
		}
		try {
			currentImage = MiscAWT.uncache(currentImage, cachedImages[frameIndex], null);
			lastIndex = frameIndex;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return currentImage;
	}

	private static final float version = 1.1f;
	private void writeObject(java.io.ObjectOutputStream out) throws IOException {
		// The write order must match readObject exactly. The version float is read back and
		// ignored.
		out.writeFloat(version);
		super.writeObjectData(out);
		out.writeObject(cachedImages);
		out.writeObject(delays);
		out.writeInt(imageWidth);
		out.writeInt(imageHeight);
		out.writeObject(getOriginalFile());
	}

	private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.readFloat();
		super.readObjectData(in);
		cachedImages = (File[]) in.readObject();
		delays = (int[]) in.readObject();
		imageWidth = in.readInt();
		imageHeight = in.readInt();
		setOriginalFile((File) in.readObject());
		// The cache files are referenced only by path, so any missing file makes deserialization
		// fail.
		for (int i=0; i<cachedImages.length; i++) {
			if (!cachedImages[i].exists()) {
				throw new RuntimeException("Cached files are missing.");
			}
		}
	}

	/**
	 * Adds up the delays of the frames before frameIndex and truncates to whole seconds: three 400
	 * ms frames give 1200 ms, which is 1.
	 */
	public int getCurrentTime() {
		double time = 0;
		for (int loop=0; loop<frameIndex; loop++) {
			time+=getFrameLength(loop, getPreferredTimeScale());
		}
		time/=getPreferredTimeScale();
		return (int) time;
	}

	public void setTime(int time) {
	}

	public BufferedImage getMediaTypeImage() {
		return null;
	}

	/**
	 * No shadow support: this always reports inactive, and the shadow setters below ignore their
	 * values.
	 */
	public boolean isShadowActive() {
		return false;
	}

	public void setShadowActive(boolean shadowActive) {
		
	}

	public void setShadowAlpha(float shadowAlpha) {
		
	}

	public void setShadowColor(Color shadowColor) {
		
	}

	public void setShadowDiffusion(float shadowDiffusion) {
		
	}

	public void setShadowOffset(float shadowOffset) {
		
	}

	public void setShadowTheta(float shadowTheta) {
		
	}
}
