package com.t4l.visual.action;

import com.google.common.collect.Maps;
import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.collaboration.resource.CollaborationResourceGenerator;
import com.t4l.collaboration.resource.FileCollaborationResource;
import com.t4l.geom.SerializableRectangle2D;
import com.t4l.image.ImageUtilities;
import com.t4l.io.SerializableFile;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualImage;

import java.awt.geom.AffineTransform;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An action to facilitate changing the actual image content of an image.
 */
@Deprecated
public class ChangeImageAction extends AsynchronousAction {
  /** The resource key for the new resampled image file. */
  private static final String NEW_RESAMPLED_IMAGE_FILE = "ChangeImageAction.NewResampledImageFile";

  /** The resource key for the new cached image file. */
  private static final String NEW_CACHED_IMAGE_FILE = "ChangeImageAction.NewCachedImageFile";

  /** The resource key for the old resampled image file. */
  private static final String OLD_RESAMPLED_IMAGE_FILE = "ChangeImageAction.OldResampledImageFile";

  /** The resource key for the old cached image file. */
  private static final String OLD_CACHED_IMAGE_FILE = "ChangeImageAction.OldCachedImageFile";

  /**
   * The serial version id.
   */
  private static final long serialVersionUID = 1L;

  /**
   * The old cached image path.
   */
  String oldCachedImagePath;

  /**
   * The new cached image path.
   */
  String newCachedImagePath;

  /**
   * The path to the old resampled image file.
   */
  String oldResampledCachedImagePath;

  /**
   * The path to the new resampled image file.
   */
  String newResampledCachedImagePath;

  /**
   * boolean flag indicating if there is a old resampled cache path.
   */
  boolean hasOldResampledCachedImagePath;

  /**
   * boolean flag indicating if there is a new resampled cache path.
   */
  boolean hasNewResampledCachedImagePath;

  /**
   * The old bounds of the image.
   */
  SerializableRectangle2D oldBounds;

  /**
   * The new bounds of the image.
   */
  SerializableRectangle2D newBounds;

  /**
   * The old transform of the image.
   */
  AffineTransform oldTransform;

  /**
   * The new transform of the image.
   */
  AffineTransform newTransform;

  /**
   * The DocumentNode ID of the image.
   */
  long id;

  /**
   * Constructor.
   *
   * @param context
   *          the context in which the action is undertaken.
   * @param image
   *          the image that is the target of the action.
   * @throws LockedException
   *           thrown if the image is locked.
   */
  public ChangeImageAction(final InitiatingActionContext context, final VisualImage image) throws LockedException {
    super(context, new DocumentNode[] { image });

    // Saving first makes the transient cache paths read below describe the image as it is before
    // the change, so undo can restore exactly this state.
    image.save(true);

    oldCachedImagePath = (String) image.getTransientValue("cached image path");
    oldResampledCachedImagePath = (String) image.getTransientValue("RESAMPLED CACHED IMAGE PATH");
    // The flag is serialized with the action, so the resampled resource is published and required
    // only when an old resampled file existed.
    hasOldResampledCachedImagePath = oldResampledCachedImagePath != null;
    id = image.getID();
    oldBounds = new SerializableRectangle2D(image.getBounds());
    oldTransform = image.getTransform();
  }

  @Override
  public Map<String, CollaborationResourceGenerator> getPublishedResources() {
    final Map<String, CollaborationResourceGenerator> resources = Maps.newHashMap();

    // Both cached files are always published, so oldCachedImagePath and newCachedImagePath must be
    // non-null here; prep must have run before this is called.
    resources.put(OLD_CACHED_IMAGE_FILE, new FileCollaborationResource(new File(
        oldCachedImagePath), false, true, true));
    resources.put(NEW_CACHED_IMAGE_FILE, new FileCollaborationResource(new File(
        newCachedImagePath), false, true, true));

    // The resampled files are optional and are passed one fewer flag than the cached files; the
    // key set here must match getRequiredResources.
    if (hasOldResampledCachedImagePath) {
      resources.put(OLD_RESAMPLED_IMAGE_FILE, new FileCollaborationResource(new File(
          oldResampledCachedImagePath), false, true));
    }

    if (hasNewResampledCachedImagePath) {
      resources.put(NEW_RESAMPLED_IMAGE_FILE, new FileCollaborationResource(new File(
          newResampledCachedImagePath), false, true));
    }

    return resources;
  }

  @Override
  public List<String> getRequiredResources() {
    final List<String> resources = new ArrayList<String>();

    // This list must name exactly the keys that getPublishedResources puts, or the receiving side
    // will lack a file it casts below.
    resources.add(OLD_CACHED_IMAGE_FILE);
    resources.add(NEW_CACHED_IMAGE_FILE);

    if (hasOldResampledCachedImagePath) {
      resources.add(OLD_RESAMPLED_IMAGE_FILE);
    }

    if (hasNewResampledCachedImagePath) {
      resources.add(NEW_RESAMPLED_IMAGE_FILE);
    }

    return resources;
  }

