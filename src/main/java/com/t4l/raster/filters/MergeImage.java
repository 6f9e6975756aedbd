/*
 * Replaces an image's content with a stored picture drawn at a set opacity. The picture is kept in
 * a temporary file through MiscAWT.cache and read back with MiscAWT.uncache in filterSource,
 * getImage and clone, so file is the only reference to it. setFile either adopts a readable file
 * of a supported type or, for other types, converts the file and caches the result. toString
 * writes name, resource and opacity, while fromString reads back only the opacity.
 */
package com.t4l.raster.filters;

import com.t4l.awt.MiscAWT;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.MergeImageEditor;
import com.t4l.wb.VisualMemberConverter;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

/**
 * An image filter that re-draws it's cached image
 * onto the source.
 */
public class MergeImage extends SourceFilter {
    
    /**
     * An alpha of 1 draws the picture fully opaque.
     */
    static float DEFAULT_ALPHA = 1;
    
    File file;
    
    float alpha;
    
    public MergeImage() {
        this(null, DEFAULT_ALPHA);
    }
    
    public MergeImage(BufferedImage src) {
        this(src, DEFAULT_ALPHA);
    }
    
    public MergeImage(BufferedImage src, float alpha) {
        this.alpha = alpha;
        
        // Without a source image, file stays null, and filterSource then leaves the target
        // untouched.
        if (src != null) cache( src );
        else file = null;
    }
    
    String name = null;
    public String getName() {
        if (name != null) return name;
        return "fxMergeImage";
    }
    public void setName(String name) {
        this.name = name;
    }

    transient MergeImageEditor editor;
    
    public ImageFilterEditor getEditor() {
        if (editor == null)
            editor = new MergeImageEditor(this);
        return editor;
    }
    
    public void setEditor(ImageFilterEditor editor) {
        if (editor instanceof MergeImageEditor) {
            this.editor = (MergeImageEditor)editor;
            editor.setImageFilter(this);
        } else {
            this.editor = new MergeImageEditor(this);
        }
    }
    
    public float getAlpha() {
        return alpha;
    }
    
    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }
    
    /**
     * Get the file to get the resource from.
     */
    public File getFile() {
        return file;
    }
    
    /**
     * Set the file to get the resource from.
     */

    public void setFile(File file) {
        String type = MiscIO.getFileType(file, true);
        if (ImageUtilities.supportsReadingFileType(type)) {
            // A supported type that is not a readable regular file is ignored, keeping the
            // previous file.
            if (file.isFile() && file.canRead()) {
                this.file = file;
            }
        } else {
            // it's not a normal format,
            // check if it's something else that we can
            // try to cache
            BufferedImage b = VisualMemberConverter.getBufferedImage(file);
            if (b == null) {
                throw new IllegalArgumentException("Unknown file format");
            }
            setImage(b);
        }
    }
    
    public void filterSource(BufferedImage bi) {
        // Every call reloads the picture from file; if loading fails, image stays null and bi is
        // left unchanged.
        if (file == null) return;
        
        BufferedImage image = null;
        
        // load the image from its cache file
        try {
            image = MiscAWT.uncache(image, file, null);
            
        } catch (Exception e) {
        }
        
        if (image != null) {
            Graphics2D g = bi.createGraphics();
            // Clearing to transparent first discards bi's old content, so with alpha 0.5 the
            // result is the picture at half opacity over nothing.
            g.setComposite(AlphaComposite.Clear);
            g.fillRect(0,0,bi.getWidth(), bi.getHeight());
            g.setComposite(AlphaComposite.SrcOver);
            
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha) );
            g.drawImage(image, 0,0, bi.getWidth(), bi.getHeight(), null);
            g.dispose();
            
            image.flush();
        }
    }
    

    public Object clone() {
        BufferedImage image = null;
        if (file != null) {
            try {
                image = MiscAWT.uncache(image, file, null);
            } catch (IOException e) {
            }
        }
        // The constructor caches the loaded picture into a new temporary file, so the clone does
        // not share this filter's file; if loading failed, the clone has no file.
        MergeImage clone = new MergeImage(image, alpha);
        clone.setName(name);
        clone.setFrame(frame);
        return clone;
    }
    
    private void cache(BufferedImage image) {
        try {
            // file is assigned before the image is written, so a failure while writing leaves file
            // pointing at the new path.
            file = FileManager.createTempFile(file != null ? file.hashCode() : -1, null, "img", "img", true);
            MiscAWT.cache(image, file);
        } catch (Exception e) {
        }
    }
    
    /**
     * Set the image to merge.
     * It is stored in a temporary file.
     */
    public void setImage(BufferedImage image) {
        cache(image);
    }
    
    
    /**
     * Get the buffered image.
     */
    public BufferedImage getImage() {
        if (file == null) return null;

        BufferedImage image = null;
        try {
            // Each call decodes a fresh image from the file; read errors return null.
            return MiscAWT.uncache(image, file, null);
        } catch (IOException e) {
            return null;
        }
    }
    
    
    public String toString() {
        // The resource is empty when no file is set.
        File f = getFile();
        return "name=\"" + getName() + "\" resource=\"" + (f != null ? f.getAbsolutePath() : "") + "\" opacity=" + getAlpha();
    }
    
    public void fromString(String string) {
        try {
            Hashtable hash = MiscIO.readTable(string);
            // Only opacity is read from the table; a value that is not a number leaves alpha as it
            // was.
            alpha = Float.parseFloat((String)hash.get("opacity"));
        } catch (NumberFormatException e) {
        }
    }
    
}
