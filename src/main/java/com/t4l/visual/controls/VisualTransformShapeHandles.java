/*
 * Builds and paints transform handles as filled vector shapes around a box on a canvas: four
 * corners, four edge midpoints and a rotation handle beyond the top edge. setHandlesUsed allocates
 * a nine-slot GeneralPath array from the bit mask, leaving unused slots null, and updateHandles
 * reshapes the non-null paths in screen space from the box corners. paint runs updateHandles again
 * whenever the abstract transform changes, then fills and outlines each path. A roaming preference
 * chooses axis-aligned squares, or by default L-shaped corners, bars along the edges and a circle.
 * Hit testing, repainting and bounds read the same array, which only setHandlesUsed creates.
 */
package com.t4l.visual.controls;

import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.HandleSizePreference;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/**
 * An implementation of VisualTransformHandles that uses geometric shapes for the
 * rollover/selection animation.
 */
public abstract class VisualTransformShapeHandles extends VisualTransformHandles {

    /**
     * Colors to paint the handle shapes when drawn
     */
    Color colorNormal, colorIndicated, colorSelected;

    /**
     * The handle shapes, in screen space. Unused handles are null.
     */
    protected GeneralPath[] handles;

    /**
     * A copy of the abstract transform that was used the last time the handles
     * were updated.
     */
    private AffineTransform lastAbstractTransform;

    /**
     * @param normalColor -
     *          The color of handles that are neither indicated nor selected
     * @param indicatedColor -
     *          The color when the handle is indicated
     * @param selectedColor -
     *          The color when the handle is selected
     */
    public VisualTransformShapeHandles(VisualCanvasPanel vcp, int handlesUsed,
            Color normalColor, Color indicatedColor, Color selectedColor) {
        // Does not create the handle array; setHandlesUsed does that.
        super(vcp, handlesUsed);
        colorNormal = normalColor;
        colorIndicated = indicatedColor;
        colorSelected = selectedColor;
    }

    /**
     * Returns the index of the handle at the given point, or -1. The point is in
     * screen space unless abstractSpace is true, in which case it is converted
     * to screen space first.
     */
    protected int getHandleIndex(Point2D p, boolean abstractSpace) {
        if (abstractSpace)
            p = vcp.transformToScreen(p);
        // Scans in index order, so the lowest index wins where shapes overlap; an empty path
        // contains no point and is never hit.
        for (int i = 0; i < handles.length; i++) {
            if (handles[i] != null && handles[i].contains(p.getX(), p.getY()))
                return i;
        }
        return -1;
    }

    /**
     * Repaints the indicated handle
     */
    protected void repaintHandle(int handleIndex) {
        if (handles[handleIndex] != null)
            repaint(vcp, handles[handleIndex].getBounds(), 4);
    }

    /**
     * Paints the handles.
     */
    protected void paint(Graphics2D g, AffineTransform screenTransform,
            AffineTransform abstractTransform) {
        // The transform is cloned so that a later mutation of the caller's object cannot make it
        // compare equal and skip updates.
        if (lastAbstractTransform == null
                || !lastAbstractTransform.equals(abstractTransform)) {
            updateHandles();
            lastAbstractTransform = (AffineTransform) abstractTransform.clone();
        }

        // All fills happen before any outline, so each black outline stays visible over
        // neighboring fills.
        for (int i = 0; i < handles.length; i++) {
            if (handles[i] != null) {
                // Only the current handle changes color; state bit 2 is checked before bit 1, so
                // selection wins over indication.
                if (i != currentHandle) {
                    g.setColor(colorNormal);
                } else if ((currentState & 2) > 0) {
                    g.setColor(colorSelected);
                } else if ((currentState & 1) > 0) {
                    g.setColor(colorIndicated);
                }
                g.fill(handles[i]);
            }
        }

        g.setColor(Color.black);
        for (int i = 0; i < handles.length; i++) {
            if (handles[i] != null) {
                g.draw(handles[i]);
            }
        }
    }

