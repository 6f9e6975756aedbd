/*
 * Adds a colored halo around an ARGB graphic. applyBounds and applyInverseBounds grow or shrink
 * the geometry by size plus blur on every side. apply renders into a padded image with that same
 * margin: the graphic's alpha is spread by size, blurred and tinted with the color. The graphic
 * itself can then be drawn back on top.
 */
package com.t4l.raster.looks.filters;

import com.t4l.image.ImageUtilities;
import com.t4l.raster.looks.LookRendering;
import com.t4l.raster.looks.LookRenderingInfo;

import java.awt.Color;
import java.awt.image.BufferedImage;

/**
 * A soft halo of a color around the graphic's outline: the outline is spread by
 * <code>size</code> pixels and blurred by <code>blur</code> pixels.
 */
public class Glow {
    int size, blur;
    Color color;
    
    public Glow(int size, int blur, Color color) {
        // Negative values are clamped to 0, so the padding is never negative.
        this.size = Math.max(0, size);
        this.blur = Math.max(0, blur);
        this.color = color;
    }
    
    int padding() {
        return size + blur;
    }
    
    public void applyBounds(LookRenderingInfo info) {
        int p = padding();
        info.grow(p, p, p, p);
    }
    
    public void applyInverseBounds(LookRenderingInfo info) {
        int p = padding();
        info.grow(-p, -p, -p, -p);
    }
    
    public void apply(LookRendering rendering, boolean overlayOriginalGraphic) {
        int p = padding();
        // With no padding nothing is drawn, matching applyBounds growing by zero.
        if (p == 0) return;
        BufferedImage src = rendering.getImage(false);
        int w = src.getWidth(), h = src.getHeight();
        // The graphic is copied into a pooled image first, because pad replaces the rendering's
        // image with the blank padded one.
        BufferedImage original = ImageUtilities.checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB, true);
        EffectImages.draw(original, src, 0, 0);
        
        BufferedImage dst = EffectImages.pad(rendering, p, p, p, p);
        int dw = dst.getWidth(), dh = dst.getHeight();
        int[] a = new int[dw * dh];
        int[] sa = EffectImages.alpha(original);
        for (int y = 0; y < h; y++)
            System.arraycopy(sa, y * w, a, (y + p) * dw + p, w);
        
        // spread: the largest alpha within size pixels (one pass each way)
        if (size > 0) {
            // This is a square neighbourhood maximum: a horizontal pass into t, then a vertical
            // pass back into a. With size 2, one opaque pixel becomes a 5x5 block.
            int[] t = new int[a.length];
            for (int y = 0; y < dh; y++)
                for (int x = 0; x < dw; x++) {
                    int m = 0;
                    for (int i = Math.max(0, x - size); i <= Math.min(dw - 1, x + size); i++) m = Math.max(m, a[y * dw + i]);
                    t[y * dw + x] = m;
                }
            for (int y = 0; y < dh; y++)
                for (int x = 0; x < dw; x++) {
                    int m = 0;
                    for (int i = Math.max(0, y - size); i <= Math.min(dh - 1, y + size); i++) m = Math.max(m, t[i * dw + x]);
                    a[y * dw + x] = m;
                }
        }
        // The radius is half of blur, with three box passes. A blur of 1 gives radius 0, so there
        // is no softening.
        a = EffectImages.blur(a, dw, dh, blur / 2);
        
        int rgb = color.getRGB() & 0xffffff;
        int ca = color.getAlpha();
        int[] px = new int[a.length];
        // Every pixel gets the color's RGB, with alpha equal to the spread alpha scaled by the
        // color's alpha. For example, 255 with a color alpha of 128 gives 128.
        for (int i = 0; i < a.length; i++) px[i] = ((a[i] * ca / 255) << 24) | rgb;
        dst.setRGB(0, 0, dw, dh, px, 0, dw);
        
        if (overlayOriginalGraphic) EffectImages.draw(dst, original, p, p);
        ImageUtilities.checkinImage(original);
    }
}
