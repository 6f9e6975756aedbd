/*
 * Builds an SWF movie from animations and writes it to an IOLocation. Loading the class registers
 * the SWF animation handler and five instruction handlers, which addAnimation and the handlers'
 * own delegation look up by FSExportType.KEY. The constructor fixes frame size and rate on the
 * FSAnimationContext this exporter owns. Audio, images and encoding options are then passed to
 * that context, and each addAnimation call dispatches one animation into it. finish must come
 * last: it completes the context, then encodes the movie and writes it.
 */
package com.welvovo.animation2d.handler.swf;

import com.obberex.swing.io.FileLocation;
import com.obberex.swing.io.IOLocation;
import com.flagstone.transform.FSBounds;
import com.flagstone.transform.FSMovie;
import com.welvovo.animation.Animation;
import com.welvovo.animation.handler.AnimationHandlerRegistry;
import com.welvovo.animation2d.handler.InstructionHandlerRegistry;
import com.welvovo.image.transition.vanilla.PushTransition2D;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FSExporter {
    static BufferedImage image1;
    static BufferedImage image2;

    static {
        // Runs once when the class is loaded, so every exporter finds these handlers in the global
        // registries without registering them itself.
        AnimationHandlerRegistry.addAnimationHandler(new FSAnimationHandler());
        InstructionHandlerRegistry.addInstructionHandler(new FSShapeInstructionHandler());
        InstructionHandlerRegistry.addInstructionHandler(new FSImageInstructionHandler());
        InstructionHandlerRegistry.addInstructionHandler(new FSTransformedInstructionHandler());
        InstructionHandlerRegistry.addInstructionHandler(new FSColorTransformedInstructionHandler());
        InstructionHandlerRegistry.addInstructionHandler(new FSImageOffsetInstructionHandler());
    }

    /**
     * Where finish writes the encoded movie; a FileLocation is encoded straight to its file, and
     * any other location is filled through a temporary file.
     */
    IOLocation destination;

    /**
     * Contains the context of this animation, and contains the movie being
     * exported to SWF.
     */
    public FSAnimationContext context = new FSAnimationContext();

    public FSExporter(IOLocation destination, float frameRate, int width, int height) {
        this.destination = destination;
        // Width and height are in pixels; either one above 2880 throws FSDimensionLimitException
        // before any movie is created.
        if (width > 2880 || height > 2880)
            throw new FSDimensionLimitException();
        context.movie = new FSMovie();
        // SWF frame bounds are in twips, 20 per pixel, so a 300 x 300 frame becomes bounds of 6000
        // x 6000.
        context.movie.setFrameSize(new FSBounds(0, 0, width * 20, height * 20));
        context.movie.setFrameRate(frameRate);
    }

    /**
     * All three overloads forward to the context's registerAudioFile, differing only in whether
     * fade-in and fade-out lengths are passed on.
     */
    public void addAudio(File f, float duration, float delay) {
        context.registerAudioFile(f, duration, delay);
    }

    public void addAudio(File f, float duration, float delay, float fadeIn) {
        context.registerAudioFile(f, duration, delay, fadeIn);
    }

    public void addAudio(File f, float duration, float delay, float fadeIn, float fadeOut) {
        context.registerAudioFile(f, duration, delay, fadeIn, fadeOut);
    }

    /**
     * Set images before addAnimation: image instructions handled during dispatch look for an image
     * resource at their frame index on this context and throw IllegalArgumentException when there
     * is none.
     */
    public void setImages(BufferedImage[] images) {
        context.setImages(images);
    }

    public void setImageFiles(File[] images) {
        context.setImageFiles(images);
    }

    /**
     * frameLength is stored as the context's duration before dispatch, so each call replaces the
     * value left by the previous one; the handler is chosen by FSExportType.KEY and the animation.
     */
    public void addAnimation(Animation animation, double frameLength) {
        context.duration = frameLength;
        AnimationHandlerRegistry.getAnimationHandler(FSExportType.KEY, animation).processAnimation(animation, context);
    }

    /**
     * Streams the file in 16384-byte chunks until read returns -1. Both streams are closed in
     * finally, and close failures are printed rather than thrown, so one failed close doesn't
     * prevent the other.
     */
    private void copy(File source, IOLocation destination) throws IOException {
        InputStream in = new FileInputStream(source);
        OutputStream out = destination.createOutputStream();

        final byte[] tmp = new byte[16384];
        try {
            int r = in.read(tmp);
            while (r != -1) {
                out.write(tmp, 0, r);
                r = in.read(tmp);
            }
        }
        finally {
            try {
                in.close();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
            try {
                out.close();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Finishes creating the SWF movie -- encodes and writes it to the destination.
     */
    public void finish() {
        try {
            context.finish();

            if (destination instanceof FileLocation) {
                File file = ((FileLocation) destination).getFile();
                context.movie.encodeToFile(file.getAbsolutePath());
            }
            else {
                // Other locations need not be plain files, so the movie is encoded to a temporary
                // file and then copied through the location's output stream; finally deletes the
                // temporary file whether or not the copy succeeds.
                File tmp = File.createTempFile("exporter", "swf");
                try {
                    context.movie.encodeToFile(tmp.getAbsolutePath());
                    copy(tmp, destination);
                }
                finally {
                    tmp.delete();
                }
            }
        }
        catch (Exception e) {
            // Unchecked exceptions pass through unchanged and checked ones such as IOException are
            // wrapped, so callers of finish never face a checked exception.
            if (e instanceof RuntimeException)
                throw (RuntimeException) e;
            throw new RuntimeException(e);
        }
    }

    /**
     * Demo run: a 300 x 300 movie at 24 frames per second with one push transition over the first
     * image pair; the loop runs once per transition, so only the first frame length, 2, is used.
     */
    public static void main(String[] args) {
        Animation[] transitions = { new PushTransition2D() };
        BufferedImage[][] imagePairs = new BufferedImage[][] { new BufferedImage[] { image1, image2 }, new BufferedImage[] { image2, image1 }, new BufferedImage[] { image2, image1 } };
        double[] frameLengths = new double[] { 2, 1.2, 3.5 };
        IOLocation destination = new FileLocation(new File("my.swf"));
        FSExporter exporter = new com.welvovo.animation2d.handler.swf.FSExporter(destination, 24, 300, 300);
        exporter.addAudio(new File("c:\\Users\\user\\Documents\\8th_jan.mp3"), 1, 0);
        exporter.setImages(imagePairs[0]);
        for (int a = 0; a < transitions.length; a++) {
            exporter.addAnimation(transitions[a], frameLengths[a]);
        }
        exporter.finish();
    }

    /**
     * The JPEG quality and PNG settings are kept on the context and only forwarded here.
     */
    public float getJPEGQuality() {
        return context.getJPEGQuality();
    }

    public void setJPEGQuality(float jpegQuality) {
        context.setJPEGQuality(jpegQuality);
    }

    public boolean isUsingPNG() {
        return context.isUsingPNG();
    }

    public void setUsingPNG(boolean isUsingPNG) {
        context.setUsingPNG(isUsingPNG);
    }
}
