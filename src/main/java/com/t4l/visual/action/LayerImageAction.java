/*
 * Composites a new layer onto part of a VisualImage's pixels with an AlphaComposite rule, and puts
 * back the covered pixels on undo. The constructor clips the affected area to the image, caches
 * the new layer to a file, and publishes that file under NEW_LAYER_FILE so another party that
 * receives the action attaches the same file. The first doWork saves the pixels under area to
 * originalLayerFile before drawing, and undoWork paints them back over blockArea. PaintLock lets
 * locking tell apart edits to separate regions of one image, and doRepaint repaints only area on
 * screen.
 */
package com.t4l.visual.action;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.t4l.TechnicalException;
import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.action.NoChangeException;
import com.t4l.awt.MiscAWT;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.collaboration.resource.CollaborationResourceGenerator;
import com.t4l.collaboration.resource.FileCollaborationResource;
import com.t4l.debug.Debugger;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.geom.RectangularBlockArea;
import com.t4l.image.ImageUtilities;
import com.t4l.io.SerializableFile;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualImage;
import com.t4l.visual.job.CropJob;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/** Action for painting a layer onto an image over a particular area,
 * using one of {@link AlphaComposite}'s rules.
 */
public class LayerImageAction extends AsynchronousAction {
    /**
     * Key under which the new layer's file is published, required and attached.
     */
    private final static String NEW_LAYER_FILE = "ReplaceImage.NewLayer";

    private static final long serialVersionUID = 1L;

    /**
     * The touched region as blocks; used for the paint lock, the undo fill and the debug outlines.
     */
    RectangularBlockArea blockArea;
    
    /**
     * Bounding rectangle of the change in image pixels, kept inside the image.
     */
    Rectangle area;
    /**
     * Both files are transient and so are left out of serialized copies; newLayerFile comes back
     * through attachPublishedResources, and originalLayerFile is written by the first doWork that
     * finds it null.
     */
    transient File originalLayerFile;
    transient File newLayerFile;

    /** The rule the new layer is drawn with. One of {@link AlphaComposite}'s rules. */
    private final int compositeRule;

    /**
     * Lock on a region of one node's pixels.
     */
    public static class PaintLock extends Lock {

        private static final long serialVersionUID = 1L;

        final long id;
        final RectangularBlockArea area;

        public PaintLock (DocumentNode node, RectangularBlockArea area) {
            this.id = node.getID();
            this.area = area;
        }

        /**
         * Conflicts only with another PaintLock on the same node id whose block area intersects
         * this one; any other lock type gives false.
         */
        @Override
        public boolean conflicts(Lock other) {
            if (other instanceof PaintLock == false) {
                return false;
            }
            PaintLock rhs = (PaintLock)other;
            return (id == rhs.id) && area.intersects(rhs.area);
        }
        
    }
    
    public LayerImageAction(InitiatingActionContext context, VisualImage visualImage, BufferedImage newImage, RectangularBlockArea effectedArea, int compositeRule) throws LockedException, NoChangeException {
        super(context, new DocumentNode[] { visualImage });
        this.compositeRule = compositeRule;
        // Reading the pixels can leave the image uncached, so the finally block re-caches it when
        // it was cached on entry.
        boolean wasCached = visualImage.isCached();
        try {
            BufferedImage sourceImage = visualImage.getBufferedImage();
            // An explicit area is clipped to the image; blockArea keeps its block shape, and area
            // becomes its bounding box, clipped to the image again.
            if (effectedArea != null) {
                Rectangle imageBounds = new Rectangle(sourceImage.getWidth(), sourceImage.getHeight());
                blockArea = effectedArea.createIntersection(imageBounds);
                area = blockArea.getBounds().intersection(imageBounds);
            } else {
                // Without an explicit area, the area comes from newImage's non-empty bounds and is
                // split into non-transparent blocks.
                area = CropJob.getNonEmptyBounds(newImage);
                blockArea = computeBlockArea(area, newImage);
            }
            // A null or zero-size area means there is nothing to paint.
            if (area == null || area.height == 0 || area.width == 0) {
                throw new NoChangeException();
            }

            try {
                // A newImage the same size as the source is cached together with area; one exactly
                // area's size is cached whole; any other size is rejected.
                if (sourceImage.getWidth() == newImage.getWidth() && sourceImage.getHeight() == newImage.getHeight()) {
                    newLayerFile = MiscAWT.cache(-1, newImage, area);
                } else if (area.width == newImage.getWidth() && area.height == newImage.getHeight()) {
                    newLayerFile = MiscAWT.cache(-1, newImage);
                } else {
                    throw new IllegalArgumentException("Cannot use LayerImageAction with images of unequal size: " + sourceImage + "," + newImage);
                }
            } catch (RuntimeException e) {
                // Runtime exceptions pass through unchanged, while checked ones from caching are
                // wrapped in TechnicalException.
                throw e;
            }catch (Exception e) {
                throw new TechnicalException(e);
            }
        } finally {
            if (wasCached) {
                visualImage.cache();
            }
        }
    }
    
