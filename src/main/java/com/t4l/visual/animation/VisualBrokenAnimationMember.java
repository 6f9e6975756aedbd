/*
 * Stands in for an animation member whose media cannot be played, keeping the member's saved state
 * while showing a warning icon and a broken image in place of video. It is built either as a copy
 * of another animation member or from saved keys, and in the saved-keys case the original file is
 * set from a file: URL. Playback calls do nothing, and time, length, frame and audio queries all
 * report zero or null. The controls image has no clickable areas, and serialization writes only
 * the superclass data.
 */
package com.t4l.visual.animation;

import com.t4l.Cancellable;
import com.t4l.audio.AudioTrack;
import com.t4l.awt.Repaintable;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFile;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.xml.XMLTag;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.Hashtable;

public class VisualBrokenAnimationMember extends VisualAnimationMember {
    transient BufferedImage alertImage;

    /**
     * Always throws IllegalArgumentException, so a broken member can never be opened straight from
     * a media file.
     */
    public VisualBrokenAnimationMember(Repaintable frame, File source,
            Cancellable tracker) {
        super();
        throw new IllegalArgumentException("Cannot create a VisualBrokenAnimationMember this way.");
    }


    /**
     * Takes the repaintable from the other member and then copies the shared member state through
     * assign.
     */
    public VisualBrokenAnimationMember(VisualAnimationMember other) {
        super();
        this.frame = other.getRepaintable();
        assign(other);
    }


    public VisualBrokenAnimationMember(XMLTag tag,
            Hashtable resourceTable,
            TaskDescription td) {
        super();
        if (td != null) {
            td.checkCancellation();
        }
        loadKeys(tag, resourceTable);
        // The lock flag is saved, cleared for the setOriginalFile call and then restored, so the
        // member ends up with the lock state it was loaded with.
        boolean wasLocked = isLocked();
        setLocked(false);
        URL url = (URL) getValue("animation");
        // Only file: URLs are turned into a local File. With any other scheme, the original file
        // stays as loaded from the keys.
        if (url.toString().startsWith("file:")) {
            File file = MiscFile.getFile(url);
            setOriginalFile(file);
        }
        setLocked(wasLocked);
        if (td != null) {
            td.checkCancellation();
        }
    }

    protected VisualBrokenAnimationMember(Hashtable memberKeys,
            TaskDescription td) {
        super(memberKeys);
        if (td != null) {
            td.checkCancellation();
        }
        boolean wasLocked = isLocked();
        setLocked(false);
        URL url = (URL) getValue("animation");
        if (url.toString().startsWith("file:")) {
            File file = MiscFile.getFile(url);
            setOriginalFile(file);
        }
        setLocked(wasLocked);
        if (td != null) {
            td.checkCancellation();
        }
    }

    /**
     * Paints the normal member first and then the broken-member overlay on top of it.
     */
    public void paintMember(float frame, Graphics2D g) {
        super.paintMember(frame, g);
        paintBrokenMember(g);
    }

    /**
     * Playback has nothing to drive, so start, setTime, pause and stop are all empty.
     */
    public void start() {
    }

    public void setTime(int time) {
    }

    public void pause() {
    }

    public void stop() {
    }

    @Override
    public int getCurrentTime() {
        return 0;
    }

    /**
     * The warning icon is loaded once from VisualComponent's resources. The field is transient, so
     * after deserialization the icon is loaded again on first use.
     */
    @Override
    public BufferedImage getMediaTypeImage() {
        if (alertImage == null) {
            alertImage = ImageUtilities.createBufferedImage(VisualComponent.class.getResource("resources/iconWarning.png"));
        }
        return alertImage;
    }

    @Override
    public BufferedImage getCurrentImage() {
        return getBrokenCurrentImage();
    }

    public void setFps(int fps) {

    }

    @Override
    public double getLength() {
        return 0;
    }

    @Override
    public boolean isFrameAlphaEnabled(int frame) {
        return false;
    }

    public Rectangle[] paint(Graphics2D g, float frame) {
        return null;
    }

    @Override
    public int getPreferredTimeScale() {
        return 0;
    }

    @Override
    public boolean canAdjustFps() {
        return false;
    }

    @Override
    public int getFrameCount() {
        return 0;
    }

    @Override
    public int getFrameLength(int which, int timescale) {
        return 0;
    }

    /**
     * Copies only the general member state, with false passed to assignMember. There is no
     * media-specific state to carry over.
     */
    public void assign(Object obj) {
        super.assignMember(((VisualMember) obj), false);
    }

    public DocumentNode cloneNode() {
        return new VisualBrokenAnimationMember(this);
    }


    public AudioTrack getAudioTrack(int trackIndex) {
        return null;
    }

    @Override
    public int getAudioTrackCount() {
        return 0;
    }


    @Override
    protected BufferedImage drawControlsImage(int w, int h, boolean paused) {
        // Controls are always drawn disabled and cannot be clicked.
        BufferedImage image = super.drawControlsImage(w, h, false);
        // Clearing the control rectangles leaves no hit areas. The null check lets this run before
        // the superclass has any rectangle list.
        if (controlRects != null) {
            controlRects.clear();
        }
        return image;
    }

    /**
     * Only the superclass data is written, and readObject reads back the same data, so alertImage
     * is rebuilt lazily.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        super.writeObjectData(out);
    }

    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
        super.readObjectData(in);
    }
}
