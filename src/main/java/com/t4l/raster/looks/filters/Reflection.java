/*
 * Mirrors the graphic below itself, with the reflection fading out downward. applyBounds and
 * applyInverseBounds convert between the graphic's height and its height with the reflection, and
 * apply pads the image and writes the mirrored rows into the new strip.
 */
package com.t4l.raster.looks.filters;

import com.t4l.raster.looks.LookRendering;
import com.t4l.raster.looks.LookRenderingInfo;

import java.awt.image.BufferedImage;

/**
 * A mirror image below the graphic: <code>amount</code> (0 to 1) of its height is reflected,
 * starting at <code>opacity</code> and fading to nothing.
 */
public class Reflection {
    double amount, opacity;
    
    public Reflection(double amount, double opacity) {
        // Clamped to 0..1, so the reflection is never taller than the graphic.
        this.amount = Math.max(0, Math.min(1, amount));
        this.opacity = opacity;
    }
    
    int reflectedHeight(int h) {
        return (int) Math.round(h * amount);
    }
    
    public void applyBounds(LookRenderingInfo info) {
        info.grow(0, 0, 0, reflectedHeight(info.getHeight()));
    }
    
    /**
     * The height h of the graphic with its reflection is h + h * amount.
     */
    public void applyInverseBounds(LookRenderingInfo info) {
        int h = info.getHeight();
        // This inverts applyBounds: with amount 0.5, a padded height of 150 gives 100, so the
        // height shrinks by 50.
        int original = (int) Math.round(h / (1 + amount));
        info.grow(0, 0, 0, original - h);
    }
    
    public void apply(LookRendering rendering, boolean overlayOriginalGraphic) {
        BufferedImage src = rendering.getImage(false);
        int w = src.getWidth(), h = src.getHeight();
        int rh = reflectedHeight(h);
        if (rh <= 0) return;
        // The pixels are read before padding, so the mirror copies only the unpadded graphic.
        int[] spx = src.getRGB(0, 0, w, h, null, 0, w);
        
        BufferedImage dst = EffectImages.pad(rendering, 0, 0, 0, rh);
        if (overlayOriginalGraphic) dst.setRGB(0, 0, w, h, spx, 0, w);
        
        int[] row = new int[w];
        for (int y = 0; y < rh; y++) {
            double fade = opacity * (1 - (double) y / rh);
            // The bottom row is mirrored first, just below the graphic.
            int sy = h - 1 - y;
            for (int x = 0; x < w; x++) {
                int p = spx[sy * w + x];
                // Only alpha is scaled, from opacity at y = 0 down toward zero; the color is kept.
                row[x] = ((int) ((p >>> 24) * fade) << 24) | (p & 0xffffff);
            }
            dst.setRGB(0, h + y, w, 1, row, 0, w);
        }
    }
}
