/*
 * Draws and edits the motion paths of the selected canvas members on a VisualCanvasPanel. It also
 * lets the user record a custom path by dragging a member, or pick another component as an
 * animation trigger. The panel's selection listener and action listener both call updateTargetVMs,
 * which caches the unlocked, animation-capable selected members in targetVMs; painting, bounds,
 * hit testing and the inner handle class all walk that array. Events enter through processEvent,
 * which offers them first to the path handles and then to the mouse and key handlers, whose
 * behaviour depends on the mode field. Edits are written back as "shape" and "trigger" properties
 * through ObjAnimationPropertiesEditor, and mode or activity changes are broadcast to registered
 * ChangeListeners.
 */
package com.t4l.visual.controls;

import com.obberex.geom.Spiral2D;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.awt.ArrowStroke;
import com.t4l.awt.EmptyShapeException;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.ShapeUtils;
import com.t4l.awt.SimpleVectorizer;
import com.t4l.awt.Vectorizer;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.ObjAnimationPropertiesConstants;
import com.t4l.editor.ObjAnimationPropertiesEditor;
import com.t4l.obj.animation.ObjectAnimationSequence;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Acts as one layer of controls on the panel: contains decides whether this layer takes an event
 * at a point, processEvent handles it, and paint draws either the overlay pass (a null component)
 * or a single target member.
 */
