package com.t4l.raster.filters;

/**
 * Small helpers for working on pixel values.
 */
public class PixelUtils {
    
    /**
     * Limits v to the range min..max.
     */
    public static int clamp(int v, int min, int max) {
        // The result is only in range when min <= max; otherwise it returns min or max.
        return v < min ? min : (v > max ? max : v);
    }
}
