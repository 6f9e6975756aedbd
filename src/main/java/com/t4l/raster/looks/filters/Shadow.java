package com.t4l.raster.looks.filters;

import com.t4l.image.ImageUtilities;
import com.t4l.raster.looks.LookRendering;
import com.t4l.raster.looks.LookRenderingInfo;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * A shadow of the graphic's outline, blurred by <code>amount</code> pixels and cast
 * <code>offset</code> pixels at <code>angle</code> (radians). A "perspective" shadow lies on the
 * ground behind the graphic: it is flattened to half the height and slanted along the angle.
 */
public class Shadow {
    String type;
    int amount;
    double angle, offset, opacity;
    Color color;
    
    public Shadow(String type, int amount, double angle, double offset, double opacity, Color color) {
        this.type = type;
        // Amount is both the padding on every side and the basis of the blur radius, so it may not
        // be negative.
        this.amount = Math.max(0, amount);
        this.angle = angle;
        this.offset = offset;
        this.opacity = opacity;
        this.color = color;
    }
    
    boolean isPerspective() {
        return "perspective".equals(type);
    }
    
    /**
     * The room the shadow needs on the left, top, right and bottom of an image of the given size.
     */
    int[] padding(int w, int h) {
        // The result is in the order left, top, right, bottom. For example, angle 0, offset 10 and
        // amount 5 give dx 10 and dy 0, so the padding is 5, 5, 15, 5.
        double dx = Math.cos(angle) * offset;
        double dy = Math.sin(angle) * offset;
        double minX = Math.min(0, dx), maxX = Math.max(0, dx);
        double top;
        if (isPerspective()) {
            // the flattened shadow's top edge slants by half the height along the angle
            double slant = Math.cos(angle) * h / 2;
            minX = Math.min(minX, dx + slant);
            maxX = Math.max(maxX, dx + slant);
            // The flattened shadow runs from h / 2 + dy down to h + dy, and the blur reaches
            // amount above its top.
            top = amount - (h / 2.0 + dy);
        } else {
            top = amount - dy;
        }
        return new int[] {
            (int) Math.ceil(Math.max(0, amount - minX)),
            (int) Math.ceil(Math.max(0, top)),
            (int) Math.ceil(Math.max(0, amount + maxX)),
            (int) Math.ceil(Math.max(0, amount + dy)) };
    }
    
    public void applyBounds(LookRenderingInfo info) {
        int[] p = padding(info.getWidth(), info.getHeight());
        info.grow(p[0], p[1], p[2], p[3]);
    }
    
    public void applyInverseBounds(LookRenderingInfo info) {
        int h = info.getHeight();
        int[] p = padding(info.getWidth(), h);
        // a perspective shadow's padding depends on the unpadded height, so find that height first
        while (isPerspective() && h > 0 && h + p[1] + p[3] > info.getHeight()) {
            p = padding(info.getWidth(), --h);
        }
        info.grow(-p[0], -p[1], -p[2], -p[3]);
    }
    
    /**
     * Draws the shadow under the rendering's image; the image itself is drawn over it only when
     * overlayOriginalGraphic is true.
     */
    public void apply(LookRendering rendering, boolean overlayOriginalGraphic) {
        BufferedImage src = rendering.getImage(false);
        int w = src.getWidth(), h = src.getHeight();
        int[] p = padding(w, h);
        
        // the shadow's shape: the source's alpha in the shadow color
        int[] a = EffectImages.alpha(src);
        BufferedImage mask = ImageUtilities.checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB, true);
        int rgb = color.getRGB() & 0xffffff;
        int[] px = new int[a.length];
        // The alpha is scaled by opacity and the color is replaced by the shadow color.
        for (int i = 0; i < a.length; i++) px[i] = ((int) (a[i] * opacity) << 24) | rgb;
        mask.setRGB(0, 0, w, h, px, 0, w);
        
        // keep the source while the rendering gets its new image
        BufferedImage original = ImageUtilities.checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB, true);
        EffectImages.draw(original, src, 0, 0);
        BufferedImage dst = EffectImages.pad(rendering, p[0], p[1], p[2], p[3]);
        int dw = dst.getWidth(), dh = dst.getHeight();
        
        BufferedImage layer = ImageUtilities.checkoutImage(dw, dh, BufferedImage.TYPE_INT_ARGB, true);
        Graphics2D g = layer.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        double dx = Math.cos(angle) * offset;
        double dy = Math.sin(angle) * offset;
        // The padding is added so that the offset shadow lands inside the padded image.
        AffineTransform t = AffineTransform.getTranslateInstance(p[0] + dx, p[1] + dy);
        if (isPerspective()) {
            // pin the bottom edge, flatten to half the height and shear along the angle
            t.translate(0, h);
            t.shear(-Math.cos(angle), 0);
            t.scale(1, .5);
            t.translate(0, -h);
        }
        g.drawImage(mask, t, null);
        g.dispose();
        
        int[] la = layer.getRGB(0, 0, dw, dh, null, 0, dw);
        int[] alpha = new int[la.length];
        for (int i = 0; i < la.length; i++) alpha[i] = la[i] >>> 24;
        // The radius uses integer division, so amount 7 blurs by 2. The padding still reserves the
        // full amount.
        alpha = EffectImages.blur(alpha, dw, dh, amount / 3);
        for (int i = 0; i < la.length; i++) la[i] = (alpha[i] << 24) | rgb;
        // This replaces every pixel of the padded image with the shadow. The source comes back
        // only through the overlay below.
        dst.setRGB(0, 0, dw, dh, la, 0, dw);
        
        if (overlayOriginalGraphic) EffectImages.draw(dst, original, p[0], p[1]);
        
        // All three pooled images are checked back in once nothing reads them any more.
        ImageUtilities.checkinImage(layer);
        ImageUtilities.checkinImage(mask);
        ImageUtilities.checkinImage(original);
    }
}
