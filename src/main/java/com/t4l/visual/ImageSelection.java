/*
 * Holds a floating selection cut out of a parent VisualImage. addShape draws the shape into a
 * black mask, copies the parent's pixels under it into this member's own image and erases them
 * from the parent, so the pixels move rather than duplicate. The selection outline is kept as an
 * Area and every change to it fires SELECTION_AREA_PROPERTY. commit bakes any pending warp and
 * merges the pixels back into the parent. save writes the mask to a cache file that serialization
 * and XML output store, and uncache reads it back when the in-memory mask is missing.
 */
package com.t4l.visual;

import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.image.WarpImageOp;
import com.t4l.io.ResourceManager;
import com.t4l.raster.looks.Look;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;

public class ImageSelection extends VisualImage {
    /**
     * Reads in the order writeObject wrote: the mask cache file, then the shape string, which is
     * null when there was no shape; uncache then restores the mask from that file.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        maskCache = (File) in.readObject();
        String s = (String) in.readObject();
        if (s != null) {
            Shape s2 = MiscAWT.inputShape(s);
            shape = new Area(s2);
        }
        uncache();
    }


    /**
     * save runs first so maskCache names a file holding the current mask; only that file reference
     * and the shape string are written, not the mask pixels.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        save();
        out.writeObject(maskCache);
        if (shape == null)
            out.writeObject(null);
        else {
            String s = MiscAWT.toString(shape, null);
            out.writeObject(s);
        }
    }

    /**
     * Both keys are written by outputXML and read back by the XML constructor through getValue.
     */
    private static final String MASK_CACHE = "maskcache";

    private static final String IMAGE_SELECTION_SHAPE = "imageselectionshape";

    /**
     * Fired with placeholder "na" old and new values, so listeners learn only that the area may
     * have changed.
     */
    public static final String SELECTION_AREA_PROPERTY = "selection area";

    /**
     * Black where selected and transparent elsewhere.
     */
    BufferedImage mask;

    /**
     * A null shape means there is no active selection, which also makes paint draw nothing.
     */
    Area shape;

    /**
     * Set to null whenever the mask is rebuilt, so save writes a fresh file instead of reusing an
     * old one.
     */
    File maskCache;


    public ImageSelection() {
    }


    /**
     * The initial selection is the whole image, for example Rectangle(0, 0, 200, 100) for a 200 by
     * 100 image.
     */
    public ImageSelection(BufferedImage bi) {
        super(bi);
        // calls setBufferedImage implicitly
        setShape(new Rectangle(0, 0, bi.getWidth(), bi.getHeight()));
    }


    /**
     * The outline moves by the same delta as the member so it stays over the same pixels; no event
     * is fired when there is no shape.
     */
    public void translateMember(double translateX, double translateY) {
        if (shape != null) {
            shape.transform(AffineTransform.getTranslateInstance(translateX, translateY));
            firePropertyChanged(SELECTION_AREA_PROPERTY, "na", "na");
        }
        super.translateMember(translateX, translateY);
    }


    public ImageSelection(ImageSelection i) {
        assign(i);
    }


    /**
     * The shape is restored before maskCache because setShape sets maskCache to null; uncache then
     * loads the cached mask only if setShape did not already build one.
     */
    public ImageSelection(XMLTag tag, Hashtable resourceTable, TaskDescription taskDescription) {
        super(tag, resourceTable, taskDescription);

        Shape shapeValue = (Shape) getValue(IMAGE_SELECTION_SHAPE);
        if (shapeValue != null) {
            setShape(shapeValue);
        }

        File maskCacheFile = (File) getValue(MASK_CACHE);
        if (maskCacheFile != null) {
            maskCache = maskCacheFile;
            uncache();
        }
    }


    public String getXMLObjectType() {
        return "imageselection";
    }


    /**
     * Each entry is written only when its value is non-null, matching the null checks in the XML
     * constructor.
     */
    public void outputXML(PrintStream out, String space, ResourceManager resourceManager) {
        GeneralPath shape = getShape();
        if (shape != null) {
            out.println(space + "<key>" + IMAGE_SELECTION_SHAPE + "</key>");
            out.println(space + XMLUtils.encode(shape, resourceManager));
        }

        if (maskCache != null) {
            out.println(space + "<key>" + MASK_CACHE + "</key>");
            out.println(space + XMLUtils.encode(maskCache, resourceManager));
        }

        super.outputXML(out, space, resourceManager);
    }


