/*
 * Places and draws up to nine image handles around a transformed box on a canvas: four corners,
 * four edge midpoints and a rotation handle beyond the top edge. updateHandles keeps a table keyed
 * by handle index in step with the handlesUsed bit mask. It then maps the box corners through
 * vcp.transformToScreen and gives each Handle its image, hotspot, rotation and bounds. paint calls
 * updateHandles again whenever the abstract transform differs from the one it last saw, then draws
 * each handle under its own rotation; getHandleIndex and getBounds read the same table, so they
 * reflect the last update. Derived rollover and selected images are shared by every instance
 * through two static caches keyed by the normal image.
 */
package com.t4l.visual.controls;

import com.t4l.Tech4Learning;
import com.t4l.awt.MiscAWT;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.general.HandleSizePreference;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * An implementation of VisualTransformHandles that uses images for the handle
 * graphics.
 */
public abstract class VisualTransformImageHandles extends VisualTransformHandles {

    /**
     * Class used to save information about an individual handle image and its
     * location/rotation
     */
    static class Handle {
        /**
         * The unmodified image; its width and height also set the size of bounds in anchor.
         */
        BufferedImage image;

        /**
         * ImageUtilities.darken applied to image; drawn while this is the current handle and state
         * bit 1 is set.
         */
        BufferedImage rollover;

        /**
         * ImageUtilities.darken applied to rollover; drawn when this is the current handle and
         * state bit 2 is set, which paint checks before bit 1.
         */
        BufferedImage selected;

        /**
         * Rotation applied to the graphics before drawing; null means the image is drawn
         * unrotated, which holds for the rotation handle because updateHandles never sets it.
         */
        AffineTransform transform;

        /**
         * Pixel offset inside the image that anchor places on the target point.
         */
        Point hotspot;

        /**
         * Screen-space position and size of the image, axis aligned and without the rotation in
         * transform; used for drawing, hit testing and the overall bounds.
         */
        Rectangle bounds = new Rectangle(0, 0, 0, 0);

        /**
         * Sets up the images and hotspot for this handle.
         */
        public void init(BufferedImage img, int hotspotX, int hotspotY) {
            // Offsets, in pixels from the upper left corner where the handle
            // should be positioned when drawn
            hotspot = new Point(hotspotX, hotspotY);

            // The normal image
            image = img;

            // Version drawn when rolled over
            rollover = rolloverImages.get(img);
            // The cache lookup means each distinct source image is processed only once, however
            // many handles or instances use it.
            if (rollover == null) {
                rollover = ImageUtilities.darken(img);
                rolloverImages.put(img, rollover);
            }

            // Version drawn when selected
            selected = selectedImages.get(img);
            // Keyed by the original image, not by rollover, so a later init with the same image
            // finds it directly.
            if (selected == null) {
                selected = ImageUtilities.darken(rollover);
                selectedImages.put(img, selected);
            }
        }

        /**
         * Uses the hotspot to position the anchor point of the image.
         */
        public void anchor(double x, double y) {
            // The hotspot lands on (x, y): a 10x10 image with hotspot (10, 10) anchored at (100,
            // 100) gets bounds (90, 90, 10, 10), putting the image up and to the left of the
            // point. The int casts truncate toward zero.
            bounds.setFrame((int) (x - hotspot.x), (int) (y - hotspot.y), image
                    .getWidth(), image.getHeight());
        }

        /**
         * Returns the bounds of this handle as an integer rectangle
         */
        public Rectangle getBounds() {
            // Returns a copy so callers can grow or move the rectangle without moving the handle.
            return new Rectangle(bounds.x, bounds.y, bounds.width, bounds.height);
        }
    }
    
    /**
     * Static, so entries are shared by all instances and kept for the life of the class; nothing
     * here ever removes them.
     */
    protected static Hashtable<BufferedImage, BufferedImage> rolloverImages = new Hashtable<BufferedImage, BufferedImage>();

    protected static Hashtable<BufferedImage, BufferedImage> selectedImages = new Hashtable<BufferedImage, BufferedImage>();

    /**
     * Loaded once at class initialization; updateHandles picks one size per shape through
     * HandleSizePreference.
     */
    public static BufferedImage LARGE_SQUARE = Tech4Learning
            .getImage("visual/resources/handleLargeSquare.png");

    public static BufferedImage LARGE_CIRCLE = Tech4Learning
            .getImage("visual/resources/handleLargeRound.png");

    public static BufferedImage MEDIUM_SQUARE = Tech4Learning
            .getImage("visual/resources/handleMediumSquare.png");

    public static BufferedImage MEDIUM_CIRCLE = Tech4Learning
            .getImage("visual/resources/handleMediumRound.png");