  @Override
  public void attachPublishedResources(final Map<String, Serializable> resources) throws Exception {
    // On the receiving side the paths are replaced with local absolute paths of the delivered
    // files, so every required key must be present or this cast fails on null.
    final File oldImageFile = ((SerializableFile) resources.get(OLD_CACHED_IMAGE_FILE)).getFile();

    oldCachedImagePath = oldImageFile.getAbsolutePath();

    final File newImageFile = ((SerializableFile) resources.get(NEW_CACHED_IMAGE_FILE)).getFile();

    newCachedImagePath = newImageFile.getAbsolutePath();

    // The flags, not the paths, decide which keys to read, because the paths may not exist locally
    // until this method sets them.
    if (hasOldResampledCachedImagePath) {
      final File oldResampledFile = ((SerializableFile) resources.get(OLD_RESAMPLED_IMAGE_FILE)).getFile();

      oldResampledCachedImagePath = oldResampledFile.getAbsolutePath();
    }

    if (hasNewResampledCachedImagePath) {
      final File newResampledFile = ((SerializableFile) resources.get(NEW_RESAMPLED_IMAGE_FILE)).getFile();

      newResampledCachedImagePath = newResampledFile.getAbsolutePath();
    }
  }

  /**
   * Perform the work.
   *
   * @param context
   *          the context in which work is to be performed.
   * @throws Exception
   *           thrown on work failure of any kind.
   */
  @Override
  protected void doWork(final ActionContext context) throws Exception {
    // newCachedImagePath is set only by prep or by attachPublishedResources, so null here means
    // neither has run.
    final VisualImage image = (VisualImage) getChangedObjects(context)[0];
    if (newCachedImagePath == null) {
      throw new IllegalStateException("must have called prep(context)");
    }
    // The new paths and geometry are set between cache and uncache so the image reloads from the
    // new cached file rather than the one in memory.
    image.cache();

    image.setTransientValue("cached image path", newCachedImagePath);
    image.setTransientValue("RESAMPLED CACHED IMAGE PATH", newResampledCachedImagePath);
    image.setBounds(newBounds);
    image.setTransform(newTransform);
    image.uncache();
  }

  /**
   * Prepare for the doWork step by recording the image's new state.
   *
   * @param context
   *          the context in which the work would take place.
   */
  public void prep(final ActionContext context) {
    final VisualImage image = (VisualImage) getChangedObjects(context)[0];

    // prep records the state after the caller has edited the image; saving first brings the
    // transient cache paths up to date with that edit.
    image.save(true);

    newCachedImagePath = (String) image.getTransientValue("cached image path");
    newResampledCachedImagePath = (String) image.getTransientValue("RESAMPLED CACHED IMAGE PATH");
    hasNewResampledCachedImagePath = newResampledCachedImagePath != null;
    newBounds = new SerializableRectangle2D(image.getBounds());
    newTransform = image.getTransform();
  }

  /**
   * Undoes work.
   *
   * @param context
   *          the context in which undo is done.
   * @throws java.lang.Exception
   *           thrown on failure to undo the work.
   */
  @Override
  protected void undoWork(final ActionContext context) throws Exception {
    final VisualImage image = (VisualImage) getChangedObjects(context)[0];

    // The resampled cache is also captured on undo, because the old resampled path set below may
    // be null.
    image.cache();
    image.cacheResampled();

    image.setTransientValue("cached image path", oldCachedImagePath);
    image.setTransientValue("RESAMPLED CACHED IMAGE PATH", oldResampledCachedImagePath);

    image.setBounds(oldBounds);
    image.setTransform(oldTransform);
    // Clears the original file reference so the restored image does not point at the file from the
    // changed state.
    image.setTransientValue("originalFile", null, true);

    image.uncache();

    // Re-prepares the reloaded buffered image after the old cached file has been swapped back in.
    ImageUtilities.prepImageForTiger(image.getBufferedImage(), false);
  }

  @Override
  protected boolean concatenateAfter(final ActionContext context, final Action earlierAction) {
    // Only the old state is taken from the earlier action; the new state stays this action's own,
    // so one undo spans both edits.
    final ChangeImageAction prev = (ChangeImageAction) earlierAction;

    // keep the earlier action's old state, so undo returns to it
    oldBounds = prev.oldBounds;
    oldTransform = prev.oldTransform;
    oldCachedImagePath = prev.oldCachedImagePath;
    oldResampledCachedImagePath = prev.oldResampledCachedImagePath;
    hasOldResampledCachedImagePath = prev.hasOldResampledCachedImagePath;
    // the old files now belong to this action, so the earlier action must not delete them
    prev.oldCachedImagePath = null;
    prev.oldResampledCachedImagePath = null;

    return true;
  }

  @Override
  protected void finalize() {
    // Old cached files are deleted only when the action is collected; concatenation hands the
    // earlier action's old paths over to this action, so only this action deletes them.
    super.finalize();

    try {
      // delete the old cached files
      if (oldCachedImagePath != null) {
        // Failures are ignored because finalize must not throw and a missing file needs no
        // cleanup.
        final File f = new File(oldCachedImagePath.toString());

        // don't care if this works or not
        f.delete();
      }

      if (oldResampledCachedImagePath != null) {
        final File f = new File(oldResampledCachedImagePath.toString());

        // don't care if this works or not
        f.delete();
      }
    } catch (final Throwable t) {
      // ignore
    }
  }
}
