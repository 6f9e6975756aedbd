/*
 * Serves as the shared base for animated visual members. Static factories pick a concrete GIF, QT
 * or DS member for a local file, a downloaded URL or a saved document. Instances keep their
 * settings as keyed values through the inherited setValue and getValue. A static initializer
 * builds the per-backend suffix filters by reflection and sets ANIMATION_ENABLED, which
 * supportsFile checks. Saving writes the media either as an embedded resource or as a file name,
 * plus a PNG preview, and briefly clears keys around the superclass write. Painting shows the live
 * frame while running and a cached preview otherwise, and can overlay a controls strip whose
 * button rectangles are kept as hotspots; subclasses supply playback, current time and current
 * image.
 */
package com.t4l.visual.animation;

import com.t4l.Cancellable;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.audio.AudioTrack;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.ds.DSMiddleMan;
import com.t4l.error.ErrorManager;
import com.t4l.gif.Gif;
import com.t4l.image.ImageUtilities;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.EncodedResourceWriter;
import com.t4l.io.FileManager;
import com.t4l.io.FileResourceWriter;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.SuffixFileFilter;
import com.t4l.io.UnsupportedFileException;
import com.t4l.net.AuthenticatingURL;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTMiddleMan;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * 
 * abstract class is the base class for visual animations like qt and ds
 * or any other animated object, you must implement the
 * abstract methods. For member specific keys please reference VisualAnimationMember  
 * 
 *
 */
public abstract class VisualAnimationMember extends VisualMember implements Animation, Serializable {
	
	/**
	 * Copies each of the given keys into this member.
	 * @param memberKeys
	 */
	protected VisualAnimationMember(Hashtable memberKeys){
		// Copies every entry using the three-argument setValue with true, the same form this class
		// uses when it clears and restores keys around saving; each key must be a String or the
		// cast fails.
		Enumeration keys = memberKeys.keys();
		while(keys.hasMoreElements()){
			String key = (String) keys.nextElement();
			Object value = memberKeys.get(key);
			setValue(key, value, true);
		}
	}
	/**
	 * Leaves every key unset, so the getters fall back to their defaults: autoplay on, looping
	 * off, controls shown.
	 */
	protected VisualAnimationMember(){
	}
	public static final long serialVersionUID = -1624566202273255785L;

	/**
	 * When these keys are absent, isAutoplay, isLooping and isShowingControls return true, false
	 * and true.
	 */
	public static final String AUTOPLAY_KEY = "autoplay";
	public static final String LOOPING_KEY = "looping";
	public static final String SHOWCONTROLS_KEY = "showControls";
	public static final String PREVIEW_IMAGE_KEY = "preview.image";
	/**
	 * Holds a URL that getPreviewImage and getBrokenCurrentImage load; outputXML writes the
	 * preview as a resource and hides this key from the superclass write.
	 */
	public static final String PREVIEW_KEY = "movie.preview";
	/**
	 * Holds the member's untransformed shape; getBounds replaces a non-rectangle with its bounding
	 * rectangle and stores that back.
	 */
	public static final String IMAGE_BOUNDS_KEY = "bounds";
	
	/**
	 * Control strip artwork, loaded once when the class initializes; drawControlsImage lays these
	 * out left to right in a strip two pixels taller than the play button.
	 */
	static final BufferedImage playButton = Tech4Learning.getImage("visual/controls/resources/play.png");
	static final BufferedImage stopButton = Tech4Learning.getImage("visual/controls/resources/stop.png");
	static final BufferedImage pauseButton = Tech4Learning.getImage("visual/controls/resources/pause.png");
	static final BufferedImage rewindButton = Tech4Learning.getImage("visual/controls/resources/rewind.png");
	static final BufferedImage forwardButton = Tech4Learning.getImage("visual/controls/resources/forward.png");
	static final BufferedImage scrubberLeftCap = Tech4Learning.getImage("visual/controls/resources/scrubber_leftcap.png");
	static final BufferedImage scrubberRightCap = Tech4Learning.getImage("visual/controls/resources/scrubber_rightcap.png");
	static final BufferedImage scrubber = Tech4Learning.getImage("visual/controls/resources/scrubber_middle.png");
	static final BufferedImage thumb = Tech4Learning.getImage("visual/controls/resources/thumb.png");
	
	/**
	 * Ids passed to setControllerButtonClick; drawControlsImage shades the play, rewind or forward
	 * button whose id matches, and gives SCRUBBER_BUTTON and THUMB_BUTTON no shading.
	 */
	public static final int PLAY_BUTTON = 0;
	public static final int REW_BUTTON = 1;
	public static final int FFW_BUTTON = 2;
	public static final int SCRUBBER_BUTTON = 3;
	public static final int THUMB_BUTTON = 4;
	
	/**
	 * Assigned in the static initializer; QT_FILE_FILTER and DS_FILE_FILTER can stay null, so each
	 * use in this class checks them for null first.
	 */
	public static SuffixFileFilter GIF_FILE_FILTER;
	public static SuffixFileFilter QT_FILE_FILTER;
	public static SuffixFileFilter DS_FILE_FILTER;
	public static CombinedFilenameFilter FILE_FILTER;
	
