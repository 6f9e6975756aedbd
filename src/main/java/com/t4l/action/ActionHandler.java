/*
 * Runs document actions and their undo and redo, for the local user and for collaborators whose
 * actions arrive as messages. Local calls and incoming messages become jobs on the pending queue.
 * Incoming messages are handled one at a time on a single-thread executor. handlePending starts a
 * worker thread that drains the queue in order, and hands a job to the event dispatch thread when
 * any of its actions asks for it. processActionJob checks locks, takes the document lock, runs
 * each action, records it in the shared history and notifies listeners and hooks. The wait methods
 * poll that history and queue, and on the event dispatch thread run queued jobs themselves.
 */
package com.t4l.action;

import com.obberex.swing.QDialog;
import com.google.common.base.Objects;
import com.google.common.collect.Iterables;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.t4l.TechnicalException;
import com.t4l.UserCancelledException;
import com.t4l.UserFriendlyException;
import com.t4l.awt.MiscAWT;
import com.t4l.collaboration.CollaborationActionMessage;
import com.t4l.collaboration.CollaborationException;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.CollaborationMessage;
import com.t4l.collaboration.CollaborationMessageListener;
import com.t4l.collaboration.Collaborator;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.AbstractDialog;
import com.t4l.swing.AbstractDialogFactory;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.DomDocument;
import com.t4l.util.Strings;
import com.t4l.util.concurrent.NamedThreadFactory;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualTable;
import com.t4l.visual.action.ConstraintsException;
import com.t4l.window.WindowManager;

import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.InflaterInputStream;

import javax.swing.JComponent;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Each instance serves one document editor. The static isProcessing counter and the logging fields
 * are shared by every instance.
 */
public class ActionHandler {

  /** A property key for the ID of the collaborator owning a lock */
  public final static String COLLABORATION_LOCK_KEY = "Collaboration.Lock.CollaboratorID";

  /** The classes an action or the nodes it carries may be made of: the program's own, the Trove hash
   * maps and sets that hold node attributes, and the JDK's collections, files, text, geometry and
   * colours, with the listener list that styled text holds. Any other class is refused. */
  public final static ObjectInputFilter ACTION_CLASSES = ObjectInputFilter.Config.createFilter("com.t4l.**;com.obberex.**;com.welvovo.**;"
      + "gnu.trove.THash;gnu.trove.TObjectHash;gnu.trove.THashMap;gnu.trove.THashSet;"
      + "java.lang.*;java.util.**;java.text.*;java.io.*;java.net.*;java.awt.*;java.awt.geom.*;java.awt.font.*;javax.swing.text.*;javax.swing.event.EventListenerList;!*");

  /** The underlying collaboration group */
  CollaborationGroup collaborationGroup;

  /** The listener used in collaborations */
  CollaborationMessageListener listener = createCollaborationMessageListener();

  /** The locking listener used in collaborations */
  CollaborationGroup.LockingListener lockingListener = createCollaborationLockingListener();

  /**
   * Sets the underlying collaboration group that this action handler should use for sending/receiving messages to other
   * people.
   * 
   * @param group
   *          the collaboration group, or null if this workspace is not part of a collaboration group
   */
  public void setCollaborationGroup(CollaborationGroup group) {
    // Returning early when the group is unchanged keeps both listeners from being registered twice
    // on the same group.
    if (collaborationGroup == group)
      return;

    // Listeners are detached from the previous group first, so messages from a replaced group no
    // longer reach this handler.
    if (collaborationGroup != null) {
      collaborationGroup.removeMessageListener(listener);
      collaborationGroup.removeLockingListener(lockingListener);
    }

    if (group != null) {
      group.addMessageListener(listener);
      group.addLockingListener(lockingListener);
    }

    // Null leaves the handler without a group. canUndo, canRedo, the lock methods, isQueueInactive
    // and processActionJob all dereference it, so they need a group to have been set.
    collaborationGroup = group;
  }

  /** Create the listener that handles incoming collaboration messages. */
  private CollaborationMessageListener createCollaborationMessageListener() {
    // The listener only passes the message on; handleMessage queues the real work on
    // messageHandlingExecutor.
    return new CollaborationMessageListener() {
      public void messageReceived(CollaborationMessage message) {
        handleMessage(message);
      }
    };
  }

  /** Create the listener that handles incoming locking messages. */
  private CollaborationGroup.LockingListener createCollaborationLockingListener() {
    return new CollaborationGroup.LockingListener() {
      public void onLockingMessage(CollaborationGroup.LockingMessage lockingMessage) {
        handleLockingMessage(lockingMessage);
      }
    };
  }

  /** Create a locking listener for use with undo/redo. */
  private CollaborationGroup.LockingListener undoRedoLockingListener = new CollaborationGroup.LockingListener() {
    public void onLockingMessage(CollaborationGroup.LockingMessage lockingMessage) {
      // Only LockMessage instances pass; every other kind of locking message leaves the undo and
      // redo history as it is.
      if (lockingMessage instanceof CollaborationGroup.LockMessage == false)
        return; // we only care about new locks

      // for all new locks, invalidate the undo/redo actions relevant to those locks
      history.invalidateUndoRedo(Arrays.asList(lockingMessage.getLocks()), 
                                 lockingMessage.getCollaboratorID(), getActionContext());

      // This listener runs on the message executor thread, so the control refresh is handed to the
      // event dispatch thread.
      MiscAWT.runInEventDispatchThread(false, new Runnable() {
        public void run() {
          // No frame is found in a headless environment or when the editor's root frame is not an
          // ApplicationFrame, and then nothing is refreshed.
          ApplicationFrame appFrame = getApplicationFrame(getDocumentEditor());
          if (appFrame != null)
            appFrame.updateControls();
        }
      });
    }
  };

  /** The executor that messages are processed with. */
  ExecutorService messageHandlingExecutor = Executors
      .newSingleThreadExecutor(new NamedThreadFactory("ActionHandler.Messages"));

  private void handleLockingMessage(final CollaborationGroup.LockingMessage message) {
    // Locking messages share the single message thread with action messages, so both kinds are
    // handled in the order they arrived.
    messageHandlingExecutor.execute(new Runnable() {
      public void run() {
        dispatchLockingMessage(message);
      }
    });
  }

  private void dispatchLockingMessage(CollaborationGroup.LockingMessage message) {
    // Iterating a copy lets a listener register further locking listeners during dispatch without
    // disturbing this loop. An exception from one listener is logged and the remaining listeners
    // still run.
    List<CollaborationGroup.LockingListener> copiedListeners = Lists.newArrayList(lockingListeners);
    for (CollaborationGroup.LockingListener l : copiedListeners)
      try {
        l.onLockingMessage(message);
      } catch (Exception e) {
        ErrorManager.println(e);
      }
  }

  /** Returns a boolean indicating whether the ActionHandler is currently performing an Action. */
  public static boolean isBusy() {
    // The counter goes up once for each message being handled and once for each running worker
    // thread, across every handler.
    return isProcessing > 0;
  }

  //
  // synchronization
  //
  AtomicInteger messageCount = new AtomicInteger(0);