    /**
     * Areas under 40 px on either side become one block. Larger areas are cut into a grid whose
     * steps are a tenth of each side, with each tile 2 px wider and taller than the step so that
     * neighbours overlap, and capped at the image edge. Fully transparent tiles are dropped and
     * the rest are clipped to area. For example, a width of 100 gives step 10 and ten 12-px
     * columns, while a width of 45 gives step 4 and twelve columns, at offsets 0, 4, ..., 44.
     */
    private RectangularBlockArea computeBlockArea(Rectangle area, BufferedImage image) {
        if (area == null) {
            return null;
        } if (area.width < 40 || area.height < 40) {
            return new RectangularBlockArea(area);
        } else {
            // Only return as block areas non-empty blocks, where empty is defined as completely transparent.
            List<Rectangle> potentialRects = Lists.newArrayList();
            int xdelta = area.width / 10;
            int ydelta = area.height / 10;
            for (int x = area.x; x < area.x + area.width; x += xdelta) {
                for (int y = area.y; y < area.y + area.height; y += ydelta) {
                    int width = Math.min(xdelta + 2, image.getWidth() - x);
                    int height = Math.min(ydelta + 2, image.getHeight() - y);
                    potentialRects.add(new Rectangle(x, y, width, height));
                }
            }
            List<Rectangle> actualRects = Lists.newArrayList();
            for (Rectangle r : potentialRects) {
                if (ImageUtilities.isFullyTransparent(image, r) == false) {
                    actualRects.add(r);
                }
            }
            return new RectangularBlockArea(actualRects).createIntersection(area);
        }
    }
    
    @Override
    public Map<String, CollaborationResourceGenerator> getPublishedResources() {
        Map<String, CollaborationResourceGenerator> resources = Maps.newHashMap();
        // Only the new layer is published; the original layer is produced locally by doWork.
        resources.put(NEW_LAYER_FILE, new FileCollaborationResource(newLayerFile, false, true));
        return resources;
    }

    @Override
    public List<String> getRequiredResources() {
        return Arrays.asList(NEW_LAYER_FILE);
    }    

    @Override
    public void attachPublishedResources(Map<String, Serializable> resources) throws Exception {
        // The received resource must be a SerializableFile, and its file becomes the layer that
        // doWork reads.
        newLayerFile = ((SerializableFile)resources.get(NEW_LAYER_FILE)).getFile();
    }

    @Override
    protected final void doRepaint(ActionContext context, Rectangle dirtyBounds) {
        // When area is known and the root frame is an ApplicationFrame with a canvas panel, only
        // area, mapped to screen coordinates and rounded, is repainted; otherwise the given dirty
        // bounds are used.
        if (area != null) {
            Frame f = context.getDocumentEditor().getRootFrame();
            if (f instanceof ApplicationFrame) {
                ApplicationFrame af = (ApplicationFrame)f;
                VisualCanvasPanel vcp = af.getVisualCanvasPanel();
                if (vcp != null) {
                    Rectangle transformedBounds = vcp.transformToScreen(area).getBounds();
                    super.doRepaint(context, MiscAWT.round(transformedBounds, true));
                    return;
                }
            }
        }
        super.doRepaint(context, dirtyBounds);
    }

    @Override
    public Collection<? extends Lock> getRequiredLocks(ActionContext context) {
        // Property locks on the changed nodes, plus one PaintLock over blockArea on the first
        // node.
        DocumentNode[] changed = getChangedObjects(context, false);
        Collection<? extends DocumentNodeLock.LockProperties> lockProperties = 
            DocumentNodeLock.lockProperties("LayerImageAction" + getActionID(), changed);
        Collection<PaintLock> lockPaints = Arrays.asList(new PaintLock(changed[0], blockArea));
        return Lists.newArrayList(Iterables.concat(lockProperties, lockPaints));   
    }

