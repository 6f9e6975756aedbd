package com.welvovo.animation2d.handler.swf;

import com.welvovo.animation2d.handler.fbf.FrameContext;

/**
 * Stores information necessary to export an animation to SWF -- the frame
 * number, and the next base layer value.
 */
public class FSFrameContext implements FrameContext {
    float progress;

    int frame;

    int baseLayer;

    /**
     * Constructor.
     * 
     * @param frame The current frame (0-index)
     * @param progress A value from 0-1 indicating the percentage number of frames elapsed.  This is not necessarily just frame/lastFrame since non-continuous animations will map multiple frames onto one
     * and; also, an animation may pause on a given frame for a period of time - in which case, the last item
     * must have a progress value > 0 and < 1.
     */
    public FSFrameContext(int frame, float progress) {
        this.frame = frame;
        this.progress = progress;
        // New frame contexts start placing objects at layer 1.
        baseLayer = 1;
    }

    /**
     * The current frame number.
     */
    public int getFrame() {
        return frame;
    }

    /**
     * The percentage completion of this animation, from 0-1.
     * This value should be 0 at the 1st frame & 1 at the last frame.
     * 
     * This number may be a non-linear Interpolation of the real progress, such as when
     * animations "pause" on a given frame, when the rate at which frames are used toward
     * completion increases or decreases, or when animations are looped such that progress
     * goes beyond the 1st and last frames.
     */
    public float getProgress() {
        return progress;
    }

    public int getBaseLayer() {
        return baseLayer;
    }

    /**
     * Sets the base layer -- this is the prefered layer of the next object
     * that is placed into the movie.  Note, this value should increase every
     * time a new object is placed into the movie.
     */
    public void setBaseLayer(int baseLayer) {
        // The value is stored before the check, so a value over 16000 is kept even though the
        // exception is thrown.
        this.baseLayer = baseLayer;
        if (baseLayer > 16000)
            throw new FSLayerLimitException();
    }
}