  /** A counter of work in progress, static because it is shared by all ActionHandlers */
  static int isProcessing = 0;
  
  /** Handle a collaboration message by updating the local document.
   * 
   * @param message the collaboration message
   */
  private void handleMessage(final CollaborationMessage message) {
    // messageCount counts messages handed to the executor but not yet started. It only drives the
    // log lines printed when more than ten are waiting.
    int currentCount = messageCount.incrementAndGet();
    if (currentCount > 10)
      System.out.println("ActionHandler: put: " + currentCount + " messages queued");
    messageHandlingExecutor.execute(new Runnable() {
      public void run() {
        // The counter is raised inside the task, so isBusy turns true when a message starts
        // running, not while it waits in the executor.
        isProcessing++;

        try {
          int currentCount = messageCount.decrementAndGet();
          if (currentCount > 10)
            System.out.println("ActionHandler: take: " + currentCount + " messages queued");

          // With the debug slowdown mask set, each message waits two seconds before it is handled.
          if (Debugger.getMask(Debugger.Mask.ACTION_SLOWDOWN) == true) {
            try {
              Thread.sleep(2000);
            } catch (Exception e) {
            }
          }

          // A joining user invalidates the whole undo and redo history. A leaving user's locks are
          // released so that others can take them.
          if (message instanceof CollaborationMessage.CollaborationUserMessage) {
            if (message.getMessageType().equals("USER_JOINING"))
              history.invalidateAllUndoRedo();
            else if (message.getMessageType().equals("USER_LEAVING"))
              getCollaborationGroup().releaseLocksOwnedBy(message.getSource());
          }

          if (message instanceof CollaborationActionMessage.CollaborationDoActionMessage) {
            CollaborationActionMessage.CollaborationDoActionMessage actionMessage = (CollaborationActionMessage.CollaborationDoActionMessage) message;

            // The payload is either an Action object or a byte array holding a compressed
            // serialized Action. The array is inflated and deserialized, with the class filter
            // limiting what the stream may create.
            Object actionData = actionMessage.getAction();
            Action action = null;

            if (actionData instanceof Action)
              action = (Action) actionData;
            else {
              byte[] bytes = (byte[]) actionData;
              ObjectInputStream ois = new ObjectInputStream(new InflaterInputStream(new ByteArrayInputStream(bytes)));
              // The filter is installed before the first readObject call, so it governs every
              // object in the stream, nested ones included.
              ois.setObjectInputFilter(ACTION_CLASSES);
              action = (Action) ois.readObject();
            }

            // further set up an action, if it happens to be asynchronous
            if (action instanceof AsynchronousAction) {
              AsynchronousAction asyncAction = (AsynchronousAction) action;

              asyncAction.getRequiredResources();

              // Resources the sender published travel with the message and are attached to the
              // asynchronous action before it is queued.
              Map<String, Serializable> resources = actionMessage.getPublishedResources();

              // attach the resources to do the given action.

              asyncAction.attachPublishedResources(resources);
            }

            System.out.println("AH:" + message.getSource() + ":" + action);

            // The remote collaborator stays the source. processActionJob therefore leaves the
            // local selection and workspace alone for this action and shows no locking dialog for
            // it.
            perform(action, message.getSource());
          } else if (message instanceof CollaborationActionMessage) {
            // Undo and redo messages carry no action; they replay the sender's undo or redo
            // against this handler's history.
            if (CollaborationActionMessage.UNDO_ACTION.equals(message.getMessageType())) {
              System.out.println("UNDO");
              undo(message.getSource());
            } else if (CollaborationActionMessage.REDO_ACTION.equals(message.getMessageType())) {
              System.out.println("REDO");
              redo(message.getSource());
            }
          }

        } catch (Exception e) {
          // Any failure, including a class refused by the filter, is printed, and the executor
          // goes on to the next message.
          e.printStackTrace();
        } finally {
          // Lowered in finally, so an exception cannot leave isBusy reporting work that has ended.
          isProcessing--;
        }
      }
    });
  }

  //////////////////////////////////////////////////////////////////////
  //
  // private class for maintaining data on execution queue
  //
  private static class ActionManagerJob {
    private final Collection<Action> actions;

    private final ActionManager.ActionType type;

    private final Collaborator source;

    /**
     * A job can hold several actions, as undo and redo jobs do. Null is refused, but an empty
     * collection is accepted and processing it does nothing.
     */
    public ActionManagerJob(Collection<Action> actions, ActionManager.ActionType type, Collaborator source) {
      if (actions == null)
        throw new IllegalArgumentException("ActionManagerJob cannot be instantiated with null Action");

      this.actions = actions;
      this.type = type;
      this.source = source;
    }

    public String toString() {
      return "ActionManagerJob[ actions=" + actions + " type=" + type + " source=" + source + "]";
    }

    public Collection<Action> getActions() {
      return actions;
    }

    public ActionManager.ActionType getType() {
      return type;
    }

    public Collaborator getSource() {
      return source;
    }

    /**
     * One action wanting the event dispatch thread sends the whole job there. For example, a redo
     * of three actions where only the second asks for it runs all three on that thread.
     */
    public boolean shouldRunInsideAWT(Action.InitiatingActionContext context) {
      // we will run on the AWT thread if any of our actions wants to
      for (Action action : actions)
        if (action.shouldRunInsideAWT(context))
          return true;

      return false;
    }
  }

  //
  // set whether we've done anything that would change
  // file from disk
  //
  public void setForcedDirty(boolean newState) {
    history.setForcedDirty(newState);
  }

  public void revertPerformed() {
    history.revertPerformed();
  }

  Vector<ActionManagerListener> actionListeners = new Vector<ActionManagerListener>();

  Vector<ActionManagerListener> preActionListeners = new Vector<ActionManagerListener>();

  /**
   * An insertion-ordered set, so locking listeners run in registration order and a listener is
   * held at most once.
   */
  LinkedHashSet<CollaborationGroup.LockingListener> lockingListeners = Sets.newLinkedHashSet();

  // queue of items waiting to be executed
  private LinkedList<ActionManagerJob> pending = new LinkedList<ActionManagerJob>();

  /**
   * Set while a job is being processed. waitForActionsToFinish compares it between polls to tell
   * progress from a stall.
   */
  private ActionManagerJob executingJob = null;

  // adding action hooks
  Multimap<String, ActionHook> actionIDsToActionHooks = LinkedHashMultimap.create();

  public synchronized void addActionHook(Action action, ActionHook hook) {
    // Hooks are keyed by the action's ID, so a hook runs for whichever action carries that ID when
    // runHooks is called. The multimap stores a repeated ID and hook pair only once.
    actionIDsToActionHooks.put(action.getActionID(), hook);
  }

  public synchronized void removeActionHook(Action action, ActionHook hook) {
    actionIDsToActionHooks.remove(action.getActionID(), hook);
  }

