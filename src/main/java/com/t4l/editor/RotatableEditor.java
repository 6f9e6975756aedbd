package com.t4l.editor;

import com.t4l.action.Action;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.LockedException;
import com.t4l.awt.CanTransform;
import com.t4l.awt.MiscAWT;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.swing.FloatPanel;
import com.t4l.swing.SaveablePanel;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.Strings;
import com.t4l.visual.HeavyweightVisualMember;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTable;
import com.t4l.visual.action.ChangeObjectsAction;
import com.t4l.visual.action.SetTransformAction;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 Provides rotation functionality for editors.
 */

public abstract class RotatableEditor extends Editor {
    /**
     * Cached unrotated copies of the selected root members, filled lazily by getOriginalMembers()
     * and emptied whenever the selection changes or a non-transform action is performed.
     */
    Vector originals;

    // When the selection changes, throw out the original unrotated copies of the items.
    SelectionListener selectionListener = new SelectionListener() {
        public void selectionChanged(SelectionModel selectionModel, DocumentNode[] oldSelection, DocumentNode[] newSelection) {
            if (RotatableEditor.this.originals != null) RotatableEditor.this.originals.clear();
        }
    };


    /**
     * Returns cached copies of the selected transformable root members. The copies keep the IDs of the objects they
     * were made from. When the cache is empty it is filled from the current selection.
     */
    private VisualMember[] getOriginalMembers() {
        if (originals == null) originals = new Vector();

        if (originals.size() == 0) {
            DocumentNode[] selection = getSelectionModel().getSelection();
            VisualMember[] members = SetTransformAction.isolateTransformableMembers(selection);
            // Only root objects are kept, so a member whose ancestor is also selected is not
            // copied twice.
            members = DocumentNodeUtils.filterRootObjects(members);
            for (int i = 0; i < members.length; i++) {
                VisualMember original;
                // Images are copied with clone(true); every other member is copied through
                // cloneNode().
                if (members[i] instanceof VisualImage)
                    original = ((VisualImage) members[i]).clone(true);
                else original = (VisualMember) members[i].cloneNode();
                // The copy takes the ID of the object it came from, so later lookups by ID find
                // the live member's copy.
                original.requestID(members[i].getID());
                originals.add(original);
            }
        }

        // Returns a new array each time, so callers can't change the cache's order or size by
        // editing the result.
        return (VisualMember[]) originals.toArray(new VisualMember[originals.size()]);
    }

    /**
     * Constructor for derived classes to specify separate masks controlling the inclusion of the rotation options on
     * the Object menu and contextual menu. The menu masks should be bitwise ORs of the possible menu options:
     * <p>
     * NINETY_INCREMENTS FREE_ROTATE
     */
    public RotatableEditor(ApplicationFrame frame, int objectMenuMask, int contextualMenuMask) {
        this(frame);
        // Each mask must lie from 0 to NINETY_INCREMENTS | FREE_ROTATE, which is 3; for example, 2
        // shows only the free rotate item and 3 shows both kinds.
        if (objectMenuMask < 0 || objectMenuMask > (NINETY_INCREMENTS | FREE_ROTATE))
            throw new IllegalArgumentException("objectMenuMask should be a sum of possible menu options (NINETY_INCREMENTS or FREE_ROTATE).");
        if (contextualMenuMask < 0 || contextualMenuMask > (NINETY_INCREMENTS | FREE_ROTATE))
            throw new IllegalArgumentException("contextualMenuMask should be a sum of possible menu options (NINETY_INCREMENTS or FREE_ROTATE).");
        this.objectMenuMask = objectMenuMask;
        this.contextualMenuMask = contextualMenuMask;
    }

    /**
     Constructor providing the ApplicationFrame to this Editor to manage.
     */

