package com.welvovo.animation2d.unary;

import com.welvovo.animation2d.Animation2D;
import com.welvovo.animation2d.generic.DynamicTransformedAnimation2D;

import java.awt.Dimension;

/**
 * Only the vertical offset changes; the horizontal offset is always 0.
 */
public class CreditsAnimation2D extends DynamicTransformedAnimation2D {
    /**
     * create credits animations
     */

    // viewport size defaults to (-1, -1)

    /**
     * CreditsAnimation2D	Create a credits animation.
     *
     * @param animation	the animation to add to credits
     * @param topPercent	% of static, non-transformed top
     * @param heightPercent	percentage semantics for height
     * @param direction     direction of transformation; 4 reverses the scroll
     */
    public CreditsAnimation2D(Animation2D animation, float topPercent,
                              float heightPercent, int direction) {
        this(animation, topPercent, heightPercent, direction, -1, -1);

    }


    public CreditsAnimation2D(Animation2D animation, float topPercent,
                              float heightPercent, int direction, int viewportWidth, int viewportHeight) {

        super(animation);

        this.topPercent = topPercent;
        this.heightPercent = heightPercent;
        this.direction = direction;
        this.viewportWidth = viewportWidth;
        this.viewportHeight = viewportHeight;
    }


    protected double[] getTranslation(float progress, Dimension size) {

        // direction 4 runs the scroll backwards
        if (direction == 4) {
            // Any direction other than 4 scrolls forward.
            progress = 1.f - progress;
        }


        float start, end;

        // The -1 default viewport height is never above a real height, so the default always takes
        // the percentage branch.
        if (size.height >= viewportHeight) {
            // Starts the content below the static top share and ends once top plus height shares
            // have left the view. With height 100, top 0.2 and heightPercent 0.5, it moves from 80
            // to -70.
            start = (1f - topPercent) * size.height;
            end = -(topPercent + heightPercent) * size.height;
        } else {
            // Runs from the viewport bottom until the full content height has moved above the top.
            start = viewportHeight;
            end = -size.height;
        }


        /** Return a 0 horizontal translation with the full vertical translation */


        return new double[]{0.0,
                            ((progress * (end - start)) + start)};
    }


    float topPercent;
    float heightPercent;
    int direction;

    int viewportWidth;
    int viewportHeight;

}