  /**
   * processActionJob calls this after an action is done or undone, and again after the rollback of
   * a failed one.
   */
  public synchronized void runHooks(Action.ActionContext context, Action action) {
    try {
      Collection<ActionHook> hooks = actionIDsToActionHooks.get(action.getActionID());
      if (hooks == null)
        return;

      // Copy the collection into an array
      ActionHook[] array = new ActionHook[hooks.size()];
      // Iterating a copy keeps a hook that adds or removes hooks from disturbing this loop. Each
      // hook's exception is logged and the next hook still runs.
      array = hooks.toArray(array);

      // Execute each of the action hooks sequentially
      for (ActionHook hook : array)
        try {
          hook.run(context, action);
        } catch (Throwable t) {
          ErrorManager.println(t);
        }
    } finally {
      // If the action is a group of actions, inform all the children of the group
      if (action instanceof CombinedAction) {
        // The children of a combined action run their own hooks after the parent's, recursively.
        // Being in finally, this also happens when the parent's lookup failed.
        CombinedAction combined = (CombinedAction) action;
        Action[] array = combined.getActions();
        for (int index = 0; index < array.length; index++)
          runHooks(context, array[index]);
      }
    }
  }

  private final ActionManagerListener groupHook = new ActionManagerListener() {
    public void actionPerformed(ActionManagerEvent e) {
      Action action = e.getSourceAction();

      DocumentNode[] changed = action.getChangedObjects(e.getContext(), false);

      for (int i = 0; i < changed.length; i++) {
        // changed nodes do not need to be VisualComponents
        if (changed[i] instanceof VisualComponent) {

          VisualComponent orig = (VisualComponent) changed[i];
          DocumentNode node = orig;

          VisualGroup highestGroup = null;

          // Walks every ancestor up to the root, so highestGroup ends as the outermost VisualGroup
          // above the changed component.
          while (node != null) {
            node = node.getParent();
            if (node instanceof VisualGroup)
              highestGroup = (VisualGroup) node;
          }

          if (node != null && highestGroup != null && highestGroup != orig) {
            ((VisualGroup) node).clearCachedImage();
            getDocumentEditor().getRepaintable().repaint(node);
          }
        }
      }
    }
  };

  /**
   * Static because it uses nothing of the handler; one listener object serves every ActionHandler.
   */
  private static ActionManagerListener tableHook = new ActionManagerListener() {
    public void actionPerformed(ActionManagerEvent e) {
      Action action = e.getSourceAction();

      DocumentNode[] changed = action.getChangedObjects(e.getContext(), false);

      for (int i = 0; i < changed.length; i++) {
        DocumentNode node = changed[i];
        // Moves up before testing, so the changed node itself is never updated, only its
        // VisualTable ancestors, innermost first. For a cell in a table nested inside another
        // table, the inner table is updated and then the outer one.
        while (node != null && node.getParent() != null) {
          node = node.getParent();
          if (node instanceof VisualTable)
            ((VisualTable) node).updateChildrenBounds();
        }
      }
    }
  };