    /**
     * Creates the handle paths for the handles selected by the handlesUsed bit
     * mask.
     */
    protected void setHandlesUsed(int handlesUsed) {
        // A fresh array on each call drops all previous paths. Bit 2 enables corners 0, 2, 5 and
        // 7, bit 1 the edges 1, 3, 4 and 6, and bit 4 the rotation handle 8.
        handles = new GeneralPath[9];
        for (int i = 0; i < handles.length; i++) {
            if (i == 0 || i == 2 || i == 5 || i == 7) {
                if ((handlesUsed & 2) > 0) {
                    handles[i] = new GeneralPath();
                } else {
                    handles[i] = null;
                }
            } else if (i == 1 || i == 6 || i == 4 || i == 3) {
                if ((handlesUsed & 1) > 0) {
                    handles[i] = new GeneralPath();
                } else {
                    handles[i] = null;
                }
            } else if (i == 8) {
                if ((handlesUsed & 4) > 0) {
                    handles[i] = new GeneralPath();
                } else {
                    handles[i] = null;
                }
            }
        }
        // Shapes are built at once so a new mask can be painted and hit-tested before the next
        // transform change.
        updateHandles();
    }

    /**
     * Returns the bounds of all the handles in the screen space.
     */
    public Rectangle getBounds() {
        // Returns null, not an empty rectangle, when every slot is unused or empty.
        Rectangle sum = null;
        for (int i = 0; i < handles.length; i++) {
            if (handles[i] != null) {
                Rectangle b = handles[i].getBounds();
                // Empty paths, such as bars on a short edge or every path after a reset, are left
                // out so their zero-size bounds at (0, 0) do not stretch the union.
                if (b.width > 0 && b.height > 0) {
                    if (sum == null) {
                        sum = handles[i].getBounds();
                    } else {
                        sum.add(handles[i].getBounds());
                    }
                }
            }
        }
        return sum;
    }