    public RotatableEditor(ApplicationFrame frame) {
        super(frame, null, new ScrollablePreview.WorkspaceMode[]{
                ScrollablePreview.DEFAULT_MODE,
                VisualCanvasPanel.MARQUEE_MODE
        }
        );

        // Refresh after transform changes; any other action invalidates the cached originals.
        getDocumentManager().addActionListener(new ActionManagerListener() {
            // A null source action is ignored. Transform and object changes only refresh the
            // controls, and every other action empties the originals cache.
            public void actionPerformed(ActionManagerEvent e) {
                Object src = e.getSourceAction();
                if (src == null) return;
                if (src instanceof SetTransformAction || src instanceof ChangeObjectsAction) {
                    updateComponents();
                } else if (RotatableEditor.this.originals != null) RotatableEditor.this.originals.clear();
            }
        });


        getSelectionModel().addChangeListener(selectionListener);

        // Perform rotation when a menu item is selected.
        clockwiseItem.addActionListener(menuListener);
        counterClockwiseItem.addActionListener(menuListener);
        rotateItem.addActionListener(menuListener);

    }


    // Whether each selected member is rotated around its own center.
    public boolean isRotatingSeparately() {
        return false;
    }

    public boolean isReplacingTransform() {
        return false;
    }

    /** Removes from the list the parents of any selected ImageSelection objects, so that the parent is not
     * processed along with its selected part.
     */
    private DocumentNode[] filter(DocumentNode[] value) {
        // Remove parents of selected imageselections:
        int size = value.length;
        // A parent that appears twice in the array is set to null and counted only at its first
        // match, because the null no longer equals the parent when the later matches are checked.
        for (int i = 0; i < value.length; i++) {
            if (value[i] instanceof ImageSelection) {
                DocumentNode parent = ((ImageSelection) value[i]).getParent();
                for (int j = 0; j < value.length; j++) {
                    if (value[j] == parent && parent != null) {
                        value[j] = null;
                        size--;
                    }
                }
            }
        }

        // When nothing was removed, the same array comes back; otherwise the nulls are squeezed
        // out of a new array whose length is size.
        if (size == value.length) return value;
        else {
            DocumentNode[] filtered = new DocumentNode[size];
            int ctr = 0;
            for (int i = 0; i < value.length; i++) {
                if (value[i] != null) filtered[ctr++] = value[i];
            }
            return filtered;
        }

    }

