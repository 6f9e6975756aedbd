/*
 * Scales the alpha of each pixel in the given image in place by amount, leaves the colors alone,
 * and returns that same image. isUsed is false only at exactly 1.
 */
package com.t4l.raster.filters;

import java.awt.image.BufferedImage;
import java.io.Serializable;

/**
 * Multiplies the alpha of every pixel by an amount from 0 to 1.
 */
public class Opacity implements ImageFilter, Serializable {
    float amount;
    
    public Opacity() {
        this(1);
    }
    
    public Opacity(float amount) {
        this.amount = amount;
    }
    
    public float getAmount() {
        return amount;
    }
    
    public void setAmount(float amount) {
        this.amount = amount;
    }
    
    public String getName() {
        return "fxOpacity";
    }
    
    public boolean isUsed() {
        return amount != 1;
    }
    
    public BufferedImage filter(BufferedImage bi) {
        int w = bi.getWidth(), h = bi.getHeight();
        int[] px = bi.getRGB(0, 0, w, h, null, 0, w);
        for (int i = 0; i < px.length; i++) {
            // The unsigned shift reads alpha as 0..255. Example: alpha 200 at amount 0.5 gives
            // 100. Amounts outside 0..1 are clamped to 0..255 on the next line.
            int a = Math.round((px[i] >>> 24) * amount);
            px[i] = (Math.max(0, Math.min(255, a)) << 24) | (px[i] & 0xffffff);
        }
        bi.setRGB(0, 0, w, h, px, 0, w);
        return bi;
    }
    
    public Object clone() {
        return new Opacity(amount);
    }
}