	/**
	 * Rejects directories, unreadable files and everything while ANIMATION_ENABLED is false. A
	 * .gif is judged by Gif.isAnimatedGif instead of FILE_FILTER, because a still GIF would also
	 * pass that filter's gif suffix.
	 */
	public static boolean supportsFile(File f){
		if(f.isDirectory() || !f.canRead()) return(false);
		if(!ANIMATION_ENABLED){
			return(false);
		}
		if(f.toString().toLowerCase().endsWith(".gif")){
			return(Gif.isAnimatedGif(f));
		}
		return(FILE_FILTER.accept(f));
	}

	public File[] getAudioFiles(){
		return new File[0];
	}
	
	/**
	 * Tries the QT filter, then the DS filter, each only when its backend reports working, and
	 * finally accepts gif whatever the backends report; a null or empty type gives false.
	 */
	public static boolean supportsReadingFileType(String type){
		if(type != null && type.length() != 0){
			boolean supports = false;
			if(QT_FILE_FILTER != null && QTMiddleMan.isQTJavaWorking()){
				supports = QT_FILE_FILTER.acceptsExtension(type);
			}
			if(!supports && (DS_FILE_FILTER != null) && (DSMiddleMan.isDSJavaWorking())){
				supports = DS_FILE_FILTER.acceptsExtension(type);
			}
			if(!supports && type.equalsIgnoreCase("gif")){
				supports = true;
			}
			return(supports);
		}
		return(false);
	}
	
	/**
	 * Tries animated GIF, then QT, then DS. The DS step is gated on the Windows flag rather than
	 * on DSMiddleMan. A backend constructor that throws is logged and the next backend is tried;
	 * if no member results, UnsupportedFileException is thrown. When the cancellable is a
	 * TaskDescription it is set to indeterminate and finished before the method returns or throws.
	 */
	public static VisualMember createMember(File f, Repaintable r, Cancellable cancellable) throws Exception {
		TaskDescription td = null;
		if(cancellable instanceof TaskDescription){
			td = (TaskDescription) cancellable;
		}
		if(td != null){
			td.setNote(Strings.Get("importingFilesMessage2", f.getName()));
			td.setIndeterminate(true);
		}
		VisualMember ret = null;
		boolean brokenFile = false;
		try {
			if (f.toString().toLowerCase().endsWith(".gif")) {
				if (Gif.isAnimatedGif(f)) {
					ret = new VisualGIFAnimationMember(r, f, cancellable);
					if (td != null) {
						td.finish();
					}
					return (ret);
				} else {
					// a still GIF is handed to VisualMember.createVisualMember
					VisualMember[] m = VisualMember.createVisualMember(f, (TaskDescription) cancellable);
					if (td != null) {
						td.finish();
					}
					if (m != null && m.length > 0) {
						return (m[0]);
					}
					return (m[0]);
				}
			}
			// ret is null on this path; QT is tried first, so a suffix that both backends accept
			// opens with QT whenever QT is working.
			if (ret == null && QTMiddleMan.isQTJavaWorking() && (QT_FILE_FILTER != null) && QT_FILE_FILTER.accept(f)) {
				try {
					ret = new VisualQTAnimationMember(r, f, cancellable);
				} catch (Throwable t) {
					ErrorManager.println(t);
				}
			}
			// Reached with ret still null when QT is down, rejects the suffix, or its constructor
			// threw; the Throwable is logged, not rethrown, so the null check below reports the
			// failure.
			if (ret == null && (OSTricks.usingWindows) && (DS_FILE_FILTER != null) && DS_FILE_FILTER.accept(f)) {
				try {
					ret = new VisualDSAnimationMember(r, f, cancellable);
				} catch (Throwable t) {
					ErrorManager.println(t);
				}
			}
		} catch (Throwable t) {
			if (td != null) {
				td.finish();
			}
			t.printStackTrace();
		}
		
		// Prints the absolute path and its canRead() result to stderr, then throws with only the
		// file name in the message.
		if (ret == null) {
			brokenFile = true;
			if (td != null) {
				td.finish();
			}
			System.err.println("file: " + f.getAbsolutePath());
			System.err.println("canRead(): " + f.canRead());
			throw (new UnsupportedFileException("Unable to read file: " + f.getName()));
		}
		if (td != null) {
			td.finish();
		}
		return (ret);
	}
	/**
	 * Downloads into a temp file whose name is the URL's last path segment without its suffix,
	 * typed by MiscIO.getFileType; a URL ending in /clips/intro.mov yields the name intro. The
	 * result is then built by the File overload.
	 */
	public static VisualMember createMember(AuthenticatingURL url, Repaintable r, Cancellable cancellable) throws Exception {
		String type = MiscIO.getFileType(url, true);
		String s = url.toString();
		String fileName = s.substring(s.lastIndexOf("/")+1);
		fileName = MiscIO.getFileNameWithoutSuffix(fileName);
		File file = FileManager.createTempFile(-1L, null, fileName, type, true);
		MiscIO.downloadURL(url, file, (TaskDescription)cancellable);
		// Cancellation is checked after the download finishes and before the temp file is opened.
		if(cancellable != null && cancellable.isCancelled()) throw( new UserCancelledException() );
		VisualMember m = createMember(file,r,cancellable);
		// Animation members take the URL's base name and are forced to embed, so saving stores the
		// downloaded media instead of a temp file name.
		if(m instanceof VisualAnimationMember){
			m.setName(fileName);
			((VisualAnimationMember)m).forceEmbedWhenSaving();
		}
		return( m );
	}
	
