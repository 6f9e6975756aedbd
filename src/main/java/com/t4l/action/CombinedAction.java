/*
 * Bundles several actions into one asynchronous action that runs them front to back and undoes
 * them back to front. The convenience constructors all end in the array constructor, which first
 * gathers the union of the sub-actions' changed nodes and passes it with the array to the main
 * constructor. Collaboration resource keys of asynchronous sub-actions are prefixed with the
 * sub-action's ID and a dot when published or required, and attachPublishedResources strips that
 * prefix to hand each sub-action its own map. Selection setters are forwarded to every sub-action,
 * locks are unioned, and isVisual is true if any sub-action is visual.
 */
package com.t4l.action;

import com.google.common.base.Objects;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.t4l.collaboration.locking.Lock;
import com.t4l.collaboration.resource.CollaborationResourceGenerator;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class CombinedAction extends AsynchronousAction {

    private static final long serialVersionUID = 1L;

    /**
     * Sub-actions in execution order. The array passed to the constructor is stored as is, and
     * getActions returns it directly, so changes to it affect later do and undo runs.
     */
    Action[] actions;

    public CombinedAction(InitiatingActionContext context, Action thing1, Action thing2) throws LockedException {
        this(context, new Action[] { thing1, thing2 });
    }

    public CombinedAction(InitiatingActionContext context, Action thing1, Action thing2, Action thing3)
            throws LockedException {
        this(context, new Action[] { thing1, thing2, thing3 });
    }

    public CombinedAction(InitiatingActionContext context, Collection<? extends Action> actionCollection)
            throws LockedException {
        // The array is built in the collection's iteration order, which becomes the order in which
        // the sub-actions run.
        this(context, actionCollection.toArray(new Action[actionCollection.size()]));
    }

    @Override
    public String toString() {
        // Each sub-action is rendered through its own toString via Arrays.toString.
        return Objects.toStringHelper(this).add("id", getActionID()).add("sub", Arrays.toString(actions)).toString();
    }

    @Override
    public Map<String, CollaborationResourceGenerator> getPublishedResources() {
        Map<String, CollaborationResourceGenerator> allResources = Maps.newHashMap();
        // Iterables.filter keeps only the sub-actions that are AsynchronousAction instances; the
        // others publish nothing.
        final Iterable<AsynchronousAction> asyncActions = Iterables.filter(Arrays.asList(actions),
                AsynchronousAction.class);
        for (final AsynchronousAction action : asyncActions) {
            Map<String, CollaborationResourceGenerator> resources = action.getPublishedResources();
            for (Map.Entry<String, CollaborationResourceGenerator> entry : resources.entrySet()) {
                // The key becomes the sub-action ID, a dot and the sub-action's own key. For
                // example, sub-action "7" publishing "DATA0" yields "7.DATA0", which keeps keys
                // from different sub-actions apart.
                allResources.put(action.getActionID() + "." + entry.getKey(), entry.getValue());
            }
        }
        return allResources;
    }

    @Override
    public List<String> getRequiredResources() {
        List<String> allRequired = new ArrayList<String>();
        final Iterable<AsynchronousAction> asyncActions = Iterables.filter(Arrays.asList(actions),
                AsynchronousAction.class);
        for (final AsynchronousAction action : asyncActions) {
            List<String> resources = action.getRequiredResources();
            for (String required : resources) {
                // Uses the same prefix as getPublishedResources, so the combined required names
                // match the combined published keys.
                allRequired.add(action.getActionID() + "." + required);
            }
        }
        return allRequired;
    }

    @Override
    public void attachPublishedResources(Map<String, Serializable> allResources) throws Exception {
        final Iterable<AsynchronousAction> asyncActions = Iterables.filter(Arrays.asList(actions),
                AsynchronousAction.class);
        for (final AsynchronousAction action : asyncActions) {
            // The prefix length plus one for the dot gives the cut point. For example, "7.DATA0"
            // with ID "7" is cut at index 2 and becomes "DATA0".
            int idLength = action.getActionID().length();
            Map<String, Serializable> resources = Maps.newHashMap();
            for (Map.Entry<String, Serializable> entry : allResources.entrySet()) {
                if (entry.getKey().startsWith(action.getActionID())) {
                    resources.put(entry.getKey().substring(idLength + 1), entry.getValue());
                }
            }
            // Every asynchronous sub-action gets a call, with an empty map when no key carried its
            // prefix.
            action.attachPublishedResources(resources);
        }
    }

    @Override
    public void setSelectionBeforeAction(DocumentNode[] newObjects) {
        for (int i = 0; i < actions.length; i++) {
            actions[i].setSelectionBeforeAction(newObjects);
        }
        // Sub-actions are updated first, then the combined action's own selection, so all of them
        // hold the same array.
        super.setSelectionBeforeAction(newObjects);
    }

    @Override
    public void setSelectionAfterAction(DocumentNode[] newObjects) {
        for (int i = 0; i < actions.length; i++) {
            actions[i].setSelectionAfterAction(newObjects);
        }
        super.setSelectionAfterAction(newObjects);
    }

    public Action[] getActions() {
        return actions;
    }

    public CombinedAction(InitiatingActionContext context, Action[] actions) throws LockedException {
        // The changed nodes must be computed from the sub-actions before the super constructor
        // runs, which is why a static helper is used.
        this(context, combineObjects(context, actions), actions);
    }

    /**
     * Returns the editor of the first action's context and throws IllegalArgumentException if any
     * later action's editor is a different instance, compared by identity. An empty array fails at
     * actions[0].
     */
    private static DocumentEditor combineEditors(Action[] actions) {
        DocumentEditor editor = actions[0].currentContext.getDocumentEditor();
        for (int i = 1; i < actions.length; i++) {
            if (actions[i].currentContext.getDocumentEditor() != editor) {
                throw new IllegalArgumentException(
                        "Two actions cannot be combined if they map to different documents.");
            }
        }
        return editor;
    }

    private static DocumentNode[] combineObjects(ActionContext context, Action[] actions) {
        Vector<DocumentNode> nodes = new Vector<DocumentNode>();
        for (int i = 0; i < actions.length; i++) {
            DocumentNode[] changed = actions[i].getChangedObjects(context, false);
            for (int j = 0; j < changed.length; j++) {
                // Duplicates are removed with Vector.contains, which compares by equals, and
                // first-seen order is kept. For example, sub-actions changing [A, B] and [B, C]
                // give [A, B, C].
                if (!nodes.contains(changed[j])) {
                    nodes.add(changed[j]);
                }
            }
        }
        return DocumentNodeUtils.toDocumentNodeArray(nodes);
    }

    @Override
    public Collection<? extends Lock> getRequiredLocks(ActionContext context) {
        // A hash set means a lock required by several sub-actions appears only once, as judged by
        // equals and hashCode.
        Set<Lock> locks = Sets.newHashSet();
        for (Action action : actions) {
            locks.addAll(action.getRequiredLocks(context));
        }
        return locks;
    }

    public CombinedAction(InitiatingActionContext context, DocumentNode[] objects, Action[] actions)
            throws LockedException {
        super(context, objects);
        this.actions = actions;
    }

    /**
     * This tests whether one of the component actions is an action of the
     * specified type. The match is case-insensitive and succeeds if
     * actionClassName is found anywhere in the package-qualified class name of
     * any of the component actions.
     * In other words, <code>combinedAction.containsAction("paste")</code> will
     * succeed if the combined action contains com.t4l.action.PasteAction or
     * com.t4l.action.PasteAction$Action.
     */
    public boolean containsAction(String actionClassName) {
        // Lowercased once before the loop so that each class name only needs its own lowercasing.
        actionClassName = actionClassName.toLowerCase();
        for (int i = 0; i < actions.length; i++) {
            if (actions[i].getClass().getName().toLowerCase().indexOf(actionClassName) != -1) {
                return true;
            }
        }
        return false;
    }

    protected void doWork(ActionContext context) throws Exception {
        for (int i = 0; i < actions.length; i++) {
            boolean success = false;
            try {
                actions[i].doAction(context);
                success = true;
            } finally {
                // If doAction throws, success stays false and the failing index and class go to
                // stderr before the exception propagates. Sub-actions that already ran are not
                // undone here.
                if (!success) {
                    System.err.println("i = " + i + "\n" + "actions[i].getClass().getName() = "
                            + actions[i].getClass().getName());
                }
            }
        }
    }

    protected void undoWork(ActionContext context) throws Exception {
        // Reverse order lets each sub-action undo against the document as it stood right after
        // that sub-action ran.
        for (int i = actions.length - 1; i >= 0; i--) {
            actions[i].undoAction(context);
        }
    }

    protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
        // A combined action is never merged with an earlier action.
        return false;
    }

    @Override
    public boolean isVisual(ActionContext context) {
        // Returns true as soon as one sub-action is visual; an empty array gives false.
        for (int i = 0; i < actions.length; i++) {
            if (actions[i].isVisual(context)) {
                return true;
            }
        }
        return false;
    }

}