    /**
     * Rotates the rotatable components in the current selection. Unless members are rotated separately, components
     * are rotated around the center of one rectangle encompassing all of them.
     *
     * @param degrees            The number of degrees to rotate by, or to rotate to when replacing the transform.
     * @param replacingTransform Whether to set the rotation to the new value instead of composing with the current
     *                           transforms.
     * @param eventKey           Identifies the event this rotation belongs to, so repeated calls for the same event
     *                           build on the same original state.
     */
    public void rotate(float degrees, boolean replacingTransform, Object eventKey) {
        float theta = (float) Math.toRadians(degrees);
        DocumentEditor docEditor = getDocumentEditor();
        if (docEditor == null) return;
        SelectionModel selectionModel = docEditor.getSelectionModel();
        DocumentNode[] nodes = selectionModel.getSelection();
        nodes = filter(nodes);
        nodes = DocumentNodeUtils.filterRootObjects(nodes);
        // In this branch the members come from the unfiltered selection, so the ImageSelection
        // parent filtering above doesn't apply here.
        if (isRotatingSeparately()) {
            // If the transforms are being rotated separately, reduce the selection to the VisualMembers
            // that can be transformed.
            VisualMember[] members = SetTransformAction.isolateTransformableMembers(selectionModel.getSelection());
            members = DocumentNodeUtils.filterRootObjects(members);
            if (members.length == 0) return;
            AffineTransform[] transforms = new AffineTransform[members.length];

            if (replacingTransform) {
                // Search for an allowable angle near the requested one. Objects might need to be adjusted
                // in different directions, so the adjustment is increased from 0.0 radians, trying both
                // directions, until every object stays within its constraining canvas.
                // The center of each object is remembered in lastCenters for the duration of an event,
                // so that repeated calls rotate around the same points.
                if (eventKey == null || (lastEventKey != null && !lastEventKey.equals(eventKey))) {
                    lastEventKey = null;
                } // Make sure this is for an event we remember

                // Any member with no stored center also forces the centers to be taken again,
                // which covers a selection that changed during the event.
                if (lastCenters != null) {
                    for (int i = 0; i < members.length; i++) {
                        if (!lastCenters.containsKey(new Long(members[i].getID())))
                            lastEventKey = null;// Make sure the centers of all members are known:
                    }
                }
                if (lastEventKey == null) {
                    lastEventKey = eventKey;
                    // Define the centers from which to rotate each object.
                    if (lastCenters == null) lastCenters = new Hashtable();
                    lastCenters.clear();

                    for (int i = 0; i < members.length; i++) {
                        Rectangle2D bounds = members[i].getBounds();
                        Point2D center = new Point2D.Float((float) bounds.getCenterX(), (float) bounds.getCenterY());
                        lastCenters.put(new Long(members[i].getID()), center);
                    }
                }
                // Now use it:

                GeneralPath[] scratch = new GeneralPath[members.length];
                boolean happy = false;
                float incr = 0;
                AffineTransform result = new AffineTransform();
                AffineTransform rotation = new AffineTransform();
                Rectangle2D scratchR = new Rectangle2D.Double();
                // Fill in the uninitialized affine transforms
                for (int i = 0; i < transforms.length; i++)
                    transforms[i] = new AffineTransform();
                // The search tries theta, then theta ± 0.01, theta ± 0.02 and so on. It stops at
                // the first offset where every member on a constraining canvas keeps its rotated
                // outline inside the canvas bounds, or it gives up past π, which is about 315
                // steps.
                while (!happy) {
                    // Reset happy as true.
                    happy = true;
                    // The loop stops at the first member that doesn't fit, and the next pass
                    // starts again from member 0 with a larger offset.
                    for (int i = 0; i < members.length && happy; i++) {
                        AffineTransform transform = members[i].getTransform();
                        if (members[i] instanceof VisualShape) {
                            transform = ((VisualShape) members[i]).getAppliedTransform();
                        }
                        Point2D center = lastCenters.get(new Long(members[i].getID()));
                        double cx = center.getX();
                        double cy = center.getY();

                        // The first time in this loop, try the requested angle without adjustment.
                        if (incr == 0.0f) {
                            // Subtracting the member's current rotation makes the result an
                            // absolute angle of theta, not theta added on top. The rotation is
                            // applied after the existing transform, about the remembered center.
                            rotation.setToRotation(-Math.toRadians(members[i].getRotation()) + theta, cx, cy);
                            result = transforms[i];
                            result.setTransform(transform);
                            result.preConcatenate(rotation);
                            if (members[i].getCanvas().isConstrainingChildren()) {
                                if (scratch[i] == null) {
                                    // The outline is computed once per call and reused for each
                                    // trial angle; only the rotation applied to it changes.
                                    scratch[i] = members[i].getOutline(true, null);
                                }
                                if (!members[i].getCanvas().getBounds().contains(
                                        MiscAWT.getBounds(scratch[i], rotation, scratchR)))
                                    happy = false;
                                else happy = true;
                            }
                            // Store the transform for this object:
                            transforms[i] = result;
                        } else {
                            // The positive offset is tried first. The negative one is tried only
                            // when the positive one fails, so a tie goes to the larger angle.
                            rotation.setToRotation(-Math.toRadians(members[i].getRotation()) + theta + incr, cx, cy);
                            result = transforms[i];
                            result.setTransform(transform);
                            result.preConcatenate(rotation);
                            if (members[i].getCanvas().isConstrainingChildren()) {
                                if (scratch[i] == null) {
                                    scratch[i] = members[i].getOutline(true, null);
                                }
                                if (!members[i].getCanvas().getBounds().contains(
                                        MiscAWT.getBounds(scratch[i], rotation, scratchR)))
                                    happy = false;
                                else happy = true;
                            }
                            // Store the transform for this object:
                            transforms[i] = result;

                            if (!happy) {
                                rotation.setToRotation(-Math.toRadians(members[i].getRotation()) + theta - incr, cx, cy);
                                result = transforms[i];
                                result.setTransform(transform);
                                result.preConcatenate(rotation);
                                if (members[i].getCanvas().isConstrainingChildren()) {
                                    if (scratch[i] == null) {
                                        scratch[i] = members[i].getOutline(true, null);
                                    }
                                    if (!members[i].getCanvas().getBounds().contains(
                                            MiscAWT.getBounds(scratch[i], rotation, scratchR)))
                                        happy = false;
                                    else happy = true;
                                }
                                // Store the transform for this object:
                                transforms[i] = result;
                            }
                        }
                    }
                    if (!happy) {
                        incr += .01;
                        // When no offset up to π fits, nothing is performed; the controls are only
                        // refreshed.
                        if (incr > Math.PI) {
                            // If no allowable solution was found to increment the angle, abort this
                            // operation and refresh the screen.
                            updateComponents();
                            return;
                        }
                    }
                }
            } else {
                // If not replacing the transform, rotate each member around the center of its own bounds.
                for (int i = 0; i < members.length; i++) {
                    Rectangle2D bounds = members[i].getBounds();
                    AffineTransform transform = new AffineTransform();
                    transform.setToRotation(theta, bounds.getCenterX(), bounds.getCenterY());
                    transforms[i] = transform;
                }
            }
            try {
                Object originalState = null;
                // A repeated call with the same non-null key waits for the previous action and
                // reuses its original state, so the whole event builds on the state from before it
                // began and doesn't stack up.
                if (recentActionID != null && recentEventKey != null && recentEventKey.equals(eventKey)) {
                    SetTransformAction lastAction = (SetTransformAction) docEditor.getActionManager().waitForAction(
                            recentActionID);
                    originalState = lastAction.getOriginalState();
                }
                Action.InitiatingActionContext actionContext = docEditor.getActionManager().newActionContext();
                SetTransformAction action = new SetTransformAction(actionContext, members, transforms,
                        replacingTransform, originalState, eventKey);
                // The selection is kept the same after the action as before it.
                action.setSelectionAfterAction(action.getSelectionBeforeAction(actionContext));
                docEditor.getActionManager().perform(action);
                recentActionID = action.getActionID();
                recentEventKey = eventKey;
            } catch (LockedException e) {
                e.printStackTrace();
            }
        } else {
            // If only changing the overall transform, find the bounding box around the selected components.
            Rectangle2D r = null;
            for (int i = 0; i < nodes.length; i++) {
                if (nodes[i] instanceof VisualComponent) {
                    VisualComponent c = (VisualComponent) nodes[i];
                    if (r == null) r = c.getBounds();
                    else r.add(c.getBounds());
                }
            }
            // Throws when no selected root node is a VisualComponent, for example when the
            // selection is empty.
            if (r == null)
                throw new RuntimeException("No rotatable components were selected.");
            AffineTransform t = new AffineTransform();
            t.setToRotation(theta, r.getCenterX(), r.getCenterY());
            // Now rotate the selected objects around their combined center.
            try {
                Object originalState = null;
                if (recentActionID != null && recentEventKey != null && recentEventKey.equals(eventKey)) {
                    SetTransformAction lastAction = (SetTransformAction) docEditor.getActionManager().waitForAction(
                            recentActionID);
                    originalState = lastAction.getOriginalState();
                }
                SetTransformAction action = new SetTransformAction(docEditor, nodes, t, replacingTransform,
                        originalState, eventKey);
                docEditor.getActionManager().perform(action);
                recentActionID = action.getActionID();
                recentEventKey = eventKey;
            } catch (LockedException e) {
                e.printStackTrace();
            }
        }
        // After an absolute rotation the cached unrotated copies no longer match, so they are
        // dropped.
        if (replacingTransform && originals != null) originals.clear();
    }