    /**
     * Returns a new path each time, so callers cannot change the stored area through it.
     */
    public GeneralPath getShape() {
        if (shape == null)
            return null;
        return new GeneralPath(shape);
    }


    public boolean hasShape() {
        return shape != null;
    }


    public Area getShapeArea() {
        if (shape == null)
            return null;
        return new Area(shape);
    }


    /**
     * The shape is dropped first, firing an event only if one existed; without an image nothing
     * else changes. Otherwise every look is reset, the mask is erased over the image's size and
     * the cache is marked dirty.
     */
    public void clear() {
        BufferedImage bi = getBufferedImage();
        setShape(null);
        if (bi == null)
            return;

        // reset every mouse state to a blank look
        for (MouseState s : MouseState.values())
            setLook(s, new Look());

        super.clear();

        if (mask != null) {
            Graphics2D g = mask.createGraphics();
            g.setComposite(AlphaComposite.Clear);
            g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
            g.dispose();
        }

        clearCache();
    }


    /**
     * selects the whole canvas area
     */
    public void selectAll() {
        // Expects the parent to be a VisualImage inside a VisualCanvas; clear leaves the shape
        // null, so addShape takes its branch that cuts a new mask covering the canvas bounds.
        VisualImage vi = (VisualImage) getParent();
        VisualCanvas vc = (VisualCanvas) vi.getParent();
        clear();
        addShape(vc.getBounds());
        clearCache();
        clearCachedShapes();
    }


    /**
     * After the superclass copy, image and resampledImage are replaced by copies so this object
     * owns its own pixels. The shape is copied only from another ImageSelection; otherwise the
     * current shape is kept.
     */
    public void assign(Object obj) {
        VisualImage i = (VisualImage) obj;
        super.assign(obj);

        if (image != null) {
            image = ImageUtilities.copy(image);
        }
        if (resampledImage != null) {
            resampledImage = ImageUtilities.copy(resampledImage);
        }
        if (obj instanceof ImageSelection) {
            ImageSelection is = (ImageSelection) obj;
            if (is.shape != null) {
                shape = new Area(is.shape);
            } else {
                shape = null;
            }
        }
        firePropertyChanged(SELECTION_AREA_PROPERTY, "na", "na");
    }


    public Object clone() {
        return new ImageSelection(this);
    }


    public DocumentNode cloneNode() {
        return (DocumentNode) clone();
    }


    public VisualImage clone(boolean pointToSameImage) {
        return super.clone(pointToSameImage);
    }


    public void clearCachedShapes() {
    }


    /**
     * Non-Area shapes are wrapped in a new Area; null passes through and clears the selection.
     */
    public void setShape(Shape s) {
        Area area = null;
        if (s instanceof Area) {
            area = (Area) s;
        } else if (s != null) {
            area = new Area(s);
        }
        setShape(area);
    }


    /**
     * A null area clears the shape and fires only if one existed. Otherwise the area is cloned,
     * the old mask goes back to the image pool, and a new mask the size and type of the current
     * image is cleared and filled in black without antialiasing. An image must already be set.
     */
    public void setShape(Area area) {
        if (area == null) {
            boolean changed = shape != null;
            shape = null;
            if (changed) {
                firePropertyChanged(SELECTION_AREA_PROPERTY, "na", "na");
            }
            return;
        }

        shape = (Area) area.clone();

        /*
		 * Keep the image selection bounds as the bounds of the complete image.
		 */

        ImageUtilities.checkinImage(mask);
        BufferedImage bi = getBufferedImage();
        mask = ImageUtilities.checkoutImage(bi.getWidth(), bi.getHeight(), bi.getType());
        Graphics2D g = mask.createGraphics();

        g.setComposite(AlphaComposite.Clear);
        g.fillRect(0, 0, mask.getWidth(), mask.getHeight());
        g.setComposite(AlphaComposite.SrcOver);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

        g.setColor(Color.black);
        // Shifts canvas coordinates to image pixels: with bounds at (50, 20), a shape point at
        // (60, 25) lands on mask pixel (10, 5).
        g.translate(-getBounds().getX(), -getBounds().getY());
        g.fill(shape);
        g.dispose();
        maskCache = null;
        firePropertyChanged(SELECTION_AREA_PROPERTY, "na", "na");

    }


    /**
     * Returns the mask to the image pool when the object is collected.
     */
    protected void finalize() {
        ImageUtilities.checkinImage(mask);
        super.finalize();
    }


