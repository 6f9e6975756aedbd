/*
 * Mirrors document nodes horizontally or vertically about the center of a flip rectangle. doWork
 * picks a rectangle for each node, builds an AffineTransform that reflects about that rectangle's
 * center, and applies it to nodes that can transform; fillable nodes with one fill get their Paint
 * mirrored instead. A reflection is its own inverse, so undoWork runs doWork again, and this works
 * because the rectangles stored by the first run are reused.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.awt.CanTransform;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasBounds;
import com.t4l.awt.HasMultipleFills;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualComponent;

import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public class FlipAction extends AsynchronousAction {
    private static final long serialVersionUID = 1L;
    /**
     * True negates x (left to right), false negates y (top to bottom).
     */
    boolean horizontal;
    /**
     * One rectangle per node; when transforms are built, entry 0 stands in for indexes past the
     * end of the array and for null entries.
     */
    Rectangle2D[] flipRects = null;

    public FlipAction(InitiatingActionContext context,
            DocumentNode[] obj, boolean horizontal) throws LockedException {
        this(context,obj, horizontal, (Rectangle2D) null);
    }

    public FlipAction(InitiatingActionContext context,
            DocumentNode[] obj, boolean horizontal, Rectangle2D flipRectangle)
            throws LockedException {
        super(context,obj);
        this.horizontal = horizontal;
        flipRects = new Rectangle2D[] { flipRectangle };
    }

    public FlipAction(InitiatingActionContext context,
            DocumentNode[] obj, boolean horizontal, Rectangle2D[] flipRects)
            throws LockedException {
        super(context,obj);
        this.horizontal = horizontal;
        this.flipRects = flipRects;
    }

    public boolean concatenateAfter(ActionContext context, Action action) {
        return false;
    }

    /** Returns the union of the bounds of all objects that have bounds. */
    public Rectangle2D getBounds(Object[] obj) {
        // Stays null, and null is returned, when no element implements HasBounds.
        Rectangle2D r = null;
        for (int a = 0; a < obj.length; a++) {
            if (obj[a] instanceof HasBounds) {
                if (r == null)
                    r = ((HasBounds) obj[a]).getBounds();
                else
                    r = r.createUnion(((HasBounds) obj[a]).getBounds());
            }
        }
        return r;
    }

    public void doWork(ActionContext context) {
        Object[] obj = getChangedObjects(context);
        AffineTransform[] t = new AffineTransform[obj.length];
        // With no rectangle given, the union of the nodes' bounds is stored in the field, so the
        // undo pass flips about the same center.
        if (flipRects == null || flipRects[0] == null) {
            flipRects = new Rectangle2D[] { getBounds(obj) };
        }
        for (int i = 0; i < obj.length; i++) {
            Rectangle2D flipRectangle = null;
            if (flipRects.length == 1)
                flipRectangle = flipRects[0];
            else if (flipRects.length <= i)
                flipRectangle = flipRects[0];
            else if (flipRects[i] == null)
                flipRectangle = flipRects[0];
            else
                flipRectangle = flipRects[i];
            double centerX = (flipRectangle.getX() + flipRectangle.getWidth() / 2.0);
            double centerY = (flipRectangle.getY() + flipRectangle.getHeight() / 2.0);
            AffineTransform center = AffineTransform.getTranslateInstance(-centerX,
                    -centerY);

            // center, flip
            AffineTransform flip;
            if (horizontal)
                flip = AffineTransform.getScaleInstance(-1, 1);
            else
                flip = AffineTransform.getScaleInstance(1, -1);

            // uncenter
            AffineTransform uncenter = AffineTransform.getTranslateInstance(centerX,
                    centerY);

            // do flip in correct sequence
            AffineTransform combined = new AffineTransform();
            // The last transform concatenated is applied first: a point is moved by minus the
            // center, mirrored, then moved back. With a horizontal flip over x = 10 and width 20,
            // centerX is 20, and x = 12 goes to -8, then 8, then 28.
            combined.concatenate(uncenter);
            combined.concatenate(flip);
            combined.concatenate(center);
            t[i] = combined;
        }

        for (int a = 0; a < obj.length; a++) {
            // Nodes that are neither CanTransform nor a Fillable with a single fill are left
            // unchanged.
            if (obj[a] instanceof CanTransform)
                ((CanTransform) obj[a]).transform(t[a]);
            else if (obj[a] instanceof Fillable
                    && !(obj[a] instanceof HasMultipleFills)) {
                // attempt to flip the paint associated with a fillable.
                Fillable f = (Fillable) obj[a];
                Rectangle2D flipRectangle = null;
                if (flipRects.length == 1)
                    flipRectangle = flipRects[0];
                else if (flipRects.length <= a)
                    flipRectangle = flipRects[0];
                else
                    flipRectangle = flipRects[a];
                // The paint is mirrored relative to the chosen rectangle through VisualComponent's
                // helpers, not through t[a].
                Paint p = f.getFill();
                if (horizontal)
                    f.setFill(VisualComponent.flipPaintHorizontal(p,
                            flipRectangle));
                else
                    f.setFill(VisualComponent.flipPaintVertical(p,
                            flipRectangle));
            }
        }
    }

    public void undoWork(ActionContext context) {
        doWork(context);
    }

    @Override
    protected boolean isConsideringTree() {
        return false;
    }
}
