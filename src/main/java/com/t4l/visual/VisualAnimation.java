/*
 * Loads an animated GIF into one VisualImage member per frame, along with per-frame delays in
 * milliseconds, a loop count and the logical screen size. Playback works through a shared frame
 * index ctr. AnimatorThread is handed to BackgroundRunnableScheduler and advances ctr once enough
 * delay has built up, and paintMember draws whichever frame ctr points at. start, stop and pause
 * control that scheduling and pass the same call down to any nested VisualAnimation members.
 * Persistence takes two forms: a hand-ordered Java serialization, and XML output that stores
 * either the original GIF or a GIF re-encoded from the frames in memory.
 */
package com.t4l.visual;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.action.BackgroundRunnableScheduler;
import com.t4l.animation.Animation;
import com.t4l.audio.AudioTrack;
import com.t4l.awt.ColorReducer;
import com.t4l.awt.Repaintable;
import com.t4l.gif.Gif;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFile;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.tree.DocumentNode;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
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

import lombok.SneakyThrows;

public class VisualAnimation extends VisualMember implements Animation,Serializable{
  /**
   * Sentinel loop count: extractGIFImages maps a GIF loop count of 0 to this value, and
   * addFramesResource maps it back to 0 when re-encoding; AnimatorThread never stops playback
   * while loops holds it.
   */
  public static final int LOOP_FOREVER = -45;
  /**
   * The write order must match readObject exactly: version, superclass data, members, delays,
   * width, height, original file, modification time, loops; transient playback state is never
   * written.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    out.writeFloat(VisualAnimation.version);
    super.writeObjectData(out);
    out.writeObject(members);
    out.writeObject(delays);
    out.writeInt(imageWidth);
    out.writeInt(imageHeight);
    out.writeObject(originalFile);
    out.writeLong(originalFileModificationTime);
    out.writeInt(loops);
  }
  /**
   * Written first by writeObject; readObject reads this float and discards it.
   */
  private static final float version = 1.0F;
  /**
   * Because the class handles its own deserialization, field initializers do not run, so runnable
   * is null and threaddelay is 0 afterwards; start() and stop() recreate or default these values.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
  		in.readFloat();
    super.readObjectData(in);
    members = (Vector)in.readObject();
    delays = (int[])in.readObject();
    imageWidth = in.readInt();
    imageHeight = in.readInt();
    originalFile = (File)in.readObject();
    originalFileModificationTime = in.readLong();
    loops = in.readInt();
  }
/**
 * Frames in display order; extractGIFImages fills it with VisualImage objects, but addMember
 * accepts any VisualMember.
 */
Vector members;
	/**
	 * Display time of each frame in milliseconds, indexed the same way as members.
	 */
	int[] delays;
	transient boolean running = true;
	int loops = 1;
	private int imageWidth;
	private int imageHeight;
  transient Thread animator;
  /**
   * The single runnable given to the scheduler; stop and pause pass this same instance to
   * stopRunnable.
   */
  transient AnimatorThread runnable = new AnimatorThread();
  File originalFile;
  long originalFileModificationTime;
  Repaintable frame;
  transient int ctr = 0;
  /**
   * Milliseconds built up toward delays[ctr], growing by threaddelay on each scheduler call.
   */
  transient int threadctr = 0;
  transient int finishedLoops = 0;
  /**
   * Scheduler period in milliseconds, and also the amount AnimatorThread adds to threadctr on each
   * call.
   */
  transient int threaddelay = 50;
  public static final String IMAGE_BOUNDS_KEY = "bounds";
  public static final String CROPPING_BOUNDS_KEY = "cropping bounds";
  public VisualAnimation(){
    super();
    members = new Vector();
  }
  /**
   * Stores the file's modification time so outputXML can later tell whether the file changed,
   * decodes the frames, saves each one, then sets the bounds to the GIF's logical size.
   */
  public VisualAnimation(Repaintable frame,File file,com.t4l.Cancellable cancellable){
    super();
    this.frame = frame;
    originalFile = file;
    originalFileModificationTime = file.lastModified();
    extractGIFImages(file,cancellable);
    this.save();
    setBounds(new Rectangle2D.Float(0, 0, imageWidth, imageHeight));
  }
  public File[] getAudioFiles(){ return new File[0]; }
  /**
   *Creates a copy of the passed in animation whose frames are clones of the original frames.
   */
  public VisualAnimation(com.t4l.visual.VisualAnimation v){
    super();
    this.frame = v.getRepaintable();
    assign(v);
    VisualMember[] temp = v.getMembers();
    members = new Vector();
    for (int i = 0; i < temp.length; i++)
      members.add(temp[i].cloneNode());
  }
  /**
   * loadKeys must leave a URL under "animation", and only file: URLs are decoded. The lock is
   * cleared during loading and restored afterwards unless a cancellation throws first.
   * Cancellation is checked before loading, after saving and at the end, and extractGIFImages also
   * checks it for each frame.
   */
  public VisualAnimation(StaxDocumentReader docReader, Hashtable resources,Cancellable cancellable) {
    super();
    if (cancellable != null && cancellable.isCancelled()){ throw new UserCancelledException(); }
    loadKeys(docReader, resources);
    boolean wasLocked = isLocked();
    setLocked(false);
    URL url = (URL) getValue("animation");
    if (url.toString().startsWith("file:")) {
      File file = MiscFile.getFile(url);

      originalFile = file;
      originalFileModificationTime = file.lastModified();
      extractGIFImages(file,cancellable);
      save();
      if (cancellable != null && cancellable.isCancelled()){ throw new UserCancelledException(); }
      save();
      setLocked(wasLocked);
      if (cancellable != null && cancellable.isCancelled()){ throw new UserCancelledException(); }
    }
    else {
      throw new RuntimeException(
        "I couldn't read an image file.  It's possible that the machine this file was written on supports file formats that this machine doesn't support.  See the help files for more details.");
    }
  }
    @SneakyThrows
    public void outputXML(XMLStreamWriter writer, ResourceManager rm) throws XMLStreamException {
String resourceName = null;
    if (originalFile != null) {
     // The GIF is embedded as a resource only while the file exists and has not been modified
     // since it was loaded; otherwise the frames as opened are written as a new GIF.
     if (originalFile.exists()) { //only an unmodified original file is stored as a resource
      if (originalFile.lastModified() <= originalFileModificationTime) {
       final File theFile = originalFile;

       //Figure out how to refer to the resource from inside the XML
       resourceName =
        rm.addUniqueResource(theFile.getName(),

        new ResourceWriter() {
         public void outputResource(OutputStream out) throws IOException {
          MiscIO.writeFileToOutputStream(theFile, out);
         }

         public boolean isComparable() {
          return true;
         }
        });
      }
     }
    }
    // Reached when there is no original file, the file is gone, or it has changed. For example, a
    // file recorded at time 1000 and modified at 2000 fails the <= test, so the frames in memory
    // are re-encoded instead.
    if (resourceName == null) resourceName = addFramesResource(rm);

    writer.writeStartElement("property");
    writer.writeAttribute("key", "animation");
    writer.writeAttribute("type", "resource");
    writer.writeCharacters(resourceName);
    writer.writeEndElement();
    setValue("animation", null);
    super.outputXML(writer, rm);
   }
   