    /**
     * Pixels are cut only when there is no shape yet and the new area is not empty; otherwise the
     * method just adopts the parent's transform and refreshes caches.
     */
    public void addShape(Shape shape) {
        // Remembered so the cached state can be restored after the cache is cleared.
        boolean wasCached = isOriginalCached();

        if (mask != null)
            uncache();

        Area newArea = new Area(shape);

        VisualImage vi = (VisualImage) getParent();

        // move the new area from canvas space into the parent image's space
        double dx = -vi.getBounds().getX();
        double dy = -vi.getBounds().getY();

        // Offsets within 1e-5 of zero skip the transform. Example: parent at (100, 40) and a
        // rectangle at (120, 50, 30, 20) give dx = -100, dy = -40 and an area at (20, 10, 30, 20).
        if (Math.abs(dx) > 1.e-5 || Math.abs(dy) > 1.e-5)
            newArea.transform(AffineTransform.getTranslateInstance(dx, dy));

        if (this.shape == null && !newArea.getBounds().isEmpty()) {
            /*
             * Create a mask image for the new area.
             */

            Rectangle r = newArea.getBounds();
            // The mask and the new image both match the area's bounding box in parent space, 30 by
            // 20 in the example.
            mask = ImageUtilities.createBufferedImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB,
                    true);

            BufferedImage bi = ImageUtilities.createBufferedImage(r.width, r.height,
                    BufferedImage.TYPE_INT_ARGB, true);

            ImageUtilities.prepImageForTiger(mask, false);

            Graphics2D g = mask.createGraphics();

            g.setColor(Color.black);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            // Maps the box's corner, (20, 10) in the example, to pixel (0, 0).
            g.translate(-r.x, -r.y);

            // A GeneralPath argument is drawn as given with the dx, dy offset instead of the
            // converted area; both land in the same place.
            if (shape instanceof GeneralPath) {
                g.translate(dx, dy);
                g.fill(shape);
                g.translate(-dx, -dy);
            } else
                g.fill(newArea);

            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.dispose();

            /*
             * Copy the image beneath the mask to a new subimage.
             */

            boolean wasVICached = vi.isOriginalCached();
            BufferedImage parentImage = vi.getBufferedImage();

            ImageUtilities.prepImageForTiger(parentImage, false);

            ImageUtilities.prepImageForTiger(bi, false);
            g = bi.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            g.translate(-r.x, -r.y);

            if (shape instanceof GeneralPath) {
                g.translate(dx, dy);
                g.fill(shape);
                g.translate(-dx, -dy);
            } else
                g.fill(newArea);

            // SrcIn keeps parent pixels only where the shape was filled; with the -r.x, -r.y
            // translation still active, parent pixel (r.x, r.y) lands on pixel (0, 0).
            g.setComposite(AlphaComposite.SrcIn);
            g.drawImage(parentImage, 0, 0, null);

            g.dispose();

            /*
             * Erase the appropriate masked area from the parent visual image.
             */

            ImageUtilities.prepImageForTiger(parentImage, true);

            g = parentImage.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            // DstOut removes parent pixels wherever the mask is opaque; drawing at (r.x, r.y) puts
            // the mask back over the region it was cut from.
            g.setComposite(AlphaComposite.DstOut);
            g.drawImage(mask, r.x, r.y, null);
            g.dispose();

            vi.setBufferedImage(parentImage);
            // Restores the parent's earlier state: re-cache its original if it was cached,
            // otherwise save it.
            if (wasVICached)
                vi.cacheOriginal();
            else
                vi.save(true);

            // move the area back into canvas space
            newArea.transform(AffineTransform.getTranslateInstance(vi.getBounds().getX(), vi.getBounds()
                    .getY()));

            // Bounds are read after moving back, so the example selection sits at (120, 50, 30,
            // 20) on the canvas.
            Rectangle r2 = newArea.getBounds();

            setBufferedImage(bi);

            // the new image covers the bounds of the area in canvas space
            setUntransformedBounds(r2);
            setBounds(r2);

            this.shape = newArea;
            firePropertyChanged(SELECTION_AREA_PROPERTY, "na", "na");
        }