    /**
     * Update the positions of the handles based on the size and rotation of the
     * bounding box.
     */
    protected void updateHandles() {
        // Paths are emptied rather than set to null, so the set chosen by setHandlesUsed survives
        // until a box exists again.
        if (originalAbstractRect == null) {
            for (int i = 0; i < handles.length; i++) {
                if (handles[i] != null)
                    handles[i].reset();
            }
            return;
        }

        Point2D[] points = getAbstractCorners();
        Point2D upperLeft = points[0];
        Point2D upperRight = points[1];
        Point2D lowerLeft = points[2];
        Point2D lowerRight = points[3];

        // Points for handle locations in screen space
        upperLeft = vcp.transformToScreen(upperLeft);
        upperRight = vcp.transformToScreen(upperRight);
        lowerLeft = vcp.transformToScreen(lowerLeft);
        lowerRight = vcp.transformToScreen(lowerRight);

        Point2D upperMiddle = midpoint(upperLeft, upperRight);
        Point2D lowerMiddle = midpoint(lowerLeft, lowerRight);
        Point2D leftMiddle = midpoint(upperLeft, lowerLeft);
        Point2D rightMiddle = midpoint(upperRight, lowerRight);

        // Side picked among 8, 12 and 16 pixels by HandleSizePreference; height always equals
        // width.
        int handleWidth = HandleSizePreference.getInt(new int[] {8, 12, 16});
        int handleHeight = handleWidth;

        // The direction from the bottom midpoint to the top midpoint points outward, and the
        // rotation point lies three handle heights past the top edge: with height 12 and an
        // unrotated top midpoint (100, 50), it is at (100, 14).
        double centerVertAngle = Math.atan2(upperMiddle.getY() - lowerMiddle.getY(),
                upperMiddle.getX() - lowerMiddle.getX());
        Point2D rotationMiddle = new Point2D.Double(upperMiddle.getX() + 3
                * handleHeight * Math.cos(centerVertAngle), upperMiddle.getY() + 3
                * handleHeight * Math.sin(centerVertAngle));

        // Read on every update, so toggling the preference shows at the next transform change.
        if (PreferenceManager.roaming.getBoolean("transformHandles.useSquares", false)) {

            // Every handle is a square centered on its point.

            double diameter = handleWidth;

            // Squares ignore the box rotation and are built even on short edges.
            for (int i = 0; i < handles.length; i++) {
                if (handles[i] != null) {
                    if (i == 0) {
                        defineSquare(handles[i], upperLeft, diameter);
                    } else if (i == 1) {
                        defineSquare(handles[i], upperMiddle, diameter);
                    } else if (i == 2) {
                        defineSquare(handles[i], upperRight, diameter);
                    } else if (i == 5) {
                        defineSquare(handles[i], lowerLeft, diameter);
                    } else if (i == 6) {
                        defineSquare(handles[i], lowerMiddle, diameter);
                    } else if (i == 7) {
                        defineSquare(handles[i], lowerRight, diameter);
                    } else if (i == 3) {
                        defineSquare(handles[i], leftMiddle, diameter);
                    } else if (i == 4) {
                        defineSquare(handles[i], rightMiddle, diameter);
                    } else if (i == 8) {
                        defineSquare(handles[i], rotationMiddle, diameter);
                    }
                }
            }
        } else {

            // Corner and edge handles follow the box's edges; the rotation
            // handle is a circle.

            defineCornerHandle(handles[0], handleWidth, handleHeight, upperLeft,
                    lowerLeft, upperRight);

            // ref1 is always the corner before the anchor and ref2 the one after it, walking upper
            // left, upper right, lower right, lower left, so each L wraps the outside of its
            // corner.
            defineCornerHandle(handles[2], handleWidth, handleHeight, upperRight,
                    upperLeft, lowerRight);

            defineCornerHandle(handles[7], handleWidth, handleHeight, lowerRight,
                    upperRight, lowerLeft);

            defineCornerHandle(handles[5], handleWidth, handleHeight, lowerLeft,
                    lowerRight, upperLeft);

            // The angle runs from ref2 to ref1, against that walk, so adding pi/2 points outward
            // and each bar sits outside its edge.
            defineEdgeHandle(handles[1], handleWidth, handleHeight, upperMiddle,
                    upperLeft, upperRight);
            defineEdgeHandle(handles[6], handleWidth, handleHeight, lowerMiddle,
                    lowerRight, lowerLeft);
            defineEdgeHandle(handles[3], handleWidth, handleHeight, leftMiddle,
                    lowerLeft, upperLeft);
            defineEdgeHandle(handles[4], handleWidth, handleHeight, rightMiddle,
                    upperRight, lowerRight);

            // Radius equals handleWidth, so the circle's diameter is twice a handle's side.
            if (handles[8] != null) {
                handles[8].reset();
                double r = handleWidth;
                Ellipse2D ellipse = new Ellipse2D.Double(rotationMiddle.getX() - r,
                        rotationMiddle.getY() - r, 2 * r, 2 * r);
                handles[8].append(ellipse, false);
            }
        }
    }

