package com.t4l.raster.looks.filters;

import com.t4l.raster.looks.LookRendering;
import com.t4l.raster.looks.LookRenderingInfo;

import java.awt.image.BufferedImage;

/**
 * Fades the graphic out towards its outline, over about <code>width</code> pixels horizontally
 * and <code>height</code> pixels vertically (the larger is used).
 */
public class SoftEdge {
    int width, height;
    
    public SoftEdge(int width, int height) {
        this.width = width;
        this.height = height;
    }
    
    /**
     * The fade happens inside the outline, so the bounds don't change.
     */
    public void applyBounds(LookRenderingInfo info) {
    }
    
    public void apply(LookRendering rendering) {
        // A single radius, the larger of the two, is used. A zero or negative radius leaves the
        // image untouched.
        int radius = Math.max(width, height);
        if (radius <= 0) return;
        BufferedImage bi = rendering.getImage(true);
        int w = bi.getWidth(), h = bi.getHeight();
        int[] b = EffectImages.blurredAlpha(bi, radius);
        int[] px = bi.getRGB(0, 0, w, h, null, 0, w);
        for (int i = 0; i < px.length; i++) {
            // the blurred alpha is about half at the outline and full well inside it
            int f = Math.max(0, Math.min(255, (b[i] - 128) * 2));
            int a = (px[i] >>> 24) * f / 255;
            px[i] = (a << 24) | (px[i] & 0xffffff);
        }
        bi.setRGB(0, 0, w, h, px, 0, w);
    }
}