	/**
	 * Loads the member keys, then picks the class by the suffix of original_filename or of the
	 * animation resource URL: GIF first, then a QT type when QT works, then a DS type when DS
	 * works. Any other case, including an unavailable backend, yields a
	 * VisualBrokenAnimationMember, so the document still loads.
	 */
	public static VisualMember read(StaxDocumentReader docReader, Hashtable resourceTable, TaskDescription td){
		Hashtable memberKeys = new Hashtable();
		loadKeys(docReader, resourceTable, memberKeys);
		String animationResource = null;
		// original_filename is what outputXML writes when it does not embed; its String value is
		// replaced by a File resolved through the reader before the keys reach a constructor.
		if(memberKeys.containsKey("original_filename")){
			animationResource = (String)memberKeys.get("original_filename");
			File anim = new File(animationResource);
			File moved = docReader.resolveFile(anim);
			memberKeys.put("original_filename", moved);
		} else {
			URL url = (URL) memberKeys.get("animation");
			animationResource = url.toString();
		}
		if(animationResource != null){
			String resource = animationResource.toLowerCase();
			if(resource.endsWith(".gif")){
				VisualMember m = new VisualGIFAnimationMember(memberKeys, td);
				return( m );
			}
			String fileType = MiscIO.getSuffix(resource,true);
			if(QTMiddleMan.isQTJavaWorking()){
				String[] s = VisualQTAnimationMember.getSupportedFileTypes();
				for(int i = 0; i < s.length; i++){
					if(fileType.equalsIgnoreCase(s[i])){
						VisualMember m = new VisualQTAnimationMember(memberKeys, td);
						return( m );
					}
				}
			}
			if(DSMiddleMan.isDSJavaWorking()){
				String[] s = VisualDSAnimationMember.getSupportedFileTypes();
				for(int i = 0; i < s.length; i++){
					if(fileType.equalsIgnoreCase(s[i])){
						VisualMember m = new VisualDSAnimationMember(memberKeys, td);
						return( m );
					}
				}
			}
		}
		VisualMember m = new VisualBrokenAnimationMember(memberKeys,td);
		return( m );
	}
	
	/**
	 * Tag-tree form of read: it looks for original_filename, else resource, and keeps the same
	 * GIF, QT, DS order. Each constructor attempt has its own catch, so a failing one is logged
	 * and the next backend is tried with the same tag. If all fail, or neither child tag exists,
	 * the result is a VisualBrokenAnimationMember.
	 */
	public static VisualMember read(XMLTag tag, Hashtable resourceTable, TaskDescription td) {
		try {
			XMLTag t = tag.getTag("original_filename");
			if (t == null) {
				t = tag.getTag("resource");
			}
			if (t != null) {
				String resource = t.getValue().toLowerCase();
				try {
					if (resource.endsWith(".gif")) {
						VisualMember m = new VisualGIFAnimationMember(tag, resourceTable, td);
						return (m);
					}
				} catch (Exception e) {
					ErrorManager.println(e);
				}
				String fileType = MiscIO.getSuffix(resource, true);
				if (QTMiddleMan.isQTJavaWorking()) {
					try {
						String[] s = VisualQTAnimationMember.getSupportedFileTypes();
						for (int i = 0; i < s.length; i++) {
							if (fileType.equalsIgnoreCase(s[i])) {
								VisualMember m = new VisualQTAnimationMember(tag, resourceTable, td);
								return (m);
							}
						}
					} catch (Exception e) {
						ErrorManager.println(e);
					}
				}
				if (DSMiddleMan.isDSJavaWorking()) {
					try {
						String[] s = VisualDSAnimationMember.getSupportedFileTypes();
						for (int i = 0; i < s.length; i++) {
							if (fileType.equalsIgnoreCase(s[i])) {
								VisualMember m = new VisualDSAnimationMember(tag, resourceTable, td);
								return (m);
							}
						}
					} catch (Exception e) {
						ErrorManager.println(e);
					}
				}
			}
		} catch (Exception e) {
			ErrorManager.println(e);
		}
		VisualMember m = new VisualBrokenAnimationMember(tag,resourceTable,td);
		return( m );
	}

	/**
	 * Transient, so false after deserialization. paintMember uses running to choose the live frame
	 * over the preview, and drawControlsImage shows pause while running and not paused.
	 */
	transient boolean running = false;
	transient boolean paused = false;

	/**
	 * Filled lazily from the original_file key, which setOriginalFile keeps in step as an absolute
	 * path.
	 */
	private File orgFile = null;
	public File getOriginalFile(){
		if(orgFile != null){
			return( orgFile );
		}
		String s = (String) getValue("original_file");
		orgFile = new File(s);
		return( orgFile );
	}
	/**
	 * f must be non-null, since its absolute path is stored at once.
	 */
	public void setOriginalFile(File f){
		orgFile = f;
		setValue("original_file", orgFile.getAbsolutePath());
	}
	
