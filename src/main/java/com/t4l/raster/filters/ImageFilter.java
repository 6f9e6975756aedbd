package com.t4l.raster.filters;

import java.awt.image.BufferedImage;

/**
 * A filter that changes the pixels of an image.
 */
public interface ImageFilter extends Cloneable {
    
    /**
     * The document value that holds the filter applied to every member of a document.
     */
    public static final String IMAGEFILTER_GLOBAL_KEY = "imagefilter.global";
    
    /**
     * Filters the image, in place where the filter can; returns the filtered image, which may
     * be a new image.
     */
    public BufferedImage filter(BufferedImage bi);
    
    /**
     * Whether this filter changes anything.
     */
    public boolean isUsed();
    
    /**
     * The key of this filter's name in the string table.
     */
    public String getName();
    
    /**
     * Made public so a filter can be copied without Object.clone's protected access or
     * CloneNotSupportedException.
     */
    public Object clone();
}
