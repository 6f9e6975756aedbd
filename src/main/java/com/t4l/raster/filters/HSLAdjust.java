/*
 * Shifts hue, saturation and lightness by passing its values unchanged to a new MultiFilter on
 * every call, with sharpen, brightness, contrast and sepia left at 0.
 */
package com.t4l.raster.filters;

import java.awt.image.BufferedImage;
import java.io.Serializable;

/**
 * Hue, saturation and lightness shifts, each from -1 to 1 where 0 changes nothing.
 */
public class HSLAdjust implements ImageFilter, Serializable {
    float hue, sat, lig;
    
    public HSLAdjust() {
        this(0, 0, 0);
    }
    
    public HSLAdjust(float hue, float sat, float lig) {
        this.hue = hue;
        this.sat = sat;
        this.lig = lig;
    }
    
    public float getHue() {
        return hue;
    }
    
    public float getSat() {
        return sat;
    }
    
    public float getLig() {
        return lig;
    }
    
    public String getName() {
        return "fxHSLAdjust";
    }
    
    public boolean isUsed() {
        // Any non-zero value marks the filter as used; when all three are 0, MultiFilter would
        // also return the image untouched.
        return hue != 0 || sat != 0 || lig != 0;
    }
    
    public BufferedImage filter(BufferedImage bi) {
        // The arguments are sharpen, brightness, contrast, hue, saturate, sepia and lightness in
        // that order, so lig goes last and sepia stays 0.
        return new MultiFilter(0, 0, 0, hue, sat, 0, lig).filter(bi);
    }
    
    public Object clone() {
        return new HSLAdjust(hue, sat, lig);
    }
}