	/**
	 * Embeds the original file as an animation resource only when shouldEmbed() holds and the file
	 * exists; otherwise it writes just the file name under original_filename. It then adds a
	 * preview PNG resource when an image is available, then the inherited properties.
	 */
	public void outputXML(XMLStreamWriter writer, ResourceManager rm) throws XMLStreamException {
		String resourceName = null;
		if(shouldEmbed() && (getOriginalFile() != null && getOriginalFile().exists()) ) {
			File theFile = getOriginalFile();
			// The resource name is the normalized base name with dots removed plus the original
			// suffix; for my.clip.mov the base my.clip loses its dots before .mov is added back,
			// and the name addUniqueResource returns is what gets written.
			String objName = MiscIO.getFileNameWithoutSuffix(theFile);
			objName = MiscIO.normalize(objName, true);
			objName = MiscIO.replaceText(objName, ".", "", true);
			objName += "." + MiscIO.getSuffix(theFile);
			resourceName = rm.addUniqueResource(objName, new FileResourceWriter(theFile));
			writer.writeStartElement("property");
			writer.writeAttribute("key", "animation");
			writer.writeAttribute("type", "resource");
			writer.writeCharacters(resourceName);
			writer.writeEndElement();
		}else {
			writer.writeStartElement("property");
			writer.writeAttribute("key", "original_filename");
			writer.writeAttribute("type", "string");
			writer.writeCharacters(getOriginalFile().getName());
			writer.writeEndElement();
		}
		if(getPreviewImage() != null){
			final BufferedImage bi = getPreviewImage();
			// The PNG is encoded when the resource manager writes the resource, from the image
			// held in bi.
			String name = rm.addUniqueResource("preview.png", new EncodedResourceWriter(){
				public void encodeResource(OutputStream out) throws IOException {
					ImageUtilities.writePNG(bi, out);
				}
				public boolean isComparable() {
					return( true );
				}
			}, 3);
			writer.writeStartElement("property");
			writer.writeAttribute("key", PREVIEW_KEY);
			writer.writeAttribute("type", "resource");
			writer.writeCharacters(name);
			writer.writeEndElement();
		}
		// The animation key is cleared for good and the preview key only for the superclass call,
		// so neither is written a second time; the preview URL is put back so getPreviewImage can
		// still reload it.
		setValue("animation", null, true);
		Object previewFile = getValue(PREVIEW_KEY);
		setValue(PREVIEW_KEY, null, true);
		super.outputXML(writer, rm);
		setValue(PREVIEW_KEY, previewFile, true);
	}
	
	/**
	 * Mirrors the XMLStreamWriter version step for step, including the temporary key clearing, but
	 * prints text markup indented by offset.
	 */
	public void outputXML(final PrintStream out, String offset, ResourceManager rm){
		String resourceName = null;
		if(shouldEmbed() && (getOriginalFile() != null && getOriginalFile().exists()) ) {
			File theFile = getOriginalFile();
			String objName = MiscIO.getFileNameWithoutSuffix(theFile);
			objName = MiscIO.normalize(objName, true);
			objName = MiscIO.replaceText(objName, ".", "", true);
			objName += "." + MiscIO.getSuffix(theFile);
			resourceName = rm.addUniqueResource(objName, new FileResourceWriter(theFile));
			out.println(offset + "<key>animation</key>\n" +
				    offset + "<resource>" + resourceName + "</resource>");
		}else {
			out.println(offset + "<original_filename>" + getOriginalFile().getName() + "</original_filename>");
		}
		if(getPreviewImage() != null){
			final BufferedImage bi = getPreviewImage();
			String name = rm.addUniqueResource("preview.png", new EncodedResourceWriter(){
				public void encodeResource(OutputStream out) throws IOException {
					ImageUtilities.writePNG(bi, out);
				}
				public boolean isComparable() {
					return( true );
				}
			}, 3);
			out.println(	offset + "<key>" + PREVIEW_KEY + "</key>\n" +
						    offset + "<resource>" + name + "</resource>");
		}
		setValue("animation", null, true);
		Object previewFile = getValue(PREVIEW_KEY);
		setValue(PREVIEW_KEY, null, true);
		super.outputXML(out, offset, rm);
		setValue(PREVIEW_KEY, previewFile, true);
	}
	
	public String getXMLObjectType(){
		return( "animation" );
	}
	public File getFile(){
		return( getOriginalFile() );
	}
	
	/**
	 * Target of the runnable queued by needToRepaint; when it is null, that runnable only clears
	 * the queued flag.
	 */
	transient Repaintable frame;
	
	/**
	 * Sets the repaintable that is asked to repaint this member.
	 * @param r the repaintable
	 */
	public void setRepaintable(Repaintable r){
		frame = r;
	}
	public Repaintable getRepaintable(){
		return( frame );
	}
	
	/**
	 * called when the user starts the anim
	 */
	public abstract void start();
	/** 
	 * calls when the user pauses the anim
	 */
	public abstract void pause();
	/** 
	 * calls when the user stops the anim
	 */
	public abstract void stop();
	
	/**
	 * The time unit is the one getCurrentTime and getLength use; the float overload converts a
	 * fraction into it.
	 */
	public abstract void setTime(int time);
	/**
	 * between 0 and 1
	 * @param f
	 */
	public void setTime(float f){
		// Clamps to 0..1 and truncates: with getLength() 2000, f 0.25 calls setTime(500) and f 1.7
		// calls setTime(2000). The base getLength returns 0, so without an override every fraction
		// maps to 0.
		if(f > 1.0f){
			f = 1.0f;
		}
		if(f < 0.0f){
			f = 0.0f;
		}
		int time = (int)(getLength() * f);
		setTime(time);
	}
	/**
	 * v is a percentage of the length added to the current time, with no clamping here; current
	 * 800, length 2000 and v -10 give an offset of -200 and setTime(600).
	 */
	public void incrementTime(float v){
		int time = getCurrentTime();
		int offset = (int) (getLength() * (v/100.0f));
		setTime(time + offset);
	}
	