    public static BufferedImage SMALL_SQUARE = Tech4Learning
            .getImage("visual/resources/handleSmallSquare.png");

    public static BufferedImage SMALL_CIRCLE = Tech4Learning
            .getImage("visual/resources/handleSmallRound.png");

    /**
     * Maps handle index 0 to 8 to its Handle; an index is absent when its group is disabled or
     * when its edge handle was dropped for overlapping a corner.
     */
    Hashtable<Integer, Handle> handles;

    /**
     * Read by updateHandles: bit 1 enables corners 0, 2, 5 and 7, bit 2 the edge handles 1, 3, 4
     * and 6, and bit 4 the rotation handle 8.
     */
    private int handlesUsed;

    /**
     * A value that goes from 0.0 to 1.0 to set transparency of the handle
     * images.
     */
    float opacity = 1.0f;

    /**
     * A copy of the abstract transform that was used the last time the handles
     * were updated.
     */
    private AffineTransform lastAbstractTransform;

    /**
     * updateHandles runs here so the handles table exists before paint, getHandleIndex or
     * getBounds synchronize on it.
     */
    public VisualTransformImageHandles(VisualCanvasPanel vcp, int handlesUsed,
            float opacity) {
        super(vcp, handlesUsed);
        updateHandles();
        this.opacity = opacity;
    }

    /**
     * Rebuilds at once so a changed mask takes effect without waiting for the next transform
     * change.
     */
    protected void setHandlesUsed(int handlesUsed) {
        this.handlesUsed = handlesUsed;
        updateHandles();
    }

    /**
     * Returns the key of a handle whose unrotated bounds contain the point, or -1. Hashtable
     * enumeration order is unspecified, so where bounds overlap, which key is returned is not
     * fixed.
     */
    protected int getHandleIndex(Point2D p, boolean abstractSpace) {
        if (abstractSpace)
            p = vcp.transformToScreen(p);
        synchronized (handles) {
            for (Enumeration<Integer> iter = handles.keys(); iter.hasMoreElements();) {
                Integer key = iter.nextElement();
                Handle handle = handles.get(key);
                if (handle.getBounds().contains(p)) {
                    return key;
                }
            }
        }
        return -1;
    }

    /**
     * Does nothing for an index with no handle, such as a disabled or removed edge handle.
     */
    protected void repaintHandle(int handleIndex) {
        Handle handle = handles.get(new Integer(handleIndex));
        if (handle != null) {
            vcp.repaint(handle.getBounds(), handle.image.getWidth() * 2, true);
        }
    }