    private VisualTransformControls[] getVisualTransformControls() {
        DocumentEditor d = getDocumentEditor();
        if (d == null) return null;
        else return VisualComponentControls.get(d, VisualTransformControls.class);
    }

    /**
     * Rotates VisualShapes and VisualImages ninety degrees clockwise in the current document.
     */

    public void rotateClockwise() {
        VisualTransformControls[] vtc = getVisualTransformControls();
        // Any transform control that handles the rotation itself cuts this short. vtc is null when
        // there is no document editor, and the loop would then throw.
        for (int i = 0; i < vtc.length; i++)
            if (vtc[i].rotateClockwise()) return;
        rotate(90f, false, null);
        if (originals != null) originals.clear();
    }

    /**
     Rotates the selection by the given angle in radians.
     */

    public void rotate(double angle) {
        // The angle is in radians here and is turned into degrees for rotate(float, boolean,
        // Object), which turns it back into radians.
        VisualTransformControls[] vtc = getVisualTransformControls();
        for (int i = 0; i < vtc.length; i++)
            if (vtc[i].rotate(angle)) return;

        rotate((float) Math.toDegrees(angle), false, null);
        if (originals != null) originals.clear();
    }

    class DialogPanel extends SaveablePanel {
        /**
         * The field accepts -360 to 360 degrees and starts at 0.
         */
        FloatPanel rotationField = new FloatPanel(6, -360.0f, 360.0f, 0f, 1f);
        JLabel rotationLabel = new JLabel(Strings.Get("RotatableEditor.Rotate"));
        JLabel degreesLabel = new JLabel(Strings.Get("RotatableEditor.Degrees"));