	public boolean isRunning(){
		return( running );
	}
	public void setPaused(boolean paused){
		this.paused = paused;
	}
	public boolean isPaused(){
		return(paused);
	}
	public void setRunning(boolean running){
		this.running = running;
	}
	/**
	 * An unset key means on; the setters write only when the value differs from the effective one,
	 * so setting autoplay to true on an unset key leaves it unset.
	 */
	public boolean isAutoplay(){
		Boolean b = (Boolean) getValue(AUTOPLAY_KEY);
		if(b == null){
			return(true);
		}
		return(b.booleanValue());
	}
	public void setAutoplay(boolean autoplay){
		if(autoplay != isAutoplay()){
			setValue(AUTOPLAY_KEY,new Boolean(autoplay));
		}
	}
	/**
	 * Defaults to false when unset, unlike autoplay and controls.
	 */
	public boolean isLooping(){
		Boolean b = (Boolean) getValue(LOOPING_KEY);
		if(b == null){
			return(false);
		}
		return(b.booleanValue());
	}
	public void setLooping(boolean loop){
		if(loop != isLooping()){
			setValue(LOOPING_KEY,new Boolean(loop));
		}
	}
	public boolean isShowingControls(){
		Boolean b = (Boolean) getValue(SHOWCONTROLS_KEY);
		if(b == null){
			return(true);
		}
		return(b.booleanValue());
	}
	public void setShowingControls(boolean showcontrols){
		if(showcontrols != isShowingControls()){
			setValue(SHOWCONTROLS_KEY, new Boolean(showcontrols));
		}
	}
	
	public boolean supportsSettings(){
		return(true);
	}
	
	/**
	 * The stored shape may be any Shape; a non-rectangle is replaced in place by its bounding
	 * rectangle on first read. With applyTransform the result is the bounding box of the
	 * transformed rectangle, which grows under rotation. A clone is returned so callers cannot
	 * change the stored value.
	 */
	public Rectangle2D getBounds(boolean applyTransform, boolean considerClipping){
		Shape s = (Shape) getValue(IMAGE_BOUNDS_KEY);
		if(! (s instanceof Rectangle2D)){
			s = MiscAWT.getBounds(s, null, null);
			setValue(IMAGE_BOUNDS_KEY, s);
		}
		Rectangle2D r = (Rectangle2D) s;
		if(applyTransform){
			r = getTransform().createTransformedShape(r).getBounds2D();
		}
		return( (Rectangle2D)r.clone() );
	}
	
	/**
	 * Locked members ignore resizing; the clone keeps later edits by the caller out of the stored
	 * key.
	 */
	public void setUntransformedBounds(Rectangle2D newBounds) {
		if(isLocked()) return;
		setValue(IMAGE_BOUNDS_KEY,newBounds.clone());
	}
	
	public Shape getUntransformedOutline(boolean includeStroke) {
		return(getBounds(false,true));
	}
	
	/**
	 * Reuses dest after resetting it, or makes a new path, and appends the untransformed rectangle
	 * as its only subpath.
	 */
	public GeneralPath getUntransformedOutline(boolean includeStroke, GeneralPath dest) {
		if(dest == null) {
			dest = new GeneralPath();
		} else {
			dest.reset();
		}
		
		Shape s = getBounds(false,true);
		dest.append(s, true);
		return( dest );
	}
	
	/**
	 * These defaults describe an empty animation: no fps control, no audio, no frames, zero
	 * length, and a paint that returns null.
	 */
	public boolean canAdjustFps(){
		return(false);
	}
	
	public AudioTrack getAudioTrack(int index){
		return(null);
	}
	public int getAudioTrackCount(){
		return(0);
	}
	public int getFrameCount(){
		return(0);
	}
	public int getFrameLength(int which, int timescale){
		return(0);
	}
	public double getLength(){
		return( 0.0 );
	}
	public int getPreferredTimeScale(){
		return(0);
	}
	public boolean isFrameAlphaEnabled(int frame){
		return(false);
	}
	public Rectangle[] paint(Graphics2D g,int frame){
		return(null);
	}
	
	public void setFps(int i){ }
	public void assign(Object obj){
		// not implemented
	}
	
	/**
	 * Locked members do not move; otherwise the untransformed bounds shift by dx, dy and every
	 * child moves by the same amount through its own translate.
	 */
	public void translateMember(double dx, double dy) {
		if(isLocked()) return;
		Rectangle2D r = getBounds(false, true);
		r = (Rectangle2D) MiscAWT.translate(r,dx,dy);
		setBounds(r);
		translateChildrenMembers(dx, dy);
	}

	protected void translateChildrenMembers(double dx, double dy){
		for(int i = 0; i < getChildCount(); i++){
			VisualMember m = (VisualMember) getChildAt(i);
			m.translate(dx, dy);
		}
	}

	/**
	 * Returning false in both modes keeps this member's painting out of any paint cache.
	 */
	public boolean isPaintCacheable(boolean previewMode) {
		return( false );
	}
	
