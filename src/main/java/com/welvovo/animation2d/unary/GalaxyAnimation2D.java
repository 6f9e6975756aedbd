/*
 * Scrolls one input image from below the view to above it, narrowing it toward the horizontal
 * centre as it rises, like a receding text crawl. getInstructions scales the unit rectangle source
 * to the view size and moves the image's top from height to -baseHeight as progress goes from 0 to
 * 1. It passes the four corners to ImageInstruction.getPerspectiveInstructions. Image strips whose
 * clip starts above the bottom edge are then wrapped in a TranslucentInstruction.
 */
package com.welvovo.animation2d.unary;

import com.welvovo.animation2d.Animation2D;
import com.welvovo.animation2d.Instruction2D;
import com.welvovo.animation2d.instructions.ImageInstruction;
import com.welvovo.animation2d.instructions.TranslucentInstruction;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;

public class GalaxyAnimation2D extends Animation2D {
    /**
     * unit rectangle of the source image placement
     */
    Rectangle2D source;


    /**
     *public constructor to create a galaxy animation
     *
     */
    public GalaxyAnimation2D(Rectangle2D source) {
        this.source = source;
    }


    public Instruction2D[] getInstructions(float progress, Dimension size) {


        double width = size.getWidth();
        double height = size.getHeight();

        double baseWidth = source.getWidth() * width;
        double baseHeight = source.getHeight() * height;

        // Only the source x and size are used; the vertical position comes from progress.
        double x = source.getX() * width;

        /**
         * calculate starting y position
         */
        double y = height + progress * (-baseHeight - height);


        double topY = y;
        double bottomY = y + baseHeight;

        /**
         * calculate x positions
         */
        double topXPercent = (topY + height) / (2 * height);
        // Each edge's share runs from 1 at y = height to 0 at y = -height; with height 400 and
        // topY 0 it is 0.5, so the top edge sits halfway between x and the centre and is half of
        // baseWidth wide.
        double bottomXPercent = (bottomY + height) / (2 * height);

        double topX = topXPercent * x + (1 - topXPercent) * width / 2;
        double bottomX =
                bottomXPercent * x + (1 - bottomXPercent) * width / 2;

        /**
         * use perspective instructions
         */
        Instruction2D[] instr =
                ImageInstruction.getPerspectiveInstructions(
                        0,
                        200,
                        false,
                        5,
                        new Dimension((int) baseWidth, (int) baseHeight),
                        topX,
                        topY,
                        topX + topXPercent * baseWidth,
                        topY,
                        bottomX,
                        bottomY,
                        bottomX + bottomXPercent * baseWidth,
                        bottomY);

        /**
         * fade strips as they move up the view
         */
        double startFade = height;
        double endFade = height / 100.0;

        for (int i = 0; i < instr.length; i++) {
            if (instr[i] instanceof ImageInstruction) {
                ImageInstruction ii = (ImageInstruction) instr[i];
                double minY = ii.clipping.getBounds().getY();

                if (minY < startFade) {
                    // With height 400 and minY 200 this gives -200 / (4 - 400), about 0.505; it
                    // reaches 1 when minY is height/100.
                    float transparency =
                            (float) ((minY - startFade) / (endFade - startFade));
                    if (transparency < 0) {
                        transparency = 0;
                    }
                    // The sine curve maps 0.505 to about 0.386, and 1 to about 0.707.
                    transparency =
                            (float) Math.sin(Math.PI * transparency / 4);
                    instr[i] = new TranslucentInstruction(transparency, ii);
                }
            }
        }

        return instr;

    }

    /**
     *get input image count from galaxy animation
     *
     */
    public int getInputImageCount() {

        // Draws exactly one input image.
        return 1;
    }

}
