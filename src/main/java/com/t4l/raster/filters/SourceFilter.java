package com.t4l.raster.filters;

import com.t4l.raster.filters.editors.ImageFilterEditor;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.Serializable;

/**
 * A filter that works on the source image itself (filterSource changes the pixels in place).
 * It may have an editor, and it can be limited to one frame of an animation.
 */
public abstract class SourceFilter implements ImageFilter, Serializable {
    
    /**
     * Held while a filter's settings are changed for a moment (see previewFilter).
     */
    protected transient Object syncLock = new Object();
    
    /**
     * The frame this filter belongs to, or -1 for every frame.
     */
    protected int frame = -1;
    
    public abstract void filterSource(BufferedImage bi);
    
    public abstract ImageFilterEditor getEditor();
    
    public abstract void setEditor(ImageFilterEditor editor);
    
    public BufferedImage filter(BufferedImage bi) {
        // Runs under the same lock that is held while settings change for a moment, so a run does
        // not overlap that work.
        synchronized (getSyncLock()) {
            filterSource(bi);
        }
        return bi;
    }
    
    /**
     * Filters a preview of the image shown at the given magnification; the default filters the
     * preview as it is.
     */
    public boolean previewFilter(BufferedImage bi, BufferedImage preview, Rectangle2D rect, double magnification) {
        // The default ignores bi, rect and magnification and changes the preview in place.
        filter(preview);
        return true;
    }
    
    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
        in.defaultReadObject();
        // The lock is transient, so it is null after deserialization and has to be made again.
        syncLock = new Object();
    }
    
    private Object getSyncLock() {
        // Falls back to a new lock if the transient field is still null.
        if (syncLock == null) syncLock = new Object();
        return syncLock;
    }
    
    public boolean isUsed() {
        return true;
    }
    
    public int getFrame() {
        return frame;
    }
    
    public void setFrame(int frame) {
        this.frame = frame;
    }
    
    public Object clone() {
        try {
            SourceFilter f = (SourceFilter) super.clone();
            // super.clone copies the field reference, so without this the copy would share its
            // lock with the original.
            f.syncLock = new Object();
            return f;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
    
    public String toString() {
        return getName();
    }
}