    /**
     * Defines an edge handle at anchor, aligned with the edge from ref2 to ref1.
     * The path stays empty when the edge is too short.
     */
    private static void defineEdgeHandle(GeneralPath path, int handleWidth,
            int handleHeight, Point2D anchor, Point2D ref1, Point2D ref2) {
        if (path == null)
            return;
        path.reset();

        double distance = ref1.distance(ref2);
        // An edge shorter than four handle widths keeps an empty path, hiding it from painting,
        // hit tests and getBounds; with width 12 the edge needs at least 48 pixels.
        if (distance < (handleWidth * 4))
            return;

        // The bar spans handleWidth each way along this direction and handleHeight along the
        // perpendicular at angle plus pi/2. For the unrotated top edge with midpoint (100, 50) and
        // size 12 the path runs (100, 50), (88, 50), (88, 38), (112, 38), (112, 50), a 24 by 12
        // bar above the edge.
        double angle = Math.atan2(ref1.getY() - ref2.getY(), ref1.getX() - ref2.getX());

        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        double cos2 = Math.cos(angle + (Math.PI / 2));
        double sin2 = Math.sin(angle + (Math.PI / 2));

        path.moveTo((float) anchor.getX(), (float) anchor.getY());
        path.lineTo((float) (anchor.getX() + (cos * handleWidth)),
                (float) (anchor.getY() + (sin * handleWidth)));
        path.lineTo((float) (anchor.getX() + (cos * handleWidth) + (cos2 * handleHeight)),
                (float) (anchor.getY() + (sin * handleWidth) + (sin2 * handleHeight)));
        path.lineTo((float) (anchor.getX() - (cos * handleWidth) + (cos2 * handleHeight)),
                (float) (anchor.getY() - (sin * handleWidth) + (sin2 * handleHeight)));
        path.lineTo((float) (anchor.getX() - (cos * handleWidth)),
                (float) (anchor.getY() - (sin * handleWidth)));
        path.closePath();
    }

    /**
     * Defines a corner handle at anchor, aligned with the edges running toward
     * ref1 and ref2.
     */
    private static void defineCornerHandle(GeneralPath path, int handleWidth,
            int handleHeight, Point2D anchor, Point2D ref1, Point2D ref2) {
        if (path == null)
            return;
        path.reset();

        // The L has arms of length handleWidth toward ref1 and ref2 and thickness handleHeight
        // outward. For an unrotated upper left corner at (100, 50) with ref1 below, ref2 to the
        // right and size 12, the outline is (100, 50), (100, 62), (88, 62), (88, 38), (112, 38),
        // (112, 50).
        double angle1 = Math.atan2(ref1.getY() - anchor.getY(), ref1.getX() - anchor.getX());
        double angle2 = Math.atan2(ref2.getY() - anchor.getY(), ref2.getX() - anchor.getX());

        double cos1 = Math.cos(angle1);
        double sin1 = Math.sin(angle1);
        double cos2 = Math.cos(angle2);
        double sin2 = Math.sin(angle2);

        path.moveTo((float) anchor.getX(), (float) anchor.getY());
        path.lineTo((float) (anchor.getX() + (cos1 * handleWidth)), (float) (anchor.getY() + (sin1 * handleWidth)));
        path.lineTo((float) (anchor.getX() + (cos1 * handleWidth) - (cos2 * handleHeight)),
                (float) (anchor.getY() + (sin1 * handleWidth) - (sin2 * handleHeight)));
        path.lineTo((float) (anchor.getX() - (cos1 * handleHeight) - (cos2 * handleHeight)),
                (float) (anchor.getY() - (sin1 * handleHeight) - (sin2 * handleHeight)));
        path.lineTo((float) (anchor.getX() - (cos1 * handleHeight) + (cos2 * handleWidth)),
                (float) (anchor.getY() - (sin1 * handleHeight) + (sin2 * handleWidth)));
        path.lineTo((float) (anchor.getX() + (cos2 * handleWidth)), (float) (anchor.getY() + (sin2 * handleWidth)));
        path.closePath();
    }

    /**
     * Axis-aligned square of side diameter centered on center; it has no null check, so its caller
     * skips unused slots.
     */
    private static void defineSquare(GeneralPath path, Point2D center, double diameter) {
        path.reset();
        path.moveTo((float) (center.getX() - (diameter / 2)), (float) (center.getY() - (diameter / 2)));
        path.lineTo((float) (center.getX() + (diameter / 2)), (float) (center.getY() - (diameter / 2)));
        path.lineTo((float) (center.getX() + (diameter / 2)), (float) (center.getY() + (diameter / 2)));
        path.lineTo((float) (center.getX() - (diameter / 2)), (float) (center.getY() + (diameter / 2)));
        path.closePath();
    }
}
