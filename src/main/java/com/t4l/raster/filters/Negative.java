/*
 * Inverts the red, green and blue of each pixel in the given image in place and returns that same
 * image. It has no settings, so isUsed is always true and clone makes a new instance.
 */
package com.t4l.raster.filters;

import java.awt.image.BufferedImage;
import java.io.Serializable;

/**
 * Inverts the colors of every pixel; alpha is kept.
 */
public class Negative implements ImageFilter, Serializable {
    
    public String getName() {
        return "fxNegative";
    }
    
    public boolean isUsed() {
        return true;
    }
    
    public BufferedImage filter(BufferedImage bi) {
        int w = bi.getWidth(), h = bi.getHeight();
        int[] px = bi.getRGB(0, 0, w, h, null, 0, w);
        for (int i = 0; i < px.length; i++) {
            // Example: 0x80102030 keeps alpha 0x80 and becomes 0x80EFDFCF.
            px[i] = (px[i] & 0xff000000) | (~px[i] & 0xffffff);
        }
        bi.setRGB(0, 0, w, h, px, 0, w);
        return bi;
    }
    
    public Object clone() {
        return new Negative();
    }
}
