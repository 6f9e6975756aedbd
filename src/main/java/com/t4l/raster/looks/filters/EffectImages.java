package com.t4l.raster.looks.filters;

import com.t4l.image.ImageUtilities;
import com.t4l.raster.looks.LookRendering;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Pixel work shared by the look filters.
 */
class EffectImages {
    
    /**
     * The alpha channel of an image, one value (0-255) a pixel.
     */
    static int[] alpha(BufferedImage bi) {
        int w = bi.getWidth(), h = bi.getHeight();
        int[] px = bi.getRGB(0, 0, w, h, null, 0, w);
        for (int i = 0; i < px.length; i++) px[i] = px[i] >>> 24;
        return px;
    }
    
    /**
     * Box blurs a channel (one int a pixel) by the given radius, three passes each way, which
     * comes close to a gaussian blur.
     */
    static int[] blur(int[] ch, int w, int h, int radius) {
        // Radius 0 returns the same array, not a copy.
        if (radius <= 0) return ch;
        // Cloned so the caller's channel isn't changed.
        int[] a = ch.clone();
        int[] b = new int[a.length];
        for (int pass = 0; pass < 3; pass++) {
            boxH(a, b, w, h, radius);
            // Each pass pair leaves its result back in a.
            boxV(b, a, w, h, radius);
        }
        return a;
    }
    
    private static void boxH(int[] src, int[] dst, int w, int h, int r) {
        int div = 2 * r + 1;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            int sum = 0;
            // The window starts centred on x = 0; indices past the ends are clamped, so edge
            // pixels repeat.
            for (int i = -r; i <= r; i++) sum += src[row + Math.max(0, Math.min(w - 1, i))];
            for (int x = 0; x < w; x++) {
                // Integer division truncates, losing up to just under 1 a pass.
                dst[row + x] = sum / div;
                // Slides the window: the pixel entering on the right is added, the one leaving on
                // the left dropped.
                sum += src[row + Math.min(w - 1, x + r + 1)] - src[row + Math.max(0, x - r)];
            }
        }
    }
    
    private static void boxV(int[] src, int[] dst, int w, int h, int r) {
        int div = 2 * r + 1;
        for (int x = 0; x < w; x++) {
            int sum = 0;
            for (int i = -r; i <= r; i++) sum += src[Math.max(0, Math.min(h - 1, i)) * w + x];
            for (int y = 0; y < h; y++) {
                dst[y * w + x] = sum / div;
                sum += src[Math.min(h - 1, y + r + 1) * w + x] - src[Math.max(0, y - r) * w + x];
            }
        }
    }
    
    /**
     * Returns a blank image the size of the rendering's image with room added on each side, as a
     * new pooled image, and moves the rendering's geometry to match. The rendering then holds the
     * new image; the filter draws into it.
     */
    static BufferedImage pad(LookRendering rendering, int left, int top, int right, int bottom) {
        BufferedImage src = rendering.getImage(false);
        // E.g. 100 wide with 5 added on each side gives 110.
        int w = src.getWidth() + left + right;
        int h = src.getHeight() + top + bottom;
        BufferedImage dst = ImageUtilities.checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB, true);
        rendering.grow(left, top, right, bottom);
        rendering.setImage(dst, true);
        return dst;
    }
    
    /**
     * Draws an image onto another at a position, over what is there.
     */
    static void draw(BufferedImage dst, BufferedImage src, int x, int y) {
        Graphics2D g = dst.createGraphics();
        g.drawImage(src, x, y, null);
        g.dispose();
    }
    /**
     * The alpha channel blurred by the given radius, with everything outside the image counted
     * as transparent.
     */
    static int[] blurredAlpha(BufferedImage bi, int radius) {
        int w = bi.getWidth(), h = bi.getHeight();
        int[] a = alpha(bi);
        if (radius <= 0) return a;
        // Zeros around the image, so the blur pulls in transparency rather than the repeated edge
        // pixels the box passes would use.
        int pw = w + 2 * radius, ph = h + 2 * radius;
        int[] p = new int[pw * ph];
        for (int y = 0; y < h; y++) System.arraycopy(a, y * w, p, (y + radius) * pw + radius, w);
        // The box radius is half the requested one, at least 1, e.g. 5 gives 2.
        p = blur(p, pw, ph, Math.max(1, radius / 2));
        // Only the part under the image is copied back, into the array alpha() returned.
        for (int y = 0; y < h; y++) System.arraycopy(p, (y + radius) * pw + radius, a, y * w, w);
        return a;
    }
}
