/*
 * Replaces a set of sibling visual members with one raster image of them, as an undoable action.
 * doWork records each member in a ChildData, removes them, paints them into a BufferedImage,
 * optionally runs the ImageFilter over it, and inserts the resulting VisualImage or ImageSelection
 * at the topmost member's stack position. undoWork removes that image and reinserts the recorded
 * members, so it needs the originals array and the selection set by the preceding doWork.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;

import java.awt.image.BufferedImage;

public class FlattenToImageAction extends Action {

    VisualCanvas oldParent, newParent, parent;

    ImageFilter filter;

    public FlattenToImageAction(InitiatingActionContext context,
            Object[] members) throws LockedException {
        this(context, isolateVisualMembers(members));
    }

    public FlattenToImageAction(InitiatingActionContext context,
            VisualMember member) throws LockedException {
        this(context, new VisualMember[] { member });
    }

    public FlattenToImageAction(InitiatingActionContext context,
            VisualMember[] members) throws LockedException {
        super(context, members);
        // Empty member arrays are rejected, including those left empty after isolateVisualMembers
        // drops every entry.
        if (members.length == 0)
            throw new IllegalArgumentException(
                    "Illegal attempt to flattern zero members.");
    }

    public void setImageFilter(ImageFilter filter) {
        this.filter = filter;
    }

    /**
     * Works in two passes, counting first so the result array has the exact size and then copying
     * in order; nulls and entries that are not VisualMembers are dropped, so the result may be
     * empty.
     */
    public static VisualMember[] isolateVisualMembers(Object[] array) {
        int ctr = 0;
        for (int a = 0; a < array.length; a++) {
            if (array[a] instanceof VisualMember)
                ctr++;
        }
        VisualMember[] f = new VisualMember[ctr];
        ctr = 0;
        for (int a = 0; a < array.length; a++) {
            if (array[a] instanceof VisualMember)
                f[ctr++] = (VisualMember) array[a];
        }
        return f;
    }

    public boolean concatenateAfter(ActionContext context, Action a) {
        return false;
    }

    /**
     * Id of the image made by the first doWork; -1 until then.
     */
    long newGuyID = -1;

    protected void doWork(ActionContext context) throws Exception {
        DocumentNode[] obj = getChangedObjects(context);
        originals = new ChildData[obj.length];
        for (int a = 0; a < obj.length; a++) {

            if (obj[a] == null)
                throw new NullPointerException("There was no object");
            if (((VisualMember) obj[a]).getParent() == null)
                throw new NullPointerException("There was no parent");

            // record this stuff for undo/redo
            originals[a] = new ChildData(obj[a]);
        }

        VisualComponent parent = (VisualComponent) ((VisualMember) obj[0])
                .getParent();
        // find the index the new image takes in the parent
        obj = parent.sortChildren(obj);
        // Every member is counted as a child of the first member's parent. The index of the last
        // sorted member minus the number of other members: members at 2, 5 and 7 give 7 - 2 = 5,
        // which after all three are removed is the slot the member at 7 leaves.
        int highestIndex = parent.getIndex(obj[obj.length - 1]) - (obj.length - 1);

        // remove children
        for (int a = originals.length - 1; a >= 0; a--)
            originals[a].remove(context);

        // rasterize the objects
        BufferedImage bi = MiscAWT.paint(obj, null, false, false, true);
        // The filter works on the image in place; a null filter skips this step.
        if(filter != null)
            filter.filter(bi);

        VisualImage newImage;
        // A first member that is an ImageSelection keeps its kind: its transient values are copied
        // and its shape is passed through its transform, so the new selection's shape is already
        // in place.
        if(obj[0] instanceof ImageSelection){
            ImageSelection old = (ImageSelection) obj[0];
            newImage = new ImageSelection(bi);
            newImage.setTransientValues( old.getTransientValues());
            ((ImageSelection) newImage).setShape(
                    old.getTransform().createTransformedShape(
                            old.getShape()));
        }else{
            newImage = new VisualImage(bi);
        }

        newImage.setBounds(MiscAWT.getBounds(obj));

        // insert new guy
        if (parent instanceof VisualCanvas)
            ((VisualCanvas) parent).insert(newImage, highestIndex, false);
        else
            parent.insert(newImage, highestIndex);

        // A redo rebuilds the image, so it asks for the id from the first run, keeping references
        // to the flattened image by id valid.
        if(newGuyID == -1){
            newGuyID = newImage.getID();
        }else{
            newImage.requestID(newGuyID);
        }
        setSelectionAfterAction(new DocumentNode[] { newImage });
    }

    ChildData[] originals;

    protected void undoWork(ActionContext context) throws Exception {
        // The selection after the action is the single new image set at the end of doWork.
        DocumentNode[] theGroup = getSelectionAfterAction(context);
        VisualCanvas vc = ((VisualImage) theGroup[0]).getCanvas();
        vc.remove(theGroup[0]);

        DocumentNode[] newSelection = new DocumentNode[originals.length];
        for (int a = 0; a < originals.length; a++) {
            DocumentNode c = originals[a].reinsert(context);
            newSelection[a] = c;
        }

        setSelectionBeforeAction(newSelection);
        originals = null;
    }
}
