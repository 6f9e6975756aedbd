/*
 * Blurs an image in place by drawing a blurred copy back over it, with the normalized amount
 * setting the kernel width. filterSource builds a copy through MirroredBorders and convolves it
 * with a Gaussian split into horizontal and vertical passes. It then crops a margin of kernelsize
 * pixels when drawing the copy back. fastfilter does the same with two averaging passes over int
 * pixel arrays, and fastAlphafilter fills a color whose alpha is a smoothed copy of the image's
 * alpha. previewFilter reuses the filter with the amount scaled by magnification, and the editor
 * is created lazily and tied back to this filter.
 */
package com.t4l.raster.filters;

import com.sun.glf.goodies.CompositeOp;
import com.sun.glf.goodies.GaussianKernel;
import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.editors.BlurEditor;
import com.t4l.raster.filters.editors.ImageFilterEditor;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.DataBufferInt;
import java.awt.image.Kernel;

/**
 * A simple blur.
 */
public class Blur extends SourceFilter {
    
    public static float DEFAULT_AMOUNT = .5f;
    
    /**
     * A normalized value, between 0 and 1.
     */
    float amount;
    
    public String getName() {
        return "fxBlur";
    }
    
    public Blur() {
        this(DEFAULT_AMOUNT);
    }
    
    /**
     * Determines how progressive the filter will be.  If the
     * value is high, this will be more blury than sharp.
     */
    public Blur(float amount) {
        // Stored unclamped; filterSource maps it to a kernel width of amount*47+3 and fastfilter
        // to amount*17+3, while fastAlphafilter runs ceil(amount) passes, e.g. one for 0.5.
        this.amount = amount;
    }
    
    public void setAmount(float amount) {
        this.amount = amount;
    }
    
    public float getAmount() {
        return amount;
    }
    
    transient BlurEditor editor;
    
    public ImageFilterEditor getEditor() {
        if (editor == null) {
            editor = new BlurEditor(this);
        }
        return editor;
    }
    
    public void setEditor(ImageFilterEditor editor) {
        // A BlurEditor argument is adopted and pointed at this filter; anything else, including
        // null, is replaced by a new BlurEditor.
        if (editor instanceof BlurEditor) {
            this.editor = (BlurEditor)editor;
            editor.setImageFilter(this);
        } else {
            this.editor = new BlurEditor(this);
        }
    }
    
    transient MirroredBorders mb;

    /**
     * Holds syncLock while amount is temporarily scaled, e.g. 0.5 at magnification 2 becomes 1.0,
     * then filters preview and restores the previous value.
     */
    public boolean previewFilter(BufferedImage bi, BufferedImage preview, Rectangle2D rect, double magnification) {
        synchronized (syncLock) {
            float oamount = amount;
            amount = (float) (amount*magnification);
            filter(preview);
            amount = oamount;
        }
        return true;
    }
    
