/*
 * Adjusts brightness and contrast by mapping its 0 to 1 settings to -1 to 1 and handing them to a
 * new MultiFilter on every call. With both settings at .5 the filter reports itself unused.
 */
package com.t4l.raster.filters;

import java.awt.image.BufferedImage;
import java.io.Serializable;

/**
 * Brightness and contrast, each from 0 to 1 where .5 changes nothing.
 */
public class BrightnessContrast implements ImageFilter, Serializable {
    float brightness;
    float contrast;
    
    public BrightnessContrast() {
        this(.5f, .5f);
    }
    
    public BrightnessContrast(float brightness, float contrast) {
        this.brightness = brightness;
        this.contrast = contrast;
    }
    
    public float getBrightness() {
        return brightness;
    }
    
    public float getContrast() {
        return contrast;
    }
    
    public String getName() {
        return "fxBrightnessContrast";
    }
    
    public boolean isUsed() {
        // .5 is exact in float, so the default constructor's values compare equal here.
        return brightness != .5f || contrast != .5f;
    }
    
    public BufferedImage filter(BufferedImage bi) {
        // Maps 0..1 to -1..1: brightness .75 becomes .5 and contrast .5 becomes 0, and every other
        // MultiFilter setting is 0.
        return new MultiFilter(0, brightness * 2 - 1, contrast * 2 - 1, 0, 0, 0, 0).filter(bi);
    }
    
    public Object clone() {
        return new BrightnessContrast(brightness, contrast);
    }
}
