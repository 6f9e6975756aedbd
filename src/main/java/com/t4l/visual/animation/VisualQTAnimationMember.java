/*
 * Wraps a movie file as an animated visual member. loadMovie opens the file through the QuickTime
 * for Java API into a MoviePlayer, records its pixel size and builds an off-screen Swing component
 * that renders it. The playback controls start, pause, stop and setTime drive the player's rate
 * and time, while a scheduled AnimatorThread advances frameIndex, requests repaints and loops or
 * stops at the end. getCurrentImage paints the off-screen component into a BufferedImage, and
 * processMouseEvent forwards scaled mouse events to that component. Many entry points load the
 * movie lazily when movie is null, and loadFailed makes a failed load final for the instance.
 */
package com.t4l.visual.animation;

import com.t4l.Cancellable;
import com.t4l.Tech4Learning;
import com.t4l.action.BackgroundRunnableScheduler;
import com.t4l.audio.AudioTrack;
import com.t4l.awt.Repaintable;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFile;
import com.t4l.io.MiscIO;
import com.t4l.qt.QTUtils;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;
import com.t4l.xml.XMLTag;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;

import quicktime.QTException;
import quicktime.app.time.TaskAllMovies;
import quicktime.app.view.GraphicsImporterDrawer;
import quicktime.app.view.MoviePlayer;
import quicktime.app.view.QTFactory;
import quicktime.app.view.QTImageProducer;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.qd.Pict;
import quicktime.qd.QDRect;
import quicktime.std.StdQTException;
import quicktime.std.image.GraphicsImporter;
import quicktime.std.movies.Movie;
import quicktime.std.movies.media.DataRef;

/**
* This class plays QuickTime media (avi mov mp4 mpeg mpg, and wmv where supported).
*/
public class VisualQTAnimationMember extends VisualAnimationMember
{
	public static final long serialVersionUID = -7365657965015832973L;
	
	/**
	 * Cached result of getSupportedFileTypes, built on the first call and then reused, so the WMV
	 * check runs once.
	 */
	static String[] supported = null;
	
	/**
	 * Returns lower-case extensions without dots; the cached array itself is returned, so callers
	 * share one instance.
	 */
	public static String[] getSupportedFileTypes() {

		if (supported == null) {
			Vector types = new Vector();


			types.add("avi");
			types.add("mov");
			types.add("mp4");
			types.add("mpg");
			types.add("mpeg");
			if (QTUtils.supportsWMV()) {
				types.add("wmv");
			}
			supported = (String[])types.toArray(new String[types.size()]);
		}
		return supported;
	}
	

	/**
	 * Movie size in pixels, taken from the movie bounds. It sets the default member bounds, the
	 * render buffer size and the hidden component's size, and writeObject saves it explicitly.
	 */
	private int imageWidth, imageHeight;
	
	/**
	 * Ticks since a fresh start: start resets it to 0, but resuming from pause does not.
	 * getCurrentTime reads it only when the player throws.
	 */
	int frameIndex = 0;


	/**
	 * Render target for getCurrentImage, allocated once at imageWidth by imageHeight, or the
	 * broken-image placeholder after a failed load.
	 */
	transient BufferedImage currentImage;

  	transient MoviePlayer movie; 
	transient JComponent qtjComponent;