    /**
     * Follows the StAX constructor step for step, reading its keys from an XMLTag instead.
     */
    public VisualAnimation(XMLTag tag, Hashtable resources,Cancellable cancellable) {
    super();
    if (cancellable != null && cancellable.isCancelled()){ throw new UserCancelledException(); }
    loadKeys(tag, resources);
    boolean wasLocked = isLocked();
    setLocked(false);
    URL url = (URL) getValue("animation");
    if (url.toString().startsWith("file:")) {
      File file = MiscFile.getFile(url);

      originalFile = file;
      originalFileModificationTime = file.lastModified();
      extractGIFImages(file,cancellable);
      save();
      if (cancellable != null && cancellable.isCancelled()){ throw new UserCancelledException(); }
      save();
      setLocked(wasLocked);
      if (cancellable != null && cancellable.isCancelled()){ throw new UserCancelledException(); }
    }
    else {
      throw new RuntimeException(
        "I couldn't read an image file.  It's possible that the machine this file was written on supports file formats that this machine doesn't support.  See the help files for more details.");
    }
  }
  
     /**
      * Makes the same choice of resource as the XMLStreamWriter version, but prints the key and
      * resource elements as raw text at the given indentation.
      */
     @SneakyThrows
     public void outputXML(PrintStream out, String offset, ResourceManager rm) {
   String resourceName = null;
   if (originalFile != null) {
    if (originalFile.exists()) { //only an unmodified original file is stored as a resource
     if (originalFile.lastModified() <= originalFileModificationTime) {
      final File theFile = originalFile;

      //Figure out how to refer to the resource from inside the XML
      resourceName =
       rm.addUniqueResource(theFile.getName(),

       new ResourceWriter() {
        public void outputResource(OutputStream out) throws IOException {
         MiscIO.writeFileToOutputStream(theFile, out);
        }

        public boolean isComparable() {
         return true;
        }
       });
     }
    }
   }
   if (resourceName == null) resourceName = addFramesResource(rm);
   out.println(offset + "<key>animation</key>\n" + offset + "<resource>" +
    resourceName + "</resource>");
   setValue("animation", null);
   super.outputXML(out, offset, rm);
  }
public VisualMember[] getMembers(){
	return (VisualMember[])members.toArray(new VisualMember[members.size()]);
}
public VisualMember getMemberAt(int i){
	return (VisualMember)members.get(i);
}
public File getFile(){
	return originalFile;
}
public Repaintable getRepaintable(){
	return frame;
}
/**
 * Applies the same bounds to every frame and does nothing while locked; each member is cast to
 * VisualImage.
 */
public void setUntransformedBounds(Rectangle2D newBounds){
	if (isLocked()) return;
	for (int i =0;i<members.size();i++){
		((VisualImage)members.get(i)).setBounds(newBounds);
	}
}
/**
 * Members that are not VisualImage objects are skipped.
 */
public void save(){
  for (int i=0;i<members.size();i++){
    if(members.get(i) instanceof VisualImage) ((VisualImage)members.get(i)).save();
  }
}
  /**
   *Assigns this animation all of the values from the passed in animation.
   */
public void assign(Object obj){
  super.assignMember((VisualMember)obj,false);
  if (obj instanceof VisualAnimation){
   VisualAnimation a = (VisualAnimation)obj;
   originalFile = a.originalFile;
   originalFileModificationTime = a.originalFileModificationTime;
   members = a.members;
   imageWidth = a.imageWidth;
   imageHeight = a.imageHeight;
   delays = a.delays;
   loops = a.loops;
  }
}
/**
 * The outline is the first frame's bounds, or null when there are no frames; includeStroke is not
 * used.
 */
public Shape getUntransformedOutline(boolean includeStroke){
	if (members == null || members.size() < 1 || members.get(0) == null) return null;
	return ((VisualMember)members.get(0)).getBounds();
}
/**
 * The even-odd winding rule is set only when an existing path is reused; a newly created
 * GeneralPath keeps Java's default non-zero rule.
 */
public GeneralPath getUntransformedOutline(boolean includeStroke,GeneralPath dest){
  if (dest == null) dest = new GeneralPath();
  else {
    dest.reset();
    dest.setWindingRule(GeneralPath.WIND_EVEN_ODD);
  }
  dest.append(getUntransformedOutline(false),true);
  return dest;
}
  public boolean isPaintCacheable(boolean previewMode){
  return false;
}
  /**
   * The frame argument is passed through to the member but does not choose which frame is drawn;
   * ctr does, and an out-of-range ctr wraps to 0. If the frame was cached before painting, it is
   * cached again afterwards.
   */
  public void paintMember(float frame,java.awt.Graphics2D g){
  if (ctr >= members.size()) ctr =0;
  VisualMember  member = (VisualMember)members.get(ctr);
  boolean wasCached = member.isCached();
  AffineTransform transform = g.getTransform();
  // previewHints are applied only when the horizontal scale exceeds 2.5, e.g. at 300% zoom but not
  // at 200%.
  if (transform.getScaleX() > 2.5){
  	g.setRenderingHints(previewHints);
  }
  member.paintMember(frame,g);
	if (wasCached) member.cache();
}
  /**
   * Caches every frame, which must each be a VisualImage, before caching this member itself.
   */
  public void cache(){
  if (members != null){
    for (int i = 0; i < members.size(); i++){
      ((VisualImage)members.get(i)).cache();
    }
  }
  super.cache();
}
  /**
   * Shifts the x and y of the rectangle returned by getBounds and keeps its size; the frames are
   * not moved one by one.
   */
  public void translateMember(double dx,double dy){
  Rectangle2D bounds = getBounds();
  bounds.setFrame(bounds.getX() + dx,bounds.getY() + dy,bounds.getWidth(),bounds.getHeight());
}
public DocumentNode cloneNode(){
	return new VisualAnimation(this);
}
public String getXMLObjectType(){
	return "animation";
}
public void addMember(VisualMember m){
	members.add(m);
}
public void addMember(int pos,VisualMember m){
	members.add(pos,m);
} 
public void clear(){
	members.clear();
}
  /**
   * A missing file only prints a stack trace, leaving the frames, delays and size as they were.
   */
  public void extractGIFImages(File f,Cancellable cancellable){
  try {
   extractGIFImages(new FileInputStream(f),cancellable);
  }
  catch (FileNotFoundException e){
    e.printStackTrace();
   }
}
  /**
   * Each frame is rendered on top of the previously rendered frame, so every VisualImage holds a
   * complete picture. The width and height are reset to 0 first, so a failure before getSize
   * leaves a 0x0 size, and any decoding exception is printed rather than thrown.
   */
  public void extractGIFImages(InputStream in,Cancellable cancellable){
    imageWidth = 0;
    imageHeight = 0;
    int lastDisposalMode = -100;
    try {
      Gif gif = new Gif(in);
      gif.getGifColorTable();
      loops = gif.getLoopCount();
      if (loops == 0){
        loops = LOOP_FOREVER;
      }
      Dimension size = gif.getSize();
      imageWidth = size.width;
      imageHeight = size.height;
      int count = gif.getFrameCount();
      members = new Vector();
      delays = new int[count];
      BufferedImage lastFrame = null;
      for (int i = 0; i < count; i++) {
        if (cancellable != null && cancellable.isCancelled()){ throw new UserCancelledException(); }
        // GIF delays are in hundredths of a second; for example, 7 becomes 70 ms.
        delays[i] = gif.getFrameAt(i).getDelay() * 10;
        BufferedImage bi = gif.renderFrame(i,lastFrame,false);
        VisualImage vi = new VisualImage(bi);
        members.add(vi);
        lastFrame = bi;
      }
  }
  catch (Exception e){
  	e.printStackTrace();
  	}
  uncache();
  if (cancellable != null && cancellable.isCancelled()){ throw new UserCancelledException(); }
}
  /**
   * Adds the frames, their delays and the loop count as a new GIF resource, for when the original
   * file is gone or has changed since it was opened.
   */
  private String addFramesResource(ResourceManager rm) {
    return rm.addUniqueResource(originalFile != null ? originalFile.getName() : "animation.gif", new ResourceWriter() {
      public void outputResource(OutputStream out) throws IOException {
        BufferedImage[] frames = new BufferedImage[getFrameCount()];
        ColorReducer reducer = new ColorReducer();
        // All frames go into one ColorReducer so that a single palette of at most 255 colours
        // serves the whole GIF.
        for (int i = 0; i < frames.length; i++) reducer.addImage(frames[i] = getBufferedImage(i));
        reducer.reduceTo(255);
        Gif gif = new Gif(reducer.getIndexColorModel(true), getFrameCount());
        gif.setLogicalDisplay(new Dimension(imageWidth, imageHeight), -1);
        gif.setLoopCount(loops == LOOP_FOREVER ? 0 : loops);
        for (int i = 0; i < getFrameCount(); i++) {
          gif.addFrame(frames[i], false);
          // Integer division converts milliseconds back to hundredths, so 75 ms is written as 7
          // and any precision below 10 ms is lost.
          gif.getFrameAt(i).setDelay(delays[i] / 10);
        }
        gif.encode(out);
      }

      public boolean isComparable() {
        return true;
      }
    });
  }
  long lastCall = 0;
  /**
   * A Runnable the scheduler calls, with each call treated as threaddelay ms having passed. With
   * threaddelay 50 and a delay of 120, threadctr goes 0, 50, 100, 150, so the fourth call reaches
   * the delay. That call repaints, advances ctr if the animation is visible, and resets threadctr.
   * Wrapping past the last frame counts one finished loop, and reaching loops calls stop().
   */
  class AnimatorThread implements Runnable {