    /**
     * Draws the handles.
     */
    protected void paint(Graphics2D g, AffineTransform screenTransform,
            AffineTransform abstractTransform) {
        // The transform is cloned because keeping the caller's object would let a later mutation
        // of it compare equal to itself, so updates would stop.
        if (lastAbstractTransform == null
                || !lastAbstractTransform.equals(abstractTransform)) {
            updateHandles();
            lastAbstractTransform = (AffineTransform) abstractTransform.clone();
        }

        synchronized (handles) {
            for (Enumeration<Integer> iter = handles.keys(); iter.hasMoreElements();) {
                Integer key = iter.nextElement();
                Handle handle = handles.get(key);
                Rectangle rect = handle.getBounds();
                BufferedImage image = handle.image;
                // Only the current handle changes image; bit 2 is tested first, so a handle with
                // both bits set shows the selected image.
                if ((currentHandle == key.intValue()) && ((currentState & 2) > 0)) {
                    image = handle.selected;
                } else if ((currentHandle == key.intValue()) && ((currentState & 1) > 0)) {
                    image = handle.rollover;
                }
                // A copy keeps the rotation, hints and composite set for one handle from carrying
                // over to the next handle or back to the caller's graphics.
                Graphics2D g2 = (Graphics2D) g.create();
                if (handle.transform != null)
                    g2.transform(handle.transform);
                g2.setRenderingHints(MiscAWT.getQualityHints());
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                        opacity));
                // Source and destination rectangles have the same size, so the image is drawn
                // unscaled at bounds; the rotation in g2 then turns it about the handle's anchor
                // point.
                g2.drawImage(image, rect.x, rect.y, rect.x + rect.width,
                        rect.y + rect.height, 0, 0, rect.width, rect.height, null);
                g2.dispose();
            }
        }
    }

    /**
     * Returns the bounds of the entire handle array, in screen coordinates.
     */
    protected Rectangle getBounds() {
        // Handle.getBounds returns a fresh copy, so the first one can serve as the accumulator
        // without altering any handle.
        Rectangle sum = null;
        synchronized (handles) {
            for (Enumeration<Integer> iter = handles.keys(); iter.hasMoreElements();) {
                Integer key = iter.nextElement();
                Handle handle = handles.get(key);
                Rectangle rect = handle.getBounds();
                if (sum == null) {
                    sum = rect;
                } else {
                    sum.add(rect);
                }
            }
        }
        // An empty table yields a zero-size rectangle instead of null.
        if (sum == null) {
            return new Rectangle(0, 0, 0, 0);
        } else {
            // Pads 50 pixels on every side: a union of (100, 100, 10, 10) becomes (50, 50, 110,
            // 110).
            sum.setFrame(sum.x - 50, sum.y - 50, sum.width + 100, sum.height + 100);
            return sum;
        }
    }

    /**
     * Update the positions of the handles based on the size and rotation of the
     * bounding box.
     */
    protected void updateHandles() {
        // Created on first call; the field has no initializer, so the constructor's call is what
        // creates it.
        if (handles == null)
            handles = new Hashtable<Integer, Handle>();

        // Without a box there is nothing to place, so every handle is dropped.
        if (originalAbstractRect == null) {
            handles.clear();
        } else {
            // Adds a missing Handle for each enabled group and removes the handles of disabled
            // groups; an existing Handle is kept and only refreshed below. This also re-adds any
            // edge handle a previous pass removed for overlapping, so the overlap test runs again
            // each time.
            for (int i = 0; i < 9; i++) {
                if (((handlesUsed & 1) > 0) && handles.get(new Integer(i)) == null) {
                    if (i == 0)
                        handles.put(new Integer(i), new Handle());
                    else if (i == 2)
                        handles.put(new Integer(i), new Handle());
                    else if (i == 5)
                        handles.put(new Integer(i), new Handle());
                    else if (i == 7)
                        handles.put(new Integer(i), new Handle());
                } else if (((handlesUsed & 1) == 0)) {
                    if (i == 0 || i == 2 || i == 5 || i == 7)
                        handles.remove(new Integer(i));
                }
                if (((handlesUsed & 2) > 0) && handles.get(new Integer(i)) == null) {
                    if (i == 1)
                        handles.put(new Integer(i), new Handle());
                    else if (i == 6)
                        handles.put(new Integer(i), new Handle());
                    else if (i == 4)
                        handles.put(new Integer(i), new Handle());
                    else if (i == 3)
                        handles.put(new Integer(i), new Handle());
                } else if (((handlesUsed & 2) == 0)) {
                    if (i == 1 || i == 6 || i == 4 || i == 3)
                        handles.remove(new Integer(i));
                }
                if (((handlesUsed & 4) > 0) && handles.get(new Integer(i)) == null) {
                    if (i == 8)
                        handles.put(new Integer(i), new Handle());
                } else if (((handlesUsed & 4) == 0)) {
                    if (i == 8)
                        handles.remove(new Integer(i));
                }
            }
        }

        // Returns only after the table matches the mask, so a missing canvas still leaves the
        // right keys present, just unpositioned.
        if (vcp == null || originalAbstractRect == null)
            return;

        // Chosen on every update, so a changed size preference shows at the next transform change.
        BufferedImage squareImage = (BufferedImage) HandleSizePreference.getObject(new Object[] {
                SMALL_SQUARE, MEDIUM_SQUARE, LARGE_SQUARE});
        BufferedImage circleImage = (BufferedImage) HandleSizePreference.getObject(new Object[] {
                SMALL_CIRCLE, MEDIUM_CIRCLE, LARGE_CIRCLE});

        // Corners arrive as upper left, upper right, lower left, lower right in abstract space and
        // are mapped to screen space, where the images are drawn at their natural pixel size.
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

        // For calculating rotation, compute angle of upper edge
        double angle = Math.atan2(upperRight.getY() - upperLeft.getY(), upperRight.getX()
                - upperLeft.getX());

        // Get rotation middle point.
        int handleHeight = HandleSizePreference.getInt(new int[] {
                SMALL_CIRCLE.getHeight(), MEDIUM_CIRCLE.getHeight(),
                LARGE_CIRCLE.getHeight()});
        // The direction from the bottom midpoint to the top midpoint points away from the box, so
        // rotationMiddle lies 1.5 handle heights beyond the top edge. For an unrotated box with
        // upperMiddle (100, 50) and lowerMiddle (100, 150) the angle is -pi/2, and a height of 12
        // gives (100, 32).
        double centerVertAngle = Math.atan2(upperMiddle.getY() - lowerMiddle.getY(),
                upperMiddle.getX() - lowerMiddle.getX());
        Point2D rotationMiddle = new Point2D.Double(upperMiddle.getX() + 1.5
                * handleHeight * Math.cos(centerVertAngle), upperMiddle.getY() + 1.5
                * handleHeight * Math.sin(centerVertAngle));

        // Corner hotspots keep the image outside the box: for the upper left corner the image's
        // lower right pixel is the hotspot. Each rotation turns the image about the same point it
        // is anchored to, so it follows the top edge's angle.
        Handle handle = handles.get(0);
        if (handle != null) {
            handle.init(squareImage, squareImage.getWidth(), squareImage
                    .getHeight());
            handle.transform = AffineTransform.getRotateInstance(angle, upperLeft.getX(),
                    upperLeft.getY());
            handle.anchor(upperLeft.getX(), upperLeft.getY());
        }

        handle = handles.get(2);
        if (handle != null) {
            handle.init(squareImage, 0, squareImage.getHeight());
            handle.transform = AffineTransform.getRotateInstance(angle, upperRight.getX(),
                    upperRight.getY());
            handle.anchor(upperRight.getX(), upperRight.getY());
        }

        handle = handles.get(5);
        if (handle != null) {
            handle.init(squareImage, squareImage.getWidth(), 0);
            handle.transform = AffineTransform.getRotateInstance(angle, lowerLeft.getX(),
                    lowerLeft.getY());
            handle.anchor(lowerLeft.getX(), lowerLeft.getY());
        }

        handle = handles.get(7);
        if (handle != null) {
            handle.init(squareImage, 0, 0);
            handle.transform = AffineTransform.getRotateInstance(angle, lowerRight.getX(),
                    lowerRight.getY());
            handle.anchor(lowerRight.getX(), lowerRight.getY());
        }

        // Edge handles sit centered on their midpoint, outside the edge; corners are positioned
        // first so this test compares against their current bounds.
        handle = handles.get(1);
        if (handle != null) {
            handle.init(squareImage, squareImage.getWidth() / 2, squareImage
                    .getHeight());
            handle.transform = AffineTransform.getRotateInstance(angle, upperMiddle.getX(),
                    upperMiddle.getY());
            handle.anchor(upperMiddle.getX(), upperMiddle.getY());

            Handle neighbor1 = handles.get(2);
            Handle neighbor2 = handles.get(0);
            if ((neighbor1 != null && neighbor1.getBounds().intersects(handle.getBounds()))
                    || (neighbor2 != null && neighbor2.getBounds().intersects(handle.getBounds()))) {
                // Dropped when crowded by a neighboring corner, so short edges show only corners;
                // paint and getHandleIndex skip it until the next update re-adds it and tests
                // again.
                handles.remove(new Integer(1));
            }
        }

        handle = handles.get(6);
        if (handle != null) {
            handle.init(squareImage, squareImage.getWidth() / 2, 0);
            handle.transform = AffineTransform.getRotateInstance(angle, lowerMiddle.getX(),
                    lowerMiddle.getY());
            handle.anchor(lowerMiddle.getX(), lowerMiddle.getY());

            Handle neighbor1 = handles.get(7);
            Handle neighbor2 = handles.get(5);
            if ((neighbor1 != null && neighbor1.getBounds().intersects(handle.getBounds()))
                    || (neighbor2 != null && neighbor2.getBounds().intersects(handle.getBounds()))) {
                handles.remove(new Integer(6));
            }
        }

        handle = handles.get(4);
        if (handle != null) {
            handle.init(squareImage, 0, squareImage.getHeight() / 2);
            handle.transform = AffineTransform.getRotateInstance(angle, rightMiddle.getX(),
                    rightMiddle.getY());
            handle.anchor(rightMiddle.getX(), rightMiddle.getY());

            Handle neighbor1 = handles.get(2);
            Handle neighbor2 = handles.get(7);
            if ((neighbor1 != null && neighbor1.getBounds().intersects(handle.getBounds()))
                    || (neighbor2 != null && neighbor2.getBounds().intersects(handle.getBounds()))) {
                handles.remove(new Integer(4));
            }
        }

        handle = handles.get(3);
        if (handle != null) {
            handle.init(squareImage, squareImage.getWidth(),
                    squareImage.getHeight() / 2);
            handle.transform = AffineTransform.getRotateInstance(angle, leftMiddle.getX(),
                    leftMiddle.getY());
            handle.anchor(leftMiddle.getX(), leftMiddle.getY());

            Handle neighbor1 = handles.get(0);
            Handle neighbor2 = handles.get(5);
            if ((neighbor1 != null && neighbor1.getBounds().intersects(handle.getBounds()))
                    || (neighbor2 != null && neighbor2.getBounds().intersects(handle.getBounds()))) {
                handles.remove(new Integer(3));
            }
        }

        // Centered on its point and, with transform left null, drawn unrotated.
        handle = handles.get(8);
        if (handle != null) {
            handle.init(circleImage, circleImage.getWidth() / 2,
                    circleImage.getHeight() / 2);
            handle.anchor(rotationMiddle.getX(), rotationMiddle.getY());
        }
    }
}