	/**
	* Forwards a mouse event to the QuickTime component, scaling the
	* point to the component's size.
	*/
	public void processMouseEvent(Point2D p, MouseEvent e) {
		// Lazy load: a failure is only printed, and the null check below then ends the call.
		if (movie == null) {
			try {
				loadMovie();
			}
			catch (Exception e1) {
				e1.printStackTrace();
			}			
		}

		if (movie == null) {
			return;
		}
		
		// p is a fraction of the member's size, so p = (0.5, 0.25) on a 320x240 component gives an
		// event at (160, 60).
		MouseEvent e2 = 
		new MouseEvent(qtjComponent, 
			e.getID(), 
			e.getWhen(), 
			e.getModifiers(), 
			(int)(p.getX() * qtjComponent.getWidth()), 
			(int)(p.getY() * qtjComponent.getHeight()), 
			e.getClickCount(), 
			false, 
			e.getButton());

		Method m;
		try {
			// Component.processMouseEvent is protected, so it is reached by reflection with access
			// forced; any failure is printed and ignored.
			m = Component.class.getDeclaredMethod("processMouseEvent", new Class[]{MouseEvent.class});
			m.setAccessible(true);
			m.invoke(qtjComponent, new Object[]{e2});
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
		// The component may have changed in response to the event, so a repaint is requested.
		needToRepaint();
	}

	/**
	 * One instance is both scheduled and stopped, so start and stop must use the same object;
	 * after deserialization this transient field is null, hence the null checks where it is used.
	 */
	transient AnimatorThread runnable = new AnimatorThread();
	
	transient long lastCall = 0;
	
	class AnimatorThread implements Runnable {
		/**
		 * start schedules this every 25 ms. Each early return below skips only the current tick
		 * and leaves the schedule in place, so a hidden or paused member keeps being polled.
		 */
		public void run() {
			if (frame == null) {
				return;
			}
			
			if (movie == null) {
				return;
			}
			
			if (!isVisible()) {
				return;
			}
			
			if (isPaused()) {
				return;
			}

			
			frameIndex++;

			lastCall = System.currentTimeMillis();

			needToRepaint();

			try {
				// The end is detected either by the movie's done flag or by the time reaching the
				// duration. Looping rewinds and resumes at normal rate; otherwise stop unschedules
				// this runnable. Player errors here are ignored.
				if (movie.getMovie().isDone() || (movie.getTime() >= movie.getDuration())) {
					if (isLooping()) {
						movie.setTime(0);
						movie.setRate(1);
					}
					else {
						stop();
					}
				}
			}
			catch (Exception e) {
				
			}
		
		}
	} 	
	
	/**
	* Creates a member that plays the given movie file.
	*/
	public VisualQTAnimationMember(Repaintable frame, File file, Cancellable cancellable) throws Exception {
		
		// The Repaintable and file must be set before loadMovie, which reads getOriginalFile; a
		// load failure propagates out of this constructor.
		setRepaintable(frame);
		setOriginalFile(file);
		
		setName(MiscIO.getHumanReadableFileName(file));
			
		loadMovie();
				
		// Default bounds are the movie's natural pixel size at the origin.
		setBounds(new Rectangle2D.Float(0,0, imageWidth, imageHeight));

	}

	/**
	* The copy constructor.
	*/
	public VisualQTAnimationMember(VisualQTAnimationMember me) {
	
		// Shares the source's Repaintable. The player is not copied, so the clone opens its own
		// movie on the first call that loads lazily.
		frame = me.getRepaintable();
		assign(me);
		imageWidth = me.imageWidth;
		imageHeight = me.imageHeight;
		
	}		

	/**
	* The constructor used when loading from XML.
	*/
	public VisualQTAnimationMember(XMLTag el, Hashtable resourceTable, TaskDescription td) throws Exception {	
		if (td != null) {
			td.checkCancellation();
		}		
		// Keys are restored from the tag first, so getValue and isLocked reflect the saved state.
		loadKeys(el, resourceTable);
			
		// The locked state is saved and cleared for the setup steps, then restored at the end.
		boolean wasLocked = isLocked();
		setLocked(false);
		
		File file = null;
		// A file: URL stored under "animation" takes priority; otherwise the stored original file
		// is used only if it exists and can be read.
		URL url = (URL)getValue("animation");
		if (url != null && url.toString().startsWith("file:")) {
			file = MiscFile.getFile(url);
		}
		else {	
			File f = getOriginalFile();
			if (f.exists() && f.canRead()) {
				file = f;
			}
		}
		
		if (file != null) {
			setOriginalFile(file);
		}
		else {
			// Without a usable file the constructor fails rather than create a member with no
			// media.
			throw new RuntimeException("I couldn't read an image file.  It's possible that "
				+"the machine this file was written on supports file formats that this "
				+"machine doesn't support.  See the help files for more details.");
		}		
		

		// Here load errors propagate, unlike the Hashtable constructor below.
		loadMovie();

		
		// Only members saved without bounds get the movie's natural size; saved bounds are kept.
		if (getValue("bounds") == null) {
			Rectangle2D r = new Rectangle2D.Double(0, 0, imageWidth, imageHeight);
			setBounds(r);			
		}

		setLocked(wasLocked);
			
		if (td != null) {
			td.checkCancellation();
		}			
	}
		
	/**
	 * Resolves the file the same way as the XML constructor, but the keys come from the superclass
	 * constructor and a failed load is only printed, leaving movie null and the broken image in
	 * place.
	 */
	protected VisualQTAnimationMember(Hashtable memberKeys, TaskDescription td) {
		super(memberKeys);

		if (td != null) {
			td.checkCancellation();
		}			
			
		boolean wasLocked = isLocked();
		setLocked(false);
		
		File file = null;
		URL url = (URL)getValue("animation");
		if (url != null && url.toString().startsWith("file:")) {
			file = MiscFile.getFile(url);
		}
		else {	
			File f = getOriginalFile();
			if (f.exists() && f.canRead()) {
				file = f;
			}
		}
		
		if (file != null) {
			setOriginalFile(file);
		}
		else {
			throw new RuntimeException("I couldn't read an image file.  It's possible that "
				+"the machine this file was written on supports file formats that this "
				+"machine doesn't support.  See the help files for more details.");
		}		
	
		
		try {
			loadMovie();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		if (getValue("bounds") == null) {
			Rectangle2D r = new Rectangle2D.Double(0, 0, imageWidth, imageHeight);
			setBounds(r);			
		}

		setLocked(wasLocked);
			
		if (td != null) {
			td.checkCancellation();
		}			
	}

	/**
	 * Set by the first failed load. After that, loadMovie returns at once without retrying, so
	 * callers still see movie as null.
	 */
	private boolean loadFailed = false;

    private void loadMovie() throws Exception {
		if (loadFailed) {
			return;
		}

		try {		
			QTFile f = new QTFile(getOriginalFile());
			OpenMovieFile omf = OpenMovieFile.asRead(f);
			Movie mov = Movie.fromFile(omf);
			movie = new MoviePlayer(mov);			
			imageWidth = mov.getBounds().getWidth(); 
			imageHeight = mov.getBounds().getHeight();
			qtjComponent = QTFactory.makeQTJComponent(movie).asJComponent();
			// Placed far outside any visible area at the movie size; here it serves only as a
			// paint source for currentImage and a target for forwarded mouse events.
			qtjComponent.setBounds(-1000, -1000, imageWidth, imageHeight);
			// Registers the movie with QuickTime's task loop so it advances while playing.
			TaskAllMovies.addMovieAndStart();
		} catch (Exception e) {
			// Records the failure, sets the placeholder image and clears the player before
			// rethrowing, so a half-built player is not kept.
			loadFailed = true;
			currentImage = getBrokenCurrentImage();
			movie = null;
			throw e;
		}
    }
	
	/**
	* We have to tell the QuickTime API to pause the animation.
	*/
	public void pause() {
		// Running stays true so a later stop still takes effect, and start sees isPaused and
		// resumes instead of rewinding.
		setRunning(true);
		setPaused(true);
		
		if (movie != null) {
			try {
				movie.setRate(0);
			}
			catch (StdQTException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	* We have to tell the QuickTime API to start the animation.
	*/
	public void start() {

		if (movie == null) {
			try {
				loadMovie();
			}
			catch (Exception e1) {
				e1.printStackTrace();
			}			
		}
		
		if (movie == null) {
			return;
		}

		setRunning(true);

		// Resume keeps the current position and the existing schedule, and sets only the rate.
		if (isPaused()) {
			setPaused(false);	
			try {
				movie.setRate(1);
			}
			catch (StdQTException e) {
				e.printStackTrace();
			}
			return;
		}
		
		frameIndex = 0;		

		// Without a Repaintable no ticks are scheduled and the movie is neither rewound nor
		// started.
		if (frame == null) {
			return;
		}
		
		if (runnable == null) {
			runnable = new AnimatorThread();
		}
		// A 25 ms period gives about 40 ticks per second.
		BackgroundRunnableScheduler.scheduleTimedRunnable(runnable, 25);

		
		try {
			movie.setTime(0);
			movie.setRate(1);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	* Stops playback and rewinds the movie to the beginning.
	*/
	public void stop() {
		// A second stop, or a stop on a member that never started, does nothing.
		if (isRunning() == false) {
			return;
		}
		
		setRunning(false);
		setPaused(false);

		
		if (runnable == null) {
			runnable = new AnimatorThread();
		}
		BackgroundRunnableScheduler.stopRunnable(runnable);	
	
		if (movie != null) {
			try {
				movie.setRate(0);
				// Rewinds through this class's setTime, which clamps the value and requests a
				// repaint.
				setTime(0);
			}
			catch (StdQTException e) {
				e.printStackTrace();
			}
		}		
	}

	/**
	 * Copies the superclass state; for another member of this class it also copies the file and
	 * size, but not the player.
	 */
	public void assign(Object obj) {

		super.assignMember((VisualMember)obj, false);
		
		if (obj instanceof VisualQTAnimationMember) {

			VisualQTAnimationMember m = (VisualQTAnimationMember)obj;
			
			setOriginalFile(m.getOriginalFile());
			imageWidth = m.imageWidth;
			imageHeight = m.imageHeight;
		
		}
	
	}
	
	public DocumentNode cloneNode() {
		return new VisualQTAnimationMember(this);
	}
	

	public boolean canAdjustFps() {
		return false;	
	}


	public AudioTrack getAudioTrack(int index) {
	
		return null;
		
	}
	
	public int getAudioTrackCount() {
		
		return 0;
		
	}

	/**
	 * No per-frame data is exposed: the frame count and the frame lengths are -1.
	 */
	public int getFrameCount() {

		return -1;
		
	}

	public int getFrameLength(int which, int preferredTimeScale) {

		return -1;
		
	}


	/**
	 * Returns the player's duration. If loading or that call fails, the frame-sum fallback runs;
	 * with getFrameCount at -1 its loop never runs, so the result is 0.
	 */
	public double getLength() {
		if (movie == null) {
			try {
				loadMovie();
			}
			catch (Exception e1) {
				e1.printStackTrace();
			}			
		}

		if (movie != null) {
			try {
				return movie.getDuration();
			}
			catch (StdQTException e) {			
			}
		}

		double length = 0;
		
		for (int i = 0; i < getFrameCount(); i++) {
			length += getFrameLength(i, getPreferredTimeScale());
		}
		
		length = length / ((double)getPreferredTimeScale());
		
		return length;
	
	}

	/**
	 * Divisor used by the frame-length sums in getLength and getCurrentTime.
	 */
	public int getPreferredTimeScale() {

		return 1000;
		
	}

	public boolean isFrameAlphaEnabled(int frame) {

		return true;
	
	}


	public Rectangle[] paint(Graphics2D g, float frame) {

		if (movie == null) {
			return null;
		}

		try {
			// The float frame value is truncated to an int player time.
			movie.setTime((int)(frame));
			
			BufferedImage bi = null;
			
			if (bi == null) {
				return null;
			}
			Rectangle2D r = getBounds(false, true);
			// Shifts by the bounds origin for drawImage, then shifts back so g is returned
			// unchanged.
			g.translate(-r.getX(), -r.getY());
			drawImage(g, bi, r, null);
			g.translate(r.getX(), r.getY());
			return new Rectangle[]{new Rectangle(0, 0, getWidth(), getHeight())};
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public void setFps(int fps) {

	}

	transient int lastIndex = -1;

	/**
	 * Written first in the serialized stream; readObject reads it and discards it.
	 */
	private static final float version = 1.1f;

	BufferedImage mtImage;
	
  
	/**
	 * Loads lazily, allocates the buffer once at movie size, then repaints the hidden component
	 * into it on every call; errors are printed and whatever currentImage holds is returned.
	 */
	public BufferedImage getCurrentImage() {

		try {		
			if (movie == null) {
				loadMovie();
			}
			
			if (movie == null) {
				currentImage = getBrokenCurrentImage();
				return currentImage;
			}
			
			if (currentImage == null) {
				currentImage = ImageUtilities.checkoutImage(imageWidth, imageHeight);
			}
			
			Graphics2D g = currentImage.createGraphics();
			
			if (qtjComponent != null) {
				qtjComponent.paint(g);
			}
			g.dispose();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return currentImage;
	}

  
	/**
	 * Grabs the frame at the given time as a PICT, copies it behind 512 zero bytes to match the
	 * PICT file layout, which reserves a 512-byte header, and decodes it through a graphics
	 * importer into an AWT Image. Returns null on a QuickTime error.
	 */
	public Image grabMovieImage(Movie movie, int time) {
		try {
			Pict pict = movie.getPict(time);	
			byte[] newPictBytes = new byte[pict.getSize() + 512];  
			pict.copyToArray(0, newPictBytes, 512, newPictBytes.length - 512);  	
			pict = new Pict(newPictBytes);  
		
			DataRef ref =   
			new DataRef(pict, 1718909296, "PICT");

			GraphicsImporter gi = new GraphicsImporter(1346978644);
			GraphicsImporterDrawer gid = new GraphicsImporterDrawer(gi);		
			gi.setDataReference(ref);  
			QDRect rect = gi.getSourceRect();  
			Dimension dim = new Dimension(rect.getWidth(), rect.getHeight());  
			QTImageProducer ip = new QTImageProducer(gid, dim);  	
			// The AWT image pulls its pixels from the importer through the QTImageProducer.
			Image image = Toolkit.getDefaultToolkit().createImage(ip);  	
			return image;
		}
		catch (QTException qte) {
			qte.printStackTrace();
		}	
		return null;  
	}
			
  
	/**
	 * The write order must match readObject: version, superclass data, width, height, then file.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {

		out.writeFloat(version);
		
		super.writeObjectData(out);
		
		out.writeInt(imageWidth);
		out.writeInt(imageHeight);	
		out.writeObject(getOriginalFile());
	}

	/**
	 * The version is read only to advance the stream. The player fields are transient, so the
	 * movie is reloaded here; a failure is ignored and leaves the broken image.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {

		in.readFloat();
		
		super.readObjectData(in);
		
		imageWidth = in.readInt();
		imageHeight = in.readInt();
		setOriginalFile((File)in.readObject());

		try {
			loadMovie();
		}
		catch (Exception ex) {
			
		}
	}

	/**
	 * Returns the player's time. If the player throws, the value is estimated from frameIndex;
	 * with each frame length at -1, a frameIndex of 3 gives -3/1000, which truncates to 0.
	 */
	public int getCurrentTime() {

		if (movie == null) {
			return 0;
		}
			

		try {
			return movie.getTime();
		}
		catch (StdQTException e) {
			double time = 0;
			for (int i = 0; i < frameIndex; i++) {
				time += getFrameLength(i, getPreferredTimeScale());
			}
			time = time / ((double)getPreferredTimeScale());
			return (int)time;
		}
	}

	/**
	 * Out-of-range times are clamped: -50 becomes 0, and any time past the duration becomes the
	 * duration. Errors are silently dropped.
	 */
	public void setTime(int newTime) {

		if (movie == null) {
			try {
				loadMovie();
			}
			catch (Exception e) {
				e.printStackTrace();
			}			
		}
		
		if (movie == null) {
			return;
		}
		
		try {
			if (newTime < 0) {
				newTime = 0;
			}
			if (newTime > movie.getDuration()) {
				newTime = movie.getDuration();
			}
			movie.setTime(newTime);
			needToRepaint();
		}
		catch (Exception ex) {}
	}
	
	/**
	 * Icon loaded from resources on first use and cached in this instance.
	 */
	public BufferedImage getMediaTypeImage() {
		if (mtImage == null) {
			mtImage = Tech4Learning.getImage("visual/animation/resources/qt_resource.png");
		}			
		return mtImage;
	}

}
