/*
 * Bakes a transform into each selected image: the image is transformed, rendered into a new
 * bitmap, and then given an identity transform with the bounds of that rendering. Before changing
 * an image, doWork saves it with writeObject into a table keyed by its ID, and undoWork reads that
 * file back and assigns it to the image. A locked image is unlocked for the change, then locked
 * again, only when ignoreLocked returns true, as it does in IgnoreLock; otherwise abortIfLocked
 * reports true.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualImage;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Hashtable;

public class SetIdentityTransformAction extends AsynchronousAction {

  private static final long serialVersionUID=1L;
  /**
   * Maps each image ID, as a Long, to the File from writeObject; put replaces any earlier entry
   * for the same ID, and undoWork looks the file up by that ID.
   */
  Hashtable table=new Hashtable();
  /**
   * Applied to each image before rendering; the two-argument constructor passes new
   * AffineTransform(), the identity.
   */
  AffineTransform t;

  public SetIdentityTransformAction(InitiatingActionContext context,DocumentNode[] selection,AffineTransform t) throws LockedException {
    // Non-image nodes are dropped here, so the changed objects are all VisualImage instances and
    // the casts in doWork and undoWork hold.
    super(context,SetIdentityTransformAction.isolateVisualImages(selection));
    this.t=t;
  }

  public SetIdentityTransformAction(InitiatingActionContext context,DocumentNode[] objects) throws LockedException {
    this(context,objects,new AffineTransform());
  }

  public boolean concatenateAfter(ActionContext context,Action a) {
    // Never merges with an earlier action, so each of these steps is undone on its own.
    return false;
  }

  /**
   *Paints each image with its transform into a new bitmap and resets the
   *transform to the identity. The original image is written out first so
   *it can be restored on undo.
   */
  public void doWork(ActionContext context) {
    Object[] changedObjects=getChangedObjects(context);
    for (int i=0;i<changedObjects.length;i++) {
      VisualImage image=(VisualImage)changedObjects[i];
      boolean needToLock=false;
      if (ignoreLocked() && image.isLocked()) {
        needToLock=true;
        image.setLocked(false);
      }
      // The snapshot is taken before any change, so undo returns the image to its state before
      // this step.
      table.put(new Long(image.getID()),writeObject(image,true));
      image.transform(t);
      // Rendered after transform(t) so the bitmap shows the transformed image; the bounds are read
      // next, while the transform is still set, and then become both bounds once the transform is
      // reset.
      BufferedImage bi=MiscAWT.paint(new Object[] {image},null,false,false,true);
      Rectangle2D r=MiscAWT.getBounds(new Object[] {image});
      image.setTransform(new AffineTransform());
      image.setUntransformedBounds(r);
      image.setBounds(r);
      image.setBufferedImage(bi);
      // Restores the lock so a locked image stays locked after the edit.
      if (needToLock) {
        image.setLocked(true);
      }
    }
  }

  public void undoWork(ActionContext context) {
    Object[] changedObjects=getChangedObjects(context);
    for (int i=0;i<changedObjects.length;i++) {
      VisualImage image=(VisualImage)changedObjects[i];
      boolean needToLock=false;
      if (ignoreLocked() && image.isLocked()) {
        needToLock=true;
        image.setLocked(false);
      }
      File file=(File)table.get(new Long(image.getID()));
      image.assign(readObject(file));
      if (needToLock) {
        image.setLocked(true);
      }
    }
  }

  /**
   * Two passes: count the VisualImage entries to size the array exactly, then copy them in their
   * original order; a selection without images gives an empty array.
   */
  public static VisualImage[] isolateVisualImages(DocumentNode[] objects) {
    int ctr=0;
    for (int i=0;i<objects.length;i++) {
      if (objects[i] instanceof VisualImage) {
        ctr++;
      }
    }
    VisualImage[] l=new VisualImage[ctr];
    ctr=0;
    for (int i=0;i<objects.length;i++) {
      if (objects[i] instanceof VisualImage) {
        l[ctr++]=(VisualImage)objects[i];
      }
    }
    return l;
  }

  protected boolean ignoreLocked() {
    return false;
  }

  /**
   *we do if we're not ignoring locked.
   */
  public boolean abortIfLocked() {
    return !ignoreLocked();
  }

  /**
   * Variant that also edits locked images, unlocking each one only for the length of its change.
   */
  public static class IgnoreLock extends SetIdentityTransformAction {

    private static final long serialVersionUID=1L;

    protected boolean ignoreLocked() {
      return true;
    }

    public IgnoreLock(InitiatingActionContext context,DocumentNode[] selection,AffineTransform t) throws LockedException {
      super(context,selection,t);
    }

    public IgnoreLock(InitiatingActionContext context,DocumentNode[] objects) throws LockedException {
      super(context,objects);
    }
  }
}