  //
  // constructor
  //
  public ActionHandler() {
    // All registrations share one try, so a failure stops the ones after it. The thumbnail
    // listener is built by reflection from its class name. If that class cannot be loaded or
    // instantiated, the error is printed and the handler is still created.
    try {
      addActionListener(groupHook);
      addActionListener(tableHook);
      addLockingListener(undoRedoLockingListener);
      Class<?> thumbnailClass = Class.forName("com.t4l.visual.action.ThumbnailActionListener");
      addActionListener((ActionManagerListener) thumbnailClass.newInstance());
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  //
  // used for controls
  //
  public String getQueueStateID() {
    // The ID names whichever of the last done and last undone actions completed more recently,
    // prefixed by its state, so controls can tell when the queue changed. For example, a done
    // action completed at 500 and an undone one at 700 yields the undone action; equal times also
    // pick the undone one.
    Action lastActionDone = history.peek();
    Action lastActionUndone = history.peekUndo();

    // empty case
    if (lastActionDone == null && lastActionUndone == null)
      return "empty";

    // one is null cases
    if (lastActionDone == null)
      return lastActionUndone.getState() + " " + lastActionUndone.getActionID();
    if (lastActionUndone == null)
      return lastActionDone.getState() + " " + lastActionDone.getActionID();

    // now neither is null
    if (lastActionDone.getLastCompleted() > lastActionUndone.getLastCompleted())
      return lastActionDone.getState() + " " + lastActionDone.getActionID();
    else
      return lastActionUndone.getState() + " " + lastActionUndone.getActionID();
  }

  private DocumentEditor document;

  public void setDocumentEditor(DocumentEditor doc) {
    document = doc;
  }

  public DocumentEditor getDocumentEditor() {
    return document;
  }

  /**
   * Repeated registrations are ignored, so a listener is notified once per event.
   */
  public void addActionListener(ActionManagerListener listener) {
    if (actionListeners.contains(listener))
      return;
    actionListeners.add(listener);
  }

  public void removeActionListener(ActionManagerListener listener) {
    actionListeners.remove(listener);
  }

  public void addLockingListener(CollaborationGroup.LockingListener listener) {
    lockingListeners.add(listener);
  }

  private void fireActionListeners(Action action, ActionManager.ActionType eventType, Action.ActionContext context,
      boolean isSelfAction) {
    // A combined action is reported through its children: each listener receives one event per
    // child and none for the combination itself.
    Action[] actions = new Action[] { action };

    if (action instanceof CombinedAction)
      actions = ((CombinedAction) action).getActions();

    // The try wraps a whole listener, so if it throws on one child it gets no events for the
    // remaining children, while later listeners still run.
    for (int i = 0; i < actionListeners.size(); i++)
      try {
        ActionManagerListener actionListener = actionListeners.elementAt(i);

        for (int actionIndex = 0; actionIndex < actions.length; actionIndex++)
          actionListener.actionPerformed(new ActionManagerEvent(actions[actionIndex], eventType, context, isSelfAction));
      } catch (Exception e) {
        e.printStackTrace();
      }
  }

  //////////////////////////////////////////////////////////////////////
  //
  // pre-action listeners
  //
  public void addPreActionListener(ActionManagerListener listener) {
    if (preActionListeners.contains(listener))
      return;
    preActionListeners.add(listener);
  }

  private void firePreActionListeners(Action action, ActionManager.ActionType eventType, Action.ActionContext context,
      boolean isSelfAction) {
    // Unlike fireActionListeners, a combined action is passed whole, without being expanded into
    // its children.
    for (int i = 0; i < preActionListeners.size(); i++)
      try {
        preActionListeners.elementAt(i).actionPerformed(new ActionManagerEvent(action, eventType, context, isSelfAction));
      } catch (Exception e) {
        e.printStackTrace();
      }
  }

  // methods used by the undo/redo
  public int getPendingActionCount() {
    return pending.size();
  }

  public int getPerformedActionCount() {
    return history.getPerformedActionCount();
  }

  public int getUndoneActionCount() {
    return history.getUndoneActionCount();
  }

  public boolean canUndo() {
    // Both need a collaboration group, because undo and redo availability is judged per
    // collaborator, here the local one.
    return history.canUndo(collaborationGroup.getSelf());
  }

  public boolean canRedo() {
    return history.canRedo(collaborationGroup.getSelf());
  }

  public Action peek() {
    return history.peek();
  }

  public Action popSelfAction() {
    return history.pop(getCollaborationGroup().getSelf());
  }

  public Action popUndo() {
    return history.popUndo(getCollaborationGroup().getSelf());
  }

  public boolean removeAction(Action action) {
    return history.remove(action);
  }

  // ///////////////////////////////////////////////////////////////
  //
  // Redo Action
  //
  // ///////////////////////////////////////////////////////////////

  public boolean redo(Collaborator source) {
    // Redo and undo work the same way. The actions are taken out of the history under its lock, so
    // a second call cannot pick the same ones, and are then queued as one job for the worker
    // thread.
    if (Debugger.getMask(Debugger.Mask.ACTION_LOG) == true)
      System.out.println("redo " + source);

    Collection<Action> actionsToRedo;
    synchronized (history) {
      actionsToRedo = history.getActionsToRedo(source);
      history.removeAllUndone(actionsToRedo, source);
    }

    synchronized (pending) {
      // The job is queued even when nothing was found; an empty job does nothing when processed.
      // The return value reports whether anything was queued for redo.
      pending.add(new ActionManagerJob(actionsToRedo, ActionManager.ActionType.REDO, source));
    }

    if (Debugger.getMask(Debugger.Mask.ACTION_LOG) == true)
      System.out.println(actionsToRedo);

    handlePending();

    return actionsToRedo.size() > 0;
  }
  
  private void showLockingError(final String key) {
    // The dialog is passed to runInEventDispatchThread with false, and its text is the localized
    // string looked up by key.
    MiscAWT.runInEventDispatchThread(false, new Runnable() {
      public void run() {
        MessageDialog.showMessageDialog(getDocumentEditor().getRootFrame(), Strings.Get(key));
      }
    });
  }

  public boolean acquireLocks(long transactionID, Collection<? extends Lock> locks) {
    // A refusal from the group shows the locking dialog and logs the transaction and locks; the
    // caller only sees false.
    if (collaborationGroup.acquireLocks(transactionID, locks))
      return true;
    else {
      showLockingError("ActionHandler.AcquireLocksFailed");
      System.out.println("ActionManager:: acquireLocks failed due to locking by another team member (pre-N): "
          + transactionID + " " + locks);
      return false;
    }
  }

  public boolean releaseLocks(long transactionID, Collection<? extends Lock> locks) {
    if (collaborationGroup.releaseLocks(transactionID, locks))
      return true;
    else
      return false;
  }

  public boolean hasLocks(long transactionID, Collection<? extends Lock> locks) {
    // Ownership is checked for the local collaborator's ID within the given transaction.
    return collaborationGroup.hasLocks(collaborationGroup.getSelf().getCollaboratorID(), transactionID, locks);
  }

  public boolean areLocksAvailable(long transactionID, Collection<? extends Lock> requiredLocks) {
    return areLocksAvailable(collaborationGroup.getSelf().getCollaboratorID(), transactionID, requiredLocks);
  }

  /**
   * Availability needs two things: no conflicting lock held on behalf of anyone but owner, and
   * every DocumentNodeLock naming a node still present in the document. Locks of other kinds are
   * only checked for conflicts.
   */
  private boolean areLocksAvailable(String owner, long transactionID, Collection<? extends Lock> requiredLocks) {
    // false if conflict from other collaborator's locks
    if (collaborationGroup.hasConflict(owner, transactionID, requiredLocks))
      return false;

    // I still need to check if all lock nodes exist
    Document doc = getDocumentEditor().getDocument();
    for (DocumentNodeLock lock : Iterables.filter(requiredLocks, DocumentNodeLock.class)) {
      if (doc.getObjectByID(lock.getID()) == null) {
        System.out.println("ActionHandler:: a requested lock no longer exists: " + lock.getID());
        return false;
      }
    }

    // if we got all the way here, then we're ok
    return true;
  }

  /**
   * Mirrors redo, drawing on the source's done actions instead of its undone ones.
   */
  public boolean undo(Collaborator source) {
    if (Debugger.getMask(Debugger.Mask.ACTION_LOG) == true)
      System.out.println("undo " + source);

    Collection<Action> actionsToUndo;
    synchronized (history) {
      actionsToUndo = history.getActionsToUndo(source);
      history.removeAll(actionsToUndo, source);
    }
    synchronized (pending) {
      pending.add(new ActionManagerJob(actionsToUndo, ActionManager.ActionType.UNDO, source));
    }

    if (Debugger.getMask(Debugger.Mask.ACTION_LOG) == true)
      System.out.println(actionsToUndo);

    handlePending();

    return actionsToUndo.size() > 0;
  }

  // /////////////////////////////////////////////////////////////
  //
  // thread to handle the action
  //
  // /////////////////////////////////////////////////////////////
  private final Object threadLock = new Object();

  /**
   * isThreadRunning and thread are only read and written under threadLock, which keeps two workers
   * from draining the queue at once.
   */
  private boolean isThreadRunning = false;

  private Thread thread;

  protected void handlePending() {
    // the newly added actions cause a new thread to get
    // spawned to handle the new actions.
    synchronized (threadLock) {
      // A new worker starts only when none is running. isProcessing rises here and falls when that
      // worker exits.
      if (isThreadRunning == false || thread == null) {
        thread = new Thread(handleActionsRunnable);
        thread.start();
        isThreadRunning = true;
        isProcessing++;
      }
    }
  }

  private final Runnable handleActionsRunnable = new Runnable() {
    public void run() {
      try {
        // Each pass takes the oldest job, so jobs run first in, first out, and the loop ends as
        // soon as the queue is found empty.
        while (true) { // Keep running this inner loop until all actions are performed
          ActionManagerJob actionJob = null;

          synchronized (pending) {
            if (pending.size() == 0)
              break;

            // The job leaves the queue and becomes executingJob in the same block under the
            // pending lock, so a waiter never finds it in neither place.
            actionJob = pending.remove(0);
            executingJob = actionJob;
          }

          try {
            Action.InitiatingActionContext context = getActionContext();

            // if we have any actions that want to run in the AWT-thread, then we'll
            // send the whole job to AWT.  A bit inefficient, but is ok for now

            if (actionJob.shouldRunInsideAWT(context)) {
              // The worker keeps its place and polls every 20 ms until the job finishes, so the
              // next job cannot start before this one ends even though it runs on another thread.
              AWTActionRunnable runnable = new AWTActionRunnable(actionJob);

              SwingUtilities.invokeLater(runnable);

              while (runnable.isFinished() == false) {
                try {
                  Thread.sleep(20);
                } catch (Exception e) {
                  // even if sleep fails, try checking again
                  Thread.yield();
                }
              }
            } else
              processActionJob(actionJob, context);
          } finally {
            // Cleared after each job, even when processing threw.
            executingJob = null;
          }
        }
      } finally {
        synchronized (threadLock) {
          // This check covers a job added after the loop found the queue empty but before the flag
          // was cleared. handlePending saw a running worker and started none, so it is called
          // again here.
          isThreadRunning = false;
          isProcessing--;
          if (!pending.isEmpty()) // a job added while this thread was stopping
            handlePending();
        }
      }
    }
  };

  // Processes an action job on the event dispatch thread
  class AWTActionRunnable implements Runnable {
    ActionManagerJob job;

    boolean finished = false;

    String stackTrace;

    public AWTActionRunnable(ActionManagerJob job) {
      this.job = job;
      // The stack of the thread that created the job is recorded now, because an exception on the
      // event dispatch thread would otherwise only show that thread's stack.
      stackTrace = ErrorManager.getStackTrace();
      // Registering here lets a wait method already running on the event dispatch thread run the
      // job directly, since the invokeLater copy cannot run while that thread is busy waiting.
      AWTRunnableQueue.add(this);
    }

    public boolean isFinished() {
      return finished;
    }

    /**
     * Being synchronized and checking finished, the job is processed once when both the
     * invokeLater call and a waiting method reach this runnable; the second call returns at once.
     */
    public synchronized void run() {
      if (finished)
        return;

      try {
        // The counter marks an action running on the event dispatch thread, which makes the wait
        // methods refuse to block there.
        invokingActionInEDT++;
        Action.InitiatingActionContext context = getActionContext();
        processActionJob(job, context);
      } catch (RuntimeException e) {
        // the stack trace from the exception won't be from discovering the error; we need to print out the
        // recorded message.
        System.err.println("An exception occurred while processing a " + job + ".\n"
            + "This exception occurred in the event dispatch thread, but the following "
            + "is the stack trace from when this action was invoked:\n" + stackTrace);
        // The exception is rethrown after the recorded stack is printed, so it still reaches the
        // event dispatch thread's own handling.
        throw e;
      } finally {
        invokingActionInEDT--;
        // Set in finally, so the polling worker moves on even when the job threw.
        finished = true;
        AWTRunnableQueue.remove(this);
      }
    }
  }

  /**
   * One context object is reused: getActionContext and newActionContext both refresh and return
   * this same instance.
   */
  Action.InitiatingActionContext actionContext = new Action.InitiatingActionContext();

  /**
   * IDs of local actions that were buffered instead of recorded in history; isActionDone treats
   * them as done.
   */
  private Set<String> bufferedActionIDs = Sets.newHashSet();

  /**
   * Errors of buffered actions by action ID, since those actions never reach the history's error
   * record.
   */
  private Hashtable<String, Throwable> bufferedThrowables = new Hashtable<String, Throwable>();

  public void resetActionContext(boolean forceAll) {
    // The context is refreshed from the current editor on each call. Without an editor, the
    // document, selection model and repaintable become null.
    actionContext.documentEditor = document;

    if (document != null) {
      actionContext.document = document.getDocument();
      actionContext.selectionModel = document.getSelectionModel();
      actionContext.repaintable = document.getRepaintable();
    } else {
      actionContext.document = null;
      actionContext.selectionModel = null;
      actionContext.repaintable = null;
    }
  }

  public Action.InitiatingActionContext newActionContext() {
    resetActionContext(false);
    return actionContext;
  }

  public Action.InitiatingActionContext getActionContext() {
    resetActionContext(false);
    return actionContext;
  }
 
  private java.util.concurrent.locks.Lock getDocumentLock() {
    // Each link from editor to DomDocument may be missing, and any gap yields null instead of an
    // exception.
    if (document == null)
      return null;

    Document doc = document.getDocument();
    if (doc == null)
      return null;

    DocumentNode rootNode = doc.getRoot();
    if (rootNode == null)
      return null;

    DomDocument domDoc = rootNode.getDocument();
    if (domDoc == null)
      return null;

    return domDoc.getDocumentLock();
  }
  
  private void processActionJob(ActionManagerJob actionJob, Action.InitiatingActionContext context) {
    ActionManager.ActionType type = actionJob.getType();
    Collection<Action> actions = actionJob.getActions();

    // if we are using locking, then we need to handle locks correctly

    for (Action action : actions) {
      // Every action's locks are checked before any action runs, with transaction -1, so a job is
      // skipped whole rather than done in part. Only the local collaborator sees the dialog; a
      // remote job is skipped quietly.
      if (areLocksAvailable(actionJob.getSource().getCollaboratorID(), -1, action.getRequiredLocks(context)) == false) {
        // only if the action was invoked/performed locally do we need to report an error.
        if (Objects.equal(getCollaborationGroup().getSelf(), actionJob.getSource())) {
          String key = (actionJob.getType() == ActionManager.ActionType.UNDO) ? "ActionHandler.UndoCancelledDueToLocking"
              : (actionJob.getType() == ActionManager.ActionType.REDO) ? "ActionHandler.RedoCancelledDueToLocking"
                  : "ActionHandler.ActionCancelledDueToLocking";
          showLockingError(key);
        }

        // All of the job's actions are marked as skipped, which isActionDone counts as done, so
        // anyone waiting on them stops waiting.
        history.addSkippedActions(actions);
        System.out.println("ActionHandler:: skipping performAction:" + actionJob + " due to locking conflicts");
        return;
      }
    }

    for (Action action : actions) {
      // Only a local DO can be buffered or flushing; remote actions and undo, redo and extra jobs
      // always take the normal path.
      boolean isLocalAction = actionJob.getSource().equals(collaborationGroup.getSelf());
      boolean isBufferedAction = isLocalAction && type == ActionManager.ActionType.DO && action.isBufferedLocally();
      boolean isFlushingAction = isLocalAction && type == ActionManager.ActionType.DO && action.isFlushingBuffer();
      boolean headless = GraphicsEnvironment.isHeadless();

      // Without a reachable document lock a fresh ReentrantLock is used, so the lock and unlock
      // calls below still pair up.
      java.util.concurrent.locks.Lock lock = getDocumentLock();
      if (lock == null)
        lock = new ReentrantLock();

      // With the tree-printing debug mask, the document tree is printed before each action and
      // again after the whole job.
      if (Debugger.getMask(Debugger.Mask.ACTION_PRINT_TREE) == true) {
        System.err.println("before " + action);
        context.document.getRoot().printTree();
      }

      if (type == ActionManager.ActionType.DO || type == ActionManager.ActionType.REDO
          || type == ActionManager.ActionType.EXTRA) {
        try {
          lock.lock();
          if (!isBufferedAction) {
            synchronized (history) {
              // Before it runs, an action that concatenates with the last done action absorbs it:
              // the absorbed action leaves the history and the new action's completion time is
              // reset to 0, all under the history lock.
              Action lastDone = history.peek();
              if (lastDone != null && action.concatenate(getActionContext(), lastDone)) {
                action.setLastCompleted(0L);
                history.remove(lastDone);
              }
            }

            // The history is asked to invalidate undo and redo for this action and source before
            // the document changes.
            history.invalidateUndoRedo(action, actionJob.getSource().getCollaboratorID(), context);
          }

          // A flushing action skips pre-action listeners, the workspace switch, doAction, hooks
          // and action listeners. It is still recorded in the history unless it is also buffered.
          if (!isFlushingAction) {
            firePreActionListeners(action, type, context, isLocalAction);

            // double check for a switch-workspace that should happen automatically
            DocumentEditor docEditor = getDocumentEditor();
            ScrollablePreview.WorkspaceMode actionMode = action.getActionMode();
            
            ApplicationFrame appFrame = getApplicationFrame(docEditor);
            // The workspace switches to the action's mode only for a local, non-transparent action
            // with a mode and a real ApplicationFrame. A failure to switch is logged and the
            // action still runs.
            if (isLocalAction && appFrame != null && actionMode != null && !action.isTransparent()) {
              try {
                if (appFrame.getVisualCanvasPanel().getMode() != actionMode)
                  appFrame.getVisualCanvasPanel().setMode(actionMode);
              } catch (Throwable t) {
                // we don't really want to stop processing an action if we can't find out what workspace mode is required
                ErrorManager.println(t);
              }
            }
            
            action.doAction(context);
            
            if (isLocalAction) {
              // Only a local action moves the local selection; remote changes leave it as it is.
              DocumentNode[] postSelection = action.getSelectionAfterAction(context);
              resetSelection(context, postSelection);
            }
            
            runHooks(context, action);
          }

          if (!isBufferedAction) {
            // handle concatenation
            if (type == ActionManager.ActionType.DO || type == ActionManager.ActionType.REDO) {
              // A second concatenation check runs after the action, for DO and REDO only. The
              // absorbed previous action is dropped before this one is added.
              Action previous = peek();

              if (previous != null && action.concatenate(context, previous))
                history.remove(previous);
            }

            // add the action to our record
            history.add(action, actionJob.getSource(), context);
          } else
            bufferedActionIDs.add(action.getActionID());

          if (!isFlushingAction)
            fireActionListeners(action, type, context, isLocalAction);
        } catch (Exception e) {
          // On failure the error is kept where isActionDone will find it, and the action is undone
          // best-effort with rollback errors ignored. The user is then told, unless it was a
          // constraint violation or a cancellation.
          if (!isBufferedAction) {
            history.addActionWithError(action, e);
          } else
            bufferedThrowables.put(action.getActionID(), e);

          ErrorManager.println(e);

          try {
            action.undoAction(context);
            if (isLocalAction)
              resetSelection(context, action.getSelectionBeforeAction(context));
            runHooks(context, action);
          } catch (Exception e2) {
          }

          String msg = e.getLocalizedMessage();
          // An empty message or a TechnicalException is replaced by the generic localized error
          // text. For example, a TechnicalException whose message is a timeout is shown with the
          // generic text instead.
          if (msg == null || msg.length() <= 0 || e instanceof TechnicalException)
            msg = Strings.Get("ActionManager.ActionError");

          if (e instanceof ConstraintsException || e instanceof UserCancelledException) {
            // constraint violations and user cancellations are not reported
          } else {
            UserFriendlyException newException = new UserFriendlyException(Strings
                .Get("ActionManager.ActionErrorLabel")
                + " " + msg);

            newException.initCause(e);
            ErrorManager.catchError(this, newException);
          }
        } finally {
          // Unlocked in finally, so the document lock is released on success and failure alike.
          lock.unlock();
        }
      } else if (type == ActionManager.ActionType.UNDO) {
        try {
          lock.lock();

          // Undo follows the same lock, invalidation, listener and hook steps as doing, but no
          // concatenation, buffering or flushing applies.
          history.invalidateUndoRedo(action, actionJob.getSource().getCollaboratorID(), context);

          firePreActionListeners(action, type, context, isLocalAction);

          action.undoAction(context);

          if (isLocalAction)
            resetSelection(context, action.getSelectionBeforeAction(context));

          runHooks(context, action);

          DocumentEditor docEditor = getDocumentEditor();
          ScrollablePreview.WorkspaceMode actionMode = action.getActionMode();

          // The same workspace switch as for doing, written inline; here it happens after the undo
          // rather than before.
          if (isLocalAction && docEditor != null && !headless && docEditor.getRootFrame() instanceof ApplicationFrame
              && actionMode != null) {
            try {
              if (((ApplicationFrame) docEditor.getRootFrame()).getVisualCanvasPanel().getMode() != actionMode)
                ((ApplicationFrame) docEditor.getRootFrame()).getVisualCanvasPanel().setMode(actionMode);
            } catch (Throwable t) {
              // we don't really want to stop processing an action if we can't find out what workspace mode is required
              ErrorManager.println(t);
            }
          }
          
          // The undone action is recorded for its source, which is what a later redo by that
          // source draws on.
          history.addUndone(action, actionJob.getSource(), context);

          fireActionListeners(action, type, context, isLocalAction);
        } catch (Exception e) {
          ErrorManager.println(e);

          try {
            // A failed undo is reversed by doing the action again, with errors from that ignored.
            // The selection goes back to the one from before the action.
            action.doAction(context);
            if (isLocalAction)
              resetSelection(context, action.getSelectionBeforeAction(context));
            runHooks(context, action);
          } catch (Exception e2) {
          }

          UserFriendlyException newException = new UserFriendlyException(Strings.Get("ActionManager.UndoActionError") + " "
              + e.getMessage());

          newException.initCause(e);
          ErrorManager.catchError(this, newException);
        } finally {
          lock.unlock();
        }
      } else
        throw new IllegalArgumentException(Strings.Get("ActionManager.UnrecognizedActionError") + type);
    }

    // after processing has finished, make sure the job is no longer pending
    synchronized (pending) {
      pending.remove(actionJob);
    }

    if (Debugger.getMask(Debugger.Mask.ACTION_PRINT_TREE) == true) {
      System.err.println("after " + actions);
      context.document.getRoot().printTree();
    }
  }

  private ApplicationFrame getApplicationFrame(DocumentEditor docEditor) {
    // Null in a headless environment or when the editor's root frame is some other window type.
    if (docEditor == null || GraphicsEnvironment.isHeadless())
      return null;
    else if (docEditor.getRootFrame() instanceof ApplicationFrame == false)
      return null;
    else
      return (ApplicationFrame) docEditor.getRootFrame();
  }

  // to eliminate any other conflicts, strip selections of any DocumentNodes that no longer exist in the current document
  private void resetSelection(Action.InitiatingActionContext context, DocumentNode[] postSelection) {
    // Null entries left after isolation are then removed by cleanSelection before the selection
    // model is set.
    postSelection = DocumentNodeUtils.isolateChildrenInDocument(postSelection);
    postSelection = cleanSelection(postSelection);

    context.getSelectionModel().setSelection(postSelection);

    // also check that the leading document node is also selected. If not, then fix.
    if (postSelection.length > 0 && context.getSelectionModel().getLeadingSelection() == null)
      context.getSelectionModel().setLeadingSelection(postSelection[0]);
  }

  /**
   * Shared by every thread here; redo, undo and the first concatenation step lock on it for their
   * compound changes.
   */
  ActionHandlerHistory history = new ActionHandlerHistory();

  public void savePerformed() {
    history.savePerformed();
  }

  public boolean isDirty() {
    return history.isDirty();
  }

  public void reset() {
    // Clears the history and the queue; a job the worker already took keeps running.
    history.reset();

    synchronized (pending) {
      pending.clear();
    }
  }

  Object waitingLock = new Object();

  /**
   * Event dispatch thread jobs not yet run, oldest first. The wait methods take from the front
   * when called on that thread.
   */
  Vector<AWTActionRunnable> AWTRunnableQueue = new Vector<AWTActionRunnable>();

  private int invokingActionInEDT = 0;

  // Blocks until all pending actions have been processed
  public void waitForActionsToFinish() {
    boolean isEDT = SwingUtilities.isEventDispatchThread();

    // Waiting on the event dispatch thread from inside an action running there would wait on
    // itself, so it is refused.
    if (isEDT && invokingActionInEDT > 0)
      throw new TechnicalException("recursive blocking error");

    // The timeout, 10000 ms unless the action.timeout preference says otherwise, limits time spent
    // on one job. It restarts whenever executingJob changes, so five jobs of 8 s each complete,
    // while a single job running past 10 s fails.
    long maxWait = PreferenceManager.roaming.getLong("action.timeout", 10000);

    long startTime = System.currentTimeMillis();

    ActionManagerJob lastExecutingJob = executingJob;

    // A paused group or a busy document lock is waited out first, behind a dialog when on the
    // event dispatch thread.
    blockWhileQueueInactive(null);

    while (true) {
      synchronized (pending) {
        // Finished only when the queue is empty and no job is being processed, both read under the
        // pending lock.
        if (pending.size() == 0 && executingJob == null)
          break;

        long time = System.currentTimeMillis();

        if (executingJob == lastExecutingJob && time - startTime > maxWait)
          throw new TechnicalException("timeout after " + (time - startTime) + " ms");
        else if (executingJob != lastExecutingJob)
          startTime = System.currentTimeMillis();

        lastExecutingJob = executingJob;
      }

      // Calling handlePending restarts a worker if jobs are waiting and none is running.
      handlePending();

      // On the event dispatch thread the waiter runs queued jobs itself, because the invokeLater
      // copies cannot run while this thread loops.
      if (isEDT) {
        AWTActionRunnable runnable = null;

        synchronized (AWTRunnableQueue) {
          if (AWTRunnableQueue.size() > 0)
            runnable = AWTRunnableQueue.remove(0);
        }

        if (runnable != null)
          runnable.run();
      }

      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
      }
    }
  }

  /**
   * Shared by every handler and used only for the ACTION_LOG debug output.
   */
  static String lastName = "";

  static Hashtable<DocumentEditor, Integer> editorTable = new Hashtable<DocumentEditor, Integer>();

  static int editorCtr = 1;

  static long startingTime = System.currentTimeMillis();

  /**
   * Local actions and remote messages both enter here, told apart by source. The job is processed
   * by the worker, so this usually returns before the action has run.
   */
  protected void perform(Action action, Collaborator source) throws LockedException {
    DocumentEditor docEditor = getDocumentEditor();

    if (Debugger.getMask(Debugger.Mask.ACTION_LOG) == true)
      logAction(action, docEditor);

    if (!action.isTransparent()) {
      synchronized (pending) {
        // A non-transparent action is a DO job, and queuing it also discards the source's undone
        // actions.
        pending.add(new ActionManagerJob(Lists.newArrayList(action), ActionManager.ActionType.DO, source));
      }
      // a new non-transparent action discards the source's undone actions
      history.clearUndo(source);
    } else {
      // A transparent action runs as an EXTRA job and keeps the source's redo history.
      synchronized (pending) {
        pending.add(new ActionManagerJob(Lists.newArrayList(action), ActionManager.ActionType.EXTRA, source));
      }
    }

    handlePending();
  }

  private void logAction(Action action, DocumentEditor docEditor) {
    Integer i = editorTable.get(docEditor);

    if (i == null) {
      // Editors are numbered 1, 2, 3 in the order in which they first log an action.
      i = new Integer(editorCtr++);
      editorTable.put(docEditor, i);
    }

    String name = action.getClass().getName();
    // Keeps only the simple class name, so a.b.C becomes C.
    if (name.indexOf(".") != -1)
      name = name.substring(name.lastIndexOf(".") + 1);

    // Only a change of action class is printed, so a run of same-class actions logs a single line.
    if (name.equals(lastName) == false) {
      lastName = name;

      // Used memory in hundredths of a percent: with 25 of 100 units free this is 10000 - 2500 =
      // 7500, printed as 75.0%.
      long fraction = 10000 - (10000l * Runtime.getRuntime().freeMemory()) / Runtime.getRuntime().totalMemory();

      // Elapsed time since the class loaded, as h:m:s without padding: 3725000 ms gives 3725 s,
      // that is 62 min and 5 s, then 1 h and 2 min, printed 1:2:5.
      long ms = System.currentTimeMillis() - startingTime;
      long s = ms / 1000;
      long min = s / 60;
      s -= min * 60;
      long hr = min / 60;
      min -= hr * 60;
      String time = hr + ":" + min + ":" + s;

      System.out.println("doc: " + i + " action: " + name + " at " + (fraction / 100.0f) + "% of "
          + Runtime.getRuntime().totalMemory() + " at " + time + " // " + action);

      if (action instanceof CombinedAction) {
        Action[] actions = ((CombinedAction) action).getActions();
        for (int index = 0; index < actions.length; index++)
          System.out.println("\t" + (index + 1) + ".  " + actions[index].getClass().getName());
      }
    }
  }

  public CollaborationGroup getCollaborationGroup() {
    return collaborationGroup;
  }

  // -------------------------------
  // CLEAN SELECTION
  // -------------------------------

  private DocumentNode[] cleanSelection(DocumentNode[] selection) {
    if (selection == null)
      return null;

    // Count the non-null entries
    int ctr = 0;
    // Two passes: count the non-null entries, then copy them in order. For example [a, null, b]
    // becomes [a, b], and a null array stays null.
    for (int i = 0; i < selection.length; i++)
      if (selection[i] != null)
        ctr++;

    // Construct a new array to hold the sanitized output
    DocumentNode[] newSelection = new DocumentNode[ctr];

    ctr = 0;
    for (int i = 0; i < selection.length; i++)
      if (selection[i] != null)
        newSelection[ctr++] = selection[i];
    return newSelection;
  }

  private boolean isQueueInactive() {
    // Inactive while the group is paused or the document lock cannot be taken; this needs a
    // collaboration group.
    return collaborationGroup.isPaused() || documentLockIsBusy();
  }

  /**
   * Counts blocking dialogs currently shown, so a nested wait while one is up blocks without
   * opening a second.
   */
  private int blockingDialogVisible = 0;

  /**
   * Block the thread while a group is paused or the document lock is busy. If the process takes too long, it will
   * throw a TechnicalException that will be later converted into a user-friendly exception.
   */
  private void blockWhileQueueInactive(final String id) {
    if (!isQueueInactive())
      return; // Queue isn't inactive

    final boolean isEDT = SwingUtilities.isEventDispatchThread();

    // The runnable that blocks until queue is inactive
    final Runnable blocker = new Runnable() {
      @Override
      public void run() {
        // Wait while paused, up to a configurable timeout
        long maxPauseWait = PreferenceManager.roaming.getLong("action.timeout.pausedGroup", 120000);
        // The wait times out after action.timeout.pausedGroup, 120000 ms by default, naming the
        // action ID when there is one.
        long pauseStartTime = System.currentTimeMillis();
        while (isQueueInactive()) {
          long time = System.currentTimeMillis();
          if (time - pauseStartTime > maxPauseWait)
            if (id != null)
              throw new TechnicalException("action timed out (paused) after " + (time - pauseStartTime) + " ms: " + id);
            else
              throw new TechnicalException("action timed out (paused) after " + (time - pauseStartTime) + " ms");

          try {
            Thread.sleep(20);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      }
    };

    // The dialog is used only on the event dispatch thread; other threads just run the blocker,
    // sleeping between checks.
    if (isEDT && blockingDialogVisible <= 0) {
      // A queue is inactive, let's put up a dialog

      // Simple object to hold an exception from the invoked runnable
      final Throwable[] blockingException = new Throwable[] { null };

      // Invoke the blocker on a separate thread, and dismiss it once it's done
      final Window window = WindowManager.getForemostWindow();
      // The dialog belongs to the foremost window. Its exception holder is a one-element array
      // because the dismiss thread writes it and anonymous classes only capture final locals.
      final AbstractDialog dialog = AbstractDialogFactory.getGlobal().createDialog(window);

      // The dismiss thread runs the blocker off the event dispatch thread and hides the dialog
      // when the blocker ends, whether it returned or threw.
      Thread dismissThread = new Thread() {
        @Override
        public void run() { // This just dismisses the dialog once run() has finished
          try {
            blocker.run();
          } catch (Throwable t) {
            blockingException[0] = t;
          } finally {
            SwingUtilities.invokeLater(new Runnable() {
              @Override
              public void run() {
                dialog.setVisible(false);
              }
            });
          }
        }
      };

      dialog.setTitle(Strings.Get("ActionHandler.blockingDialog.title"));

      JProgressBar progressBar = new JProgressBar();
      progressBar.setIndeterminate(true);

      // The label sits above an indeterminate progress bar in one column, both stretched across,
      // with 10-pixel margins and 4 pixels above the bar.
      dialog.getContentPane().setLayout(new GridBagLayout());

      GridBagConstraints constraints = new GridBagConstraints();
      constraints.gridx = 0;
      constraints.gridy = 0;
      constraints.weightx = 1.0;
      constraints.weighty = 1.0;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.anchor = GridBagConstraints.WEST;
      constraints.insets = new Insets(10, 10, 10, 10);

      JComponent pane = QDialog.createContentPanel(null, Strings.Get("ActionHandler.blockingDialog.label"), null, true);
      dialog.getContentPane().add(pane, constraints);

      constraints.gridy++;
      constraints.insets.top = 4;
      dialog.getContentPane().add(progressBar, constraints);

      dialog.setResizable(false);
      dialog.pack();
      dialog.setLocationRelativeTo(null);

      // The thread starts before the dialog is shown, so the wait is already under way when the
      // dialog appears.
      dismissThread.start(); // This starts the thread that dismisses the dialog

      // Then show the dialog, with the waiting thread not dismissing it until it's done.
      // This keeps input blocked from the rest of the program, but still leaves the EDT free
      blockingDialogVisible++;

      try {
        // The dialog is shown again while the queue is still inactive and the blocker has not
        // failed, so closing it early does not end the wait.
        while (isQueueInactive() && blockingException[0] == null)
          dialog.setVisible(true);

        // An error from the blocker thread is rethrown here as a TechnicalException with the
        // original as cause.
        if (blockingException[0] != null) {
          Throwable t = blockingException[0];
          TechnicalException e = new TechnicalException(t.getMessage());
          e.initCause(t);
          throw e;
        }
      } finally {
        blockingDialogVisible--;
      }
    } else
      blocker.run();
  }

  public Action waitForAction(String actionID, long additionalTimeout) {
    // A null ID returns null at once, and an action already done is returned from history without
    // any waiting or checks.
    if (actionID == null)
      return null;
    if (isActionDone(actionID))
      return history.getAction(actionID);

    boolean isEDT = SwingUtilities.isEventDispatchThread();

    if (isEDT && invokingActionInEDT > 0)
      throw new TechnicalException("recursive blocking error");

    blockWhileQueueInactive(actionID);

    long maxWait = PreferenceManager.roaming.getLong("action.timeout", 10000);

    // For example, the default 10000 ms plus 5000 ms of extra time gives 15000 ms; zero or
    // negative extra time is ignored.
    if (additionalTimeout > 0)
      maxWait += additionalTimeout;

    long startTime = System.currentTimeMillis();

    // isActionDone may throw a TechnicalException carrying the error recorded for the action,
    // which ends the wait.
    while (!isActionDone(actionID)) {
      long time = System.currentTimeMillis();
      if (time - startTime > maxWait)
        throw new TechnicalException("action timed out after " + (time - startTime) + " ms: " + actionID);

      if (isEDT) {
        handlePending();

        AWTActionRunnable runnable = null;

        synchronized (AWTRunnableQueue) {
          if (AWTRunnableQueue.size() > 0)
            runnable = AWTRunnableQueue.remove(0);
        }

        if (runnable != null)
          runnable.run();
      }

      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }

    // The loop also ends for a skipped or buffered action; the result is then whatever the history
    // holds for that ID.
    return history.getAction(actionID);
  }

  /**
   * Returns true if the document lock is busy, false otherwise. Useful for wait* methods
   */
  private boolean documentLockIsBusy() {
    // The lock is only probed: when tryLock succeeds it is released at once, and having no
    // document lock counts as not busy.
    boolean acquired = false;

    try {
      java.util.concurrent.locks.Lock documentLock = getDocumentLock();

      if (documentLock == null)
        return false;

      acquired = documentLock.tryLock();
    } finally {
      if (acquired)
        getDocumentLock().unlock();
    }

    return acquired == false;
  }

  private boolean isActionDone(String actionID) {
    // Done means buffered locally or recorded in history. Otherwise a recorded error is thrown,
    // buffered errors taking precedence over history, and a skipped action also counts as done.
    if (!bufferedActionIDs.contains(actionID) && !history.isActionDone(actionID)) {
      // When the action hasn't happened at all, then check if it failed.
      // In that case, we need an exception thrown up.
      Throwable t = bufferedThrowables.get(actionID);
      if (t == null)
        t = history.getErrorForAction(actionID);

      if (t != null) {
        RuntimeException e = new TechnicalException();
        e.initCause(t);
        throw e;
      }

      // a skipped action counts as done
      if (history.isSkippedAction(actionID))
        return true;

      return false;
    }

    return true;
  }

  /** Finish all tasks and release any resources that are necessary. */
  public void release() {
    // Closes the collaboration group and then shuts the message executor, which lets already
    // queued messages finish.
    try {
      getCollaborationGroup().close();
      messageHandlingExecutor.shutdown();
    } catch (CollaborationException e) {
      ErrorManager.println(e);
    }
  }
}
