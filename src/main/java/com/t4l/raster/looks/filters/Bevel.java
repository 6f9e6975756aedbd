package com.t4l.raster.looks.filters;

import com.t4l.raster.looks.LookRendering;
import com.t4l.raster.looks.LookRenderingInfo;

import java.awt.image.BufferedImage;

/**
 * A raised edge: within <code>distance</code> pixels of the outline the graphic is lit from
 * <code>angle</code> (radians), lighter on the side facing the light and darker on the other.
 */
public class Bevel {
    public double angle = Math.PI / 4;
    public double distance = 5;
    
    /**
     * The bevel is drawn inside the outline, so the bounds don't change.
     */
    public void applyBounds(LookRenderingInfo info) {
    }
    
    public void apply(LookRendering rendering) {
        int d = (int) Math.round(distance);
        if (d <= 0) return;
        BufferedImage bi = rendering.getImage(true);
        int w = bi.getWidth(), h = bi.getHeight();
        // The blurred alpha acts as a height map, rising from 0 outside the graphic to 255 deep
        // inside.
        int[] height = EffectImages.blurredAlpha(bi, d);
        int[] px = bi.getRGB(0, 0, w, h, null, 0, w);
        // light comes from the angle: screen y grows downwards
        double lx = -Math.cos(angle), ly = -Math.sin(angle);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                int a = px[i] >>> 24;
                if (a == 0) continue;
                // the slope of the blurred alpha; flat (0) away from the edge
                double gx = (height[y * w + Math.min(w - 1, x + 1)] - height[y * w + Math.max(0, x - 1)]) / 510.0;
                double gy = (height[Math.min(h - 1, y + 1) * w + x] - height[Math.max(0, y - 1) * w + x]) / 510.0;
                // Scaled by the distance, then clamped to -1..1.
                double shade = -(gx * lx + gy * ly) * d;
                shade = Math.max(-1, Math.min(1, shade));
                int r = (px[i] >> 16) & 0xff, g = (px[i] >> 8) & 0xff, b = px[i] & 0xff;
                // Positive shades mix toward white, negative toward black, e.g. r = 100 at 0.5
                // gives 177, at -0.5 gives 50.
                if (shade > 0) {
                    r += (int) ((255 - r) * shade);
                    g += (int) ((255 - g) * shade);
                    b += (int) ((255 - b) * shade);
                } else {
                    r += (int) (r * shade);
                    g += (int) (g * shade);
                    b += (int) (b * shade);
                }
                // Alpha is kept, so the outline doesn't move.
                px[i] = (a << 24) | (r << 16) | (g << 8) | b;
            }
        }
        bi.setRGB(0, 0, w, h, px, 0, w);
    }
}
