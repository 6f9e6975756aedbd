/*
 * A look element holding one set of per-pixel adjustments, applied through filter either directly
 * as an ImageFilter or through apply on a look rendering. Values come from the constructors, from
 * XML written by createElement and read back by read, or from the setters. Each setter notifies
 * the parent look when one is set. Filtering first draws the replacement image, then sharpens,
 * then adjusts each pixel for brightness, contrast, hue/saturation/lightness, sepia and opacity,
 * in that order.
 */
package com.t4l.raster.filters;

import com.t4l.awt.MiscAWT;
import com.t4l.io.FileManager;
import com.t4l.raster.looks.Look;
import com.t4l.raster.looks.LookElement;
import com.t4l.raster.looks.LookRendering;
import com.t4l.raster.looks.LookRenderingInfo;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The image filter of a look: sharpen (0 to 1), brightness, contrast, hue, saturation and
 * lightness (each -1 to 1, 0 changes nothing), sepia (0 to 1), opacity (0 to 1, 1 changes
 * nothing) and an optional replacement image (kept in a file) drawn in place of the pixels.
 */
public class MultiFilter extends LookElement implements ImageFilter {
    
    /**
     * Not serialized; while it is null, the setters change values without notifying anyone.
     */
    transient Look parent;
    
    /**
     * When false, isUsed is false and filter returns the image unchanged, whatever the other
     * values are.
     */
    boolean active = true;
    double sharpen, brightness, contrast, hue, saturate, sepia, lightness;
    /**
     * Opacity starts at 1 because 1 leaves alpha unchanged; the other numbers start at 0.
     */
    double opacity = 1;
    /**
     * The replacement image's file, written to XML as an absolute path.
     */
    File file;
    
    public MultiFilter() {
        this(0, 0, 0, 0, 0, 0, 0);
    }
    
    /**
     * Leaves active true, opacity 1 and no file.
     */
    public MultiFilter(float sharpen, float brightness, float contrast, float hue, float saturate, float sepia, float lightness) {
        this.sharpen = sharpen;
        this.brightness = brightness;
        this.contrast = contrast;
        this.hue = hue;
        this.saturate = saturate;
        this.sepia = sepia;
        this.lightness = lightness;
    }
    
    public MultiFilter(Look parent) {
        this();
        this.parent = parent;
    }
    
    /**
     * Reads a filter written by createElement; missing attributes keep their defaults.
     */
    public MultiFilter(Look parent, Element el) {
        // this(parent) sets the defaults first, so read only overrides the attributes that are
        // present.
        this(parent);
        read(el);
    }
    
