package com.t4l.visual.action;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.collaboration.resource.CollaborationResourceGenerator;
import com.t4l.collaboration.resource.FileCollaborationResource;
import com.t4l.doc.Assignable;
import com.t4l.io.SerializableFile;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;

import java.io.File;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An action that creates serialized representations of objects so they can be undone/redone.
 */
public class ChangeObjectsAction extends AsynchronousAction {
  /**
   * The serial version id.
   */
  private static final long serialVersionUID = 1L;

  /**
   * The IDs of the objects changed by this action.
   */
  Set<Long> ids = new HashSet<Long>();

  /**
   * The "before" files, by object ID.
   */
  transient Hashtable<Long, File> before = new Hashtable<Long, File>();

  /**
   * The "after" files, by object ID.
   */
  transient Hashtable<Long, File> after;

  /**
   * Construct a <code>ChangeObjectsAction</code>.
   *
   * @param context
   *          the context in which this action will be performed.
   * @throws LockedException
   *           thrown when the selected objects are locked.
   */
  public ChangeObjectsAction(final InitiatingActionContext context) throws LockedException {
    // Uses the current selection; the array is filtered by isolate before use.
    this(context, context.getSelectionModel().getSelection());
  }

  /**
   * Construct a <code>ChangeObjectsAction</code> action.
   *
   * @param context
   *          the context in which this action runs.
   * @param t
   *          the <code>DocumentNode</code> to perform an object changing action on.
   * @throws LockedException
   *           thrown when the selected objects are locked.
   */
  public ChangeObjectsAction(final InitiatingActionContext context, final DocumentNode t) throws LockedException {
    this(context, new DocumentNode[] { t });
  }

  /**
   * Construct a <code>ChangeObjectsAction</code> action.
   *
   * @param context
   *          the context in which this action runs.
   * @param t
   *          the <code>DocumentNode</code>s to perform an object changing action on.
   * @throws LockedException
   *           thrown when the selected objects are locked.
   */
  public ChangeObjectsAction(final InitiatingActionContext context, DocumentNode[] t) throws LockedException {
    // Only serializable root objects are tracked, so the nodes read back below may be fewer than
    // those passed in.
    super(context, isolate(t));

    t = getChangedObjects(context);

    for (int i = 0; i < t.length; i++) {
      final DocumentNode obj = t[i];

      // Each object is written out before any change so undo can assign this snapshot back.
      before.put(new Long(obj.getID()), writeObject(obj, true));
      ids.add(obj.getID());
    }
  }

  /**
   * Isolate serializable root objects.
   *
   * @param t
   *          the array of <code>DocumentNode</code>s to iterate and isolate serializable root objects
   *          from.
   * @return an array of serializable root objects.
   */
  public static DocumentNode[] isolate(DocumentNode[] t) {
    t = DocumentNodeUtils.isolateInstancesOf(t, Serializable.class);
    t = DocumentNodeUtils.filterRootObjects(t);

    return t;
  }

  /**
   * @param earlierAction
   *          the action to possibly concatenate before (this action is after 'earlierAction').
   */
  @Override
  protected boolean concatenateAfter(final ActionContext context, final Action earlierAction) {
    // Never merges, since each action holds its own file snapshots for undo.
    return false;
  }

  @Override
  public Map<String, CollaborationResourceGenerator> getPublishedResources() {
    final Map<String, CollaborationResourceGenerator> resources = Maps.newHashMap();

    for (final long id : ids) {
      // Both before and after files are published per ID, so commit must have run first, or
      // after.get fails on null.
      resources.put("before" + id, new FileCollaborationResource(before.get(id), false, true));
      resources.put("after" + id, new FileCollaborationResource(after.get(id), false, true));
    }
    return resources;
  }

  @Override
  public List<String> getRequiredResources() {
    final List<String> resources = Lists.newArrayList();

    for (final long id : ids) {
      resources.add("before" + id);
      resources.add("after" + id);
    }

    return resources;
  }

  @Override
  public void attachPublishedResources(final Map<String, Serializable> resources) throws Exception {
    // The maps are transient, so the receiving side rebuilds them from the delivered files, keyed
    // by the serialized ids.
    before = new Hashtable<Long, File>();
    after = new Hashtable<Long, File>();

    for (final long id : ids) {
      final SerializableFile beforeResource = (SerializableFile) resources.get("before" + id);

      before.put(id, beforeResource.getFile());

      final SerializableFile afterResource = (SerializableFile) resources.get("after" + id);

      after.put(id, afterResource.getFile());
    }
  }

  /**
   * Commit the action.
   *
   * @param context
   *          the context in which this action occurs.
   */
  public void commit(final ActionContext context) {
    // commit must be called after the objects are changed and before doWork; it records the state
    // that redo restores.
    DocumentNode[] t = getChangedObjects(context);

    after = new Hashtable<Long, File>();

    for (int i = 0; i < t.length; i++) {
      final DocumentNode obj = t[i];

      after.put(new Long(obj.getID()), writeObject(obj, true));
    }
  }

  @Override
  protected void doWork(final ActionContext context) throws Exception {
    DocumentNode[] t = getChangedObjects(context);

    // after is null until commit or attachPublishedResources sets it.
    if (after == null) {
      throw new IllegalStateException("Must have called commit");
    }

    for (int i = 0; i < t.length; i++) {
      final DocumentNode obj = t[i];
      final File file = after.get(new Long(obj.getID()));
      // Every tracked object must implement Assignable, or this cast fails.
      final Assignable assignable = (Assignable) obj;

      assignable.assign(readObject(file));
    }
  }

  @Override
  protected void undoWork(final ActionContext context) throws Exception {
    DocumentNode[] t = getChangedObjects(context);

    for (int i = 0; i < t.length; i++) {
      final DocumentNode obj = t[i];
      final File file = before.get(new Long(obj.getID()));
      final Assignable assignable = (Assignable) obj;

      assignable.assign(readObject(file));
    }
  }
}
