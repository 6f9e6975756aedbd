package com.welvovo.animation2d.unary;

import com.welvovo.animation2d.Animation2D;
import com.welvovo.animation2d.generic.TransformedAnimation2D;
import com.welvovo.geom.TransformUtils;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * Moves from startRectangle to endRectangle when both are given, else from fixed location codes
 * and scales.
 */
public class PanAndZoomAnimation2D extends TransformedAnimation2D {
    /**
     * moves and scales a view rectangle from a start to an end placement
     */
    int startLocation = 2; // left edge, vertically centered
    int endLocation = 1; // right edge, vertically centered
    double startScale = .8;
    double endScale = .8;

    Rectangle2D startRectangle = null, endRectangle = null;


    /**
     *creating a public pan and zoom animation
     *
     */
    public PanAndZoomAnimation2D(Animation2D animation) {
        super(animation);
    }


    /**
     *make a panzoom animation 2d
     *
     *@param animation
     *@param startLocation
     *@param endLocation
     *@param startScale
     *@param endScale
     */
    public PanAndZoomAnimation2D(Animation2D animation,
                                 int startLocation, int endLocation, double startScale, double endScale) {
        super(animation);
        this.startLocation = startLocation;
        this.endLocation = endLocation;

        this.startScale = startScale;
        this.endScale = endScale;
    }



    /**
     * public constructor for pan and zoom animation
     *@param animation
     *@param startRectangle
     *@param endRectangle
     */
    public PanAndZoomAnimation2D(Animation2D animation,
                                 Rectangle2D startRectangle,
                                 Rectangle2D endRectangle) {
        super(animation);
        this.startRectangle = startRectangle;
        this.endRectangle = endRectangle;
    }


    /**
     * Retrieve the proper rectangle for the location
     */
    protected Rectangle2D getRect(Dimension size, int location, double scale) {
        /*
          Place the source flat rectangle on a flat rectangle the size of the
          destination.  This rectangle is placed according to the relative
          location.  So an upper left location will be pinned to the upper left
          corner, while a center location will be centered horizontally and vertically.
        */


        double w = size.getWidth();
        double h = size.getHeight();

        // A scale of 1 gives the full area, so every location code then resolves to origin 0, 0.
        double startW = w * scale;
        double startH = h * scale;

        double cy;
        double cx;

        // Location codes not listed fall through to the upper left corner, the same as code 14.
        switch (location) {

            case 14: // upper left
                cx = 0;
                cy = 0;
                break;
            case 18: // top center
                cx = (w - startW) / 2;
                cy = 0;
                break;
            case 15: // upper right
                cx = w - startW;
                cy = 0;
                break;
            case 2: // left center
                cx = 0;
                cy = (h - startH) / 2;
                break;
            case 20: // center
                cx = (w - startW) / 2;
                cy = (h - startH) / 2;
                break;
            case 1: // right center
                cx = w - startW;
                cy = (h - startH) / 2;
                break;
            case 16: // lower left
                cx = 0;
                cy = h - startH;
                break;
            case 19: // bottom center
                cx = (w - startW) / 2;
                cy = h - startH;
                break;
            case 17: // lower right
                cx = w - startW;
                cy = h - startH;
                break;
            default:
                cx = 0;
                cy = 0;
                break;
        }
        // With width 100, height 50 and scale 0.8, center (20) gives an 80 by 40 rectangle at 10,
        // 5.
        return new Rectangle2D.Double(cx, cy, startW, startH);
    }

    /**
     * Adjust source from unit rectangle (that is, its
     * values are in "percentage terms") to 2D area
     *
     *@param dest dimensions to adjust unit rectangle source to
     *@param source unit rectangle
     *@return resulting rectangle
     */
    protected Rectangle2D adjustRectangle(Dimension dest, Rectangle2D source) {
        double dx1, dy1, dx2, dy2;
        // A source of 0.25, 0, 0.5, 1 on 200 by 100 gives 50, 0, 100 by 100.
        dx1 = source.getX() * dest.width;
        dy1 = source.getY() * dest.height;

        dx2 = source.getWidth() * dest.width;
        dy2 = source.getHeight() * dest.height;

        return new Rectangle2D.Double(dx1, dy1, dx2, dy2);
    }



    /**
     *instruction for getTransform names for pan zoom
     */
    public String getTransformName() {
        return "Pan and Zoom";
    }

    /**
     *
     * getTransform for <code>pan and zoom</code>
     * use the <code>startRectangle</code> and
     * <code>endRectangle</code> (or the start and end locations)
     * to create the start and ending rectangles
     *
     *we interpolate between the start and ending
     *rectangles by progress, and then we return the resulting transform
     */
    protected AffineTransform getTransform(float progress, Dimension size) {


        Rectangle2D startRect, endRect;

        // Only startRectangle is checked, so supplying it requires endRectangle as well.
        if (startRectangle != null) {
            startRect =
                    adjustRectangle(size, startRectangle);
            endRect = adjustRectangle(size, endRectangle);
        } else {
            startRect = getRect(size, startLocation, startScale);
            endRect = getRect(size, endLocation, endScale);

        }

        // Each of x, y, width and height is interpolated linearly; halfway from a width of 80 to
        // 100 gives 90.
        double x = startRect.getX() +
                progress * (endRect.getX() - startRect.getX());
        double y = startRect.getY() +
                progress * (endRect.getY() - startRect.getY());
        double w =
                startRect.getWidth() +
                progress * (endRect.getWidth() - startRect.getWidth());
        double h =
                startRect.getHeight() +
                progress * (endRect.getHeight() - startRect.getHeight());

        // Maps the interpolated rectangle onto the full output, so a smaller rectangle zooms in to
        // fill the size.
        return TransformUtils.createAffineTransform(
                new Rectangle2D.Double(x, y, w, h),
                new Rectangle2D.Double(0, 0, size.getWidth(), size.getHeight()));

    }
}