    public AnimatorThread() {
    }

    public void run() {
     if (frame == null) return;
      if (threadctr >= delays[ctr]) {
        if (VisualAnimation.this.isVisible()) {
          frame.repaint(VisualAnimation.this);

          ctr++;
          if (ctr >= members.size()) {
            ctr = 0;
            finishedLoops++;
          }
          if (loops != LOOP_FOREVER && loops == finishedLoops) stop();
        }
        threadctr = 0;
      }
      else {
        threadctr += threaddelay;
      }
    }
  }
  /**
   * Returns the member object itself, not a rendered image.
   */
  public Object getFrame(int x){
  return members.get(x);
}
  public boolean isFrameAlphaEnabled(int frame){
  return true;
}
public int getFrameCount(){
	return members.size();
}
public int getAudioTrackCount(){ return 0; }
  public AudioTrack getAudioTrack(int index){ return null; }
   /**
    * Frames that are not images are painted at time 0 into a checked-out ARGB image the size of
    * the animation.
    */
   public BufferedImage getBufferedImage(int f){
		if (members.get(f) instanceof VisualImage) {
			return((VisualImage)members.get(f)).getBufferedImage();
		}
		else {
			BufferedImage b = ImageUtilities.checkoutImage(getWidth(), getHeight(),BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = b.createGraphics();
			((VisualMember)members.get(f)).paintMember(0, g);
			g.dispose();
			return b;
		}
	}
	public void uncache(){
		super.uncache();
	}
  /**
   * Converts a millisecond delay to the given time scale, rounding half up: 70 ms at 600 gives 42,
   * and at 30 gives 2.1 + 0.5, which truncates to 2.
   */
  public int getFrameLength(int which,int denominator){
  	return (int)(delays[which] * denominator / (double)getPreferredTimeScale() + .5);
  }
  public int getPreferredTimeScale(){ return 1000; }
  /**
   * Adds up the frame lengths in milliseconds and divides by 1000, so three 70 ms frames give 0.21
   * seconds.
   */
  public double getLength(){
  double total = 0;
  for (int i = 0; i < getFrameCount(); i++) total +=(double)getFrameLength(i,getPreferredTimeScale());
  total /=(double)getPreferredTimeScale();
  return total;
}
  /**
   * Sets every delay to 1000 / i using integer division, so 15 fps gives 66 ms; an i of 0 throws
   * ArithmeticException.
   */
  public void setFps(int i){
  int index = 0;
  while (index < delays.length){
    delays[index] = 1000 / i;
    index++;
  }
}
  /**
   * A fractional frame is truncated to its index. The graphics are shifted so the frame's bounds
   * start at 0,0 and shifted back afterwards, and the returned area is always the whole animation.
   */
  public Rectangle[] paint(Graphics2D g,float frame){
  Rectangle2D frameBounds = ((VisualImage)members.get((int)frame)).getBounds(false,true);
  g.translate(-frameBounds.getX(),-frameBounds.getY());
  ((VisualImage)members.get((int)frame)).paintMember(0,g);
  g.translate(frameBounds.getX(),frameBounds.getY());
  return new Rectangle[]{new Rectangle(0,0,getWidth(),getHeight())};
}
public boolean canAdjustFps(){ return false; }
/**
 * Also passes the repaintable to any nested animations.
 */
public void setRepaintable(Repaintable r){ 
  this.frame =r;
  for (int i = 0; i < members.size(); i++){
   if (members.get(i) instanceof com.t4l.visual.VisualAnimation){
    ((com.t4l.visual.VisualAnimation)members.get(i)).setRepaintable(r);
   }
  }
}
  /**
   * Schedules only when a repaintable is set. finishedLoops is reset so the full loop count plays
   * again, but ctr is kept, so playing again after pause() continues from the current frame.
   */
  public void start(){
  if (frame != null) {
    if (runnable == null) runnable = new AnimatorThread();
    if (threaddelay <= 0) threaddelay = 50;
    BackgroundRunnableScheduler.scheduleTimedRunnable(runnable, threaddelay);
  }
  finishedLoops = 0;
  setRunning(true);
  for (int i = 0; i < members.size(); i++){
   if (members.get(i) instanceof com.t4l.visual.VisualAnimation){
    ((com.t4l.visual.VisualAnimation)members.get(i)).start();
   }
  }
}
  /**
   * ctr and threadctr are reset so the next start() begins at the first frame with an empty delay
   * count.
   */
  public void stop(){
  if (runnable == null)
    runnable = new AnimatorThread();
  BackgroundRunnableScheduler.stopRunnable(runnable);
  ctr = 0; //reset and start from frame 0
  threadctr = 0;
  setRunning(false);
  for (int i = 0; i < members.size(); i++){
   if (members.get(i) instanceof com.t4l.visual.VisualAnimation){
    ((com.t4l.visual.VisualAnimation)members.get(i)).stop();
   }
  }
}
  public void pause(){ //works like a stop but doesnt reset the counters
  BackgroundRunnableScheduler.stopRunnable(runnable);
  setRunning(false);
  for (int i = 0; i < members.size(); i++){
   if (members.get(i) instanceof com.t4l.visual.VisualAnimation){
    ((com.t4l.visual.VisualAnimation)members.get(i)).pause();
   }
  }
}
  public boolean isRunning() {
    return running;
  }

  public void setRunning(boolean running) {
    this.running = running;
  }
    /**
     * The name must end in .gif in any letter case, and Gif.isAnimatedGif must also accept the
     * file.
     */
    public static boolean isSupportedAnimation(File f) {
    if (!f.toString().toLowerCase().endsWith(".gif")) {
      return false;
    }
    if (Gif.isAnimatedGif(f)) {
      return true;
    }
    return false;
  }
  /**
   * Checks the extension only, so a still GIF also passes.
   */
  public static boolean isSupportedAnimation(String name) {
    if (!name.toLowerCase().endsWith(".gif")) {
      return false;
    }
    return true;
  }
}
