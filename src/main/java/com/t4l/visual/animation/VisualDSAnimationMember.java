/*
 * Plays video files through a DSFiltergraph and exposes them as an animation member. loadMovie
 * opens a graph for the original file, records its duration and display size, copies the first
 * frame into currentImage and caches it to a file. It then either keeps the graph for playback or
 * disposes of it at once. start schedules an AnimatorThread on the background scheduler, which
 * requests repaints and loops or stops the movie at its end. stop grabs the frame at time zero
 * before disposing of the graph, so getCurrentImage and paint go on showing a still image until a
 * graph is opened again. The first load failure sets loadFailed, and after that loadMovie does
 * nothing and the broken image is shown.
 */
package com.t4l.visual.animation;

import com.t4l.Cancellable;
import com.t4l.Tech4Learning;
import com.t4l.action.BackgroundRunnableScheduler;
import com.t4l.audio.AudioTrack;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFile;
import com.t4l.io.MiscIO;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;
import com.t4l.xml.XMLTag;

import de.humatic.dsj.DSFiltergraph;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

public class VisualDSAnimationMember extends
        VisualAnimationMember {

    public static final long serialVersionUID = 1945377754037544447L;

    /**
     * Built on the first call to getSupportedFileTypes, and the same array instance is returned on
     * every later call.
     */
    static String[] supported = null;

    /**
     * Lists lowercase file extensions without dots.
     */
    public static String[] getSupportedFileTypes() {
        if (supported == null) {
            Vector s = new Vector();
            s.add("avi");
            s.add("wmv");
            s.add("mp4");
            s.add("mpg");
            s.add("mpeg");
            s.add("flv");
            s.add("asf");
            s.add("divx");
            s.add("dv");
            s.add("3gp");
            supported = (String[]) s
                    .toArray(new String[s.size()]);
        }
        return supported;
    }

    /**
     * A size of -1 means no movie has been loaded yet, and movieGetImage refuses to run while
     * either dimension is still -1.
     */
    private int imageWidth = -1;

    private int imageHeight = -1;

    int frameIndex = 0;

    /**
     * Holds the last frame grabbed. movieGetImage also reuses it as its drawing target, so
     * references handed out earlier see later frames.
     */
    transient BufferedImage currentImage;

    /**
     * The file returned by MiscAWT.cache for the first frame, saved as part of serialization.
     */
    transient File keyframeImageCache;

    /**
     * Null whenever no graph is open: before loading, after a failed load, and after stop.
     */
    transient DSFiltergraph movie;

    transient int time = 0;

    // No length yet. Filled when a movie is loaded.
    int length = 0;

    /**
     * Run repeatedly by the scheduler once start has scheduled it. It does nothing without a
     * repaintable, while hidden or while paused. Otherwise it requests a repaint and checks for
     * the end of the movie. Because stop is synchronized on the same member, calling it inside the
     * block just re-enters the lock already held.
     */
    class AnimatorThread implements Runnable {

        public void run() {
            if (VisualDSAnimationMember.this.frame == null) {
                return;
            }
            if (!isVisible()) {
                // Don't update frames when we're not showing.
                return;
            }
            if (isPaused()) {
                // Don't update frames when this is paused.
                return;
            }
            needToRepaint();
            // The member's lock keeps stop from clearing the movie while it is checked here.
            synchronized (VisualDSAnimationMember.this) {
                if (movie == null) {
                    return;
                }
                // For example, with a duration of 5000 and a time of 5000, a looping member is
                // rewound to 0 and keeps playing, while a non-looping one is stopped.
                if (movie.getTime() >= movie.getDuration()) {
                    if (isLooping()) {
                        movie.setTimeValue(0);
                    } else {
                        stop();
                    }
                }
            }
        }
    }

    /**
     * Transient fields get no initializer on deserialization, so this is null on a restored
     * member, and start creates a new one when it finds null.
     */
    transient AnimatorThread runnable = new AnimatorThread();

    transient long lastCall = 0L;

    /**
     * Any load failure propagates, so no member is created. loadMovie(true) disposes of the graph
     * right after reading its size and first frame, and the bounds then take the movie's display
     * size.
     */
    public VisualDSAnimationMember(Repaintable frame, File source,
            Cancellable tracker) throws Exception {
        super();
        setRepaintable(frame);
        setOriginalFile(source);
        setName(MiscIO.getHumanReadableFileName(source));
        loadMovie(true);
        setBounds(new Rectangle2D.Float(0f, 0f, imageWidth, imageHeight));
    }

    /**
     * The still frame is copied into a new ARGB image so the two members do not share one pixel
     * buffer. No graph is opened here; the copy loads one on demand.
     */
    public VisualDSAnimationMember(VisualDSAnimationMember other) {
        super();
        this.frame = other.getRepaintable();
        assign(other);
        imageWidth = other.imageWidth;
        imageHeight = other.imageHeight;
        length = other.length;
        if (other.currentImage != null) {
            currentImage = new BufferedImage(other.currentImage.getWidth(),
                    other.currentImage.getHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = currentImage.createGraphics();
            g.drawImage(other.currentImage, 0, 0, null);
            g.dispose();
        }
    }

    /**
     * Prefers the local file behind a file: URL, and otherwise falls back to the stored original
     * file if it exists and can be read. With neither, it throws. A load failure propagates to the
     * caller.
     */
    public VisualDSAnimationMember(XMLTag tag,
            Hashtable resourceTable,
            TaskDescription td) throws Exception {
        if (td != null) {
            td.checkCancellation();
        }
        loadKeys(tag, resourceTable);
        boolean wasLocked = isLocked();
        setLocked(false);
        File file = null;
        URL url = (URL) getValue("animation");
        if (url != null && url.toString().startsWith("file:")) {
            file = MiscFile.getFile(url);
        } else {
            File originalFile = getOriginalFile();
            if (originalFile.exists() && originalFile.canRead()) {
                file = originalFile;
            }
        }
        if (file != null) {
            setOriginalFile(file);
            setOriginalFile(file);
            loadMovie(true);
            if (getValue("bounds") == null) {
                // No stored bounds: use the movie's own size.
                Rectangle2D bounds = new Rectangle2D.Double(0.0, 0.0,
                        imageWidth, imageHeight);
                setBounds(bounds);
            }
            setLocked(wasLocked);
            if (td != null) {
                td.checkCancellation();
            }
        } else {
            throw new RuntimeException(
                    "I couldn't read an image file.  It's possible that the machine this file was written "
                            + "on supports file formats that this machine doesn't support.  See the help files for more details.");
        }
    }

    /**
     * Works like the XML constructor, except that a load failure is printed and swallowed. The
     * member is then still built, with loadFailed set and the broken image as its frame.
     */
    public VisualDSAnimationMember(Hashtable memberKeys,
            TaskDescription td) {
        super(memberKeys);
        if (td != null) {
            td.checkCancellation();
        }
        boolean wasLocked = isLocked();
        setLocked(false);
        File file = null;
        URL url = (URL) getValue("animation");
        if (url != null && url.toString().startsWith("file:")) {
            file = MiscFile.getFile(url);
        } else {
            File originalFile = getOriginalFile();
            if (originalFile.exists() && originalFile.canRead()) {
                file = originalFile;
            }
        }
        if (file != null) {
            setOriginalFile(file);
            setOriginalFile(file);
            try {
                loadMovie(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (getValue("bounds") == null) {
                // No stored bounds: use the movie's own size.
                Rectangle2D bounds = new Rectangle2D.Double(0.0, 0.0,
                        imageWidth, imageHeight);
                setBounds(bounds);
            }
            setLocked(wasLocked);
            if (td != null) {
                td.checkCancellation();
            }
        } else {
            throw new RuntimeException(
                    "I couldn't read an image file.  It's possible that the machine this file was written "
                            + "on supports file formats that this machine doesn't support.  See the help files for more details.");
        }
    }

    /**
     * Once true, loadMovie returns at once and getCurrentImage returns the broken image. Neither
     * writeObject nor readObject stores it, so a deserialized member starts at false and tries
     * loading again.
     */
    private boolean loadFailed = false;

    /**
     * The order of steps matters: duration is recorded first, the graph is rewound and paused, and
     * only then are the display size and first frame read. With stopAfterLoad true, stop disposes
     * of the graph and leaves currentImage as a still. With false, the graph stays open for start
     * or setTime. On any exception, the graph reference is dropped, the broken image is shown,
     * loadFailed is set and the exception is rethrown.
     */
    private void loadMovie(boolean stopAfterLoad) throws Exception {
        if (loadFailed) {
            // Nothing more we can do. We're done.
            return;
        }
        try {
            movie = DSFiltergraph.createDSFiltergraph(
                    getOriginalFile().getAbsolutePath(), 2,
                    null);
            length = movie.getDuration();
            movie.setTimeValue(0);
            movie.pause();
            Dimension size = movie.getDisplaySize();
            imageWidth = size.width;
            imageHeight = size.height;
            currentImage = movieGetImage();
            keyframeImageCache = MiscAWT.cache(getUniqueID(), currentImage);
            if (stopAfterLoad) {
                stop();
            }
        } catch (Exception e) {
            movie = null;
            currentImage = getBrokenCurrentImage();
            loadFailed = true;
            throw e;
        }
    }

    /**
     * Throws a NullPointerException when there is no graph or the size is unknown. Otherwise it
     * checks out a buffer of the display size once, redraws the graph, copies its image into that
     * buffer, and returns that same buffer object.
     */
    private BufferedImage movieGetImage() {
        if (movie == null || imageWidth == -1
                || imageHeight == -1) {
            // Can't get a movie image without a movie...
            throw new NullPointerException("Can't get movie image before "
                    + "loading movie.");
        }
        if (currentImage == null) {
            currentImage = ImageUtilities.checkoutImage(
                    imageWidth,
                    imageHeight, BufferedImage.TYPE_INT_ARGB, true);
        }
        movie.redraw();
        Graphics2D g = currentImage.createGraphics();
        g.drawImage(movie.getImage(), 0, 0, null);
        g.dispose();
        return currentImage;
    }

    /**
     * Running stays true while paused, so the member still counts as playing.
     */
    public void pause() {
        setRunning(true);
        setPaused(true);
        if (movie != null) {
            movie.pause();
        }
    }

    public void start() {
        // A paused movie resumes instead of restarting.
        setRunning(true);
        if (movie != null && isPaused()) {
            setPaused(false);
            movie.play();
            return;
        }
        // This is a fresh start from the beginning. The graph is loaded and kept open if needed,
        // rewound to 0, and only played and animated when a repaintable exists. Without one, the
        // movie is just loaded and rewound.
        setPaused(false);
        frameIndex = 0;
        if (movie == null) {
            try {
                loadMovie(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (movie != null) {
            movie.setTimeValue(0);
            if (frame != null) {
                if (runnable == null) {
                    runnable = new AnimatorThread();
                }
                // The animator is scheduled with 25 as its interval before play begins.
                BackgroundRunnableScheduler.scheduleTimedRunnable(runnable, 25);
                movie.play();
            }
        }
    }

    /**
     * The frame at time 0 must be grabbed before dispose, because movieGetImage needs a live
     * graph. After stop, the member shows the first frame as a still until a new graph is loaded.
     */
    public synchronized void stop() {
        setRunning(false);
        if (runnable != null) {
            BackgroundRunnableScheduler.stopRunnable(runnable);
        }
        if (movie != null) {
            movie.pause();
            movie.setTimeValue(0);
            currentImage = movieGetImage();
            movie.stop();
            movie.dispose();
            movie = null;
        }
    }

    /**
     * Copies the general member state for any member, but the original file and size only from
     * another member of this class. The duration is copied by the copy constructor, not here.
     */
    public void assign(Object obj) {
        super.assignMember(((VisualMember) obj), false);
        if (obj instanceof VisualDSAnimationMember) {
            VisualDSAnimationMember other = (VisualDSAnimationMember) obj;
            setOriginalFile(other.getOriginalFile());
            imageWidth = other.imageWidth;
            imageHeight = other.imageHeight;
        }
    }

    public DocumentNode cloneNode() {
        return new VisualDSAnimationMember(this);
    }


    public AudioTrack getAudioTrack(int trackIndex) {
        return null;
    }

    @Override
    public int getAudioTrackCount() {
        return 0;
    }

    /**
     * Frame count and frame length are not known frame by frame, so both report -1.
     */
    @Override
    public int getFrameCount() {
        return -1;
    }

    @Override
    public int getFrameLength(int which, int timescale) {
        return -1;
    }

    @Override
    public double getLength() {
        return length;
    }

    /**
     * A time scale of 1000, matching paint, which passes its frame value straight to setTimeValue.
     */
    @Override
    public int getPreferredTimeScale() {
        return 1000;
    }

    @Override
    public boolean isFrameAlphaEnabled(int frame) {
        return true;
    }

    /**
     * For example, a frame value of 1234.7 seeks an open graph to 1234. The graphics are shifted
     * by the negative bounds origin for drawing and shifted back afterwards, leaving the transform
     * as it was. The returned rectangle covers the member's full size at the origin, and null
     * comes back when there is nothing to draw or an exception occurs.
     */
    public Rectangle[] paint(Graphics2D g, float frame) {
        if (movie == null && currentImage == null) {
            return null;
        }
        try {
            if (movie != null) {
                movie.setTimeValue((int) frame);
            }
            BufferedImage bi = getCurrentImage();
            if (bi == null) {
                return null;
            }
            Rectangle2D bounds = getBounds(false, true);
            g.translate(-bounds.getX(), -bounds.getY());
            drawImage(g, bi, bounds, null);
            g.translate(bounds.getX(), bounds.getY());
            return new Rectangle[]{(new Rectangle(0, 0, getWidth(),
                getHeight()))};
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean canAdjustFps() {
        return false;
    }

    public void setFps(int fps) {
    }

    transient int lastIndex = -1;

    /**
     * Written first in the serialized stream. readObject reads it and discards the value.
     */
    private static final float version = 1.1f;

    BufferedImage mtImage;

    /**
     * With a still frame and no graph open, the still is returned without loading. After a failed
     * load, the broken image is returned. Otherwise a missing graph is loaded and disposed again,
     * or an open graph has its current frame grabbed.
     */
    @Override
    public BufferedImage getCurrentImage() {
        if (currentImage != null && movie == null) {
            return currentImage;
        }
        if (loadFailed) {
            return getBrokenCurrentImage();
        }
        try {
            if (movie == null) {
                loadMovie(true);
            } else {
                currentImage = movieGetImage();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currentImage;
    }

    /**
     * readObject reads the fields back in exactly this order: version, superclass data, width,
     * height, original file and cache file.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeFloat(version);
        super.writeObjectData(out);
        out.writeInt(imageWidth);
        out.writeInt(imageHeight);
        out.writeObject(getOriginalFile());
        out.writeObject(keyframeImageCache);
    }

    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
        in.readFloat();
        super.readObjectData(in);
        imageWidth = in.readInt();
        imageHeight = in.readInt();
        setOriginalFile((File) in.readObject());
        keyframeImageCache = (File) in.readObject();
        // Reopening the movie after deserialization is best effort. A failure leaves loadFailed
        // set and the broken image in currentImage.
        try{
        loadMovie(true);
        }catch(Exception e){
            
        }
    }

    /**
     * Reports the graph's time, or 0 when no graph is open or the query throws.
     */
    public int getCurrentTime() {
        if (movie == null) {
            return 0;
        }
        try {
            return movie.getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Opens a graph kept for playback if needed, then clamps the time into the range zero to
     * duration: with a duration of 8000, 9000 becomes 8000 and -5 becomes 0. Any exception,
     * including one from a graph that could not be loaded, is ignored and the time is left as it
     * was.
     */
    public void setTime(int time) {
        if (movie == null) {
            try {
                loadMovie(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            if (time < 0) {
                time = 0;
            }
            if (time > movie.getDuration()) {
                time = movie.getDuration();
            }
            movie.setTimeValue(time);
            needToRepaint();
        } catch (Exception e) {
        }
    }

    /**
     * The media-type icon is loaded once from the application's image resources and then cached in
     * mtImage.
     */
    @Override
    public BufferedImage getMediaTypeImage() {
        if (mtImage == null) {
            mtImage = Tech4Learning
                    .getImage("visual/animation/resources/ds_resource.png");
        }
        return mtImage;
    }
}