        public DialogPanel() {
            setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0;
            c.weighty = 1;
            c.insets = new Insets(3, 3, 3, 3);
            add(rotationLabel, c);
            c.gridx++;
            add(rotationField, c);
            c.gridx++;
            add(degreesLabel, c);
            c.gridx++;
            c.weightx = 1;
            add(new JPanel(), c);
        }

        protected String getRevertText() {
            return null;
        }

        public void load() {
            rotationField.setFloat(getRotation());
        }

        public boolean isDirty() {
            // Compares exact float values against the rotation of the leading, or first, selected
            // visual member.
            return rotationField.getFloat() != getRotation();
        }

        public boolean save() {
            rotationField.commit();
            // Rotates to the entered angle, replacing the rotation, with no event key, so no
            // earlier action state is reused.
            rotate(rotationField.getFloat(), true, null);
            return true;
        }
    }

    DialogPanel dp;

    /** Acquires locks on the selected objects before showing the rotate dialog. Does nothing if the locks cannot be
     * acquired.
     */
    public void rotate(String dialogTitle) {

        // The locks are held only while the dialog is shown, and the finally block releases them
        // even if showing the dialog throws.
        long transactionID = Action.ActionIDGenerator.nextLong();
        Collection<? extends DocumentNodeLock.LockProperties> locks = DocumentNodeLock.lockProperties(getSelection());
        boolean locksAcquired = getDocumentEditor().getActionManager().acquireLocks(transactionID, locks);

        if (!locksAcquired) return;

        try {
            dp = new DialogPanel();
            dp.load();
            dp.showDialog(appFrame, dialogTitle);
        } finally {
            getDocumentEditor().getActionManager().releaseLocks(transactionID, locks);
        }
    }


    /**
     Rotates VisualShapes and VisualImages ninety degrees counter clockwise in the current document.
     */

    public void rotateCounterClockwise() {
        VisualTransformControls[] vtc = getVisualTransformControls();
        for (int i = 0; i < vtc.length; i++)
            if (vtc[i].rotateCounterClockwise()) return;
        rotate(-90f, false, null);
        if (originals != null) originals.clear();
    }

    public boolean acceptsSelection() {
        return acceptsAllInSelection(false);
    }

    public boolean acceptsObject(DocumentNode obj) {
        // Tables, and anything inside a table, are never rotatable.
        if (obj.isDescendantOf(VisualTable.class) || obj instanceof VisualTable) {
            return false;
        }

        // A member has to be transformable, unlocked and not heavyweight.
        if (obj instanceof VisualMember && obj instanceof CanTransform && !((VisualMember) obj).isLocked() && !(obj instanceof HeavyweightVisualMember)) {
            return true;
        }

        return false;
    }

    /**
     * @return The leading selection if it is a visual member, otherwise the first selected visual member, if any.
     */
    public VisualMember getVisualMember() {
        SelectionModel sm = getSelectionModel();
        Object obj = sm.getLeadingSelection();
        if (obj instanceof VisualMember)
            return (VisualMember) obj;
        Object[] selection = sm.getSelection();

        for (int i = 0; i < selection.length; i++) {
            if (selection[i] instanceof VisualMember)
                return (VisualMember) selection[i];
        }
        return null;
    }

