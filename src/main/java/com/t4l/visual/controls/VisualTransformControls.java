/*
 * Draws transform handles around the selected members of a canvas and turns handle drags into
 * undoable document actions. It can show one of four handle sets: scaling, rotating, shearing, or
 * a locked set used when a selected node is locked. Mouse events go to the active handle set. When
 * that set reports a new transform, handlesListener builds a locally buffered
 * RectangularTransformAction or SetTransformAction and performs it through the editor's
 * ActionManager. Locks on the targets are taken under one transaction ID when a handle is selected
 * and released when it is deselected. On mouse release the buffered action is flushed; selection
 * changes and other performed actions reset or update the handles.
 */
package com.t4l.visual.controls;

import com.obberex.geom.TransformUtils;
import com.t4l.Tech4Learning;
import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.LockedException;
import com.t4l.awt.EmptyShapeException;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Transform;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.error.ErrorManager;
import com.t4l.geom.RectangularTransform;
import com.t4l.prefs.PreferenceManager;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.RectangularTransformAction;
import com.t4l.visual.action.SetTransformAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class VisualTransformControls extends VisualComponentControls {
    /**
     * Holds the four handle sets built in the constructor, in the order scaling, rotating,
     * shearing, locked, so each HANDLE_* constant is an index into this array.
     */
    VisualTransformHandles[] handles;
    /**
     * Index into handles of the set that is painted, hit-tested and given mouse events; setMode
     * and the reset and update methods change it.
     */
    int currentHandle = 0;

    /**
     * Indexes into handles, distinct from the MODE_* values; setMode maps the first three modes
     * onto the first three indexes.
     */
    private static final int HANDLE_SCALING = 0;
    private static final int HANDLE_ROTATING = 1;
    private static final int HANDLE_SHEARING = 2;
    private static final int HANDLE_LOCKED = 3;

    boolean active = true;
    boolean visible = true;
    /**
     * True when any target node is locked; while it is set, setMode leaves currentHandle on
     * HANDLE_LOCKED instead of following the mode.
     */
    boolean someLocked = false;
    int mode = MODE_SCALING;
    DocumentEditor docEditor;
    boolean imageMode;
    VisualCanvasPanel vcp;
    /**
     * Set on each handled press to a Long of the event time; transform() compares it with
     * lastEventKey to tell whether a new action belongs to the same drag as the last one.
     */
    Object eventKey; // identifies the mouse press that started the current drag

    /**
     * Counter that numbers the MODE_* constants 0 to 4 in declaration order, because static
     * initializers run top to bottom; reordering the lines renumbers the modes.
     */
    private static int modeCtr = 0;
    public static final int MODE_SCALING = modeCtr++;
    public static final int MODE_ROTATING = modeCtr++;
    public static final int MODE_SHEARING = modeCtr++;
    public static final int MODE_PERSPECTIVE = modeCtr++;
    public static final int MODE_WARPING = modeCtr++;

    Vector<ChangeListener> changeListeners = new Vector<ChangeListener>();

    public static String UNCOMMITTED_TRANSFORM = "uncommitted transform key";

    public static String UNCOMMITTED_TRANSFORM_OFFSET = "uncommitted transform offset key";

    public boolean isImageMode() {
        return imageMode;
    }

    /**
     * Returns true only when the value changed; unlike setActive it neither repaints nor notifies
     * listeners.
     */
    public boolean setImageMode(boolean value) {
        if (value == imageMode) {
            return false;
        }

        imageMode = value;
        return true;
    }

    public boolean isActive() {
        return this.active;
    }

    /**
     * Returns false when nothing changes; otherwise repaints the current handle set and notifies
     * change listeners so they see the new state.
     */
    public boolean setActive(boolean value) {
        if (this.active == value) {
            return false;
        }
        active = value;
        handles[currentHandle].repaint();
        fireChangeListeners();

        return true;
    }

    public boolean isVisible() {
        return this.visible;
    }

    /**
     * Repaints the current handle set on a change but, unlike setActive, fires no change event.
     */
    public boolean setVisible(boolean value) {
        if (visible == value) {
            return false;
        }
        visible = value;
        handles[currentHandle].repaint();
        return true;
    }

    public int getMode() {
        return mode;
    }

    public boolean rotateClockwise() {
        return false;
    }

    public boolean rotate(double angle) {
        return false;
    }

    public void resetWarpHandles() {
    }

    public boolean flipHorizontal() {
        return false;
    }

    public boolean flipVertical() {
        return false;
    }

    public boolean rotateCounterClockwise() {
        return false;
    }

    /**
     * A listener already present, by equals, is not added again, so it is notified once per
     * change.
     */
    public void addChangeListener(ChangeListener listener) {
        if (this.changeListeners.contains(listener)) {
            return;
        }
        this.changeListeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        this.changeListeners.remove(listener);
    }

    /**
     * Builds a new ChangeEvent for each listener; an exception from one listener is printed and
     * the loop goes on, so later listeners are still notified.
     */
    protected void fireChangeListeners() {
        for (int a = 0; a < changeListeners.size(); a++) {
            ChangeListener l = changeListeners.get(a);
            try {
                l.stateChanged(new ChangeEvent(this));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The current handle set reports -1 as its current handle when no handle is held, so any other
     * value means a drag is in progress.
     */
    public boolean isDragging() {
        return handles[currentHandle].getCurrentHandle() != -1;
    }

    public Transform getTransform() {
        return handles[currentHandle].getTransform();
    }

    // These methods are called by the VisualTransformHandles objects.

    protected static void constrainMouseDrag(int handle, Point2D newLocation, VisualCanvasPanel vcp) {
        Rectangle2D canvasBounds = vcp.getCanvas().getBounds();
        Rectangle2D canvasScreenBounds = vcp.transformToScreen(canvasBounds);
        int margin = PreferenceManager.roaming.getInt("workspace.handleConstraints", 20);
        // With the default margin a canvas under 60 screen pixels wide or high would leave an
        // inset under 20 pixels, so constraining is skipped and newLocation stays as passed.
        if (canvasScreenBounds.getWidth() < 3 * margin || canvasScreenBounds.getHeight() < 3 * margin) {
            ErrorManager.printOnce("VisualTransformControls: aborting constraint because the canvas screen bounds were "
                    + canvasScreenBounds + " (i = " + margin + ")");
            return;
        }
        Rectangle2D insetCanvasScreenBounds = new Rectangle2D.Double(canvasScreenBounds.getX() + margin,
                canvasScreenBounds.getY() + margin, canvasScreenBounds.getWidth() - 2 * margin,
                canvasScreenBounds.getHeight() - 2 * margin);
        // The inset is mapped back through the canvas panel so the limits are compared with
        // newLocation in the same abstract space.
        Rectangle2D insetCanvasBounds = (vcp.transformToAbstract(insetCanvasScreenBounds));
        // keep the dragged handle inside the inset canvas bounds
        switch (handle) {
        // West and north handles are capped by the inset's right and bottom edges, east and south
        // handles by its left and top edges; handle indexes outside these eight cases, such as the
        // center handle, pass unchanged.
        case VisualTransformHandles.HANDLE_NORTHWEST: // north-west
            newLocation.setLocation(Math.min(newLocation.getX(), insetCanvasBounds.getMaxX()),
                    Math.min(newLocation.getY(), insetCanvasBounds.getMaxY()));
            break;
        case VisualTransformHandles.HANDLE_NORTH: // north
            newLocation.setLocation(newLocation.getX(), Math.min(newLocation.getY(), insetCanvasBounds.getMaxY()));
            break;
        case VisualTransformHandles.HANDLE_NORTHEAST: // north-east
            newLocation.setLocation(Math.max(newLocation.getX(), insetCanvasBounds.getMinX()),
                    Math.min(newLocation.getY(), insetCanvasBounds.getMaxY()));
            break;
        case VisualTransformHandles.HANDLE_WEST: // west
            newLocation.setLocation(Math.min(newLocation.getX(), insetCanvasBounds.getMaxX()), newLocation.getY());
            break;
        case VisualTransformHandles.HANDLE_EAST: // east
            newLocation.setLocation(Math.max(newLocation.getX(), insetCanvasBounds.getMinX()), newLocation.getY());
            break;
        case VisualTransformHandles.HANDLE_SOUTHWEST: // south-west
            newLocation.setLocation(Math.min(newLocation.getX(), insetCanvasBounds.getMaxX()),
                    Math.max(newLocation.getY(), insetCanvasBounds.getMinY()));
            break;
        case VisualTransformHandles.HANDLE_SOUTH: // south
            newLocation.setLocation(newLocation.getX(), Math.max(newLocation.getY(), insetCanvasBounds.getMinY()));
            break;
        case VisualTransformHandles.HANDLE_SOUTHEAST: // south-east
            newLocation.setLocation(Math.max(newLocation.getX(), insetCanvasBounds.getMinX()),
                    Math.max(newLocation.getY(), insetCanvasBounds.getMinY()));
            break;
        default:
            break;
        }
    }

    // END: These methods are called by the VisualTransformHandles objects.

    public boolean setMode(int newMode) {
        boolean modeChanged = (this.mode != newMode);
        this.mode = newMode;

        // update currentHandle to cycle between the transform handle modes
        if (!this.someLocked) {
            if (this.mode == MODE_SCALING) {
                this.currentHandle = HANDLE_SCALING;
            } else if (this.mode == MODE_ROTATING) {
                this.currentHandle = HANDLE_ROTATING;
            } else if (this.mode == MODE_SHEARING) {
                this.currentHandle = HANDLE_SHEARING;
            }
        }
        return modeChanged;
    }

    @Override
    public boolean contains(VisualComponent c, Point2D p) {
        if (this.visible && this.active && this.currentHandle != -1) {
            VisualTransformHandles v = this.handles[this.currentHandle];
            if (v != null) {
                return v.getHandleIndex(p, false) != -1;
            }
        }
        return false;

    }

    @Override
    public void eventWasConsumed(AWTEvent e) {
    }

    @Override
    public boolean paint(Graphics2D g, VisualComponent c, AffineTransform screenTransform,
            AffineTransform abstractTransform) {
        if (c == null && this.visible && this.active) {
            g.setTransform(screenTransform);
            RenderingHints oldHints = g.getRenderingHints();
            if (this.handles[this.currentHandle].isAntialiased()) {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            } else {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            }
            try {
                this.handles[this.currentHandle].paint(g, screenTransform, abstractTransform);
                return true;
            } finally {
                g.setTransform(abstractTransform);
                g.setRenderingHints(oldHints);
            }
        }
        return false;
    }

    @Override
    public boolean processEvent(AWTEvent e, VisualMember m, Point2D p, AffineTransform screenTransform,
            AffineTransform abstractTransform) {
        // no events get passed along while the controls are inactive.
        if (!this.active) {
            return false;
        }
        if (e instanceof MouseEvent) {
            MouseEvent mouseEvent = (MouseEvent) e;
            boolean handled = this.handles[this.currentHandle].processMouseEvent(mouseEvent, screenTransform,
                    abstractTransform);

            if (handled && mouseEvent.getID() == MouseEvent.MOUSE_PRESSED) {
                // A new key on each press makes the next transform() start a fresh action chain
                // instead of taking the original state from the previous drag.
                eventKey = new Long(mouseEvent.getWhen());

                if (mouseEvent.getClickCount() > 1 && handled && this.isDoubleClickCyclingHandles()) {
                    this.setMode((this.mode + 1) % 3);
                }
            } else if (mouseEvent.getID() == MouseEvent.MOUSE_RELEASED) {
                // flush the buffered action now that the mouse was released
                try {
                    // The drag's steps were performed as locally buffered actions; they are
                    // flushed only here, once the mouse is released.
                    docEditor.getActionManager().flushBufferedAction();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                // Rebuilds the handles from the selection bounds as they are after the drag.
                resetHandles();
            }
            return handled;
        }

        return false;
    }

    @Override
    public Rectangle getBounds(VisualComponent c) {
        if (!vcp.getSelectionModel().contains(c)) {
            return null;
        }

        Rectangle sum = null;
        // add together all the handle-groups. this will be used in the bounds
        // for
        // repainting.
        for (int a = 0; a < this.handles.length; a++) {
            Rectangle r = this.handles[a].getBounds();
            if (r != null) {
                if (sum == null) {
                    sum = r;
                } else {
                    sum.add(r);
                }
            }
        }
        if (sum != null) {
            sum.x -= 2; // let the thick(er) outline pass through
            sum.y -= 2;
            sum.width += 4;
            sum.height += 4;
            return sum;
        } else {
            return null;
        }
    }

    /**
     * A value set through setDoubleClickCyclingHandles wins; before that the roaming preference is
     * read, with true as default.
     */
    public boolean isDoubleClickCyclingHandles() {
        if (doubleClickCycles != null) {
            return doubleClickCycles.booleanValue();
        } else {
            return PreferenceManager.roaming.getBoolean("doubleClickCyclesTransformHandles", true);
        }
    }

    /**
     * Keeps the value in the field and also writes it to the roaming preference.
     */
    public void setDoubleClickCyclingHandles(boolean value) {
        doubleClickCycles = new Boolean(value);
        PreferenceManager.roaming.setBoolean("doubleClickCyclesTransformHandles", value);
    }

    /**
     * Null until the setter is called, which makes the getter fall back to the preference.
     */
    private Boolean doubleClickCycles;

    /**
     * Builds the handle sets in HANDLE_* index order, which resetHandles and setMode depend on.
     * Instance field initializers run after super() and before the rest of this body, so
     * handlesListener and selectionListener already exist when they are registered here.
     */
    public VisualTransformControls(VisualCanvasPanel vcp, DocumentEditor docEditor, boolean includeRotation) {
        super(vcp, docEditor);
        this.handles = new VisualTransformHandles[] { new ScalingHandles(vcp, includeRotation),
                new RotatingHandles(vcp), new ShearingHandles(vcp), new LockedHandles(vcp) };
        for (int a = 0; a < this.handles.length; a++) {
            this.handles[a].addChangeListener(this.handlesListener);
        }

        this.docEditor = docEditor;
        this.vcp = vcp;
        docEditor.getSelectionModel().addChangeListener(selectionListener);

        // A transform action only updates the handles in place, so they follow the change; any
        // other action, undo and redo included, rebuilds them from the current selection.
        docEditor.getActionManager().addActionListener(new ActionManagerListener() {
            public void actionPerformed(ActionManagerEvent e) {
                boolean transformAction = e.getSourceAction() instanceof RectangularTransformAction
                        || e.getSourceAction() instanceof SetTransformAction;

                if (transformAction) {
                    updateHandles();
                } else {
                    resetHandles();
                }
            }
        });
    }

    @Override
    public Cursor getCursor(MouseEvent e, Point2D p) {
        if (cursors == null) {
            // indexed by handle; index 8 (center) uses rotateCursor instead
            cursors = new Cursor[9];
            // Slots 0 to 7 run NW, N, NE, W, E, SW, S, SE, matching the handle indexes that
            // ScalingHandles uses as array positions; ShearingHandles picks its fixed corners by
            // the same order.
            cursors[0] = Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
            cursors[1] = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
            cursors[2] = Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
            cursors[3] = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
            cursors[4] = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
            cursors[5] = Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
            cursors[6] = Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
            cursors[7] = Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
        }

        if (this.visible && this.active && this.currentHandle != -1) {
            VisualTransformHandles v = this.handles[this.currentHandle];
            if (v != null) {
                return v.getCursor(e);
            } else if (v == null) {
                return null;
            }
        }
        return null;
    }

    /**
     * Shared by every instance and filled lazily in getCursor; rotateCursor is loaded once, when
     * the class initializes, with hotspot (5, 4).
     */
    protected static Cursor cursors[];
    protected static Cursor rotateCursor = Tech4Learning.createCursor("resources/cursorRotate.gif", new Point(5, 4),
            "rotate cursor");

    /**
     * -1 means no locks are held; transform() and releaseLocks both check it.
     */
    private long lastTransactionID = -1;
    /**
     * Together with lastActionID, identifies the last performed action and the press it came from,
     * so the next step of the same drag can reuse its original state.
     */
    private Object lastEventKey;
    private String lastActionID;

    // Lock the elements once the handle is selected or cleanly draggable.
    private boolean acquireLocks() {
        VisualMember[] members = getTargets();
        lastTransactionID = Action.ActionIDGenerator.nextLong();
        boolean returnValue = docEditor.getActionManager().acquireLocks(lastTransactionID,
                DocumentNodeLock.lockDescendants(members));
        if (!returnValue) {
            lastTransactionID = -1;
        }
        return returnValue;
    }

    /**
     * Returns false when no locks are held. The targets come from the selection at call time, so
     * the locks are released for the same nodes only if the selection has not changed since they
     * were taken.
     */
    private boolean releaseLocks() {
        if (lastTransactionID == -1) {
            return false;
        }
        VisualMember[] members = getTargets();
        boolean returnValue = docEditor.getActionManager().releaseLocks(lastTransactionID,
                DocumentNodeLock.lockDescendants(members));

        // only unset the transaction ID once the locks were released;
        // otherwise it is needed to release them later.
        if (returnValue) {
            lastTransactionID = -1;
        }
        return returnValue;
    }

    // Performs a locally buffered transform action on the current targets.
    private void transform(Rectangle2D originalRect, Transform transform, int selectedHandle, Object eventKey) {
        // if you weren't able to acquire locks on the first iteration, spare
        // yourself the lock exception.
        if (lastTransactionID == -1) {
            return;
        }

        ActionManager actionManager = docEditor.getActionManager();

        Action lastAction = null;
        // A different or missing eventKey leaves lastAction null, so the new action takes its own
        // original state.
        if (lastActionID != null && eventKey != null && eventKey.equals(lastEventKey)) {
            lastAction = actionManager.waitForAction(lastActionID);
        }
        Object transformObject = transform.getTransform();
        try {
            VisualMember[] members = getTargets();

            Action action;
            if (transformObject instanceof RectangularTransform) {
                Object originalState = null;
                // If the previous action was of the other kind, originalState stays null.
                if (lastAction instanceof RectangularTransformAction) {
                    RectangularTransformAction rta = (RectangularTransformAction) lastAction;
                    originalState = rta.getOriginalState();
                }
                RectangularTransform rt = (RectangularTransform) transformObject;
                action = new RectangularTransformAction(actionManager.newActionContext(), members, originalRect, rt,
                        originalState, selectedHandle, eventKey);
                action.setBufferedLocally(true);
            } else if (transformObject instanceof AffineTransform) {
                Object originalState = null;
                if (lastAction instanceof SetTransformAction) {
                    SetTransformAction rta = (SetTransformAction) lastAction;
                    originalState = rta.getOriginalState();
                }
                AffineTransform at = (AffineTransform) transformObject;
                action = new SetTransformAction(docEditor, members, at, false, originalState, eventKey);
                action.setBufferedLocally(true);
            } else {
                throw new RuntimeException("unsupport transform object: " + transformObject);
            }

            actionManager.perform(action);

            // Recorded only after perform succeeds; after a LockedException the previous ID and
            // key are kept.
            lastActionID = action.getActionID();
            lastEventKey = eventKey;
        } catch (LockedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reduces the selection to top-level members and image selections, then keeps only the
     * VisualMember nodes.
     */
    private VisualMember[] getTargets() {
        DocumentNode[] selection = docEditor.getSelectionModel().getSelection();
        selection = stripToFirstBornsOrImageSelections(selection);
        VisualMember[] members = isolateVisualMembers(selection);
        return members;
    }

    /**
     * Counts first, then fills, so the result has no empty slots and keeps the input order; for
     * example member, non-member, member gives a two-element array.
     */
    protected static VisualMember[] isolateVisualMembers(DocumentNode[] array) {
        int ctr = 0;
        for (int a = 0; a < array.length; a++) {
            if (array[a] instanceof VisualMember) {
                ctr++;
            }
        }

        VisualMember[] members = new VisualMember[ctr];
        ctr = 0;
        for (int a = 0; a < array.length; a++) {
            if (array[a] instanceof VisualMember) {
                members[ctr++] = ((VisualMember) array[a]);
            }
        }
        return members;
    }

    /**
     * Any change in the editor's selection rebuilds the handles around the new selection.
     */
    SelectionListener selectionListener = new SelectionListener() {
        @Override
        public void selectionChanged(SelectionModel selectionModel, DocumentNode[] oldSelection,
                DocumentNode[] newSelection) {
            resetHandles();
        }
    };

    /**
     * Identity transforms, such as a press with no movement, produce no action.
     */
    VisualTransformHandles.TransformHandleListener handlesListener = new VisualTransformHandles.TransformHandleListener() {
        public void transformChanged(VisualTransformHandles.TransformChangedEvent e) {
            VisualTransformHandles vth = (VisualTransformHandles) e.getSource();
            Transform transform = vth.getTransform();
            if (!transform.isIdentity()) {
                VisualTransformControls.this.transform(vth.getOriginalRectangle(), transform,
                        vth.getCurrentHandle(), VisualTransformControls.this.eventKey);
            }
        }

        // The result of acquireLocks is not checked here; a failure leaves lastTransactionID at
        // -1, which makes transform() skip the drag.
        public void selectionChanged(VisualTransformHandles.SelectionChangedEvent e) {
            VisualTransformHandles vth = (VisualTransformHandles) e.getSource();
            // hold the locks only while a handle is selected in state 2
            if (vth.getCurrentHandle() != -1 && vth.getCurrentState() == 2) {
                acquireLocks();
            } else {
                releaseLocks();
            }
        }
    };

    // Called when the selection changes, an action is performed or the mouse
    // is released.
    public void resetHandles() {
        // someLocked is computed before setMode so that, with any target locked, setMode does not
        // move currentHandle off HANDLE_LOCKED; with none locked, setMode picks the set for the
        // mode again. The old handle area is repainted before reset, and reset gets the new
        // selection bounds, which are null when nothing qualifies.
        this.someLocked = getSelectionLocked(false);
        if (someLocked) {
            this.currentHandle = HANDLE_LOCKED;
        }
        setMode(this.mode);
        // repaint the area of the old handles
        this.handles[this.currentHandle].repaint();

        Rectangle2D selectionBounds = getSelectionBounds(this.vcp);
        this.handles[this.currentHandle].reset(selectionBounds);
    }

    public void updateHandles() {
        // Runs after a transform action. Repainting before and after updateHandles redraws both
        // the old and the new handle areas.
        this.someLocked = getSelectionLocked(false);
        if (someLocked) {
            this.currentHandle = HANDLE_LOCKED;
        }

        setMode(this.mode);
        this.handles[this.currentHandle].repaint();
        this.handles[this.currentHandle].updateHandles();
        this.handles[this.currentHandle].repaint();
    }

    /**
     * With all = true, returns whether every stripped node is locked, and an empty selection gives
     * true because the loop never returns false. With all = false, returns whether any node is
     * locked, and an empty selection gives false. Example: one locked and one unlocked node give
     * false and true respectively.
     */
    protected boolean getSelectionLocked(boolean all) {
        DocumentNode[] selection = this.docEditor.getSelectionModel().getSelection();
        selection = stripToFirstBornsOrImageSelections(selection);
        if (all) {
            if (selection == null) {
                return false;
            }
            for (int i = 0; i < selection.length; i++) {
                if (!selection[i].isLocked()) {
                    return false;
                }
            }
            return true;
        } else {
            if (selection == null) {
                return false;
            }
            for (int i = 0; i < selection.length; i++) {
                if (selection[i].isLocked()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Joins the outline bounds of the visible stripped members for which the canvas draws handles;
     * bubbles add only their body bounds. A member whose outline throws NullPointerException or
     * EmptyShapeException is logged and left out. Returns null when no member contributes.
     */
    protected static Rectangle2D getSelectionBounds(VisualCanvasPanel vcp) {
        DocumentNode[] selection = vcp.getSelectionModel().getSelection();
        selection = stripToFirstBornsOrImageSelections(selection);
        if (selection == null) {
            return null;
        }

        Rectangle2D sum = null;
        GeneralPath g = new GeneralPath();
        for (int a = 0; a < selection.length; a++) {
            if (selection[a] instanceof VisualMember) {
                VisualMember m = (VisualMember) selection[a];
                if (m.isVisible() && vcp.isDrawingHandles(m)) {
                    try {
                        // The path is reused, so it is cleared before each member's outline is
                        // added.
                        g.reset();
                        Rectangle2D memberBounds;
                        if (m instanceof VisualBubble) {
                            VisualBubble bubble = (VisualBubble) m;
                            memberBounds = bubble.getBubbleBodyBounds();
                        } else {
                            m.getOutline(true, g);
                            memberBounds = MiscAWT.getBounds(g, null, null);
                        }
                        if (sum == null) {
                            sum = memberBounds;
                        } else {
                            sum.add(memberBounds);
                        }
                    } catch (NullPointerException e) {
                        System.err.println("selection[" + a + "] (" + m.getClass().getName() + ") had null bounds");
                        System.err.println(MiscAWT.toString(g));
                        ErrorManager.printOnce(e);
                    } catch (EmptyShapeException e) {
                        System.err.println("selection[" + a + "] (" + m.getClass().getName() + ") had no outline");
                        System.err.println(MiscAWT.toString(g));
                        ErrorManager.printOnce(e);
                    }
                }
            }
        }
        if (sum == null) {
            return null;
        }
        return sum;
    }

    // Replaces each selected member with its topmost visual ancestor (image
    // selections are kept as they are), then drops nulls and duplicates.
    private static DocumentNode[] stripToFirstBornsOrImageSelections(DocumentNode[] array) {
        for (int a = 0; a < array.length; a++) {
            if (array[a] instanceof ImageSelection) {
                continue;
            }

            while (array[a] instanceof VisualMember && ((VisualMember) array[a]).getParent() instanceof VisualMember) {
                array[a] = ((VisualMember) array[a]).getParent();
            }

            if (array[a] instanceof VisualMember && ((VisualMember) array[a]).getParent() == null) {
                array[a] = null; // drop members without a parent
            }

            if (array[a] instanceof VisualImage) {
                VisualImage i = (VisualImage) array[a];
                for (int b = 0; b < i.getChildCount(); b++) {
                    VisualComponent c = (VisualComponent) (i.getChildAt(b));
                    for (int d = 0; d < array.length; d++) {
                        if (array[d] instanceof ImageSelection && array[d] == c) {
                            array[a] = null; // one of the image's selections
                                             // is selected itself
                        }
                    }
                }
            }
        }
        // Strip all the nodes we've nulled out, and any duplicate references.
        int ctr = 0;
        // The duplicate pass nulls later copies of each kept node, so ctr counts each distinct
        // node once and the copy loop sees only those.
        for (int a = 0; a < array.length; a++) {
            if (array[a] != null) {
                // check for duplicate references while you're at it...
                for (int b = a + 1; b < array.length; b++) {
                    if (array[a] == array[b]) {
                        array[b] = null;
                    }
                }
                ctr++;
            }
        }
        DocumentNode[] result = new DocumentNode[ctr];
        ctr = 0;
        for (int a = 0; a < array.length; a++) {
            if (array[a] != null) {
                result[ctr++] = array[a];
            }
        }
        return result;
    }

    /**
     * Passes 3, or 7 when includeRotation is set, to the superclass and to setHandlesUsed. After
     * each change in the canvas's selection, rotation stays on only when
     * SetTransformAction.isolateTransformableMembers keeps every selected node; one node it drops
     * sets the value back to 3.
     */
    static class ScalingHandles extends VisualTransformImageHandles {
        public static Color HANDLE_COLOR = PreferenceManager.roaming.getColor("scaleHandleColor", new Color(103, 203,
                51));

        public ScalingHandles(VisualCanvasPanel vcp, final boolean includeRotation) {
            super(vcp, 3 + (includeRotation ? 4 : 0), 1.0f);
            vcp.getSelectionModel().addChangeListener(new SelectionListener() {
                @Override
                public void selectionChanged(SelectionModel selectionModel, DocumentNode[] oldSelection,
                        DocumentNode[] newSelection) {
                    DocumentNode[] selection = ScalingHandles.this.vcp.getSelectionModel().getSelection();
                    VisualMember[] transformables = SetTransformAction.isolateTransformableMembers(selection);
                    boolean rotationUsed = includeRotation && transformables.length == selection.length;
                    ScalingHandles.this.setHandlesUsed(3 + (rotationUsed ? 4 : 0));
                }
            });
        }

        @Override
        public java.awt.Cursor getCursor(MouseEvent e) {

            int handleIndex = getHandleIndex(e.getPoint(), false);

            // handle 8 is the center (rotation) handle
            if (handleIndex == 8) {
                return rotateCursor;
            }

            int i = calculateDirectionalCursorIndex(handleIndex, e.getX(), e.getY());
            if (i != -1) {
                return cursors[i];
            } else {
                return null;
            }
        }

        /**
         * The result equals handleIndex, so -1 passes through and getCursor returns null for it.
         */
        protected int calculateDirectionalCursorIndex(int handleIndex, float x, float y) {
            Transform transform = this.getTransform();
            AffineTransform affineTransform;
            if (transform.getTransform() instanceof AffineTransform) {
                affineTransform = (AffineTransform) transform.getTransform();
            } else {
                affineTransform = ((RectangularTransform) transform.getTransform()).createAffineTransform();
            }

            // the transform is not taken into account yet
            return handleIndex;
        }

        @Override
        protected Point2D[] getAbstractCorners() {
            Rectangle2D bounds = getSelectionBounds(this.vcp);
            if (bounds == null || this.getCurrentHandle() == 8) {
                return super.getAbstractCorners();
            }

            Point2D[] p = new Point2D[4];
            p[0] = new Point2D.Double(bounds.getMinX(), bounds.getMinY());
            p[1] = new Point2D.Double(bounds.getMaxX(), bounds.getMinY());
            p[2] = new Point2D.Double(bounds.getMinX(), bounds.getMaxY());
            p[3] = new Point2D.Double(bounds.getMaxX(), bounds.getMaxY());
            return p;
        }

        @Override
        protected void mouseDragged(int handle, int modifiers, Point2D originalLocation, Point2D currentLocation,
                Point2D newLocation) {

            if (handle == 8) {
                // rotate the selection around its center
                Point2D center = new Point2D.Double(this.originalAbstractRect.getCenterX(),
                        this.originalAbstractRect.getCenterY());
                double startAngle = Math.atan2(originalLocation.getY() - center.getY(),
                        originalLocation.getX() - center.getX());
                double newAngle = Math.atan2(newLocation.getY() - center.getY(), newLocation.getX() - center.getX());
                AffineTransform affineTransform = new AffineTransform();
                affineTransform.setToRotation(newAngle - startAngle, center.getX(), center.getY());
                this.setTransform(new Transform(affineTransform));
            }

            else {
                if (CONSTRAIN_HANDLES) {
                    constrainMouseDrag(handle, newLocation, vcp);
                }
                boolean shiftDown = (modifiers & InputEvent.SHIFT_MASK) > 0;
                boolean proportional = shouldScaleProportionally(this.currentHandle, shiftDown);
                Rectangle2D newAbstractRect = scaleRectangle(this.originalAbstractRect, newLocation, handle,
                        proportional, null, this.vcp);
                enforceMinimumSize(newAbstractRect, handle);
                RectangularTransform transform = new RectangularTransform(this.originalAbstractRect, newAbstractRect);
                this.setTransform(new Transform(transform));
            }
        }

        /**
         * Smallest width and height in abstract units, so a scaled rectangle never collapses to
         * zero.
         */
        private final double MIN_WIDTH = 0.1;
        private final double MIN_HEIGHT = 0.1;

        /**
         * Changes rect in place. Example: a width of 0.03 from x 5 to 5.03 with handle 0 becomes x
         * 4.93 and width 0.1, keeping the right edge; with handle 4 it becomes x 5 and width 0.1.
         * For height, handle 1 with bottom at 20 gives y 19.9.
         */
        protected void enforceMinimumSize(Rectangle2D rect, int handle) {
            // right handles (2, 4, 7) keep the left edge, the others keep the
            // right edge
            if (rect.getWidth() < MIN_WIDTH) {
                if (handle != 4 && handle != 2 && handle != 7) {
                    rect.setFrame(rect.getMaxX() - MIN_WIDTH, rect.getY(), MIN_WIDTH, rect.getHeight());
                } else if (handle != 3 && handle != 0 && handle != 5) {
                    rect.setFrame(rect.getMinX(), rect.getY(), MIN_WIDTH, rect.getHeight());
                }
            }
            // bottom handles (5, 6, 7) keep the top edge, the others keep the
            // bottom edge
            if (rect.getHeight() < MIN_HEIGHT) {
                if (handle != 6 && handle != 5 && handle != 7) {
                    rect.setFrame(rect.getX(), rect.getMaxY() - MIN_HEIGHT, rect.getWidth(), MIN_HEIGHT);
                } else if (handle != 1 && handle != 0 && handle != 2) {
                    rect.setFrame(rect.getX(), rect.getY(), rect.getWidth(), MIN_HEIGHT);
                }
            }
        }

        @Override
        public boolean isAntialiased() {
            return true;
        }

        // Corner handles scale proportionally unless the single selected
        // member says otherwise; shift inverts the result.
        protected boolean shouldScaleProportionally(int handle, boolean shiftDown) {
            boolean proportional = false;
            switch (handle) {
            case HANDLE_NORTHWEST:
            case HANDLE_NORTHEAST:
            case HANDLE_SOUTHWEST:
            case HANDLE_SOUTHEAST:
                proportional = true;
                DocumentNode[] selection = this.vcp.getDocumentEditor().getSelectionModel().getSelection();
                if (selection != null) {
                    selection = DocumentNodeUtils.filterRootObjects(selection);
                    if (selection.length == 1 && selection[0] instanceof VisualMember) {
                        proportional = ((VisualMember) selection[0]).scalesProportionally();
                    }
                }
                break;
            case HANDLE_NORTH:
            case HANDLE_WEST:
            case HANDLE_EAST:
            case HANDLE_SOUTH:
                proportional = false;
                break;
            default:
                break;
            }

            if (shiftDown) {
                proportional = !proportional;
            }

            return proportional;
        }
    }

    /**
     * Uses three colour shades taken from the rotateHandleColor preference. No cursor is offered,
     * and every handle rotates the same way: by the change in angle around the center of the
     * starting rectangle, as the center handle of ScalingHandles does.
     */
    static class RotatingHandles extends VisualTransformShapeHandles {
        private static Color HANDLE_COLOR = PreferenceManager.roaming.getColor("rotateHandleColor", new Color(151, 51,
                203));

        public RotatingHandles(VisualCanvasPanel vcp) {
            super(vcp, 3, HANDLE_COLOR, HANDLE_COLOR.darker(), HANDLE_COLOR.darker().darker());
        }

        @Override
        public java.awt.Cursor getCursor(MouseEvent e) {
            return null;
        }

        @Override
        protected void mouseDragged(int handle, int modifiers, Point2D originalLocation, Point2D currentLocation,
                Point2D newLocation) {
            Point2D center = new Point2D.Double(this.originalAbstractRect.getCenterX(),
                    this.originalAbstractRect.getCenterY());
            double startAngle = Math.atan2(originalLocation.getY() - center.getY(),
                    originalLocation.getX() - center.getX());
            double newAngle = Math.atan2(newLocation.getY() - center.getY(), newLocation.getX() - center.getX());
            AffineTransform affineTransform = new AffineTransform();
            affineTransform.setToRotation(newAngle - startAngle, center.getX(), center.getY());
            this.setTransform(new Transform(affineTransform));
        }
    }

    /**
     * Builds the affine transform that takes the press point and two fixed points to the current
     * point and the same fixed points, so the shape shears toward the drag while p1 and p2 stay in
     * place.
     */
    static class ShearingHandles extends VisualTransformShapeHandles {
        private static Color HANDLE_COLOR = PreferenceManager.roaming.getColor("shearHandleColor", new Color(233, 147,
                59));

        public ShearingHandles(VisualCanvasPanel vcp) {
            super(vcp, 3, HANDLE_COLOR, HANDLE_COLOR.darker(), HANDLE_COLOR.darker().darker());
        }

        @Override
        public java.awt.Cursor getCursor(MouseEvent e) {
            return null;
        }

        @Override
        protected void mouseDragged(int handle, int modifiers, Point2D originalLocation, Point2D currentLocation,
                Point2D newLocation) {
            Point2D p1 = new Point2D.Double(), p2 = new Point2D.Double();
            Rectangle2D r = this.originalAbstractRect;
            // p1 and p2 stay fixed while the dragged point moves
            if (handle == 0) {
                p1.setLocation(r.getX() + r.getWidth(), r.getY());
                p2.setLocation(r.getX(), r.getY() + r.getHeight());
            } else if (handle == 2) {
                p1.setLocation(r.getX(), r.getY());
                p2.setLocation(r.getX() + r.getWidth(), r.getY() + r.getHeight());
            } else if (handle == 5) {
                p1.setLocation(r.getX() + r.getWidth(), r.getY() + r.getHeight());
                p2.setLocation(r.getX(), r.getY());
            } else if (handle == 7) {
                p1.setLocation(r.getX(), r.getY() + r.getHeight());
                p2.setLocation(r.getX() + r.getWidth(), r.getY());
            } else if (handle == 1) {
                p1.setLocation(r.getX(), r.getY() + r.getHeight());
                p2.setLocation(r.getX() + r.getWidth(), r.getY() + r.getHeight());
            } else if (handle == 6) {
                p1.setLocation(r.getX(), r.getY());
                p2.setLocation(r.getX() + r.getWidth(), r.getY());
            } else if (handle == 4) {
                p1.setLocation(r.getX(), r.getY());
                p2.setLocation(r.getX(), r.getY() + r.getHeight());
            } else if (handle == 3) {
                p1.setLocation(r.getX() + r.getWidth(), r.getY());
                p2.setLocation(r.getX() + r.getWidth(), r.getY() + this.originalAbstractRect.getHeight());
            } else {
                throw new IllegalArgumentException("Unexpected handle: " + handle);
            }

            AffineTransform transform = TransformUtils.createAffineTransform(originalLocation.getX(),
                    originalLocation.getY(), p1.getX(), p1.getY(), p2.getX(), p2.getY(), newLocation.getX(),
                    newLocation.getY(), p1.getX(), p1.getY(), p2.getX(), p2.getY());
            this.setTransform(new Transform(transform));
        }
    }

    /**
     * Shown in place of the other sets while a target is locked. Its empty mouseDragged sets no
     * transform, so dragging creates no action, and it offers no cursor of its own.
     */
    static class LockedHandles extends VisualTransformImageHandles {
        private static Color HANDLE_COLOR = PreferenceManager.roaming.getColor("shearHandleColor", Color.gray);

        public LockedHandles(VisualCanvasPanel vcp) {
            super(vcp, 3, 0.4f);
        }

        @Override
        public java.awt.Cursor getCursor(MouseEvent e) {
            return null;
        }

        @Override
        protected void mouseDragged(int handle, int modifiers, Point2D originalLocation, Point2D currentLocation,
                Point2D newLocation) {
        }
    }
}