public class VisualPathControls extends VisualComponentControls
        implements ObjAnimationPropertiesConstants {
    /**
     * Passed to ArrowStroke as the arrow-head scale when a custom path is drawn with an arrow at
     * its end.
     */
    private static final float ARROW_HEAD_SCALE_FACTOR = 2.0f;

    private static final float DASHED_STROKE_WIDTH = 3;

    /**
     * Shared by every path outline painted here, both as the plain stroke and as the base stroke
     * wrapped by ArrowStroke.
     */
    protected static final DashedLineStroke DASHED_LINE_STROKE = new DashedLineStroke(
            DASHED_STROKE_WIDTH);

    /**
     * BasicStroke with square caps, mitre joins (limit 10) and a dash pattern of 16 units drawn
     * and 20 skipped, starting at phase 0; it keeps its own copy of the width for getWidth.
     */
    static class DashedLineStroke extends BasicStroke {
        private float m_width = 0;

        DashedLineStroke(final float in_width) {
            super(in_width, CAP_SQUARE, JOIN_MITER, 10.0f, new float[] { 16,
                    20 }, 0.0f);

            m_width = in_width;
        }

        public float getWidth() {
            return m_width;
        }
    }

    /**
     * Values held in the mode field; setMode accepts only these three and throws
     * IllegalArgumentException for any other.
     */
    public static final int MODE_DEFAULT = 0;

    /**
     * In this mode contains claims every point, and a press on a target member whose path type is
     * custom starts recording a new path by dragging.
     */
    public static final int MODE_CREATE_CUSTOM_PATH = 1;

    /**
     * In this mode contains claims every point, and the next press makes the component under it
     * the trigger of the targets, or clears the trigger when nothing is hit.
     */
    public static final int MODE_CHOOSE_TRIGGER = 2;

    /**
     * Loaded once by the static initializer and drawn centred on each trigger component during the
     * overlay paint pass.
     */
    private static BufferedImage triggerImage;
    /**
     * The property key used to associate a VisualPathControls instance with a
     * VisualCanvasPanel instance.
     */
    private static final String VISUAL_PATH_CONTROLS_KEY = "visualPathControlsKey";

    /**
     * Re-read from the panel on every updateTargetVMs call; while it is null, paint and
     * processMouseEvent do nothing and return false.
     */
    VisualCanvas canvas;

    SelectionModel selModel;

    /**
     * Selected members that support object animation and are not locked, in selection order; never
     * null, empty when nothing qualifies, and replaced only when updateTargetVMs finds a different
     * set.
     */
    VisualMember[] targetVMs = new VisualMember[0];

    /**
     * Inner handle layer that draws and drags the editable points of each target's path; its
     * handle indices run across all targets in array order.
     */
    VisualPathHandles pathHandles;

    /**
     * Playback position shared by all targets; getCurrentFraction converts it per member, and a
     * non-zero result switches paint to the animated rendering.
     */
    float time = 0.f;

    /**
     * Timestamp of the most recent mouse press, boxed so it can be passed as the event key of
     * every shape edit made during that press-drag gesture.
     */
    private Long mouseEventKey;

    /**
     * When false, neither the path outlines nor the handles are painted and the handles receive no
     * events.
     */
    boolean active = true;

    /**
     * Member whose new custom path is being recorded by the current drag; non-null exactly while
     * isDragCreatingCustomPath returns true.
     */
    VisualMember defineCustomPathTarget;

    /**
     * One of the MODE_ constants; changed only through setMode so that listeners hear about each
     * change.
     */
    int mode = MODE_DEFAULT;

    /** A list of ChangeListener objects */
    Vector changeListeners = new Vector();

    static {
        // Runs at class load; a read failure is rethrown as a RuntimeException, so the class
        // cannot be initialised without the image resource.
        try {
            triggerImage = ImageIO.read(VisualPathControls.class.getResource(
                    "resources/triggerImage.png"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Registers the instance under VISUAL_PATH_CONTROLS_KEY so the static get can find it from the
     * panel, and subscribes to selection and action-manager changes so that targetVMs follows
     * both.
     */
    public VisualPathControls(final VisualCanvasPanel vcp) {
        super(vcp, vcp.getDocumentEditor());

        if (null == vcp) {
            throw new IllegalArgumentException(
                    "Cannot create VisualPathControls with a null VisualCanvasPanel argument");
        }
        // Stored before the listeners below are attached, so get(vcp) already returns this
        // instance when the first notification arrives.
        vcp.putClientProperty(VISUAL_PATH_CONTROLS_KEY, this);

        pathHandles = new VisualPathHandles(vcp);

        vcp.getSelectionModel().addChangeListener(new SelectionListener() {
            public void selectionChanged(final SelectionModel selectionModel,
                    final DocumentNode[] oldSelection,
                    final DocumentNode[] newSelection) {
                // Recomputes targets on every selection change; the handles repaint only if the
                // set actually changed.
                updateTargetVMs();
            }
        });

        vcp.getActionManager().addActionListener(new ActionManagerListener() {
            public void actionPerformed(final ActionManagerEvent e) {
                // Rebuilt after each performed action too, so the lock and animation-support
                // checks in updateTargetVMs are re-evaluated even when the selection itself is
                // unchanged.
                updateTargetVMs();
            }
        });

    }

    protected boolean isDragCreatingCustomPath() {
        return defineCustomPathTarget != null;
    }

    private boolean fadingActive = false;

    /**
     * Sets whether fading is active and repaints the panel.
     *
     * @param b
     *            true if fading should be active.
     */
    public void setFadingActive(final boolean b) {
        fadingActive = b;

        vcp.repaint();
    }

    /**
     * Returns true if fading is currently active.
     *
     * @return boolean true if fading is currently active.
     */
    public boolean isFadingActive() {
        return fadingActive;
    }

    /**
     * Entering or leaving drag-creation toggles the transform controls; the identity check skips
     * that work when the member is unchanged, as with the null call made on every consumed mouse
     * release.
     */
    protected void setDragCreatingCustomPath(final VisualMember m) {
        if (m == defineCustomPathTarget)
            return;

        defineCustomPathTarget = m;

        updateTransformControls();
    }

    /**
     * Shows the panel's transform controls only when no custom path is being recorded and every
     * selected member sits at fraction 0. Example: at time 0 all fractions are 0 and the controls
     * show; once setTime reaches a point where any selected member's fraction is non-zero, they
     * are hidden.
     */
    protected void updateTransformControls() {
        final VisualTransformControls vtc = VisualComponentControls
                .get(vcp, VisualTransformControls.class);

        boolean somethingIsAnimating = false;

        final DocumentNode[] selection = vcp.getSelectionModel().getSelection();
        // The loop stops at the first selected member found at a non-zero fraction.
        for (int idx = 0; !somethingIsAnimating && idx < selection.length; idx++) {
            if (selection[idx] instanceof VisualMember) {
                final VisualMember m = (VisualMember) selection[idx];

                if (getCurrentFraction(m) != 0) {
                    somethingIsAnimating = true;
                }
            }
        }

        final boolean showControls = !isDragCreatingCustomPath()
                && !somethingIsAnimating;
        vtc.setVisible(showControls);
    }

    /**
     * Returns the handle layer's cursor when it supplies one and null otherwise.
     */
    public Cursor getCursor(final MouseEvent e, final Point2D p) {
        final Cursor c = pathHandles.getCursor(e, p);
        if (c != null)
            return c;

        return null;
    }

    /**
     * Filters the selection in two passes. The first nulls out every entry that fails the test and
     * counts the rest; the second packs the survivors into an exactly sized array. Example: for a
     * selection [A, B, C] where only C is an unlocked member supporting animation, count is 1 and
     * newArray is [C].
     */
    protected void updateTargetVMs() {
        VisualMember[] newArray = new VisualMember[0];

        final Object[] selected = vcp.getSelectionModel().getSelection();
        int count = 0;

        for (int idx = 0; idx < selected.length; idx++) {
            if (selected[idx] instanceof VisualMember
                    && ((VisualMember) selected[idx])
                            .isObjectAnimationSupported()
                    && !((VisualMember) selected[idx]).isLocked()) {
                count++;
            } else {
                // Writes into the array returned by getSelection; marking the rejects with null is
                // what lets the second pass skip them.
                selected[idx] = null;
            }
        }

        newArray = new VisualMember[count];

        count = 0;
        for (int idx = 0; idx < selected.length; idx++) {
            if (selected[idx] != null) {
                newArray[count++] = (VisualMember) selected[idx];
            }
        }

        // canvas is re-read on every call, so paint and mouse handling follow the panel's current
        // canvas.
        canvas = vcp.getCanvas();

        // Identity comparison, so reselecting the same members in the same order leaves targetVMs
        // and the handles untouched.
        if (!shallowEquals(targetVMs, newArray)) {
            targetVMs = newArray;
            pathHandles.repaint(false);
            pathHandles.repaint(true);
        }
    }

    /**
     * Compare two arrays of Objects returning true if both arrays are null, or
     * if both arrays are the same length and have the same objects at the same
     * indexes. Otherwise, false.
     */
    private static boolean shallowEquals(final Object[] array1,
            final Object[] array2) {
        if (array1 == null && array2 == null)
            return true;

        if (array1 == null || array2 == null)
            return false;

        if (array1.length != array2.length)
            return false;

        // Elements are compared with ==, so two arrays holding equal but distinct objects compare
        // as different.
        for (int idx = 0; idx < array1.length; idx++) {
            if (array1[idx] != array2[idx])
                return false;
        }

        return true;
    }

    /**
     * Returns the instance the constructor stored on this panel, or null if none was created for
     * it.
     */
    public static VisualPathControls get(final VisualCanvasPanel vcp) {
        return (VisualPathControls) vcp
                .getClientProperty(VISUAL_PATH_CONTROLS_KEY);
    }

    /**
     * Claiming a point routes the event to processEvent. In either special mode every point is
     * claimed, so a press anywhere on the canvas reaches this control's mouse handler, which
     * leaves the mode on presses it does not use.
     */
    public boolean contains(final VisualComponent c, final Point2D p) {
        // If handles wants to bite this event, hand it over for processing
        // later..
        if (pathHandles.contains(c, p))
            return true;

        if (mode == MODE_CREATE_CUSTOM_PATH)
            return true;

        if (mode == MODE_CHOOSE_TRIGGER)
            return true;

        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.t4l.visual.controls.VisualComponentControls#eventWasConsumed(java.awt.AWTEvent)
     */
    public void eventWasConsumed(final AWTEvent e) {
        // The handles see every consumed event first; afterwards any mouse release ends
        // drag-creation, including one consumed by another control.
        pathHandles.eventWasConsumed(e);

        if (e instanceof MouseEvent && e.getID() == MouseEvent.MOUSE_RELEASED) {
            setDragCreatingCustomPath(null);
        }
    }

    /**
     * Returns the first point of the shape after applying t (null leaves coordinates unchanged),
     * or null when the shape is null or empty or does not begin with a MOVETO. Only the first
     * segment is examined.
     */
    protected static Point2D getStartingPoint(final Shape shape,
            final AffineTransform t) {
        if (shape == null)
            return null;
        final PathIterator i = shape.getPathIterator(t);
        if (i == null || i.isDone())
            return null;

        float[] coords = new float[6];
        if (!i.isDone()) {
            final int k = i.currentSegment(coords);
            if (k == PathIterator.SEG_MOVETO) {
                return new Point2D.Float(coords[0], coords[1]);
            } else
                return null;
        }

        return null;
    }

    /**
     * Identity search over targetVMs; any non-target, including null, gives false.
     */
    protected boolean isTargetVM(final VisualComponent c) {
        for (int idx = 0; idx < targetVMs.length; idx++)
            if (targetVMs[idx] == c)
                return true;

        return false;
    }

    /**
     * For a target with an enabled sequence, returns the screen rectangle the path display covers.
     * That is the path placed so it starts at the member's centre, widened by the member's scaled
     * size, the active handles, the drag offset, 10 pixels of padding and the trigger's bounds.
     * Returns null for non-targets, for missing or disabled sequences, and when neither the path
     * nor a trigger gives any bounds.
     */
    public Rectangle getBounds(final VisualComponent c) {
        if (isTargetVM(c)) {
            final VisualMember m = (VisualMember) c;

            final ObjectAnimationSequence animSeq = m
                    .getObjectAnimationSequence();
            if (animSeq != null && animSeq.isEnabled()) {
                final Shape path = animSeq.getPath();

                Rectangle sum = null;

                try {
                    // Paths are stored independently of position; the readers here shift each one
                    // so its first point lands on the member's bounds centre. Example: centre
                    // (200,150) and a path starting at (0,0) give dx 200 and dy 150.
                    final Point2D startingPoint = getStartingPoint(path, null);
                    if (startingPoint != null) {
                        final Rectangle2D memberBounds = m
                                .getBoundsWithoutEffects();

                        final Point2D centerPoint = new Point2D.Double(
                                memberBounds.getCenterX(),
                                memberBounds.getCenterY());

                        final double dx = centerPoint.getX()
                                - startingPoint.getX();
                        final double dy = centerPoint.getY()
                                - startingPoint.getY();

                        // The translation is concatenated after the panel transform, so it is
                        // applied to the path first, in document coordinates, and the result is
                        // then mapped to the screen.
                        final AffineTransform transform = vcp
                                .calculateTransform();
                        transform.concatenate(AffineTransform
                                .getTranslateInstance(dx, dy));

                        sum = MiscAWT.getBounds(path, transform, null)
                                .getBounds();

                        /*
                         * Grow path bounds based on scale factor. Without clip
                         * math, we can over-grow just by adding scale factor to
                         * size. Instead, we need to scale the size of the path
                         * bounds the same way we'll be scaling the target
                         * object bounds.
                         */

                        final double sx = animSeq.getScaleX();
                        final double sy = animSeq.getScaleY();

                        // Expands each side by half the member's size times the sequence's scale.
                        // Example: a member 40 wide with getScaleX 1.5 moves x left by 30 and adds
                        // 60 to the width, so the scaled member still fits when its centre reaches
                        // either horizontal end of the path.
                        sum.setFrame(sum.getX() - memberBounds.getWidth() / 2
                                * sx, sum.getY() - memberBounds.getHeight() / 2
                                * sy, sum.getWidth() + memberBounds.getWidth()
                                * sx, sum.getHeight() + memberBounds.getHeight()
                                * sy);

                        if (pathHandles.isActive()) {
                            final Rectangle handleBounds = pathHandles
                                    .getBounds();
                            if (handleBounds != null)
                                sum.add(handleBounds);
                        }

                        // The drag offset is added on both sides because its sign is dropped; a
                        // drag of -25 in x widens the rectangle by 25 to the left and 25 to the
                        // right.
                        sum.width += Math.abs(draggingDX);
                        sum.height += Math.abs(draggingDY);
                        sum.x -= Math.abs(draggingDX);
                        sum.y -= Math.abs(draggingDY);

                        // leave some padding around the bounds
                        sum.x -= 10;
                        sum.y -= 10;
                        sum.width += 20;
                        sum.height += 20;
                    }
                } catch (EmptyShapeException e) {
                    // an empty path contributes no bounds
                }

                // The trigger is looked up by ID in the member's document; a missing trigger
                // contributes nothing, and the trigger's rectangle alone is returned when the path
                // gave none.
                if (animSeq.getTriggerID() != null) {
                    final VisualComponent trigger = (VisualComponent) m
                            .getDocument().getObjectByID(
                                    animSeq.getTriggerID().longValue());

                    if (trigger != null) {
                        final Rectangle2D triggerBounds = vcp
                                .transformToScreen(VisualMember
                                        .getBoundsWithoutEffects(trigger));
                        if (sum == null) {
                            sum = triggerBounds.getBounds();
                        } else {
                            sum.add(triggerBounds.getBounds());
                        }
                    }
                }

                return sum;
            }

        }
        return null;
    }

    /**
     * 
     * @see com.t4l.visual.controls.VisualComponentControls#paint(
     *      java.awt.Graphics2D,
     *      com.t4l.visual.VisualComponent,
     *      java.awt.geom.AffineTransform, java.awt.geom.AffineTransform)
     */
    public boolean paint(final Graphics2D g, final VisualComponent c,
            final AffineTransform screenTransform,
            final AffineTransform abstractTransform) {
        // Returns false without painting when no canvas has been captured yet, or when the
        // component to paint is the canvas itself; any other non-null component goes to the
        // per-member branch at the end.
        if (canvas == null || (c == null || c == canvas)
                && !(canvas != null && c == null))
            if (canvas == null || c != null || c != null)
                return false;

        // A null component means the overlay pass, painted once over the canvas: trigger icons
        // first, then, if active, each target's path outline, and finally the handles on top.
        if (canvas != null && c == null) {
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);

            for (int idx = 0; idx < targetVMs.length; idx++) {
                final VisualMember targetVM = targetVMs[idx];

                final ObjectAnimationSequence animSeq = targetVM
                        .getObjectAnimationSequence();

                // The trigger icon is drawn only when the sequence is enabled, names a trigger ID
                // and reports a trigger type equal to 1.
                if (animSeq != null && animSeq.isEnabled()
                        && animSeq.getTriggerID() != null
                        && animSeq.getTriggerType() == 1) {
                    final VisualComponent trigger = (VisualComponent) targetVM
                            .getDocument().getObjectByID(
                                    animSeq.getTriggerID().longValue());

                    if (trigger != null) {
                        final Rectangle2D triggerBounds = vcp
                                .transformToScreen(VisualMember
                                        .getBoundsWithoutEffects(trigger));

                        // Switching to the screen transform lets the icon be placed in the screen
                        // coordinates from transformToScreen; subtracting half the image width and
                        // height centres it on the trigger's bounds.
                        g.setTransform(screenTransform);
                        g.drawImage(
                                triggerImage,
                                (int) (triggerBounds.getCenterX() - triggerImage
                                        .getWidth() / 2),
                                (int) (triggerBounds.getCenterY() - triggerImage
                                        .getHeight() / 2), null);
                    }
                }
            }

            if (isActive()) {
                for (int idx = 0; idx < targetVMs.length; idx++) {
                    final VisualMember targetVM = targetVMs[idx];

                    final ObjectAnimationSequence animSeq = targetVM
                            .getObjectAnimationSequence();

                    if (animSeq != null && animSeq.isEnabled()) {
                        Shape path;
                        // While a custom path is being recorded, the vectorizer's live shape is
                        // drawn instead of the stored path, so the outline follows the pointer
                        // during the drag.
                        if (vectorizer != null) {
                            path = getShape(vectorizer);
                        } else {
                            path = animSeq.getPath();
                        }

                        if (null != path) {
                            // Each outline uses its own graphics copy so stroke, colour and
                            // transform changes do not leak to the next target or to the handles.
                            final Graphics2D g2 = (Graphics2D) g.create();

                            final Point2D startingPoint = getStartingPoint(
                                    path, null);

                            if (startingPoint != null) {
                                g2.setColor(Color.RED);

                                // Custom paths get an arrow head at their end to show direction;
                                // other path types use the plain dashed stroke.
                                if (isCustomPath(targetVM)) {
                                    final ArrowStroke arrowStroke = new ArrowStroke(
                                            ArrowStroke.ARROW_END,
                                            ARROW_HEAD_SCALE_FACTOR,
                                            DASHED_LINE_STROKE);

                                    g2.setStroke(arrowStroke);
                                } else {
                                    g2.setStroke(DASHED_LINE_STROKE);
                                }

                                final Rectangle2D memberBounds = VisualMember
                                        .getBoundsWithoutEffects(targetVM);

                                Point2D centerPoint = new Point2D.Double(
                                        memberBounds.getCenterX(),
                                        memberBounds.getCenterY());
                                // Both the centre and the path's first point are taken to screen
                                // space so that dx and dy are in pixels; translating by them on
                                // top of the screen transform moves the path drawn through
                                // calculateTransform so it starts at the member's centre.
                                centerPoint = vcp.transformToScreen(centerPoint);

                                Point2D fromPoint = startingPoint;
                                fromPoint = vcp.transformToScreen(fromPoint);

                                final double dx = centerPoint.getX()
                                        - fromPoint.getX();
                                final double dy = centerPoint.getY()
                                        - fromPoint.getY();

                                g2.setTransform(screenTransform);
                                g2.translate(dx, dy);

                                g2.draw(vcp.calculateTransform()
                                        .createTransformedShape(path));

                                g2.translate(-dx, -dy);
                            }

                            g2.dispose();
                        }
                    }
                }

                // Handles are painted last, on their own graphics copy, so they sit above every
                // path outline.
                final Graphics2D g2 = (Graphics2D) g.create();
                pathHandles.paint(g2, c, screenTransform, abstractTransform);
                g2.dispose();

                return true;
            }

            // The overlay pass reports true whether or not the outlines and handles were drawn.
            return true;
        }

        // For a single target member: while a custom path is being recorded, the member is drawn
        // faint in place and fully opaque at the drag offset; otherwise, at a non-zero fraction,
        // the sequence paints the member in its animated state. False is returned in every other
        // case.
        final boolean isTarget = isTargetVM(c);
        if (isTarget) {
            final VisualMember targetVM = (VisualMember) c;

            final ObjectAnimationSequence animSeq = targetVM
                    .getObjectAnimationSequence();
            if (null == animSeq)
                return false;

            final float time = getCurrentFraction(targetVM);

            if (isDragCreatingCustomPath()) {
                // The 0.2 alpha copy marks where the member rests, and the second paint at the
                // accumulated drag offset shows it following the pointer.
                g.setComposite(AlphaComposite.getInstance(
                        AlphaComposite.SRC_OVER, .2f));
                c.paint(g, false);

                g.setComposite(AlphaComposite.getInstance(
                        AlphaComposite.SRC_OVER, 1.0f));
                g.translate(draggingDX, draggingDY);
                targetVM.paint(g, false);
                g.translate(-draggingDX, -draggingDY);

                return true;
            } else {
                if (time != 0) {
                    // The faint copy at the resting position is drawn only when the sequence
                    // neither fades in nor out, that is when both initial and final opacity are
                    // exactly 1.0.
                    if (animSeq.getInitialOpacity() == 1.0
                            && animSeq.getFinalOpacity() == 1.0) {
                        g.setComposite(AlphaComposite.getInstance(
                                AlphaComposite.SRC_OVER, .2f));
                        c.paint(g, false);

                        g.setComposite(AlphaComposite.getInstance(
                                AlphaComposite.SRC_OVER, 1.0f));
                    }

                    animSeq.paint(g, targetVM, getCurrentFraction(targetVM));

                    return true;
                }
            }
        }

        return false;
    }

    public float getTime() {
        return time;
    }

    /**
     * Returns false and does nothing when the time is unchanged; otherwise repaints and
     * re-evaluates the transform controls, since selected members may now be at a non-zero
     * fraction.
     */
    public boolean setTime(final float time) {
        if (this.time == time)
            return false;

        this.time = time;
        vcp.repaint();

        updateTransformControls();

        return true;
    }

    /**
     * Returns 0 for a null member, a member without object-animation support and a disabled
     * sequence, so all of these count as not animating in updateTransformControls and paint;
     * otherwise the shared time is converted by the member's own sequence.
     */
    public float getCurrentFraction(final VisualMember m) {
        if (m == null)
            return 0.f;
        if (!m.isObjectAnimationSupported())
            return 0.f;

        final ObjectAnimationSequence seq = m.getObjectAnimationSequence();
        if (!seq.isEnabled()) {
            return 0.f;
        }

        return seq.convertToFraction(time, false);
    }

    /**
     * Handle an event if possible. If it handled the event, return true to
     * consume it, false otherwise.
     */
    public boolean processEvent(final AWTEvent e, final VisualMember m,
            final Point2D p, final AffineTransform screenTransform,
            final AffineTransform abstractTransform) {
        // The press time becomes the key for every shape edit until the next press, covering
        // handle drags, custom-path recording and reshaping alike.
        if (e instanceof MouseEvent
                && ((MouseEvent) e).getID() == MouseEvent.MOUSE_PRESSED)
            mouseEventKey = new Long(((MouseEvent) e).getWhen());

        // Handles get the first chance only while active, so an inactive control never lets a
        // handle drag begin.
        if (isActive()) {
            if (pathHandles.processEvent(e, m, p, screenTransform,
                    abstractTransform))
                return true;
        }

        if (e instanceof MouseEvent
                && processMouseEvent((MouseEvent) e, m, p, screenTransform,
                        abstractTransform)) {
            return true;
        }

        if (e instanceof KeyEvent && processKeyEvent((KeyEvent) e, m,
                screenTransform, abstractTransform)) {
            return true;
        }

        return false;
    }

    /**
     * Escape leaves either special mode and consumes the key; leaving trigger selection also
     * clears the targets' trigger. In default mode, or for any other key, the event is not
     * consumed.
     */
    protected boolean processKeyEvent(final KeyEvent e, final VisualMember m,
            final AffineTransform screenTransform,
            final AffineTransform abstractTransform) {

        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            if (mode == MODE_CHOOSE_TRIGGER) {
                setTrigger(null);
                setMode(MODE_DEFAULT);

                return true;
            } else if (mode == MODE_CREATE_CUSTOM_PATH) {
                setMode(MODE_DEFAULT);

                return true;
            }
        }

        return false;
    }

    /**
     * Offset from the press point to the member's centre, added to every recorded point so the
     * recorded path traces the centre rather than the pointer.
     */
    private double clickOffsetX = 0;

    private double clickOffsetY = 0;

    /**
     * Non-null only between a custom-path press and its release; paint draws its shape as the live
     * path.
     */
    private SimpleVectorizer vectorizer = null;

    /**
     * Press location; drag offsets are measured from here.
     */
    private Point2D clickLoc;

    /**
     * Turns recorded points into a path by writing the shape in MiscAWT's text form, removing
     * every "z" character and trimming, then parsing the text back into a shape.
     */
    protected Shape getShape(final Vectorizer v) {
        final Shape shape = v.getShape();

        String s = MiscAWT.toString(shape);

        s = s.replace("z", "");
        s = s.trim();

        return MiscAWT.inputShape(s);
    }

    /**
     * Sets or clears the "trigger" property by component ID through the properties editor, then
     * returns to default mode; with no targets nothing happens, not even the mode change.
     */
    protected void setTrigger(final VisualComponent trigger) {
        if (targetVMs.length == 0)
            return;

        if (trigger == null) {
            ObjAnimationPropertiesEditor.setValue(vcp.getDocumentEditor(),
                    "trigger", null, null);
        } else {
            ObjAnimationPropertiesEditor.setValue(vcp.getDocumentEditor(),
                    "trigger", new Long(trigger.getID()), null);
        }

        setMode(MODE_DEFAULT);
    }

    /** coordinates dragging has taken us */
    private double draggingDX = 0;

    /**
     * Both offsets are reset to 0 on a custom-path press and read by getBounds and paint to place
     * the dragged member.
     */
    private double draggingDY = 0;

    /**
     * Hit-tests the canvas children from the last index downward, keeping the first that contains
     * p, then acts on the mode: custom-path mode starts recording on a press over a target with a
     * custom path, trigger mode assigns the trigger, and drags and releases drive an active
     * recording.
     */
    private boolean processMouseEvent(final MouseEvent e,
            final VisualMember m, final Point2D p,
            final AffineTransform screenTransform,
            final AffineTransform abstractTransform) {
        VisualComponent clickedComponent = null;

        if (canvas == null)
            return false;

        for (int idx = canvas.getChildCount() - 1; clickedComponent == null
                && idx >= 0; idx--) {
            final VisualComponent comp = (VisualComponent) canvas
                    .getChildAt(idx);
            if (comp.contains(p)) {
                clickedComponent = comp;
            }
        }

        final int evtType = e.getID();

        switch (evtType) {
        case MouseEvent.MOUSE_PRESSED:
            if (mode == MODE_CREATE_CUSTOM_PATH
                    && clickedComponent instanceof VisualMember
                    && isTargetVM(clickedComponent)
                    && clickedComponent.contains(p)
                    && isCustomPath((VisualMember) clickedComponent)) {
                final Rectangle2D clickBounds = VisualMember
                        .getBoundsWithoutEffects(clickedComponent);

                // Example: bounds x 100 with width 40 and a press at x 110 give clickOffsetX = 100
                // - 110 + 20 = 10, so the first recorded x is 120, the member's horizontal centre.
                clickOffsetX = clickBounds.getX() - p.getX()
                        + clickedComponent.getWidth() / 2;
                clickOffsetY = clickBounds.getY() - p.getY()
                        + clickedComponent.getHeight() / 2;

                setDragCreatingCustomPath((VisualMember) clickedComponent);

                vectorizer = new SimpleVectorizer();
                vectorizer.addPoint((float) ((float) p.getX() + clickOffsetX),
                        (float) ((float) p.getY() + clickOffsetY));

                // Zero offsets mean the first repaint shows the dragged copy at the member's
                // resting place.
                draggingDY = draggingDX = 0;

                clickLoc = new Point2D.Double(p.getX(), p.getY());

                return true;
            } else if (mode == MODE_CREATE_CUSTOM_PATH) {
                setMode(MODE_DEFAULT);
                return false;
            }

            // In trigger mode a press over any canvas child makes it the trigger, a press on empty
            // canvas clears the trigger, and the event is consumed either way.
            if (mode == MODE_CHOOSE_TRIGGER) {

                if (clickedComponent != null && clickedComponent.contains(p)) {
                    setTrigger(clickedComponent);
                } else {
                    setTrigger(null);
                }

                return true;
            }
        // A press that starts neither a recording nor a trigger choice continues into this case
        // and the next, where both tests fail while no recording is active.
        case MouseEvent.MOUSE_DRAGGED:
            if (isDragCreatingCustomPath()) {
                // Offsets are measured from the press point, not from the previous drag event, so
                // each repaint shows the member at the full distance moved.
                draggingDX = p.getX() - clickLoc.getX();
                draggingDY = p.getY() - clickLoc.getY();

                if (isDragCreatingCustomPath()) {
                    vectorizer.addPoint(
                            (float) (p.getX() + clickOffsetX),
                            (float) (p.getY() + clickOffsetY));
                }

                vcp.repaint();

                return true;
            }
        case MouseEvent.MOUSE_RELEASED:
            if (isDragCreatingCustomPath()) {
                // More than four recorded points are needed to store a path; a shorter recording
                // shows a warning and stays in custom-path mode. Either way the recording state is
                // cleared.
                if (vectorizer.size() > 4) {
                    final Shape shape = getShape(vectorizer);
                    setShape(defineCustomPathTarget, shape, mouseEventKey);
                    setMode(MODE_DEFAULT);
                } else {
                    MessageDialog.showWarningDialog(vcp.getApplicationFrame(),
                            Strings.Get("createCustomPath.warning"), null);
                }

                vectorizer = null;
                setDragCreatingCustomPath(null);
                vcp.repaint();

                return true;
            } else if (mode == MODE_CHOOSE_TRIGGER) {
                setMode(MODE_DEFAULT);
            }
        }

        return false;
    }

    /**
     * Are the visual reps of the path active or not? If not, no path will be
     * shown and visual rep cannot be edited.
     *
     * @return true if active, false otherwise.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Writes the new path as the member's "shape" property through the properties editor, tagged
     * with eventKey; with no targets it does nothing.
     */
    protected void setShape(final VisualMember member, final Shape newPath,
            final Object eventKey) {

        if (targetVMs.length == 0)
            return;

        ObjAnimationPropertiesEditor.setValue(vcp.getDocumentEditor(), member,
                "shape", newPath, eventKey);
    }

    /**
     * Returns null only for a null member; otherwise the sequence's stored path.
     */
    protected Shape getShape(final VisualMember member) {
        if (member == null)
            return null;

        return member.getObjectAnimationSequence().getPath();
    }

    /**
     * The type key returned here selects the handle layout: line and spiral paths get one handle,
     * arc and rectangle paths two, oval paths three, and custom paths none.
     */
    protected String getPathType(final VisualMember member) {
        if (member == null)
            return null;

        return member.getObjectAnimationSequence().getPathType();
    }

    /**
     * Each type test compares the key with a fixed string; a null member gives a null key, so
     * every test is false for it.
     */
    protected boolean isSpiral(final VisualMember member) {
        return "objAnimProps.path.spiral".equals(getPathType(member));
    }

    /**
     * Disabled sequences are skipped by every handle walk, so they take up no handle indices.
     */
    protected boolean isPathEnabled(final VisualMember member) {
        if (member == null)
            return false;

        return member.getObjectAnimationSequence().isEnabled();
    }

    protected boolean isArcPath(final VisualMember member) {
        return "objAnimProps.path.arc".equals(getPathType(member));
    }

    protected boolean isCustomPath(final VisualMember member) {
        return "objAnimProps.path.custom".equals(getPathType(member));
    }

    protected boolean isLinePath(final VisualMember member) {
        return "objAnimProps.path.line".equals(getPathType(member));
    }

    protected boolean isOvalPath(final VisualMember member) {
        return "objAnimProps.path.oval".equals(getPathType(member));
    }

    protected boolean isRectanglePath(final VisualMember member) {
        return "objAnimProps.path.rectangle".equals(getPathType(member));
    }

    /**
     * Set the <b>active </b> property. True means handles are active/visible.
     * False means they are not.
     *
     * @param b
     *            the new value for the <b>active </b> property.
     */
    public void setActive(final boolean b) {
        // Rebuilding targets and repainting show or hide the outlines and handles at once;
        // listeners are told only about real changes.
        if (active == b)
            return;

        active = b;
        updateTargetVMs();
        vcp.repaint();

        fireChangeListeners();
    }

    /**
     * Returns the current mode, which is of the MODE_* variety.
     *
     * @see #MODE_DEFAULT
     * @see #MODE_CHOOSE_TRIGGER
     * @see #MODE_CREATE_CUSTOM_PATH
     *
     * @return one of the MODE_* variables defined in this class.
     */
    public int getMode() {
        return mode;
    }

    /**
     * Set the <b>mode </b> property.
     *
     * @param mode
     *            the new value for the <b>mode </b> property.
     */
    public boolean setMode(final int mode) {
        // Returns false without notifying when the mode is unchanged; an unknown value throws
        // before any state changes.
        if (this.mode == mode)
            return false;

        if (mode != MODE_DEFAULT && mode != MODE_CREATE_CUSTOM_PATH
                && mode != MODE_CHOOSE_TRIGGER) {
            throw new IllegalArgumentException("unrecognized mode");
        }

        this.mode = mode;

        fireChangeListeners();

        return true;
    }

    /**
     * Adds an object to the list of ChangeListeners.
     *
     * @param l
     *            the listener to be added.
     */
    public void addChangeListener(final ChangeListener l) {
        // Duplicates are ignored, so a listener is notified once per change however often it is
        // added.
        if (changeListeners.contains(l))
            return;

        changeListeners.add(l);
    }

    /**
     * Removes an object from the list of listeners.
     *
     * @param l
     *            the listener to removed
     */
    public void removeChangeListener(final ChangeListener l) {
        changeListeners.remove(l);
    }

    /**
     * Sends an event to all ChangeListeners
     * <p>
     */
    protected void fireChangeListeners() {
        // A fresh ChangeEvent is made for each listener, and an exception from one listener is
        // printed so the remaining listeners are still notified.
        for (int idx = 0; idx < changeListeners.size(); idx++) {
            final ChangeListener l = (ChangeListener) changeListeners.get(idx);
            try {
                l.stateChanged(new ChangeEvent(this));
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handle layer for the targets' paths. Handle indices are numbered across the enabled targets
     * in array order, each path type taking a fixed block: line and spiral 1, arc and rectangle 2,
     * oval 3. Example: targets [line, oval, arc] give index 0 to the line, 1 to 3 to the oval's
     * local 0 to 2, and 4 and 5 to the arc's local 0 and 1. getHandleCount, getHandleAnchor,
     * defineHandle, getTargetVMIndexForHandleIndex and setHandleAnchor each walk the targets this
     * way and must stay in step.
     */
    class VisualPathHandles extends VisualHandleControls {

        /**
         * How far control-point handles sit from their end point, as a fraction of the true
         * distance: getLastPoint multiplies by it and setLastPoint divides by it. Read once per
         * instance from roaming preferences, default 0.5.
         */
        float scaleFactor = PreferenceManager.roaming.getFloat(
                "controlPointScaleFactor", .5f);

        public VisualPathHandles(final VisualCanvasPanel vcp) {
            super(vcp);
        }

        /**
         * Builds the outline of the given handle at its anchor: an arrow for line, spiral,
         * rectangle and oval handles and a circle for the arc's control-point handle. The index is
         * reduced by each earlier target's block until it falls inside one.
         */
        @Override
        protected void defineHandle(int index, final GeneralPath path) {
            for (int idx = 0; idx < targetVMs.length; idx++) {
                if (!isPathEnabled(targetVMs[idx]))
                    continue;

                if (isLinePath(targetVMs[idx])) {
                    if (index > 0) {
                        index--;
                    } else {
                        // p1 is the path's end point shifted by the centre offset and p2 the raw
                        // first point; adding π to the angle from p1 to p2 points the arrow in the
                        // direction from p2 towards p1.
                        final Point2D p1 = getLastPoint(targetVMs[idx], false);

                        final Point2D p2 = getStartingPoint(
                                getShape(targetVMs[idx]), null);

                        if (p1 == null)
                            throw new NullPointerException("shape = \""
                                    + MiscAWT.toString(getShape(targetVMs[idx]))
                                    + "\"");
                        if (p2 == null)
                            throw new NullPointerException("shape = \""
                                    + MiscAWT.toString(getShape(targetVMs[idx]))
                                    + "\"");

                        defineArrowFromBase(p1,
                                Math.atan2(p2.getY() - p1.getY(), p2.getX()
                                        - p1.getX())
                                        + Math.PI, path);
                    }
                } else if (isArcPath(targetVMs[idx])
                        || isSpiral(targetVMs[idx])) {
                    // Spirals own one index and arcs two, so a spiral is skipped for any index
                    // above 0 and an arc for any above 1. For an arc, index 0 is an arrow at the
                    // end point facing away from the scaled control point and index 1 a circle on
                    // that control point; a spiral only reaches index 0.
                    if (index > 1 || (index > 0 && isSpiral(targetVMs[idx]))) {
                        index -= isSpiral(targetVMs[idx]) ? 1 : 2;
                    } else {
                        final Point2D p1 = getLastPoint(targetVMs[idx], false);
                        final Point2D p2 = getLastPoint(targetVMs[idx], true);

                        if (index == 0) {
                            defineArrowFromBase(p1,
                                    Math.atan2(p2.getY() - p1.getY(), p2.getX()
                                            - p1.getX())
                                            + Math.PI, path);
                        } else if (index == 1) {
                            defineCircle(p2, path);
                        }
                    }
                } else if (isRectanglePath(targetVMs[idx])) {
                    if (index > 1) {
                        index -= 2;
                    } else {
                        if (index == 0) {
                            final Point2D p1 = getPoint(targetVMs[idx], 1);
                            final Point2D p2 = getPoint(targetVMs[idx], 2);

                            // tween writes the midpoint into p1, so the arrow sits mid-side; the
                            // angle then runs from that midpoint to p2, along the same side. With
                            // corners (60,0) and (60,40), the arrow is centred at (60,20) at angle
                            // π/2.
                            tween(p1, p2, .5, p1);
                            defineArrowFromCenter(p1, Math.atan2(
                                    p2.getY() - p1.getY(), p2.getX() - p1.getX()),
                                    path);
                        } else if (index == 1) {
                            final Point2D p1 = getPoint(targetVMs[idx], 2);
                            final Point2D p2 = getPoint(targetVMs[idx], 3);

                            tween(p1, p2, .5, p1);
                            defineArrowFromCenter(p1, Math.atan2(
                                    p2.getY() - p1.getY(), p2.getX() - p1.getX()),
                                    path);
                        }
                    }
                } else if (isOvalPath(targetVMs[idx])) {
                    if (index > 2) {
                        index -= 3;
                    } else {
                        // All three oval arrows share the angle from the member's centre to anchor
                        // 1; the arrows at anchors 0, 1 and 2 face that angle plus 0, π/2 and π
                        // respectively.
                        Point2D edge = getOvalAnchor(targetVMs[idx], 1);
                        final Rectangle2D bounds = VisualMember
                                .getBoundsWithoutEffects(targetVMs[idx]);
                        final Point2D memberCenter = new Point2D.Double(
                                bounds.getCenterX(), bounds.getCenterY());

                        double angle = Math.atan2(
                                edge.getY() - memberCenter.getY(), edge.getX()
                                        - memberCenter.getX());

                        if (index == 0) {
                            defineArrowFromBase(
                                    getOvalAnchor(targetVMs[idx], 0), angle,
                                    path);
                        } else if (index == 1) {
                            defineArrowFromBase(
                                    getOvalAnchor(targetVMs[idx], 1), angle
                                            + (Math.PI / 2), path);
                        } else if (index == 2) {
                            defineArrowFromBase(
                                    getOvalAnchor(targetVMs[idx], 2), angle
                                            + (Math.PI), path);
                        } else {
                            throw new IllegalArgumentException(
                                    "unsupported index: " + index);
                        }
                    }
                }
            }
        }

        /**
         * Linear interpolation written into dest: f 0 gives p1, 1 gives p2, 0.5 the midpoint. dest
         * may be p1 itself, because both coordinates are evaluated before setLocation runs.
         */
        private void tween(final Point2D p1, final Point2D p2, final double f,
                final Point2D dest) {
            dest.setLocation(p1.getX() * (1 - f) + p2.getX() * f, p1.getY()
                    * (1 - f) + p2.getY() * f);
        }

        @Override
        protected VisualComponent getComponent() {
            return null;
        }

        /**
         * Walks the whole path, remembering the last segment's end point and the control point
         * nearest it; for a straight segment that control is the end point itself. Both are
         * shifted by the offset that puts the first point on the member's centre. With
         * controlPoint true the control point is pulled toward the end by scaleFactor: end (10,0),
         * control (30,0) and factor 0.5 give (20,0).
         */
        protected Point2D getLastPoint(final VisualMember member,
                final boolean controlPoint) {
            final Shape shape = getShape(member);
            if (shape == null)
                return null;

            final PathIterator i = shape.getPathIterator(null);
            double lastX = 0, lastY = 0;
            double lastCX = 0, lastCY = 0, dx = 0, dy = 0;

            while (!i.isDone()) {
                final int type = i.currentSegment(coords);

                if (type == PathIterator.SEG_MOVETO) {
                    final Rectangle2D bounds = member.getBoundsWithoutEffects();
                    final Point2D centerPoint = new Point2D.Double(bounds
                            .getCenterX(), bounds.getCenterY());

                    dx = centerPoint.getX() - coords[0];
                    dy = centerPoint.getY() - coords[1];
                } else if (type == PathIterator.SEG_CUBICTO) {
                    lastX = coords[4];
                    lastY = coords[5];
                    lastCX = coords[2];
                    lastCY = coords[3];
                } else if (type == PathIterator.SEG_QUADTO) {
                    lastX = coords[2];
                    lastY = coords[3];
                    lastCX = coords[0];
                    lastCY = coords[1];
                } else if (type == PathIterator.SEG_LINETO) {
                    lastX = coords[0];
                    lastY = coords[1];
                    lastCX = coords[0];
                    lastCY = coords[1];
                }

                i.next();
            }

            if (controlPoint) {
                final Point2D endPoint = new Point2D.Double(lastX + dx, lastY
                        + dy);
                final Point2D ctrlPoint = new Point2D.Double(lastCX + dx,
                        lastCY + dy);
                scale(endPoint, ctrlPoint, scaleFactor);

                return ctrlPoint;
            } else {
                return new Point2D.Double(lastX + dx, lastY + dy);
            }
        }

        /**
         * Moves other along the ray from anchor to a point factor times as far away; factor 2
         * doubles the distance and 0.5 halves it. The direction is kept by going through the angle
         * and length.
         */
        private void scale(final Point2D anchor, final Point2D other,
                final float factor) {
            final double dx = other.getX() - anchor.getX();
            final double dy = other.getY() - anchor.getY();

            final double angle = Math.atan2(dy, dx);
            final double distance = Math.sqrt(dy * dy + dx * dx);

            other.setLocation(anchor.getX() + distance * factor
                    * Math.cos(angle), anchor.getY() + distance * factor
                    * Math.sin(angle));
        }

        /**
         * Returns the end point of segment number index, counting every segment including the
         * initial MOVETO, shifted so the first point sits on the member's centre. For rectangle
         * paths built by setRectangle, indices 0 to 3 are the corners in Rectangle2D's iteration
         * order: origin, (w,0), (w,h), (0,h). Close segments are counted but never returned, and
         * an index past the last segment throws IllegalArgumentException.
         */
        protected Point2D getPoint(final VisualMember member, final int index) {
            final Shape shape = getShape(member);
            if (shape == null)
                return null;

            final Rectangle2D bounds = member.getBoundsWithoutEffects();
            final Point2D memberCenter = new Point2D.Double(
                    bounds.getCenterX(), bounds.getCenterY());

            double dx = 0, dy = 0;

            final PathIterator i = shape.getPathIterator(null);
            int ctr = 0;

            while (!i.isDone()) {
                final int type = i.currentSegment(coords);

                if (type == PathIterator.SEG_MOVETO) {
                    dx = memberCenter.getX() - coords[0];
                    dy = memberCenter.getY() - coords[1];
                }

                final boolean isPoint = type == PathIterator.SEG_MOVETO
                        || type == PathIterator.SEG_LINETO;

                if (isPoint) {
                    // adjust the point to be offset from our new center...
                    if (ctr == index)
                        return new Point2D.Double(coords[0] + dx, coords[1] + dy);
                } else if (type == PathIterator.SEG_CUBICTO) {
                    if (ctr == index)
                        return new Point2D.Double(coords[4] + dx, coords[5] + dy);
                } else if (type == PathIterator.SEG_QUADTO) {
                    if (ctr == index)
                        return new Point2D.Double(coords[2] + dx, coords[3] + dy);
                }

                i.next();

                ctr++;
            }

            throw new IllegalArgumentException("no point index " + index);
        }

        /**
         * Handle 0 is the midpoint of corners 1 and 2, the side at distance w from the origin; any
         * other index gives the midpoint of corners 2 and 3, the side at distance h. These are the
         * same points defineHandle puts arrows on.
         */
        protected Point2D getRectangleAnchor(final VisualMember member,
                final int handleIndex) {
            if (handleIndex == 0) {
                final Point2D p1 = getPoint(member, 1);
                final Point2D p2 = getPoint(member, 2);
                tween(p1, p2, .5, p1);
                return p1;
            } else {
                final Point2D p1 = getPoint(member, 2);
                final Point2D p2 = getPoint(member, 3);

                tween(p1, p2, .5, p1);
                return p1;
            }
        }

        /**
         * Counts only line, quad and cubic segments, skipping the MOVETO and any close, and
         * returns the end point of drawing segment handleIndex with the centre offset applied, so
         * handles 0, 1 and 2 are the ends of the first three drawing segments. A higher index
         * throws IllegalArgumentException.
         */
        protected Point2D getOvalAnchor(final VisualMember member,
                final int handleIndex) {
            final Shape shape = getShape(member);
            if (shape == null)
                return null;

            final PathIterator i = shape.getPathIterator(null);
            final Rectangle2D bounds = member.getBoundsWithoutEffects();
            final Point2D memberCenter = new Point2D.Double(
                    bounds.getCenterX(), bounds.getCenterY());

            double dx = 0, dy = 0;
            int ctr = 0;

            while (!i.isDone()) {
                final int type = i.currentSegment(coords);

                if (type == PathIterator.SEG_MOVETO) {
                    dx = memberCenter.getX() - coords[0];
                    dy = memberCenter.getY() - coords[1];
                } else if (type == PathIterator.SEG_CUBICTO) {
                    if (ctr == handleIndex)
                        return new Point2D.Double(coords[4] + dx, coords[5] + dy);
                    ctr++;
                } else if (type == PathIterator.SEG_QUADTO) {
                    if (ctr == handleIndex)
                        return new Point2D.Double(coords[2] + dx, coords[3] + dy);
                    ctr++;
                } else if (type == PathIterator.SEG_LINETO) {
                    if (ctr == handleIndex)
                        return new Point2D.Double(coords[0] + dx, coords[1] + dy);
                    ctr++;
                }

                i.next();
            }

            throw new IllegalArgumentException("Unidentified handle index: "
                    + handleIndex);
        }

        /**
         * Scratch buffer for currentSegment, shared by all the path walks in this class; six
         * floats fit the largest segment, a cubic.
         */
        private final float[] coords = new float[6];

        /**
         * Press location relative to the member's centre, set on single presses that map to a
         * target and read by isAcrossTheLine.
         */
        Point mousePressedPoint;

        /**
         * Given a handle index, return the anchor point for the handle. This
         * will be used to calculate bounds and to indicate where the handles
         * are drawn for clicking and click dragging the handle.
         *
         * @param handleIndex
         *            the index of the handle to calc the anchor for.
         * @return a Point2D giving the location of where the handle should be
         *         located.
         */
        protected Point2D getHandleAnchor(int handleIndex) {
            // Maps a flat handle index to its anchor using the same blocks as getHandleCount:
            // spirals and lines use the end point, ovals getOvalAnchor, rectangles
            // getRectangleAnchor, and arcs the end point for local 0 or the scaled control point
            // for local 1. An index beyond every block throws IllegalArgumentException.
            final int originalIndex = handleIndex;

            for (int idx = 0; idx < targetVMs.length; idx++) {
                if (!isPathEnabled(targetVMs[idx]))
                    continue;

                if (isSpiral(targetVMs[idx]) || isLinePath(targetVMs[idx])) {

                    if (handleIndex <= 0) {
                        return getLastPoint(targetVMs[idx], false);
                    }

                    handleIndex--;
                } else if (isOvalPath(targetVMs[idx])) {
                    if (handleIndex <= 2) {
                        return getOvalAnchor(targetVMs[idx], handleIndex);
                    }

                    handleIndex -= 3;
                } else if (isRectanglePath(targetVMs[idx])) {
                    if (handleIndex <= 1) {
                        return getRectangleAnchor(targetVMs[idx], handleIndex);
                    }

                    handleIndex -= 2;
                } else if (isArcPath(targetVMs[idx])) {
                    if (handleIndex <= 1) {
                        if (handleIndex == 0) {
                            return getLastPoint(targetVMs[idx], false);
                        } else {
                            return getLastPoint(targetVMs[idx], true);
                        }
                    }

                    handleIndex -= 2;
                }
            } // end for all targetVMs handles

            throw new IllegalArgumentException(
                    "Unrecognized handle index " + originalIndex);
        }

        /**
         * Return the Color used for a handle border.
         *
         * @return a java.awt.Color to use for drawing a square border for the
         *         given handle index.
         */
        protected Color getHandleBorder(final int handleIndex) {
            // handleIndex is not used by this class.
            return Color.red;
        }

        /**
         * Return the number of handles supported by this class.
         *
         * @return an int giving the number of handles supported.
         */
        protected int getHandleCount() {
            // spiral and line paths have 1 handle, arc and rectangle paths 2,
            // oval paths 3

            int sum = 0;
            // Disabled paths and custom paths add nothing, so a set of targets holding only custom
            // paths has no handles.
            for (int idx = 0; idx < targetVMs.length; idx++) {
                if (!isPathEnabled(targetVMs[idx]))
                    continue;

                if (isSpiral(targetVMs[idx]) || isLinePath(targetVMs[idx])) {
                    sum++;
                }

                if (isOvalPath(targetVMs[idx]))
                    sum += 3;
                if (isArcPath(targetVMs[idx]) || isRectanglePath(targetVMs[idx]))
                    sum += 2;
            }

            return sum;
        }

        /**
         * Return the Color used for a handle fill color.
         *
         * @return a java.awt.Color to use for filling a square for the given
         *         handle index.
         */
        protected Color getHandleFill(final int handleIndex) {
            // The selected state takes precedence over the indicated one; each darker() call
            // deepens the red one step further.
            if (handleIndex == getSelectedHandle()) {
                return Color.red.darker().darker();
            } else if (handleIndex == getIndicatedHandle()) {
                return Color.red.darker();
            } else {
                return Color.red;
            }
        }

        /**
         * Rebuilds the path segment by segment in member-centred coordinates, copying every
         * segment but the last and replacing the last according to the handle moved. With
         * controlPoint false the final end point moves to (x, y), any control point keeping its
         * offset from it; with controlPoint true the end point stays and (x, y) sets the control
         * point nearest it, turning the segment into a cubic. Shift snaps the moved point to one
         * of eight directions, and the result is stored with the current press key.
         */
        protected boolean setLastPoint(final VisualMember member, float x,
                float y, final boolean controlPoint,
                final boolean shiftModifier) {
            final PathIterator i = getShape(member).getPathIterator(null);
            final GeneralPath newPath = new GeneralPath(i.getWindingRule());
            float dx = 0, dy = 0;
            float lastX = 0, lastY = 0;

            Point2D centerPoint = null;

            while (!i.isDone()) {
                final int type = i.currentSegment(coords);

                if (type == PathIterator.SEG_MOVETO) {
                    final Rectangle2D bounds = member.getBoundsWithoutEffects();
                    centerPoint = new Point2D.Double(bounds.getCenterX(),
                            bounds.getCenterY());
                    dx = (float) (centerPoint.getX() - coords[0]);
                    dy = (float) (centerPoint.getY() - coords[1]);
                }

                // Advancing before choosing the branch is what reveals whether this segment is the
                // last one.
                i.next();

                // Shifted by dx and dy, the first point lands on the member's centre while every
                // copied segment keeps its shape.
                if (!i.isDone()) {
                    if (type == PathIterator.SEG_LINETO) {
                        newPath.lineTo(coords[0] + dx, coords[1] + dy);
                    } else if (type == PathIterator.SEG_QUADTO) {
                        newPath.quadTo(coords[0] + dx, coords[1] + dy,
                                coords[2] + dx, coords[3] + dy);
                    } else if (type == PathIterator.SEG_CUBICTO) {
                        newPath.curveTo(coords[0] + dx, coords[1] + dy,
                                coords[2] + dx, coords[3] + dy, coords[4] + dx,
                                coords[5] + dy);
                    } else if (type == PathIterator.SEG_MOVETO) {
                        newPath.moveTo(coords[0] + dx, coords[1] + dy);
                    }
                } else {
                    if (type == PathIterator.SEG_MOVETO) {
                        newPath.moveTo(x + dx, y + dy);
                    }

                    if (controlPoint) {
                        final Point2D ctrlPoint = new Point2D.Double(x + dx, y
                                + dy);
                        final Point2D endPoint = new Point2D.Double();

                        if (type == PathIterator.SEG_LINETO) {
                            endPoint.setLocation(coords[0] + dx, coords[1] + dy);
                        } else if (type == PathIterator.SEG_QUADTO) {
                            endPoint.setLocation(coords[2] + dx, coords[3] + dy);
                        } else if (type == PathIterator.SEG_CUBICTO) {
                            endPoint.setLocation(coords[4] + dx, coords[5] + dy);
                        } else {
                            throw new RuntimeException(
                                    "unexpected condition");
                        }

                        // Undoes the pull applied by getLastPoint: with factor 0.5, a handle 15
                        // units from the end point becomes a control point 30 units away.
                        scale(endPoint, ctrlPoint, 1f / scaleFactor);

                        x = (float) ctrlPoint.getX() - dx / scaleFactor;
                        y = (float) ctrlPoint.getY() - dy / scaleFactor;

                        if (shiftModifier) {
                            final int partitions = 8;
                            final Point2D shiftPoint = new Point2D.Double();

                            if (type == PathIterator.SEG_LINETO) {
                                shiftPoint.setLocation(coords[0] + dx, coords[1]
                                        + dy);
                            } else if (type == PathIterator.SEG_QUADTO) {
                                shiftPoint.setLocation(coords[2] + dx, coords[3]
                                        + dy);
                            } else if (type == PathIterator.SEG_CUBICTO) {
                                shiftPoint.setLocation(coords[4] + dx, coords[5]
                                        + dy);
                            }

                            // Snaps the control point around the end point. Adding 2π keeps the
                            // angle positive and adding half a sector (π/8) makes truncation round
                            // to the nearest of eight 45° directions. Example: 0.5 rad becomes 0.5
                            // + 6.283 + 0.393 = 7.176; times 8/2π that is 9.14, sector 9, giving
                            // 9π/4, which is 45°. The radius is kept.
                            final double radius = shiftPoint.distance(x, y);
                            double angle = Math.atan2(y - shiftPoint.getY(), x
                                    - shiftPoint.getX())
                                    + (Math.PI * 2)
                                    + (Math.PI * 2) / (2 * partitions);

                            final int sector = (int) (angle * partitions / (Math.PI * 2));
                            angle = (((double) sector / (double) partitions) * (Math.PI * 2));

                            x = (float) (radius * Math.cos(angle) + shiftPoint
                                    .getX());
                            y = (float) (radius * Math.sin(angle) + shiftPoint
                                    .getY());
                        }

                        // A straight last segment becomes a cubic. Its first control point is the
                        // previous end point, shifted by the same dx/dy offset as the other points,
                        // and its second control point is the dragged one.
                        if (type == PathIterator.SEG_LINETO) {
                            newPath.curveTo(
                                    lastX + dx,
                                    lastY + dy,
                                    x,
                                    y, // updated control point
                                    coords[0] + dx, coords[1] + dy);
                        } else if (type == PathIterator.SEG_QUADTO) {
                            newPath.curveTo(coords[0] + dx, coords[1] + dy, x,
                                    y, // updated control point
                                    coords[2] + dx, coords[3] + dy);
                        } else if (type == PathIterator.SEG_CUBICTO) {
                            newPath.curveTo(coords[0] + dx, coords[1] + dy, x,
                                    y, // updated control point
                                    coords[4] + dx, coords[5] + dy);
                        }
                    } else { // different logic for simple path points...

                        // The same eight-way snapping, measured around the member's centre instead
                        // of the end point.
                        if (shiftModifier) {
                            final int partitions = 8;
                            final double radius = centerPoint.distance(x, y);
                            double angle = Math.atan2(
                                    y - centerPoint.getY(), x
                                            - centerPoint.getX())
                                    + (Math.PI * 2)
                                    + (Math.PI * 2) / (2 * partitions);

                            final int sector = (int) (angle * partitions / (Math.PI * 2));
                            angle = (((double) sector / (double) partitions) * (Math.PI * 2));

                            x = (float) (radius * Math.cos(angle) + centerPoint
                                    .getX());
                            y = (float) (radius * Math.sin(angle) + centerPoint
                                    .getY());
                        }

                        if (type == PathIterator.SEG_LINETO) {
                            newPath.lineTo(x, y);
                        } else if (type == PathIterator.SEG_QUADTO) {
                            // make sure new control point is as far from new
                            // destination as
                            // the old control point
                            // was from the old destination...
                            newPath.quadTo(x + coords[0] - coords[2], y
                                    + coords[1] - coords[3], x, y);
                        } else if (type == PathIterator.SEG_CUBICTO) {
                            // The second control point keeps its offset from the moved end point,
                            // while the first control point stays where it was.
                            newPath.curveTo(coords[0] + dx, coords[1] + dy, x
                                    + coords[2] - coords[4], y + coords[3]
                                    - coords[5], x, y);
                        }
                    }
                } // end else

                // End point in the path's own coordinates, used as the first control point when a
                // final straight segment is turned into a cubic.
                if (type == PathIterator.SEG_MOVETO
                        || type == PathIterator.SEG_LINETO) {
                    lastX = coords[0];
                    lastY = coords[1];
                } else if (type == PathIterator.SEG_QUADTO) {
                    lastX = coords[2];
                    lastY = coords[3];
                } else if (type == PathIterator.SEG_CUBICTO) {
                    lastX = coords[4];
                    lastY = coords[5];
                }
            } // end while

            setShape(member, newPath, mouseEventKey);

            return true;
        } // end setLastPoint()

        /**
         * Rebuilds the spiral around the member's centre so its outer end follows (x, y). With
         * shift and an existing Spiral2D the coil count is kept and the gap stretched: 2 coils
         * dragged to 120 units away give a gap of 60. Otherwise the gap is kept (50 when the old
         * shape is not a Spiral2D) and the coil count follows: 125 units with gap 50 gives 2.5
         * coils. The angle adds the fractional coil times 2π to the pointer's direction, so 2.5
         * coils add π.
         */
        protected boolean setSpiral(final VisualMember member, final float x,
                final float y, final boolean shiftModifier) {
            final Rectangle2D rect = member.getBoundsWithoutEffects();
            final Point2D memberCenter = new Point2D.Double(rect.getCenterX(),
                    rect.getCenterY());

            final Shape oldShape = getShape(member);

            if (shiftModifier && oldShape instanceof Spiral2D) {
                final Spiral2D oldSpiral = (Spiral2D) oldShape;
                final double numCoils = oldSpiral.getCoils();
                final double coilGap = memberCenter.distance(x, y) / numCoils;
                final double angle = (numCoils % 1) * 2 * Math.PI
                        + Math.atan2(
                                y - memberCenter.getY(), x - memberCenter.getX());
                setShape(member, new Spiral2D(memberCenter.getX(), memberCenter
                        .getY(), coilGap, numCoils, angle, false, true), mouseEventKey);
                return true;
            } else {

                double coilGap = 50;

                if (oldShape instanceof Spiral2D) {
                    coilGap = ((Spiral2D) oldShape).getCoilGap();
                }

                final double radius = Point2D.distance(x, y, memberCenter
                        .getX(), memberCenter.getY());
                final double coils = radius / coilGap;

                final double angle = (coils % 1) * 2 * Math.PI
                        + Math.atan2(
                                y - memberCenter.getY(), x - memberCenter.getX());

                setShape(member, new Spiral2D(memberCenter.getX(), memberCenter
                        .getY(), coilGap, coils, angle, false, true), mouseEventKey);
            }

            return true;
        }

        /**
         * Rebuilds the rectangle path with its origin at the member's centre and a width, height
         * and rotation chosen so that the dragged handle lands on (x, y). Handle 0 sits at (w,
         * h/2) in the rectangle's own frame and handle 1 at (w/2, h). Returns false, which cancels
         * the drag, when no angle can be computed.
         */
        protected boolean setRectangle(final VisualMember member,
                final int handleIndex, float x, float y,
                final boolean shiftModifier) {
            final Point2D p0 = getPoint(member, 0);
            double height, width, angle;

            if (handleIndex == 0) {
                final Point2D p1 = getPoint(member, 1);
                final Point2D p2 = getPoint(member, 2);

                // Height is kept and width is solved from the distance r to the pointer: w =
                // sqrt(r² - h²/4). Example: h 40 and the pointer at (30,20) from the origin give r
                // 36.06 and w 30; atan2(20,30) and asin(20/36.06) are both 0.588, so the angle is
                // 0.
                height = p2.distance(p1);

                double hypotenuse = p0.distance(x, y);

                width = Math.sqrt(hypotenuse * hypotenuse - (height * height)
                        / 4d);

                // When the pointer is closer than h/2 the square root is of a negative number; the
                // width drops to 0 and the angle falls back to the pointer's direction minus π/2.
                if (Double.isNaN(width))
                    width = 0;

                angle = Math.atan2(y - p0.getY(), x - p0.getX())
                        - Math.asin((height / 2) / hypotenuse);

                if (Double.isNaN(angle))
                    angle = Math.atan2(y - p0.getY(), x - p0.getX())
                            - Math.PI / 2;

                if (Double.isNaN(angle))
                    return false;
            } else {
                final Point2D p2 = getPoint(member, 2);
                final Point2D p3 = getPoint(member, 3);

                // Width is kept and height is solved from h = sqrt(r² - w²/4). Example: w 60 and
                // the pointer at (30,40) give r 50 and h 40; atan2(40,30) and acos(30/50) are both
                // 0.927, so the angle is 0.
                width = p2.distance(p3);

                double hypotenuse = p0.distance(x, y);

                height = Math.sqrt(hypotenuse * hypotenuse - (width * width)
                        / 4d);

                if (Double.isNaN(height))
                    height = 0;

                angle = Math.atan2(y - p0.getY(), x - p0.getX())
                        - Math.acos((width / 2) / hypotenuse);

                if (Double.isNaN(angle))
                    angle = Math.atan2(y - p0.getY(), x - p0.getX());

                if (Double.isNaN(angle))
                    return false;
            }

            // The rectangle starts at (0,0) and is rotated about that corner; the readers shift it
            // so the corner sits on the member's centre.
            final GeneralPath path = new GeneralPath();
            path.append(new Rectangle2D.Double(0, 0, width, height), false);
            path.transform(AffineTransform.getRotateInstance(angle));

            setShape(member, path, mouseEventKey);

            return true;
        }

        /**
         * Rebuilds the ellipse path. Handle 1 sets width and direction: the width becomes the
         * centre-to-pointer distance and the angle its direction, with the height kept as the
         * distance between anchors 0 and 2; shift snaps this handle to eight directions. Handles 0
         * and 2 keep width and angle from anchor 1 and set the height to twice the pointer's
         * distance from that axis, or to the width under shift. Sizes below 1 are raised to 1.
         */
        protected boolean setOval(final VisualMember member,
                final int handleIndex, float x, float y,
                final boolean shiftModifier) {
            final Rectangle2D rect = member.getBoundsWithoutEffects();
            final Point2D memberCenter = new Point2D.Double(rect.getCenterX(),
                    rect.getCenterY());
            final Shape oldPath = getShape(member);

            double height, width, angle;

            if (handleIndex == 1) {
                if (shiftModifier) {
                    final int partitions = 8;
                    final double radius = memberCenter.distance(x, y);
                    double theta = Math.atan2(
                            y - memberCenter.getY(), x - memberCenter.getX())
                            + (Math.PI * 2)
                            + (Math.PI * 2) / (2 * partitions);

                    final int sector = (int) (theta * partitions / (Math.PI * 2));
                    theta = (((double) sector / (double) partitions) * (Math.PI * 2));

                    x = (float) (radius * Math.cos(theta) + memberCenter
                            .getX());
                    y = (float) (radius * Math.sin(theta) + memberCenter
                            .getY());
                }

                final Point2D side1 = getOvalAnchor(member, 0);
                final Point2D side2 = getOvalAnchor(member, 2);

                height = side1.distance(side2);

                final Point2D edge = new Point2D.Double(x, y);

                angle = Math.atan2(edge.getY() - memberCenter.getY(), edge
                        .getX()
                        - memberCenter.getX());

                width = edge.distance(memberCenter);
            } else {
                final Point2D edge = getOvalAnchor(member, 1);
                angle = Math.atan2(edge.getY() - memberCenter.getY(), edge
                        .getX()
                        - memberCenter.getX());
                width = edge.distance(memberCenter);

                if (shiftModifier) {
                    height = width;
                } else {
                    // Rotating the pointer back by -angle around the centre makes the axis
                    // horizontal, so the y offset is the half-height. Example: angle 90° and a
                    // pointer 30 to the right of the centre unrotate to 30 above it, giving height
                    // 60.
                    final AffineTransform unrotate = AffineTransform
                            .getRotateInstance(-angle, memberCenter.getX(),
                                    memberCenter.getY());

                    final Point2D p = new Point2D.Double(x, y);
                    unrotate.transform(p, p);

                    height = Math.abs(p.getY() - memberCenter.getY()) * 2;
                }
            }

            if (height < 1)
                height = 1;
            if (width < 1)
                width = 1;

            final Ellipse2D ellipse = new Ellipse2D.Double(0, 0, width, height);

            // The ellipse is rotated by angle + π about (0, h/2), the middle of the left side of
            // its bounding box.
            final AffineTransform transform = new AffineTransform();
            transform.translate(0, height / 2);
            transform.rotate(angle + Math.PI);
            transform.translate(0, -(height / 2));

            Shape newPath = transform.createTransformedShape(ellipse);

            // The new path is reversed when its winding differs from the old one, so reshaping an
            // oval keeps its direction of travel.
            if (ShapeUtils.isClockwise(oldPath) != ShapeUtils
                    .isClockwise(newPath)) {
                newPath = ShapeUtils.reverse(newPath, null);
            }

            setShape(member, newPath, mouseEventKey);

            return true;
        } // end setOval

        /**
         * Set on each single press that maps to a target, from the winding of that target's
         * current path.
         */
        boolean clockwiseFlag = false;

        /**
         * Cleared on each single press that maps to a target; pathShouldReverse inverts its answer
         * while this is true.
         */
        boolean reversedFlag = false;

        /**
         * Compares which side of the line from hingePoint to sideHandlePoint the press point and
         * the current point lie on, using Line2D.relativeCCW, and returns true when they differ;
         * it also prints every input and the result to standard output. mousePressedPoint must
         * have been set by a press first.
         */
        private boolean isAcrossTheLine(final Point2D hingePoint,
                final Point2D sideHandlePoint, final Point2D currentHandlePoint) {
            final int relBefore = Line2D.relativeCCW(hingePoint.getX(),
                    hingePoint.getY(), sideHandlePoint.getX(), sideHandlePoint
                            .getY(), mousePressedPoint.x, mousePressedPoint.y);
            final int relAfter = Line2D.relativeCCW(hingePoint.getX(),
                    hingePoint.getY(), sideHandlePoint.getX(), sideHandlePoint
                            .getY(), currentHandlePoint.getX(),
                    currentHandlePoint.getY());

            System.out.println("In VisualPathHandles.isArossTheLine(): ");
            System.out.print("hingePoint = (" + hingePoint.getX());
            System.out.print(", " + hingePoint.getY() + ") -- ");
            System.out.print("sideHandlePoint = (" + sideHandlePoint.getX());
            System.out.println(", " + sideHandlePoint.getY() + ")");
            System.out.print("mousePressedPoint = (" + mousePressedPoint.x);
            System.out.print(", " + mousePressedPoint.y + ") -- ");
            System.out
                    .print("currentHandlePoint = (" + currentHandlePoint.getX());
            System.out.println(", " + currentHandlePoint.getY() + ")");
            System.out.print("a = " + relBefore + ", b = " + relAfter);

            if (relBefore != relAfter) {
                System.out.println("; (a != b) is true");
            } else {
                System.out.println("; (a != b) is false");
            }

            System.out.println("");

            return relBefore != relAfter;
        }

        /**
         * Returns the crossing test inverted while reversedFlag is set: crossed and not reversed
         * gives true, not crossed and reversed gives true, and the other two cases give false.
         */
        private boolean pathShouldReverse(final Point2D hingePoint,
                final Point2D sideHandlePoint, final Point2D currentHandlePoint) {
            boolean shouldReverse = false;

            if (isAcrossTheLine(hingePoint, sideHandlePoint, currentHandlePoint)) {
                if (reversedFlag) {
                    shouldReverse = false;
                } else {
                    shouldReverse = true;
                }
            } else {
                if (reversedFlag) {
                    shouldReverse = true;
                } else {
                    shouldReverse = false;
                }
            }

            return shouldReverse;
        }

        /**
         * Maps a flat handle index to the position of its owner in targetVMs, using the same
         * blocks as getHandleCount, or -1 when the index lies beyond all of them. Example: targets
         * [line, oval] map 0 to 0, 1 to 3 to 1, and 4 to -1.
         */
        protected int getTargetVMIndexForHandleIndex(int handleIndex) {
            final int originalIndex = handleIndex;

            int idx;

            for (idx = 0; idx < targetVMs.length; idx++) {
                if (!isPathEnabled(targetVMs[idx])) {
                    continue;
                }

                if (isLinePath(targetVMs[idx])) {
                    if (handleIndex == 0) {
                        return idx;
                    }

                    handleIndex--;
                } else if (isArcPath(targetVMs[idx])) {
                    if (handleIndex <= 1) {
                        return idx;
                    }

                    handleIndex -= 2;
                } else if (isSpiral(targetVMs[idx])) {
                    if (handleIndex == 0) {
                        return idx;
                    }

                    handleIndex--;
                } else if (isOvalPath(targetVMs[idx])) {
                    if (handleIndex < 3) {
                        return idx;
                    }

                    handleIndex -= 3;
                } else if (isRectanglePath(targetVMs[idx])) {
                    if (handleIndex < 2) {
                        return idx;
                    }

                    handleIndex -= 2;
                }
            }

            return -1;
        }

        /**
         * Given a new handle anchor for the index, update the handle location.
         *
         * @param handleIndex
         *            the handle index to update
         * @param x
         *            the x location
         * @param y
         *            the y location
         * @return a boolean which, if true, updates the 'adjusting' property. A
         *         return of false cancels the drag.
         */
        protected boolean setHandleAnchor(final int handleIndex, float x,
                float y, final boolean shiftModifier) {
            final int originalIndex = handleIndex;

            // Reduced by each earlier target's block until it falls within one; the local index
            // then picks which point setLastPoint, setSpiral, setOval or setRectangle moves.
            // Example: targets [arc, oval] and index 3 give the oval's local index 1, its width
            // handle.
            int handleIdx = handleIndex;

            for (int idx = 0; idx < targetVMs.length; idx++) {
                if (!isPathEnabled(targetVMs[idx])) {
                    continue;
                }

                if (isLinePath(targetVMs[idx])) {
                    if (handleIdx == 0) {
                        return setLastPoint(targetVMs[idx], x, y, false,
                                shiftModifier);
                    }

                    handleIdx--;
                } else if (isArcPath(targetVMs[idx])) {
                    if (handleIdx == 0) {
                        return setLastPoint(targetVMs[idx], x, y, false,
                                shiftModifier);
                    } else if (handleIdx == 1) {
                        return setLastPoint(targetVMs[idx], x, y, true,
                                shiftModifier);
                    }

                    handleIdx -= 2;
                } else if (isSpiral(targetVMs[idx])) {
                    if (handleIdx == 0) {
                        return setSpiral(targetVMs[idx], x, y, shiftModifier);
                    }

                    handleIdx--;
                } else if (isOvalPath(targetVMs[idx])) {
                    if (handleIdx < 3) {
                        return setOval(targetVMs[idx], handleIdx, x, y,
                                shiftModifier);
                    }

                    handleIdx -= 3;
                } else if (isRectanglePath(targetVMs[idx])) {
                    if (handleIdx < 2) {
                        return setRectangle(targetVMs[idx], handleIdx, x, y,
                                shiftModifier);
                    }

                    handleIdx -= 2;
                }
            }

            throw new IllegalArgumentException("Unexpected handle index: "
                    + originalIndex);
        }

        /**
         * Reverse the direction of the path of the given member. This only
         * applies to oval and rectangle paths; other paths are left alone.
         *
         * @param member
         *            the member whose path should be reversed.
         * @return true if the path was reversed, false otherwise.
         */
        protected boolean reverseOvalOrRectPath(final VisualMember member) {
            if (!(isOvalPath(member) || isRectanglePath(member))) {
                return false;
            }

            final Shape pathShape = getShape(member);
            if (null == pathShape) {
                return false;
            }

            final Shape newPathShape = ShapeUtils.reverse(pathShape, null);

            // Stored with a null event key rather than the current press key.
            setShape(member, newPathShape, null);

            return true;
        }

        /**
         * On a double click whose indicated handle maps to an oval or rectangle target, reverses
         * that path and consumes the press. On a single press that maps to a target, records the
         * press point relative to the member's centre, the path's winding and a cleared reversal
         * flag. Every event not consumed here is passed on to the base class.
         */
        protected boolean processMouseEvent(final MouseEvent e,
                final VisualMember m, final Point2D p,
                final AffineTransform screenTransform,
                final AffineTransform abstractTransform) {

            if (e.getID() == MouseEvent.MOUSE_PRESSED) {
                final int targetVMIndex = getTargetVMIndexForHandleIndex(indicatedHandle);

                if (e.getClickCount() == 2) {
                    if (targetVMIndex != -1) {
                        if (reverseOvalOrRectPath(targetVMs[targetVMIndex])) {
                            return true;
                        }
                    }
                } else {
                    if (targetVMIndex != -1) {
                        VisualMember vm = targetVMs[targetVMIndex];
                        if (null != vm) {
                            // The press point is stored relative to the member centre, to match
                            // the member-centred coordinates that isAcrossTheLine compares it with.
                            mousePressedPoint = new Point(e.getPoint().x
                                    - (int) vm.getCenter().getX(), e.getPoint().y
                                    - (int) vm.getCenter().getY());

                            final ObjectAnimationSequence animSeq = vm
                                    .getObjectAnimationSequence();
                            if (null != animSeq) {
                                final Shape path = animSeq.getPath();
                                if (null != path) {
                                    clockwiseFlag = ShapeUtils
                                            .isClockwise(path);
                                }
                            }
                        }
                        reversedFlag = false;
                    }
                }
            }

            return super.processMouseEvent(e, m, p, screenTransform,
                    abstractTransform);
        }
    }

}