    /**
     * @return All the selected visual members, if any.
     */
    public VisualMember[] getVisualMembers() {
        SelectionModel sm = getSelectionModel();
        Object[] selection = sm.getSelection();

        int ctr = 0;
        for (int i = 0; i < selection.length; i++) {
            if (selection[i] instanceof VisualMember)
                ctr++;
        }

        VisualMember[] members = new VisualMember[ctr];
        ctr = 0;
        for (int i = 0; i < selection.length; i++) {
            if (selection[i] instanceof VisualMember)
                members[ctr++] = (VisualMember) selection[i];
        }
        return members;
    }


    /**
     * Gives 0 when no visual member is selected.
     */
    public float getRotation() {
        VisualMember m = getVisualMember();
        if (m == null) return 0f;
        return m.getRotation();
    }

    /**
     * Bit flags for the menu masks, which are combined with |.
     */
    public static final int NINETY_INCREMENTS = 1;
    public static final int FREE_ROTATE = 2;

    int objectMenuMask = 0;
    int contextualMenuMask = 0;


    protected LocalizedMenuItem clockwiseItem = new LocalizedMenuItem("RotateClockwise");
    protected LocalizedMenuItem counterClockwiseItem = new LocalizedMenuItem("RotateCounterClockwise");
    protected LocalizedMenuItem rotateItem = new LocalizedMenuItem("ROTATE_MENU");

    private final ActionListener menuListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            Object src = e.getSource();
            if (src == clockwiseItem) {
                RotatableEditor.this.rotateClockwise();
            } else if (src == counterClockwiseItem) {
                RotatableEditor.this.rotateCounterClockwise();
            } else if (src == rotateItem) {
                RotatableEditor.this.rotate(Strings.getDefaultStrings().get("ROTATE_DIALOG_TITLE"));
            }
        }
    };

    public void updateObjectMenu(JMenu menu) {
        clockwiseItem.setEnabled(true);
        counterClockwiseItem.setEnabled(true);
        rotateItem.setEnabled(true);
        // The items are enabled before being added, which clears any disabled state left over from
        // a contextual menu.
        if (objectMenuMask > 0) {
            if (menu.getItemCount() > 0) menu.addSeparator();
            if ((objectMenuMask & NINETY_INCREMENTS) > 0) {
                menu.add(clockwiseItem);
                menu.add(counterClockwiseItem);
            }
            if ((objectMenuMask & FREE_ROTATE) > 0 && shouldShowFreeRotate()) menu.add(rotateItem);
        }
    }


    public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p) {
        // The items are disabled when the clicked member is locked. The menu is unchanged while a
        // text box is being edited.
        if (contextualMenuMask > 0 && clickedObject instanceof VisualMember && !appFrame.isTextBoxInEditingMode()) {
            boolean locked = ((VisualMember) clickedObject).isLocked();
            clockwiseItem.setEnabled(!locked);
            counterClockwiseItem.setEnabled(!locked);
            rotateItem.setEnabled(!locked);
            if (menu.getComponentCount() > 0) menu.addSeparator();
            if ((contextualMenuMask & NINETY_INCREMENTS) > 0) {
                menu.add(clockwiseItem);
                menu.add(counterClockwiseItem);
            }
            if ((contextualMenuMask & FREE_ROTATE) > 0 && shouldShowFreeRotate()) menu.add(rotateItem);
        }
    }


    public void updateEditorLocale(Locale locale) {
        super.updateEditorLocale(locale);
        rotateItem.updateLocale(locale);
        clockwiseItem.updateLocale(locale);
        counterClockwiseItem.updateLocale(locale);
    }

    // State remembered between calls to rotate(), so that repeated calls with the same event key
    // rotate around the same centers and build on the same original state.
    private Object lastEventKey;
    private Hashtable<Long, Point2D> lastCenters;
    private String recentActionID;
    private Object recentEventKey;

    protected boolean shouldShowFreeRotate() {
        return shouldShow();
    }
}