	/**
	 * override this for no controls or to shut off the controls
	 * @param g
	 */
	public void paintMember(float frame, Graphics2D g){
		// Missing controls and playback-mode hints are filled with their false values before they
		// are read. The strip is drawn when the controls hint is true, or when the resolution hint
		// is quality or playback mode is true, and then only if isShowingControls. With no live or
		// preview image, the bounds are filled white, outlined dark gray and the media-type icon
		// is centred at its own pixel size, clipped to the bounds.
		if(g.getRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS) == null){
			g.setRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS, VisualComponent.VALUE_INCLUDE_CONTROLS_FALSE);
		}
		if(g.getRenderingHint(KEY_PLAYBACK_MODE) == null){
			g.setRenderingHint(KEY_PLAYBACK_MODE, VALUE_PLAYBACK_MODE_FALSE);
		}
		boolean paintingControls = g.getRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS).equals(VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE);
		if ((g.getRenderingHint(VisualComponent.KEY_RESOLUTION) != null && g.getRenderingHint(VisualComponent.KEY_RESOLUTION).equals(VALUE_RESOLUTION_QUALITY)) || 
				(g.getRenderingHint(VisualComponent.KEY_PLAYBACK_MODE).equals(VisualComponent.VALUE_PLAYBACK_MODE_TRUE))) {
			paintingControls = true;
		}
		BufferedImage bi = null;
		if(isRunning()){
			bi = getCurrentImage();
		} else {
			bi = getPreviewImage();
		}
		if(bi != null){
			if(isShowingControls() && paintingControls){
				paintControls(g,bi);
			} else {
				drawImage(g,bi,getBounds(false, true),null);
			}
		} else {
			bi = getMediaTypeImage();
			if(bi != null){
				Rectangle2D b = getBounds(false, true);
				// Bounds 200x100 at (0,0) with a 32x32 icon give d at (84,34), size 32x32.
				Rectangle2D d = new Rectangle2D.Double(b.getCenterX() - (bi.getWidth() * 0.5), b.getCenterY() - (bi.getHeight() * 0.5), bi.getWidth(), bi.getHeight());
				g.setColor(Color.white);
				g.fill(b);
				g.setColor(Color.darkGray);
				g.draw(b);
				Shape clip = g.getClip();
				g.setClip(b);
				drawImage(g,bi,d,null);
				g.setClip(clip);
			}
		}
	}
	
	private void paintControls(Graphics2D g, BufferedImage bi){
		// first draw the image
		// then draw the controls over the bottom
		if(! isShowingControls() ){
			return;
		}
		
		// The frame gets the bounds minus a strip whose height is the controls image height
		// converted from device pixels to member units by the Y scale; a 24 px play button at
		// scale 2 reserves (24+2)/2 = 13 units.
		AffineTransform originalTransform = g.getTransform();
		
		double abstractControlHeight = (double)(playButton.getHeight()+2) / originalTransform.getScaleY();
		Rectangle2D r = getBounds(false, true);
		Rectangle2D nr = new Rectangle2D.Double(r.getX(),r.getY(),r.getWidth(),r.getHeight() - abstractControlHeight);
		if(nr.getWidth() > 0 && nr.getHeight() > 0){
			drawImage(g,bi,nr,null);
		}
				
		// Moves to the strip's top-left in member space and then cancels the scale, so the
		// controls image is painted at device pixel size at any zoom.
		AffineTransform nt = new AffineTransform(originalTransform);
		nt.translate(r.getX(),nr.getMaxY());
		nt.scale(1.0/originalTransform.getScaleX(), 1.0 / originalTransform.getScaleY());
		
		// Member size in device pixels, rounded; a negative scale gives a negative size, which is
		// made positive with the drawing origin shifted by the same amount.
		int width = (int) (r.getWidth() * originalTransform.getScaleX() + 0.5);
		int height = (int) (r.getHeight() * originalTransform.getScaleY() + 0.5);
		int tx = 0;
		int ty = 0;
		if(width < 0){
			tx = width;
			width = -width;
		}
		if(height < 0){
			ty = height;
			height = -height;
		}
		
		g.setTransform(nt);
		if(width > 0 && height > 0){
			// The full device height is passed so drawControlsImage can record hotspot rectangles
			// at the strip's offset from the member's top.
			g.drawImage(drawControlsImage(width,height,true),tx,ty,null);
		}
		g.setTransform(originalTransform);
	}
	
	transient int controlWidth = -1;
	transient BufferedImage controlsImage;
	/**
	 * Hotspot rectangles keyed by the *_RECT names below, in device pixels relative to the
	 * member's top-left and rewritten on each strip redraw; getControlHotspots returns this table,
	 * null until the strip is first drawn.
	 */
	transient Hashtable controlRects;
	public static final String CONTROLS_RECT = "controlsrect";
	public static final String PLAY_RECT = "playrect";
	public static final String REW_RECT = "rewrect";
	public static final String FFW_RECT = "ffwrect";
	public static final String THUMB_RECT = "thumbrect";
	public static final String SCRUBBER_RECT = "scrubberrect";
	
	public Hashtable getControlHotspots(){
		return( controlRects );
	}

	/**
	 * Draws into a pooled image that is checked out at the requested width and the play button
	 * height plus two, and returned to the pool when the width changes. From x=1 it lays out play
	 * or pause, left cap, a scrubber taking the leftover width, right cap, rewind and forward.
	 * Width 300 with 20 px buttons and 4 px caps leaves a scrubber of 300-20-4-4-20-20-1 = 231.
	 */
	protected BufferedImage drawControlsImage(int width, int height, boolean enabled){
		if(controlWidth == width && controlsImage != null){
			return(controlsImage);
		}
		if(controlsImage == null || controlsImage.getWidth() != width){
			if(controlsImage != null){
				ImageUtilities.checkinImage(controlsImage);
			}
			controlsImage = ImageUtilities.checkoutImage(width, playButton.getHeight()+2);
		}
		if(controlRects == null){
			controlRects = new Hashtable();
		}
		int scrubberWidth = width - playButton.getWidth() - scrubberLeftCap.getWidth() - scrubberRightCap.getWidth() - rewindButton.getWidth() - forwardButton.getWidth() - 1;
		height -= controlsImage.getHeight();
		Rectangle2D rect = new Rectangle2D.Double(0,height,controlsImage.getWidth(),controlsImage.getHeight());
		controlRects.put(CONTROLS_RECT,rect);
		Graphics2D g = controlsImage.createGraphics();
		g.setColor(Color.lightGray);
		g.fillRect(0,0,controlsImage.getWidth(),controlsImage.getHeight());
		int x = 1;
		int y = 1;
		rect = new Rectangle2D.Double(x,height+y,playButton.getWidth(),playButton.getHeight());
		controlRects.put(PLAY_RECT,rect);
		if(isRunning() && !isPaused()){
			g.drawImage(pauseButton,x,y,null);
		} else {
			g.drawImage(playButton,x,y,null);
		}
		// A pressed button is darkened by filling its area with translucent clickColor.
		if(buttonClick == PLAY_BUTTON){
			g.setColor(clickColor);
			g.fillRect(x, y, pauseButton.getWidth(), pauseButton.getHeight());
		}
		x += playButton.getWidth();
		g.drawImage(scrubberLeftCap,x,y,null);
		x += scrubberLeftCap.getWidth();
		int scrubberStart = x;
		rect = new Rectangle2D.Double(x,height+y,scrubberWidth,scrubber.getHeight());
		controlRects.put(SCRUBBER_RECT,rect);
		g.drawImage(scrubber,scrubberStart,y,scrubberWidth,scrubber.getHeight(),null);
		x += scrubberWidth;
		g.drawImage(scrubberRightCap,x,y,null);
		x += scrubberRightCap.getWidth();
		
		rect = new Rectangle2D.Double(x,height+y,rewindButton.getWidth(),rewindButton.getHeight());
		controlRects.put(REW_RECT,rect);
		g.drawImage(rewindButton,x,y,null);
		if(buttonClick == REW_BUTTON){
			g.setColor(clickColor);
			g.fillRect(x, y, rewindButton.getWidth(), rewindButton.getHeight());
		}
		x += rewindButton.getWidth();
		
		rect = new Rectangle2D.Double(x,height+y,forwardButton.getWidth(),forwardButton.getHeight());
		controlRects.put(FFW_RECT,rect);
		g.drawImage(forwardButton,x,y,null);
		if(buttonClick == FFW_BUTTON){
			g.setColor(clickColor);
			g.fillRect(x, y, forwardButton.getWidth(), forwardButton.getHeight());
		}
		x += forwardButton.getWidth();
		
		if(enabled){
			// The thumb is centred at scrubberStart plus scrubberWidth times the time fraction;
			// with scrubberStart 25, scrubber 231, fraction 0.5 and a 10 px thumb, sx is
			// 25+115.5-5 = 135 after truncation.
			double p = getCurrentTime() / getLength();
			int sx = (int) (scrubberStart + scrubberWidth*p - thumb.getWidth()*0.5);
			rect = new Rectangle2D.Double(sx,height+y,thumb.getWidth(),thumb.getHeight());
			controlRects.put(THUMB_RECT,rect);
			g.drawImage(thumb,sx,y,null);
		}
		
		// A disabled strip gets no thumb and a half-transparent light gray wash over the whole
		// image.
		if(!enabled){
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,.5f));
			g.setColor(Color.lightGray);
			g.fillRect(0,0,controlsImage.getWidth(),controlsImage.getHeight());
		}
		g.dispose();
		return(controlsImage);
	}
	
	transient Color clickColor = new Color(0,0,0,100);
	/**
	 * -1 means no button is pressed, so no overlay is drawn.
	 */
	transient int buttonClick = -1;
	public void setControllerButtonClick(int i){
		buttonClick = i;
	}

	transient BufferedImage previewImage;
	/**
	 * Resolves the preview once and caches it: first an image from the URL under PREVIEW_KEY, then
	 * the result of ImageUtilities.copy on getCurrentImage. If both give null, nothing is cached
	 * and the next call tries again.
	 */
	public BufferedImage getPreviewImage(){
		if(previewImage != null){
			return(previewImage);
		}
		Object previewFile = getValue(PREVIEW_KEY);
		if(previewFile != null){
			previewImage = ImageUtilities.createBufferedImage((java.net.URL)previewFile);
			if(previewImage != null){
				return(previewImage);
			}
		}
		BufferedImage ci = getCurrentImage();
		previewImage = ImageUtilities.copy(ci);
		return(previewImage);
	}
	
	/**
	 * The preview is stored under the "cached image path" key before the superclass step; uncache
	 * reads it back from that key and logs, rather than throws, on failure.
	 */
	public void cache(){
		if(previewImage != null){
			cache(previewImage,"cached image path");
		}
		super.cache();
	}
	public void uncache(){
		if(getValue("cached image path") != null){
			try {
				previewImage = uncache(null,"cached image path");
			} catch(Exception e){
				ErrorManager.println(e);
			}
		}
		super.uncache();
	}
	
	public abstract int getCurrentTime();
	public abstract BufferedImage getCurrentImage();
	public abstract BufferedImage getMediaTypeImage();
	
	public void flipHorizontal(Rectangle2D r){
		
	}
	public void flipVertical(Rectangle2D r){
		
	}

	/**
	 * Coalesces repaints: while a runnable waits on the Swing event thread further calls return at
	 * once, and the runnable clears the flag after repainting, so many frame updates between
	 * event-thread turns cause one repaint.
	 */
	protected void needToRepaint(){
		if(repaintQueued){
			return;
		}
		repaintQueued = true;
		SwingUtilities.invokeLater(getRepaintRunnable());
	}
	transient boolean repaintQueued = false;
	transient Runnable repainterRunnable;

	transient BufferedImage brokenImage;
	static {
		Vector v = new Vector();
		String[] s = null;
		GIF_FILE_FILTER = new SuffixFileFilter("gif");
		
		v.clear();
		if(QTMiddleMan.isQTJavaWorking()){
			try {
				Class c = Class.forName("com.t4l.visual.animation.VisualQTAnimationMember");
				Method m = c.getMethod("getSupportedFileTypes",null);
				s = (String[]) m.invoke(null,null);
			} catch(Throwable t){
			}
		} else {
			s = null;
		}
		if(s != null){
			for(int i = 0; i < s.length; i++){
				if(!v.contains(s[i])){
					v.add(s[i]);
				}
			}
			QT_FILE_FILTER = new SuffixFileFilter( (String[])v.toArray(new String[v.size()]) );
		}
		
		v.clear();
		try {
			Class c = Class.forName("com.t4l.visual.animation.VisualDSAnimationMember");
			Method m = c.getMethod("getSupportedFileTypes",null);
			s = (String[]) m.invoke(null,null);
		} catch(Throwable t){
		}
		if(s != null){
			for(int i = 0; i < s.length; i++){
				if(!v.contains(s[i])){
					v.add(s[i]);
				}
			}
			DS_FILE_FILTER = new SuffixFileFilter( (String[])v.toArray(new String[v.size()]) );
		}
		
		FILE_FILTER = new CombinedFilenameFilter(GIF_FILE_FILTER,"Animation Files");
		if(QT_FILE_FILTER != null && QTMiddleMan.isQTJavaWorking()){
			FILE_FILTER.addFilter( QT_FILE_FILTER );
		}
		if(DS_FILE_FILTER != null && DSMiddleMan.isDSJavaWorking()){
			FILE_FILTER.addFilter( DS_FILE_FILTER );
		}
		ANIMATION_ENABLED = true;
	}
	/**
	 * Made once per member and reused; repaintQueued already stops a second copy from being
	 * queued.
	 */
	private Runnable getRepaintRunnable(){
		if(repainterRunnable == null){
			repainterRunnable = new Runnable(){
				public void run(){
					if(frame != null){
						frame.repaint(VisualAnimationMember.this);
					}
					repaintQueued = false;
				}
			};
		}
		return(repainterRunnable);
	}
	
	/**
	 * Set true at the end of the static initializer; supportsFile refuses every file while it is
	 * false.
	 */
	public static boolean ANIMATION_ENABLED;
	
	/**
	 * Starts from the roaming embed.media preference, default true, forced on for GIF members; a
	 * stored true wins outright. Otherwise the computed value is written to the embed key, so a
	 * stored false is replaced by the preference on each call.
	 */
	public boolean shouldEmbed(){
		boolean embed =  PreferenceManager.roaming.getBoolean("embed.media", true);
		if(this instanceof VisualGIFAnimationMember){
			embed = true;
		}
		if(getValue("embed") != null){
			boolean b = ((Boolean) getValue("embed")).booleanValue();
			if(b){
				return( true );
			}
		}
		setValue("embed",new Boolean(embed),true);
		return( embed );
	}
	
	/**
	 * shouldEmbed returns a stored true without recomputing, so the next save embeds the media.
	 */
	public void forceEmbedWhenSaving(){
		setValue("embed",Boolean.TRUE,true);
	}

	public Shape getClipping() {
		return( null );
	}

	public void setClipping(Shape shape, boolean includeTransform) { }
	
	/**
	 * Draws the media-type icon 5 device pixels in from the member's top-left, unscaled, and only
	 * when the controls hint is true; unlike paintMember it does not fill in a missing hint.
	 */
	protected void paintBrokenMember(Graphics2D g){
		boolean paintingControls = g.getRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS).equals(VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE);
		if(!paintingControls){
			return;
		}
		BufferedImage bi = getMediaTypeImage();
		if(bi != null){
			Rectangle2D r = getBounds(false, true);			
			AffineTransform originalTransform = g.getTransform();
			AffineTransform nt = new AffineTransform(originalTransform);
			nt.translate(r.getX(),r.getY());
			nt.scale(1.0/originalTransform.getScaleX(), 1.0 / originalTransform.getScaleY());
			
			g.setTransform(nt);
			g.drawImage(bi, 5, 5, null);
			g.setTransform(originalTransform);
		}
	}
	/**
	 * Same lookup as getPreviewImage, but it falls back to a gray placeholder of getWidth by
	 * getHeight, checked out from the pool once and reused after that.
	 */
	protected BufferedImage getBrokenCurrentImage(){
		if(previewImage != null){
			return(previewImage);
		}
		Object previewFile = getValue(PREVIEW_KEY);
		if(previewFile != null){
			previewImage = ImageUtilities.createBufferedImage((java.net.URL)previewFile);
			if(previewImage != null){
				return(previewImage);
			}
		}
		if(brokenImage == null){
			brokenImage = ImageUtilities.checkoutImage(getWidth(), getHeight());
			Graphics2D g = brokenImage.createGraphics();
			g.setColor(Color.gray);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.dispose();
		}
		return(brokenImage);
	}
}
