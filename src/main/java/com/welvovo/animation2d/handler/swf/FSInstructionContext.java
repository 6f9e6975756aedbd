/*
 * Holds per-instruction state for SWF export: the original frame size, the current coordinate
 * transform and the current color transform, all kept in a map under fixed keys, plus the next
 * layer number. Wrapper handlers set the transforms around their delegates. Leaf handlers read the
 * visible size and reserve layers here, and applyCurrentTransforms folds both current transforms
 * into a placement.
 */
package com.welvovo.animation2d.handler.swf;

import com.flagstone.transform.FSColorTransform;
import com.flagstone.transform.FSPlaceObject2;
import com.welvovo.animation2d.handler.fbf.FrameByFrameInstructionContext;
import com.welvovo.geom.TransformUtils;
import com.welvovo.image.transition.swf.FSUtils;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.util.HashMap;

public class FSInstructionContext implements FrameByFrameInstructionContext {
    final static String ORIGINAL_SIZE_KEY = "InstructionContext.originalSize";
    final static String TRANSFORM_KEY = "InstructionContext.transform";
    final static String COLOR_TRANSFORM_KEY = "InstructionContext.colorTransform";

    /**
     * Within this class, the original size is set only here.
     */
    public FSInstructionContext(Dimension originalSize) {
        map.put(ORIGINAL_SIZE_KEY, originalSize);
    }

    HashMap map = new HashMap();
    /**
     * Starts at 0 and is advanced by the handlers, one step per placed object.
     */
    int baseLayer;

    public int getBaseLayer() {
        return baseLayer;
    }

    /**
     * Sets the base layer -- this is the prefered layer of the next object
     * that is placed into the movie.  Note, this value should increase every
     * time a new object is placed into the movie.
     */
    public void setBaseLayer(int baseLayer) {
        this.baseLayer = baseLayer;
        if (baseLayer > 16000)
            throw new FSLayerLimitException();
    }

    public AffineTransform getCurrentTransform() {
        return (AffineTransform) map.get(TRANSFORM_KEY);
    }

    public void setCurrentTransform(AffineTransform currentTransform) {
        map.put(TRANSFORM_KEY, currentTransform);
    }

    public Dimension getSize() {
        try {
            // The inverse of the current transform and the original size are handed to
            // TransformUtils.getTransformedDimension, giving the frame's size in the coordinates
            // the instruction draws in.
            return TransformUtils.getTransformedDimension(getCurrentTransform().createInverse(), getOriginalSize());
        }
        catch (Exception e) {
            //if the transform is missing or non-invertible, we'll just ignore it...
            return getOriginalSize();
        }
    }

    public Dimension getOriginalSize() {
        return (Dimension) map.get(ORIGINAL_SIZE_KEY);
    }

    public FSColorTransform getCurrentColorTransform() {
        return (FSColorTransform) map.get(COLOR_TRANSFORM_KEY);
    }

    public void setCurrentColorTransform(FSColorTransform currentColorTransform) {
        map.put(COLOR_TRANSFORM_KEY, currentColorTransform);
    }

    protected void applyCurrentTransforms(FSPlaceObject2 placeObject) {
        if (getCurrentTransform() != null) {
            // concatenate puts the current transform first: points go through the current
            // transform, then through the placement's own transform.
            AffineTransform tx = FSUtils.createAffineTransform(placeObject.getTransform());
            tx.concatenate(getCurrentTransform());
            placeObject.setTransform(FSUtils.createFSCoordTransform(tx));
        }
        if (getCurrentColorTransform() != null) {
            FSColorTransform ct = placeObject.getColorTransform();
            // A placement without a color transform starts from a newly constructed default one.
            if (ct == null) {
                ct = new FSColorTransform();
            }
            FSColorTransform currentTx = getCurrentColorTransform();
            // The placement's color transform is applied first, then the current one: multipliers
            // multiply, and the placement's add term is scaled by the current multiplier before
            // the current add term is added. For example, red multiply 0.5 and add 20 under
            // multiply 2 and add 10 give multiply 1.0 and add 20 * 2 + 10 = 50; add terms are
            // truncated to int.
            FSColorTransform combined = new FSColorTransform(
                    ct.getMultiplyRed() * currentTx.getMultiplyRed(),
                    ct.getMultiplyGreen() * currentTx.getMultiplyGreen(),
                    ct.getMultiplyBlue() * currentTx.getMultiplyBlue(),
                    ct.getMultiplyAlpha() * currentTx.getMultiplyAlpha(),
                    (int) (ct.getAddRed() * currentTx.getMultiplyRed() + currentTx.getAddRed()),
                    (int) (ct.getAddGreen() * currentTx.getMultiplyGreen() + currentTx.getAddGreen()),
                    (int) (ct.getAddBlue() * currentTx.getMultiplyBlue() + currentTx.getAddBlue()),
                    (int) (ct.getAddAlpha() * currentTx.getMultiplyAlpha() + currentTx.getAddAlpha()));
            placeObject.setColorTransform(combined);
        }
    }

}