    /**
     * Reads the settings from the text toString wrote (the filter's XML).
     */
    public void fromString(String string) throws Exception {
        // Parses a standalone XML text and reads its root element; parse errors are thrown to the
        // caller.
        Element el = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new org.xml.sax.InputSource(new java.io.StringReader(string))).getDocumentElement();
        read(el);
    }
    
    private void read(Element el) {
        // Only the exact text "false" turns the filter off; a missing attribute gives an empty
        // string, which keeps it active.
        active = !"false".equals(el.getAttribute(KEY_IMAGE_FILTER_ACTIVE));
        // Each value is read with the current field as fallback, so a missing or unparsable
        // attribute keeps what the field held.
        sharpen = read(el, KEY_SHARPEN, sharpen);
        brightness = read(el, KEY_BRIGHTNESS, brightness);
        contrast = read(el, KEY_CONTRAST, contrast);
        hue = read(el, KEY_HUE, hue);
        saturate = read(el, KEY_SATURATE, saturate);
        sepia = read(el, KEY_SEPIA, sepia);
        lightness = read(el, KEY_LIGHTNESS, lightness);
        opacity = read(el, KEY_OPACITY, opacity);
        String f = el.getAttribute(KEY_IMAGE_FILE);
        // An empty or absent path clears any file set before.
        file = (f != null && f.length() > 0) ? new File(f) : null;
    }
    
    private static double read(Element el, String key, double defaultValue) {
        String s = el.getAttribute(key);
        // Empty and unparsable text both fall back; for example, "abc" for sharpen leaves the old
        // sharpen.
        if (s == null || s.length() == 0) return defaultValue;
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
    
    /**
     * Decides whether later setter calls notify a look.
     */
    public void setParent(Look parent) {
        this.parent = parent;
    }
    
    public String getName() {
        return "fxMultiFilter";
    }
    
    public double getSharpen() { return sharpen; }
    public double getBrightness() { return brightness; }
    public double getContrast() { return contrast; }
    public double getHue() { return hue; }
    public double getSaturate() { return saturate; }
    public double getSepia() { return sepia; }
    public double getLightness() { return lightness; }
    public double getOpacity() { return opacity; }
    public File getFile() { return file; }
    public boolean isActive() { return active; }
    
    /**
     * Each setter records the old value before assigning, so the event carries both values; fire
     * is called even when the new value equals the old one.
     */
    public void setSharpen(double v) { Object o = new Double(sharpen); sharpen = v; fire(KEY_SHARPEN, o, new Double(v)); }
    public void setBrightness(double v) { Object o = new Double(brightness); brightness = v; fire(KEY_BRIGHTNESS, o, new Double(v)); }
    public void setContrast(double v) { Object o = new Double(contrast); contrast = v; fire(KEY_CONTRAST, o, new Double(v)); }
    public void setHue(double v) { Object o = new Double(hue); hue = v; fire(KEY_HUE, o, new Double(v)); }
    public void setSaturate(double v) { Object o = new Double(saturate); saturate = v; fire(KEY_SATURATE, o, new Double(v)); }
    public void setSepia(double v) { Object o = new Double(sepia); sepia = v; fire(KEY_SEPIA, o, new Double(v)); }
    public void setLightness(double v) { Object o = new Double(lightness); lightness = v; fire(KEY_LIGHTNESS, o, new Double(v)); }
    public void setOpacity(double v) { Object o = new Double(opacity); opacity = v; fire(KEY_OPACITY, o, new Double(v)); }
    public void setFile(File f) { Object o = file; file = f; fire(KEY_IMAGE_FILE, o, f); }
    public void setActive(boolean b) { boolean o = active; active = b; fire(KEY_IMAGE_FILTER_ACTIVE, Boolean.valueOf(o), Boolean.valueOf(b)); }
    
    private void fire(String key, Object oldValue, Object newValue) {
        if (parent != null) parent.firePropertyChangeListeners(key, oldValue, newValue);
    }
    
    /**
     * Sets the image drawn in place of the filtered pixels. The image is copied to a temporary
     * file, so the caller keeps its image; null removes the replacement.
     */
    public void setImage(BufferedImage image) {
        if (image == null) {
            setFile(null);
            return;
        }
        try {
            // If creating or writing the file fails, the exception is rethrown unchecked and file
            // keeps its old value.
            File f = FileManager.createTempFile(-1, null, "img", "img", true);
            MiscAWT.cache(image, f);
            setFile(f);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    public BufferedImage getImage() {
        if (file == null) return null;
        try {
            // Any failure to read the file gives null, which filter treats as having no
            // replacement.
            return MiscAWT.uncache((BufferedImage) null, file, null);
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Sets a value by its look key (see LookConstants); numbers may be any Number or String.
     */
    public boolean setProperty(String key, Object value) {
        // The file key takes a File, or anything whose text is a path; null clears the file.
        if (KEY_IMAGE_FILE.equals(key)) {
            setFile(value == null ? null : (value instanceof File ? (File) value : new File(value.toString())));
            return true;
        }
        if (KEY_IMAGE_FILTER_ACTIVE.equals(key)) {
            // The value's text is read with Boolean.valueOf: "true" in any case gives true,
            // anything else false.
            setActive(Boolean.valueOf(value.toString()).booleanValue());
            return true;
        }
        // only this filter's own number keys are read as numbers; any other key is left to the look
        if (!(getProperty(key) instanceof Double))
            return false;
        double v;
        // Numbers are converted directly and other values are parsed, so "0.5" works and
        // non-numeric text throws NumberFormatException.
        if (value instanceof Number) v = ((Number) value).doubleValue();
        else if (value != null) v = Double.parseDouble(value.toString());
        else return false;
        if (KEY_SHARPEN.equals(key)) setSharpen(v);
        else if (KEY_BRIGHTNESS.equals(key)) setBrightness(v);
        else if (KEY_CONTRAST.equals(key)) setContrast(v);
        else if (KEY_HUE.equals(key)) setHue(v);
        else if (KEY_SATURATE.equals(key)) setSaturate(v);
        else if (KEY_SEPIA.equals(key)) setSepia(v);
        else if (KEY_LIGHTNESS.equals(key)) setLightness(v);
        else if (KEY_OPACITY.equals(key)) setOpacity(v);
        else return false;
        return true;
    }
    
    /**
     * Returns a value by its look key, or null for a key this filter doesn't know.
     */
    public Object getProperty(String key) {
        if (KEY_SHARPEN.equals(key)) return new Double(sharpen);
        if (KEY_BRIGHTNESS.equals(key)) return new Double(brightness);
        if (KEY_CONTRAST.equals(key)) return new Double(contrast);
        if (KEY_HUE.equals(key)) return new Double(hue);
        if (KEY_SATURATE.equals(key)) return new Double(saturate);
        if (KEY_SEPIA.equals(key)) return new Double(sepia);
        if (KEY_LIGHTNESS.equals(key)) return new Double(lightness);
        if (KEY_OPACITY.equals(key)) return new Double(opacity);
        if (KEY_IMAGE_FILE.equals(key)) return file;
        if (KEY_IMAGE_FILTER_ACTIVE.equals(key)) return Boolean.valueOf(active);
        return null;
    }
    
    /**
     * Copies through the setters, so each field change notifies this filter's parent; the other
     * filter's parent is not copied.
     */
    public void assign(MultiFilter f) {
        setActive(f.active);
        setSharpen(f.sharpen);
        setBrightness(f.brightness);
        setContrast(f.contrast);
        setHue(f.hue);
        setSaturate(f.saturate);
        setSepia(f.sepia);
        setLightness(f.lightness);
        setOpacity(f.opacity);
        setFile(f.file);
    }
    
    /**
     * Same as assign.
     */
    public void setFilter(MultiFilter f) {
        assign(f);
    }
    
    /**
     * Returns a new filter whose values lie the given fraction of the way from this filter's
     * to the other's. The replacement image is the other's from halfway on.
     */
    public MultiFilter tween(MultiFilter other, float fraction) {
        // The result has no parent and is active, whatever either filter's active flag is.
        MultiFilter t = new MultiFilter();
        // Linear blend; for example, sharpen .2 towards .6 at fraction .25 gives .2 + .4 * .25 =
        // .3.
        t.sharpen = sharpen + (other.sharpen - sharpen) * fraction;
        t.brightness = brightness + (other.brightness - brightness) * fraction;
        t.contrast = contrast + (other.contrast - contrast) * fraction;
        t.hue = hue + (other.hue - hue) * fraction;
        t.saturate = saturate + (other.saturate - saturate) * fraction;
        t.sepia = sepia + (other.sepia - sepia) * fraction;
        t.lightness = lightness + (other.lightness - lightness) * fraction;
        t.opacity = opacity + (other.opacity - opacity) * fraction;
        // Keeps this filter's file below .5 and takes the other's from .5 on.
        t.file = fraction < .5f ? file : other.file;
        return t;
    }
    
    public boolean isUsed() {
        // Opacity is compared with 1, and any file counts as used even if it cannot be read.
        return active && (sharpen != 0 || brightness != 0 || contrast != 0 || hue != 0 || saturate != 0
                || sepia != 0 || lightness != 0 || opacity != 1 || file != null);
    }
    
    public boolean isUsed(LookRenderingInfo info) {
        return isUsed();
    }
    
    public boolean isDefault() {
        // An inactive filter is never default, even with neutral values.
        return active && !isUsed();
    }
    
    /**
     * Filtering keeps the image's size, so the bounds stay as they are.
     */
    public void applyBounds(LookRenderingInfo info) {
    }
    
    public void applyInverseBounds(LookRenderingInfo info) {
    }
    
    public void apply(LookRendering rendering) {
        // Skips the rendering entirely when nothing would change.
        if (!isUsed()) return;
        BufferedImage bi = rendering.getImage(true);
        BufferedImage result = filter(bi);
        if (result != bi) rendering.setImage(result, false);
    }
    
    public Element createElement(Document dom) {
        Element el = dom.createElement(NAME_IMAGE_FILTER);
        el.setAttribute(KEY_IMAGE_FILTER_ACTIVE, String.valueOf(active));
        // Numbers are written as Java's double text, which Double.parseDouble in read accepts
        // back.
        el.setAttribute(KEY_SHARPEN, sharpen + "");
        el.setAttribute(KEY_BRIGHTNESS, brightness + "");
        el.setAttribute(KEY_CONTRAST, contrast + "");
        el.setAttribute(KEY_HUE, hue + "");
        el.setAttribute(KEY_SATURATE, saturate + "");
        el.setAttribute(KEY_SEPIA, sepia + "");
        el.setAttribute(KEY_LIGHTNESS, lightness + "");
        el.setAttribute(KEY_OPACITY, opacity + "");
        // The file is written only when set, matching read's handling of an empty path.
        if (file != null) el.setAttribute(KEY_IMAGE_FILE, file.getAbsolutePath());
        return el;
    }
    
    /**
     * Filters the image in place and returns it.
     */
    public BufferedImage filter(BufferedImage bi) {
        // Returns the image it was given in every case; its pixels are changed in place.
        if (!isUsed()) return bi;
        int w = bi.getWidth(), h = bi.getHeight();
        
        // The replacement is scaled over the whole image with Src compositing, so its pixels,
        // alpha included, replace the original before the other steps run.
        if (file != null) {
            BufferedImage replacement = getImage();
            if (replacement != null) {
                Graphics2D g = bi.createGraphics();
                g.setComposite(java.awt.AlphaComposite.Src);
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(replacement, 0, 0, w, h, null);
                g.dispose();
            }
        }
        
        int[] px = bi.getRGB(0, 0, w, h, null, 0, w);
        // Sharpening runs before the per-pixel steps and is skipped for 0 or negative amounts.
        if (sharpen > 0) px = sharpen(px, w, h, (float) sharpen);
        
        float[] hsb = new float[3];
        // Positive contrast stretches distance from 128 by up to 4 times and negative contrast
        // shrinks it: .5 gives 2.5, -.5 gives .5, and -1 gives 0, which turns every channel to
        // 128.
        float contrastFactor = (float) (contrast >= 0 ? 1 + contrast * 3 : 1 + contrast);
        for (int i = 0; i < px.length; i++) {
            int p = px[i];
            int a = (p >>> 24), r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
            // Fully transparent pixels keep their colour bits unchanged.
            if (a == 0) continue;
            if (brightness != 0) {
                // Brightness .2 adds 51 to each channel; clamping waits until after contrast.
                int d = (int) (brightness * 255);
                r += d; g += d; b += d;
            }
            if (contrast != 0) {
                // For example, r = 200 with factor 2.5 gives 72 * 2.5 + 128 = 308, which is
                // clamped to 255 below.
                r = (int) ((r - 128) * contrastFactor + 128);
                g = (int) ((g - 128) * contrastFactor + 128);
                b = (int) ((b - 128) * contrastFactor + 128);
            }
            // Clamps before the HSB step so that RGBtoHSB receives values from 0 to 255.
            r = clamp(r); g = clamp(g); b = clamp(b);
            if (hue != 0 || saturate != 0 || lightness != 0) {
                Color.RGBtoHSB(r, g, b, hsb);
                // Hue 1 turns half a circle; the floor below wraps the result into 0..1, so .8 +
                // .5 = 1.3 becomes .3.
                float hh = (float) (hsb[0] + hue / 2);
                // Saturation is scaled: saturate 1 doubles it, capped at 1, and -1 removes it,
                // giving grey.
                float s = (float) Math.max(0, Math.min(1, hsb[1] * (1 + saturate)));
                float l = hsb[2];
                // Lightness moves brightness towards 1 or 0 in proportion: l .4 with lightness .5
                // gives .7, and with -.5 gives .2.
                if (lightness > 0) l = (float) (l + (1 - l) * lightness);
                else if (lightness < 0) l = (float) (l * (1 + lightness));
                int rgb = Color.HSBtoRGB(hh - (float) Math.floor(hh), s, l);
                r = (rgb >> 16) & 0xff; g = (rgb >> 8) & 0xff; b = rgb & 0xff;
            }
            if (sepia > 0) {
                int sr = clamp((int) (r * .393 + g * .769 + b * .189));
                int sg = clamp((int) (r * .349 + g * .686 + b * .168));
                int sb = clamp((int) (r * .272 + g * .534 + b * .131));
                // Blends from the original towards the sepia tone; sepia .5 goes halfway.
                r = (int) (r + (sr - r) * sepia);
                g = (int) (g + (sg - g) * sepia);
                b = (int) (b + (sb - b) * sepia);
            }
            // Rounds and clamps: opacity .5 on alpha 255 gives (int) 128.0 = 128, and opacity
            // above 1 is capped at 255.
            if (opacity != 1) a = clamp((int) (a * opacity + .5));
            px[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        bi.setRGB(0, 0, w, h, px, 0, w);
        return bi;
    }
    
    /**
     * A 3x3 sharpening kernel whose strength grows with amount; alpha is kept.
     */
    static int[] sharpen(int[] px, int w, int h, float amount) {
        int[] out = new int[px.length];
        // The centre weight 1 + 4k and four neighbour weights of -k add up to 1, so flat areas
        // stay unchanged; amount .5 gives centre 5 and neighbours -1.
        float k = amount * 2;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = px[y * w + x];
                // At the edges the clamped indices make a pixel stand in for its own missing
                // neighbour.
                int l = px[y * w + Math.max(0, x - 1)];
                int r = px[y * w + Math.min(w - 1, x + 1)];
                int u = px[Math.max(0, y - 1) * w + x];
                int d = px[Math.min(h - 1, y + 1) * w + x];
                // Alpha comes from the centre pixel, and the loop handles blue (shift 0), green
                // (8) and red (16).
                int result = c & 0xff000000;
                for (int shift = 0; shift <= 16; shift += 8) {
                    float v = ((c >> shift) & 0xff) * (1 + 4 * k)
                            - k * (((l >> shift) & 0xff) + ((r >> shift) & 0xff) + ((u >> shift) & 0xff) + ((d >> shift) & 0xff));
                    result |= clamp(Math.round(v)) << shift;
                }
                out[y * w + x] = result;
            }
        }
        return out;
    }
    
    static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
    
    public boolean isEquivalentTo(MultiFilter f) {
        // Compares exact values and the File by equals; the parent is not compared.
        return f != null && active == f.active && sharpen == f.sharpen && brightness == f.brightness && contrast == f.contrast
                && hue == f.hue && saturate == f.saturate && sepia == f.sepia && lightness == f.lightness
                && opacity == f.opacity && (file == null ? f.file == null : file.equals(f.file));
    }
    
    public Object clone() {
        MultiFilter f = new MultiFilter();
        // The new filter has no parent, so assign fires no events here.
        f.assign(this);
        return f;
    }
}
