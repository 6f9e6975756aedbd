/*
 * Places an image instruction into the movie as a shape filled with a registered image. The
 * image's resource ID is read from the animation context by frame index. A clipping shape is then
 * chosen and cropped, either to the image or to the visible area, and a layer is reserved on the
 * instruction context. The clipped shape, image ID and transform yield a shape ID from the
 * animation context, and one FSPlaceObject2 at the reserved layer is added to the movie. A
 * clipping that cropping leaves empty places nothing.
 */
package com.welvovo.animation2d.handler.swf;

import com.flagstone.transform.FSCoordTransform;
import com.flagstone.transform.FSPlaceObject2;
import com.welvovo.animation.handler.AnimationContext;
import com.welvovo.animation2d.Instruction2D;
import com.welvovo.animation2d.handler.InstructionContext;
import com.welvovo.animation2d.instructions.ImageInstruction;
import com.welvovo.image.transition.swf.FSUtils;

import java.awt.Dimension;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

public class FSImageInstructionHandler extends FSInstructionHandler {
    public boolean supports(Instruction2D instruction) {
        return instruction instanceof ImageInstruction;
    }

    public void processInstruction(Instruction2D instruction, AnimationContext docContext, InstructionContext context) {
        ImageInstruction imageInstruction = (ImageInstruction) instruction;
        FSAnimationContext ctx = (FSAnimationContext) docContext;
        FSInstructionContext fsContext = (FSInstructionContext) context;
        // The resource at frameIndex must exist and be an Integer ID; for example, with two
        // resources, frameIndex 2 throws IllegalArgumentException.
        if (docContext.getImageResourceCount() <= imageInstruction.frameIndex || !(docContext.getImageResource(imageInstruction.frameIndex) instanceof Integer))
            throw new IllegalArgumentException();
        int imageResourceID = (Integer) docContext.getImageResource(imageInstruction.frameIndex);
        boolean nativeClipping;

        //TODO: deal with Areas better here...
        Shape clipping;

        // An untransformed clipping and a missing clipping both count as native, lying in the
        // image's own pixel space. A plain clipping lies in the frame's visible space instead and
        // is cropped against the instruction context's size.
        if (imageInstruction.untransformedClipping != null) {
            nativeClipping = true;
            clipping = imageInstruction.untransformedClipping;
        }
        else if (imageInstruction.clipping == null) {
            nativeClipping = true;
            Dimension size = ctx.getImageSize(imageInstruction.frameIndex);
            clipping = new Rectangle2D.Float(0, 0, (float) size.getWidth(), (float) size.getHeight());
        }
        else {
            nativeClipping = false;
            clipping = imageInstruction.clipping;
        }

        if (nativeClipping) {
            Dimension imageSize = ctx.getImageSize(imageInstruction.frameIndex);
            Rectangle2D bounds = new Rectangle2D.Double(0, 0, imageSize.getWidth(), imageSize.getHeight());
            // For example, for a 100 x 80 image and a clipping rectangle at (-10, 20) sized 50 x
            // 100, the crop gives a rectangle at (0, 20) sized 40 x 60.
            if (!bounds.contains(clipping.getBounds())) {
                if (clipping instanceof Rectangle2D) {
                    //crop the clipping region to the image bounds
                    Rectangle2D rect = (Rectangle2D) clipping;
                    double minX = Math.max(0, rect.getX());
                    double minY = Math.max(0, rect.getY());
                    double maxX = Math.min(rect.getMaxX(), imageSize.getWidth());
                    double maxY = Math.min(rect.getMaxY(), imageSize.getHeight());
                    double width = maxX - minX;
                    double height = maxY - minY;
                    // Slivers half a pixel or narrower place nothing; this return comes before the
                    // layer is reserved, so no layer is used up.
                    if (width <= .5 || height <= .5) {
                        return;
                    }
                    rect.setFrame(minX, minY, width, height);
                }
                else {
                    //not a rectangle, general shape, bummer:
                    clipping = new Area(clipping);
                    ((Area) clipping).intersect(new Area(bounds));
                    // Intersecting as an Area handles any shape; an empty result means the
                    // clipping lies wholly outside the image.
                    if (((Area) clipping).isEmpty()) {
                        return;
                    }
                }
            }
        }
        else {
            // The visible size comes from the instruction context, which maps its original size
            // through the inverse of its current transform.
            int width = (int) fsContext.getSize().getWidth();
            int height = (int) fsContext.getSize().getHeight();
            Rectangle2D bounds = new Rectangle2D.Double(0, 0, width, height);
            if (!bounds.contains(clipping.getBounds())) {
                if (clipping instanceof Rectangle2D) {
                    //crop the clipping region to the visible bounds
                    Rectangle2D rect = (Rectangle2D) clipping;
                    double minX = Math.max(0, rect.getX());
                    double minY = Math.max(0, rect.getY());
                    double maxX = Math.min(rect.getMaxX(), width);
                    double maxY = Math.min(rect.getMaxY(), height);
                    double clipWidth = maxX - minX;
                    double clipHeight = maxY - minY;
                    rect.setFrame(minX, minY, clipWidth, clipHeight);
                    if (clipWidth <= .5 || clipHeight <= .5) {
                        return;
                    }
                }
                else {
                    //not a rectangle, general shape, bummer:
                    clipping = new Area(clipping);
                    ((Area) clipping).intersect(new Area(bounds));
                    if (((Area) clipping).isEmpty()) {
                        return;
                    }
                }
            }
        }
        // With native clipping, the shape is defined without a transform and the instruction's
        // transform goes into the placement's coordinate transform. With other clipping, the
        // transform goes into the shape definition and the placement keeps a default coordinate
        // transform.
        AffineTransform transform = imageInstruction.transform;
        if (nativeClipping) {
            transform = new AffineTransform();
        }
        // The current layer is taken and the next one reserved, so each placed image gets its own
        // depth; setBaseLayer throws FSLayerLimitException past 16000.
        int baseLayer = fsContext.getBaseLayer();
        fsContext.setBaseLayer(baseLayer + 1);
        int shapeID = ctx.getDefinedShapeID(clipping, imageResourceID, transform);
        FSCoordTransform coordTransform = new FSCoordTransform();
        if (nativeClipping) {
            coordTransform = FSUtils.createFSCoordTransform(imageInstruction.transform);
        }
        // The instruction context is passed along with the placement; it carries the current
        // transform and color transform set by any enclosing wrapper handlers.
        ctx.addToMovie(new FSPlaceObject2(shapeID, baseLayer, coordTransform), fsContext);
    }
}
