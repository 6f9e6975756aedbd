package com.t4l.raster.filters;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.Serializable;

/**
 * Makes the pixels close to a key color transparent. The range (0 to 1) is how far, as a part
 * of the largest possible color distance, a pixel may be from the key and still be removed.
 */
public class Chromakey implements ImageFilter, Serializable {
    Color color;
    float range;
    
    public Chromakey() {
        this(Color.green, .1f);
    }
    
    public Chromakey(Color color, float range) {
        this.color = color;
        this.range = range;
    }
    
    public Color getColor() {
        return color;
    }
    
    public void setColor(Color color) {
        this.color = color;
    }
    
    public float getRange() {
        return range;
    }
    
    public void setRange(float range) {
        this.range = range;
    }
    
    /**
     * Copies the key color and range of the first Chromakey among the root filters (the
     * document's) into every Chromakey among the given filters.
     */
    public static void replaceChromaValues(ImageFilter[] rootFilters, ImageFilter[] filters) {
        if (rootFilters == null || filters == null) return;
        Chromakey root = null;
        // Only the first Chromakey among the root filters counts.
        for (int i = 0; i < rootFilters.length && root == null; i++) {
            if (rootFilters[i] instanceof Chromakey) root = (Chromakey) rootFilters[i];
        }
        if (root == null) return;
        for (int i = 0; i < filters.length; i++) {
            // The root is skipped when it also appears among the filters.
            if (filters[i] instanceof Chromakey && filters[i] != root) {
                ((Chromakey) filters[i]).setColor(root.getColor());
                ((Chromakey) filters[i]).setRange(root.getRange());
            }
        }
    }
    
    public String getName() {
        return "fxChromakey";
    }
    
    public boolean isUsed() {
        // Any key color counts as used, even at range 0, since a pixel exactly matching the key is
        // still removed.
        return color != null;
    }
    
    public BufferedImage filter(BufferedImage bi) {
        if (color == null) return bi;
        int w = bi.getWidth(), h = bi.getHeight();
        int[] px = bi.getRGB(0, 0, w, h, null, 0, w);
        // The largest RGB distance is sqrt(3 * 255 * 255), about 441.7, so a range of .1 removes
        // pixels within about 44 of the key.
        double max = Math.sqrt(3 * 255 * 255) * range;
        int kr = color.getRed(), kg = color.getGreen(), kb = color.getBlue();
        for (int i = 0; i < px.length; i++) {
            // Only red, green and blue are compared; the pixel's alpha plays no part.
            int dr = ((px[i] >> 16) & 0xff) - kr;
            int dg = ((px[i] >> 8) & 0xff) - kg;
            int db = (px[i] & 0xff) - kb;
            // A removed pixel becomes 0, which is transparent only when the image has alpha.
            if (Math.sqrt(dr * dr + dg * dg + db * db) <= max) px[i] = 0;
        }
        bi.setRGB(0, 0, w, h, px, 0, w);
        return bi;
    }
    
    public Object clone() {
        return new Chromakey(color, range);
    }
}
