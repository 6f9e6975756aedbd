package com.t4l.raster.filters;

import com.t4l.image.ImageUtilities;

import java.awt.image.BufferedImage;

/**
 * Makes a copy of an image padded on every side, the padding being the image mirrored at its
 * edges, so filters that look at neighbouring pixels don't darken the edges.
 */
public class MirroredBorders {
    
    /**
     * Returns a new TYPE_INT_ARGB image, <code>border</code> pixels larger on each side than
     * <code>bi</code>, checked out from ImageUtilities (check it in when done).
     */
    public BufferedImage filter(BufferedImage bi, int border) {
        int w = bi.getWidth();
        int h = bi.getHeight();
        int nw = w + 2 * border;
        int nh = h + 2 * border;
        // Every pixel of dst is written below, so whatever the checked-out image held never shows.
        BufferedImage dst = ImageUtilities.checkoutImage(nw, nh, BufferedImage.TYPE_INT_ARGB, false);
        int[] src = bi.getRGB(0, 0, w, h, null, 0, w);
        int[] row = new int[nw];
        for (int y = 0; y < nh; y++) {
            int sy = mirror(y - border, h);
            for (int x = 0; x < nw; x++) {
                row[x] = src[sy * w + mirror(x - border, w)];
            }
            dst.setRGB(0, y, nw, 1, row, 0, nw);
        }
        return dst;
    }
    
    /**
     * Maps an index outside 0..size-1 back inside by reflecting it at the edges.
     */
    private static int mirror(int i, int size) {
        // A side of one pixel always maps to that pixel.
        if (size == 1) return 0;
        int period = 2 * size;
        i = i % period;
        if (i < 0) i += period;
        // Reflects with the edge pixel repeated: for size 4, -1 gives 0, 4 gives 3 and 5 gives 2.
        // A border wider than the image still lands inside through the period.
        return i < size ? i : period - 1 - i;
    }
}