    @Override
    protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
        return false;
    }

    @Override
    protected void doWork(ActionContext context) throws Exception {
        DocumentNode[] changed = getChangedObjects(context);
        // With no image found, doWork prints a console message and changes nothing.
        if (changed.length == 0) {
            System.out.println("Could not find changed image in ReplaceImageAction.doWork");
            return;
        }
        VisualImage visualImage = (VisualImage) changed[0];
        boolean wasCached = visualImage.isCached();
        BufferedImage bi = visualImage.getBufferedImage();
        
        try {
            // The original layer is saved on the first do.
            if (originalLayerFile == null) {
                writeOriginalLayer(bi);
            }
            // The whole cached layer is scaled onto area's rectangle, so an area-sized layer is
            // copied pixel for pixel.
            BufferedImage newLayer = MiscAWT.uncache(null, newLayerFile, "");
            Graphics2D g = (Graphics2D) bi.getGraphics();
            // compositeRule decides how layer pixels combine with the existing ones; for example,
            // SrcOver blends and Src replaces.
            g.setComposite(AlphaComposite.getInstance(compositeRule));
            g.drawImage(newLayer,  area.x, area.y, (int)area.getMaxX(), (int)area.getMaxY(), 0, 0, newLayer.getWidth(), newLayer.getHeight(), null);
            // Debug only: outlines each block of blockArea in blue on the image itself.
            if (Debugger.getMask(Debugger.Mask.SHOW_LAYER_IMAGE_BLOCKS)) {
                g.setColor(Color.blue);
                for (Rectangle r : blockArea) {
                    g.draw(r);
                }
                System.out.println("drew " + blockArea);
            }
            g.dispose();
        } finally {
            // Runs even if drawing fails: the image is stored back, marked dirty, and re-cached if
            // it was cached on entry.
            visualImage.setBufferedImage(bi);
            visualImage.setDirty(true);
            if (wasCached) {
                visualImage.cache();
            }
        }
    }

    /**
     * Must run before the first draw, because it copies the pixels under area that the layer will
     * cover.
     */
    private void writeOriginalLayer(BufferedImage bi) throws Exception {
        // Save the part of the image the new layer covers, for undo.
        BufferedImage originalLayer = ImageUtilities.getSubimage(bi, area);
        originalLayerFile = MiscAWT.cache(-1, originalLayer);
        // The subimage is passed to checkinImage only after it has been cached.
        ImageUtilities.checkinImage(originalLayer);
    }


    @Override
    protected void undoWork(ActionContext context) throws Exception {
        DocumentNode[] changed = getChangedObjects(context);
        if (changed.length == 0) {
            System.out.println("Could not find changed image in ReplaceImageAction.undoWork");
            return;
        }
        VisualImage visualImage = (VisualImage) changed[0];
        boolean wasCached = visualImage.isCached();
        BufferedImage bi = visualImage.getBufferedImage();
        try {
            long t = System.currentTimeMillis();
            // When area covers the whole image, the saved layer is uncached straight into bi.
            if (area.width == bi.getWidth() && area.height == bi.getHeight()) {
                // We can just uncache this. 
                bi = MiscAWT.uncache(bi, originalLayerFile, null);
            } else {
                BufferedImage original = MiscAWT.uncache(null, originalLayerFile, null);
                Graphics2D g = (Graphics2D) bi.getGraphics();
                // Anchoring the texture at area puts saved pixel (0,0) at area's corner, so each
                // pixel lands where it was copied from.
                TexturePaint paint = new TexturePaint(original, area);
                g.setPaint(paint);
                // Src overwrites colour and alpha instead of blending, so pixels the layer made
                // more opaque go back to their earlier transparency.
                g.setComposite(AlphaComposite.Src);
                // Only blockArea is filled; pixels inside area but outside its blocks are not
                // rewritten.
                g.fill(blockArea.asArea());
                g.dispose();           
            }
            t = System.currentTimeMillis() - t;
        } finally {
            visualImage.setBufferedImage(bi);
            visualImage.setDirty(true);
            if (wasCached) {
                visualImage.cache();
            }
        }
    }

}
