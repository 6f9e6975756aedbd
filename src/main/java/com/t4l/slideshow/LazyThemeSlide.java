/*
 * Builds a themed slide lazily: the theme creates the canvas only on the first uncache, either
 * around another slide or as a title page. That first uncache also paints the canvas into a pooled
 * image and saves it to a file through MiscAWT.cache; later uncaches refill the image from the
 * file instead of repainting. cache releases the wrapped slide, the canvas and the pooled image
 * but keeps the file. paint draws from the image when there is one and the clipboard debug mask is
 * off, and otherwise paints the canvas directly.
 */
package com.t4l.slideshow;

import com.t4l.audio.AudioEntry;
import com.t4l.awt.MiscAWT;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.visual.VisualCanvas;

import java.awt.Graphics;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;

public class LazyThemeSlide implements Slide {
    SlideShowTheme theme;
    Slide slide;
    int pageType;
    String replacementText, titleText;

    VisualCanvas newCanvas;
    File newCanvasImageFile = null;
    BufferedImage newCanvasImage = null;

    public LazyThemeSlide(SlideShowTheme theme, Slide slide, int pageType, String replacementText) {
        this.theme = theme;
        this.slide = slide;
        this.pageType = pageType;
        this.replacementText = replacementText;
    }

    /**
     * Title-page constructor: there is no wrapped slide, and pageType is 1 with buttons or 0
     * without.
     */
    public LazyThemeSlide(SlideShowTheme theme, boolean includeButtons, String titleText) {
        this.theme = theme;
        if(includeButtons)
            pageType = 1;
        else
            pageType = 0;
        this.titleText = titleText;
    }

    /**
     * Returns a still-held image to the pool if the slide is collected without cache having been
     * called.
     */
    protected void finalize() {
        if(newCanvasImage != null) {
            ImageUtilities.checkinImage(newCanvasImage);
            newCanvasImage = null;
        }
    }

    public VisualCanvas getCanvas() {
        uncache();
        return newCanvas;
    }

    public void cache() {
        if(slide != null)
            slide.cache();
        if(newCanvas != null)
            newCanvas.cache();
        if(newCanvasImage != null) {
            ImageUtilities.checkinImage(newCanvasImage);
            newCanvasImage = null;
        }
    }

    public String getName() {
        if(slide != null)
            return slide.getName();
        return theme.getName();
    }
    
    public long getSlideHashCode() {
        // Adds the theme URL's hash times 2023 to the wrapped slide's code, so the same slide
        // under two themes gets different values; for example, a slide code of 10 and a URL hash
        // of 3 give 10 + 6069 = 6079.
        if(slide != null)
            return slide.getSlideHashCode() + 2023 * theme.getURL().hashCode(); 
        return 2023 * theme.getURL().hashCode();
    }

    /**
     * Reports cached when the canvas has never been built or the wrapped slide has released
     * itself; the pooled image is not checked.
     */
    public boolean isCached() { 
        if((slide != null && slide.isCached()) || newCanvas == null) 
            return true;
        return false;
    }
    public void uncache() {
        if(slide != null)
            slide.uncache();

        // An existing canvas is restored; otherwise titleText chooses the theme method, with null
        // giving a themed slide and non-null a title page.
        if(newCanvas != null) 
            newCanvas.uncache();
        else
            newCanvas = titleText == null ? 
                theme.getThemedCanvas(slide, pageType, replacementText) :
                theme.getTitleCanvas(pageType, titleText);
        
        if(newCanvasImage == null) {
            try {
                newCanvasImage = ImageUtilities.checkoutImage(newCanvas.getWidth(), newCanvas.getHeight());
                // The first time, the canvas is painted into the checked-out image and saved;
                // after that, the saved file refills the image without repainting.
                if(newCanvasImageFile == null) {
                    newCanvas.paint(newCanvasImage);
                    newCanvasImageFile = MiscAWT.cache(newCanvas.getUniqueID(), newCanvasImage);
                }
                else { 
                    newCanvasImage = MiscAWT.uncache(newCanvasImage, newCanvasImageFile, null);
                }
            } catch(Exception e) {
                // On any failure the image is released and the file forgotten, so the next uncache
                // repaints from the canvas and paint falls back to the canvas meanwhile.
                ErrorManager.println(e);
                ImageUtilities.checkinImage(newCanvasImage);
                newCanvasImage = null;
                newCanvasImageFile = null;
            }
        }
    }
    
    public int getHeight() { return theme.getHeight(); }
    public int getWidth() { return theme.getWidth(); }
    
    public void paint(Graphics g, boolean topleft) {
        boolean cached = isCached();
        uncache();

        if(!Debugger.getMask(Debugger.Mask.CLIPBOARD) && newCanvasImage != null) {
            Rectangle2D bounds = newCanvas.getBounds();
            // With topleft, the image is drawn at the origin at the canvas's size; otherwise it is
            // drawn at the canvas's own position.
            if(topleft)
                bounds.setFrame(0, 0, bounds.getWidth(), bounds.getHeight());

            // The whole image is scaled into the canvas bounds.
            g.drawImage(newCanvasImage, (int)bounds.getX(), (int)bounds.getY(), (int)bounds.getMaxX(), (int)bounds.getMaxY(), 0, 0, newCanvasImage.getWidth(), newCanvasImage.getHeight(), null);
        }
        else {
            newCanvas.paint(g, topleft);
        }
        // A slide that was cached before painting is released again afterwards.
        if(cached) {
            ErrorManager.printOnce("LazyThemeSlide: caching may not be working correctly.");
            cache();
        }
    }
    
    public AudioEntry getAudioEntry() {
        if(slide == null)
            return null;
        return slide.getAudioEntry();
    }
}
