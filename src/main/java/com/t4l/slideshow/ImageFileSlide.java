/*
 * Presents one image file as a slide, loading its pixels on demand and returning them to a shared
 * image pool. Here "cached" means not held in memory. uncache loads the image and records its
 * size, cache flushes the image and checks it back in, and the recorded size lets width and height
 * be answered after release. Files the image utilities can't read directly are rendered through
 * the visual-package toolkit, which also supplies the slide's audio entry.
 */
package com.t4l.slideshow;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.UnsupportedFileException;
import com.t4l.util.Strings;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualPackageImageToolkit;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

public class ImageFileSlide implements Slide {
    File file;
    Dimension bounds;
    BufferedImage bi;
    
    AudioEntry audioEntry;

    public String getName() { return Strings.GetLocalizedFilename(file); }
    
    /**
     * Throws UnsupportedFileException for files neither reader accepts; bounds stays 0 by 0 until
     * the first load.
     */
    public ImageFileSlide(File file) {
        if(!ImageUtilities.accepts(file) && !VisualPackageImageToolkit.accepts(file))
            throw new UnsupportedFileException();
        this.file = file;
        bounds = new Dimension();
    }
    
    public void cache() {
        if(bi == null)
            return;            
        bi.flush();
        ImageUtilities.checkinImage(bi);
        bi = null;
    }
    public long getSlideHashCode() {
        // Adds the modification time to the path's hash, so editing or moving the file changes the
        // value.
        return file.lastModified() + file.getAbsolutePath().hashCode(); 
    }
    public boolean isCached() { return bi == null; }
    public void uncache() {
        if(bi != null) 
            return;

        try {
            if(ImageUtilities.accepts(file)) {
                bi = ImageUtilities.createBufferedImage(file);
            }
            else {
                VisualPackageImageToolkit v = new VisualPackageImageToolkit();
                bi = ImageUtilities.createBufferedImage(v.createImage(file, null));
                
                // The audio is taken from the last document root.
                Object o = v.getLastDocumentRoot();
                
                if(o instanceof VisualComponent) {
                    Object ae = ((VisualComponent)o).getValue(AudioUtilities.KEY_AUDIO);
                    // Audio is set only for visual-package files whose document root is a
                    // VisualComponent; otherwise any earlier value is kept.
                    audioEntry = (AudioEntry)ae; 
                }
            } 
            bounds = new Dimension(bi.getWidth(), bi.getHeight());
        } catch(IOException e) {
            // A read failure is rethrown as an unchecked NullPointerException that carries the
            // IOException as its cause, and bi stays null.
            NullPointerException e2 = new NullPointerException();
            e2.initCause(e);
            throw e2;
        }
        // A load that yields no image also throws, so a normal return means bi is set.
        if(bi == null)
            throw new NullPointerException();
    }

    public int getHeight() {
        if(bi != null)
            return bi.getHeight();
        // After cache, this returns the size recorded at the last load, or 0 if the image was
        // never loaded.
        return bounds.height;
    }
    public int getWidth() {
        if(bi != null)
            return bi.getWidth();
        return bounds.width;
    }

    public void paint(Graphics g, boolean topleft) { 
        boolean wasCached = isCached();
        uncache();
        g.drawImage(bi, 0, 0, null);
        // A slide that was not yet in memory is released again after painting, so this call leaves
        // its memory state as before.
        if(wasCached) {
            ErrorManager.printOnce("An ImageFileSlide was asked to paint without first uncaching.  This is not recommended.");
            cache();
        }
    }
    public AudioEntry getAudioEntry() { return audioEntry; }
}