        // always adopt the parent's transform
        setTransform(vi.getTransform());
        // The cache is cleared before optionally re-caching, so a re-cache reflects the new
        // pixels; the preview is then resampled.
        clearCache();
        if (wasCached)
            cache();
        resampleCachedPreview(true);
    }


    /**
     * Drops the mask file reference and marks the member dirty; the in-memory mask is kept.
     */
    private void clearCache() {
        maskCache = null;
        setDirty(true);
    }


    /**
     * Does nothing without a parent; the pending transform is baked in and alpha set to fully
     * opaque before merging into the parent.
     */
    public void commit() {
        VisualImage vi = (VisualImage) getParent();
        if (vi == null)
            return;
        commitTransform();
        setAlpha(1.f);
        vi.merge(new VisualMember[] { this }, true, true);
    }


    /**
     * Acts only when the stored uncommitted transform is a WarpImageOp. A real warp is resampled
     * into a new image sized to the op's bounds, the old image goes back to the pool and the
     * transform is reset to identity because the warp now lives in the pixels. Example: op bounds
     * (0, 0, 120, 80) with offset (30, 10) give bounds (30, 10, 120, 80).
     */
    public void commitTransform() {
        BufferedImage bi2 = null;
        Object obj = getTransientValue(VisualTransformControls.UNCOMMITTED_TRANSFORM);
        if (obj instanceof WarpImageOp) {
            WarpImageOp op = (WarpImageOp) obj;
            if (!op.isIdentity() && !op.isOnlyTranslation()) {
                BufferedImage bi = getBufferedImage();
                Rectangle r = op.getBounds(bi);
                bi2 = ImageUtilities.checkoutImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB, true);
                op.filter(bi, bi2);
                setBufferedImage(bi2);
                ImageUtilities.checkinImage(bi);
                Rectangle2D r2 = r;

                Point2D p = (Point2D) getTransientValue(VisualTransformControls.UNCOMMITTED_TRANSFORM_OFFSET);
                if (p != null) {
                    // apply bounds-adjusting offset into transient bounds
                    r2 = new Rectangle2D.Double(r.getX() + p.getX(), r.getY() + p.getY(), r.getWidth(),
                            r.getHeight());
                }
                setBounds(r2);
                setTransform(new AffineTransform());
            } else {

                // identity or pure translation: just move to the stored offset
                Point2D p = (Point2D) getTransientValue(VisualTransformControls.UNCOMMITTED_TRANSFORM_OFFSET);

                if (p != null) {
                    Rectangle2D r = getBounds();
                    // translate directly instead of setting the bounds
                    double dx = -r.getX() + p.getX();
                    double dy = -r.getY() + p.getY();
                    translate(dx, dy);
                }
            }
            // the uncommitted transform has been applied, so clear it
            setTransientValue(VisualTransformControls.UNCOMMITTED_TRANSFORM, null);
            setTransientValue(VisualTransformControls.UNCOMMITTED_TRANSFORM_OFFSET, null);
        }
    }


    /**
     * Writes the mask only when there is one and no cache file yet; errors are logged and rethrown
     * as RuntimeException.
     */
    public void save() {
        if (maskCache == null && mask != null) {
            try {
                maskCache = MiscAWT.cache(-1l, mask);
            } catch (Exception e) {
                ErrorManager.println(e);
                throw new RuntimeException(e.getMessage());
            }
        }
        super.save();
    }


    /**
     * Reloads the mask from its cache file only when none is in memory.
     */
    public void uncache() {
        if (mask == null) {
            try {
                if (maskCache != null)
                    mask = MiscAWT.uncache(null, maskCache, null);
            } catch (Exception e) {
                ErrorManager.println(e);
                throw new RuntimeException(e.getMessage());
            }
        }
        super.uncache();
    }


    /**
     * Returns a selection only when the image has exactly one child and that child is an
     * ImageSelection; zero or several children give null.
     */
    public static ImageSelection getImageSelection(VisualImage parentImage) {
        if (parentImage == null)
            return null;

        Object[] children = parentImage.getChildArray();
        if (children.length == 1 && children[0] instanceof ImageSelection)
            return (ImageSelection) children[0];
        return null;
    }


    /**
     * An active selection is one that currently has a shape.
     */
    public static ImageSelection getActiveImageSelection(VisualImage parentImage) {
        ImageSelection is = getImageSelection(parentImage);
        if (is != null && is.hasShape())
            return is;
        return null;
    }


    /**
     * Paints nothing while there is no shape.
     */
    public void paint(float paintAlphaMultiplier, Graphics g, boolean paintRelative,
            boolean paintSelectionFeedback, boolean quickPreview) {
        if (hasShape()) {
            super.paint(paintAlphaMultiplier, g, paintRelative, paintSelectionFeedback, quickPreview);
        }
    }
}