    public void filterSource(BufferedImage bi) {
        // Kernel width grows linearly with amount: 0 gives 3, 0.5 gives (int)23.5+3 = 26, and 1
        // gives 50.
        int kernelsize = (int)(this.amount*47)+3;
        
        if (mb == null) mb = new MirroredBorders();
        BufferedImage temp = mb.filter(bi, kernelsize);
        BufferedImage destImage = ImageUtilities.checkoutImage(temp.getWidth(), temp.getHeight(), 2);
        
        try {
            // Convolving premultiplied data keeps the color of transparent pixels from bleeding
            // into their neighbours; the result is converted back afterwards.
            temp.coerceData(true);
            destImage.coerceData(true);

            GaussianKernel kernel = new GaussianKernel(kernelsize);

            // convolve with the separated horizontal and vertical kernels
            Kernel[] separatedKernels = kernel.separateKernel();


            ConvolveOp ca = new ConvolveOp(separatedKernels[0]);
            ConvolveOp cb = new ConvolveOp(separatedKernels[1]);
            // Applying the two one-dimensional kernels in turn gives the same result as the full
            // two-dimensional Gaussian at much lower cost.
            CompositeOp convolve = new CompositeOp(ca, cb);
            destImage = convolve.filter(temp, destImage);


            destImage.coerceData(false);

            Graphics2D g = bi.createGraphics();
            // The source rectangle starts kernelsize pixels in, so the margin is cropped and the
            // blurred interior lands back on bi at its original size.
            g.drawImage(destImage, 0, 0, bi.getWidth(), bi.getHeight(),
                        kernelsize, kernelsize, bi.getWidth()+kernelsize, bi.getHeight()+kernelsize, 
                        null);
            g.dispose();
        } catch (Exception ee) {
        }
        
        // Both images are checked in after the try block, whether or not the blur succeeded.
        ImageUtilities.checkinImage(destImage);
        ImageUtilities.checkinImage(temp);
    }
    
    
    public void fastfilter(BufferedImage bi) {
        // Narrower than filterSource: amount 0.5 gives (int)8.5+3 = 11, so amt is 5.5 and i runs
        // from -5 to 5, averaging 11 pixels per pass.
        int kernelsize = (int)(this.amount*17)+3;
        float amt = kernelsize*.5f;
        
        MirroredBorders mb = new MirroredBorders();
        BufferedImage temp = mb.filter(bi, kernelsize);
        
        DataBufferInt buffer = ((DataBufferInt)(temp.getRaster().getDataBuffer()));
        // getData returns the raster's backing array, so the second pass's writes to savePixels
        // change temp itself; pixels is a separate copy that holds the first pass's output.
        int savePixels[] = buffer.getData();
        int pixels[] = new int[savePixels.length];
        System.arraycopy(savePixels, 0, pixels, 0, savePixels.length);
        
        
        int b,r,g,a;
        int width = temp.getWidth();
        int height = temp.getHeight();
        
        // The first pass averages each channel horizontally from savePixels into pixels; offset 0
        // is always in range, so count is at least 1.
        for(int y=0; y<height; y++) {
            for(int x=0; x<width; x++) {
                b=0; r=0; g=0; a=0;
                
                int count = 0;
                int ty = y, tx = x;
                
                // x direction
                for(int i=-(int)amt; i<amt; i++) {
                    tx = x+i;
                    ty = y;
                    
                    // continue if out of range
                    if (tx < 0 || tx >= width) continue;
                    if (ty < 0 || ty >= height) continue;

                    int pixel = savePixels[ty*width+tx];

                    a += ((pixel>>24)&0xff);
                    r += ((pixel>>16)&0xff);
                    g += ((pixel>>8)&0xff);
                    b += ((pixel>>0)&0xff);
                    
                    count++;
                }

                if (count > 0) {
                    a = PixelUtils.clamp(a/count, 0, 255);
                    r = PixelUtils.clamp(r/count, 0, 255);
                    g = PixelUtils.clamp(g/count, 0, 255);
                    b = PixelUtils.clamp(b/count, 0, 255);
                    
                    pixels[y*width+x] = (a<<24)|(r<<16)|(g<<8)|(b<<0);
                }
            }
        }
        
        
        for(int y=0; y<height; y++) {
            for(int x=0; x<width; x++) {
                b=0; r=0; g=0; a=0;
                
                int count = 0;
                int ty = y, tx = x;
                
                // y direction
                for(int i=-(int)amt; i<amt; i++) {
                    tx = x;
                    ty = y+i;
                    
                    // continue if out of range
                    if (tx < 0 || tx >= width) continue;
                    if (ty < 0 || ty >= height) continue;

                    int pixel = pixels[ty*width+tx];

                    a += ((pixel>>24)&0xff);
                    r += ((pixel>>16)&0xff);
                    g += ((pixel>>8)&0xff);
                    b += ((pixel>>0)&0xff);
                    
                    count++;
                }

                if (count > 0) {
                    a = PixelUtils.clamp(a/count, 0, 255);
                    r = PixelUtils.clamp(r/count, 0, 255);
                    g = PixelUtils.clamp(g/count, 0, 255);
                    b = PixelUtils.clamp(b/count, 0, 255);
                    
                    savePixels[y*width+x] = (a<<24)|(r<<16)|(g<<8)|(b<<0);
                }
            }
        }
        
        Graphics2D g2 = bi.createGraphics();
        AlphaComposite	myAlpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f );
	g2.setComposite(myAlpha);
        g2.drawImage(temp, 0, 0, bi.getWidth(), bi.getHeight(),
                    kernelsize, kernelsize, bi.getWidth()+kernelsize, bi.getHeight()+kernelsize, 
                    null);
        g2.dispose();
    }
    
    
    
    public void fastAlphafilter(Color c, BufferedImage bi) {
        int kernelsize = 3;
        float amt = kernelsize*.5f;
        
        MirroredBorders mb = new MirroredBorders();
        BufferedImage temp = mb.filter(bi, kernelsize);
        
        DataBufferInt buffer = ((DataBufferInt)(temp.getRaster().getDataBuffer()));
        int savePixels[] = buffer.getData();
        int pixels[] = new int[savePixels.length];
        System.arraycopy(savePixels, 0, pixels, 0, savePixels.length);
        
        
        int b,r,g,a;
        int width = temp.getWidth();
        int height = temp.getHeight();
        
        
        // fill in this color
        
        r = c.getRed();
        g = c.getGreen();
        b = c.getBlue();
        
        // amount is a float, so the pass count is its ceiling, e.g. one pass for 0.5 and none for
        // 0; the copy at the end of each pass feeds the next.
        for(int i=0; i<amount; i++) {
            for(int y=0; y<height; y++) {
                for(int x=0; x<width; x++) {
                    a=0;

                    int count = 0;
                    int ty = y, tx = x;
                    int pixel;

                    // average the alpha of this pixel and its diagonal neighbours
                    pixel = pixels[y*width+x];
                    a = 10+((pixel>>24)&0xff);
                    count++;
                    for(int yi=-(int)amt; yi<amt; yi++) {
                        for(int xi=-(int)amt; xi<amt; xi++) {
                            // The fixed kernel of 3 gives amt 1.5, so offsets run from -1 to 1,
                            // and skipping those with a zero coordinate leaves the four diagonal
                            // neighbours, averaged with the centre.
                            if (xi == 0 || yi == 0) continue;
                            tx = x+xi;
                            ty = y+yi;

                            // continue if out of range
                            if (tx < 0 || tx >= width) continue;
                            if (ty < 0 || ty >= height) continue;

                            pixel = pixels[ty*width+tx];

                            a += 10+((pixel>>24)&0xff);

                            count++;
                        }
                    }

                    if (count > 0) {
                        // The +10 added to each sample is removed once after averaging, so the
                        // result is the truncated mean: a centre of 255 with four transparent
                        // diagonals gives (265+40)/5 = 61, then 51.
                        int ta = (int)(((float)a)/count);

                        if (ta <= 0 && ta >= 255)
                            System.out.println(ta);


                        a = PixelUtils.clamp(ta-10, 0, 255);


                        savePixels[y*width+x] = (a<<24)|(r<<16)|(g<<8)|(b<<0);
                    }
                }
            }
            
            System.arraycopy(savePixels, 0, pixels, 0, savePixels.length);
        }
        
        Graphics2D g2 = bi.createGraphics();
        
        // SRC_IN replaces bi's pixels with the colored shape scaled by bi's existing alpha.
        AlphaComposite	myAlpha = AlphaComposite.getInstance(AlphaComposite.SRC_IN, 1f );
	g2.setComposite(myAlpha);
        g2.drawImage(temp, 0, 0, bi.getWidth(), bi.getHeight(),
                    kernelsize, kernelsize, bi.getWidth()+kernelsize, bi.getHeight()+kernelsize, 
                    null);
        g2.dispose();
    }
    
    public Object clone() {
	   return new Blur(amount);
    }
}
