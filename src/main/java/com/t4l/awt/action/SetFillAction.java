/*
 * Undoable document action that changes the fills of the selected fillable nodes. It can replace
 * the paint, switch the optional fill on or off, or edit one part of a gradient or texture paint:
 * a color, an alpha, a handle point, the color count, the cyclic or circular form, or the paint
 * kind. Constructors reduce the selection to Fillable nodes, record each node's selection state
 * and set the type code that doWork dispatches on. doWork snapshots the original fills once,
 * forces a selection while it works, applies the change and stores the resulting gradient colors
 * as transient node values; undoWork restores the snapshot.
 */
package com.t4l.awt.action;

import com.sun.glf.goodies.GradientPaintExt;
import com.sun.glf.goodies.RadialGradientPaintExt;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.awt.AngularGradientPaint;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.CircularGradientPaintExt;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasBounds;
import com.t4l.awt.HasMultipleFills;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.HasSelectionState;
import com.t4l.awt.IsTexturePaint;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.Assignable;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFileDialog;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.Serializable;
import java.util.Hashtable;

import javax.swing.SwingUtilities;

/**
 * @undoable
 */
public class
  SetFillAction
extends
  AsynchronousAction
{
    /**
     * Paint kind codes, passed as index with TYPE_SET_TYPE and decoded by setPaintType; the
     * horizontal and vertical variants are linear gradients with axis-aligned end points.
     */
    public final static int PAINT_TYPE_COLOR                      = 0;
    public final static int PAINT_TYPE_LINEAR_GRADIENT            = 1;
    public final static int PAINT_TYPE_CIRCULAR_GRADIENT          = 2;
    public final static int PAINT_TYPE_RADIAL_GRADIENT            = 3;
    public final static int PAINT_TYPE_ANGULAR_GRADIENT           = 4;
    public final static int PAINT_TYPE_TEXTURE                    = 5;
    public final static int PAINT_TYPE_LINEAR_HORIZONTAL_GRADIENT = 6;
    public final static int PAINT_TYPE_LINEAR_VERTICAL_GRADIENT   = 7;


    /**
     * Operation codes stored in type and matched by the if-chain in doWork; concatenateAfter
     * merges only actions whose codes are equal, so the codes need only be distinct, not
     * contiguous.
     */
    public final static int TYPE_SET_CIRCULAR          = 0;
    public final static int TYPE_SET_POINT             = 92;
    public final static int TYPE_SET_CYCLIC            = 1;
    public final static int TYPE_SET_TYPE              = 2;
    public final static int TYPE_SET_PAINT             = 3;
    public final static int TYPE_SET_ACTIVE            = 4;
    public final static int TYPE_SET_NUMBER_OF_COLORS  = 5;
    public final static int TYPE_SET_COLOR             = 6;
    public final static int TYPE_SET_OPACITY           = 7;

    /**
     * Combined codes that also set the optional fill's active flag in the same pass, so one action
     * covers both changes.
     */
    public final static int TYPE_SET_PAINT_AND_ACTIVE           = 8;
    public final static int TYPE_SET_COLOR_AND_ACTIVE            = 9;


    /**
     * Transient-value key under which doWork records how many colors the last gradient had;
     * adjustNumberOfColors reads it back.
     */
    private final static String numberOfColorsKey  = "number of colors";
    /**
     * Sentinel color indexes accepted by setColor and setOpacity: FIRST maps to index 0 and LAST
     * to the paint's final color, e.g. index 2 for a three-color gradient. Both are negative, so
     * they cannot clash with real indexes.
     */
    public final static int FIRST = -3;
    public final static int LAST  = -4;

    /**
     * Prefix for per-color transient values; the key for color j is this prefix followed by j,
     * e.g. "color1" for the second color, which the setPaintTo helpers use as the default partner
     * color.
     */
    private final static String colorKey  = "color";

    /**
     * Operation code, one of the TYPE_SET_ constants, that picks the branch in doWork.
     */
    int type;
    /**
     * Node ID to the state before the first doWork: a cloned node for HasMultipleFills nodes,
     * otherwise a PreviousFillState. Stays null until doWork fills it or concatenateAfter copies
     * it from another action.
     */
    Hashtable<Long,Object> originals;
    /**
     * The new fill for the TYPE_SET_PAINT variants; for TYPE_SET_POINT, the paint whose handles
     * are being moved, used both to count the handles and to read the positions of the handles not
     * being dragged.
     */
    Paint paint;
    /**
     * Boolean argument whose meaning depends on type: the active state, circular form or cyclic
     * form.
     */
    boolean flag;

    /**
     * New alpha from 0 to 1 for TYPE_SET_OPACITY, scaled to 0..255 by setOpacity.
     */
    float opacity;
    /**
     * New handle position for TYPE_SET_POINT; the constructor stores a clone, so later changes to
     * the caller's point do not reach a redo.
     */
    Point2D point;
    /**
     * Overloaded integer argument: a color index (which may be FIRST or LAST), a handle index, a
     * paint kind code or a color count, depending on type.
     */
    int index;
    /**
     * Replacement RGB for the TYPE_SET_COLOR variants; its alpha is ignored, since setColor keeps
     * each slot's existing alpha.
     */
    Color color;

    /**
     * For TYPE_SET_POINT, the object whose handle is dragged; the other objects copy its remaining
     * handle positions.
     */
    Object focusObject;

    /**
     * Sets only type and flag with a null event key, which suits flag-driven codes such as
     * TYPE_SET_ACTIVE, TYPE_SET_CIRCULAR and TYPE_SET_CYCLIC. The selection is reduced to Fillable
     * nodes first.
     */
    public SetFillAction(Action.InitiatingActionContext context, DocumentNode[] selection, int type, boolean flag) throws IllegalArgumentException, LockedException
    {
        this(context, isolateFillables(selection), null);
        this.type = type;
        this.flag = flag;
    }

    /**
     * Sets only type and index, which suits TYPE_SET_TYPE with a paint kind code or
     * TYPE_SET_NUMBER_OF_COLORS with a color count.
     */
    public SetFillAction(Action.InitiatingActionContext context, DocumentNode[] selection, int type, int index, Object eventKey) throws IllegalArgumentException, LockedException
    {
        this(context, isolateFillables(selection), eventKey);
        this.type = type;
        this.index = index;
    }

    /**
     * Every changed node later receives this same Paint instance.
     */
    public SetFillAction(Action.InitiatingActionContext context, DocumentNode[] selection, Paint newFill, Object eventKey) throws IllegalArgumentException, LockedException
    {
        this(context, isolateFillables(selection), eventKey);
        this.paint = newFill;
        this.type = TYPE_SET_PAINT;
    }

    /**
     * Delegates to the Paint constructor, which already filters the selection, then switches the
     * type so doWork also sets the optional fill's active flag.
     */
    public SetFillAction(Action.InitiatingActionContext context, DocumentNode[] selection, Paint newFill, boolean flag, Object eventKey) throws IllegalArgumentException, LockedException
    {
        this(context, selection, newFill, eventKey);
        this.type = TYPE_SET_PAINT_AND_ACTIVE;
        this.flag = flag;
    }

    /**
     * Sets the RGB of one gradient color, or of a plain Color fill, keeping the alpha; colorIndex
     * may be FIRST or LAST.
     */
    public SetFillAction(Action.InitiatingActionContext context, DocumentNode[] selection, int colorIndex, Color c, Object eventKey) throws IllegalArgumentException, LockedException
    {
        this(context, isolateFillables(selection), eventKey);
        this.type = TYPE_SET_COLOR;
        this.index = colorIndex;
        this.color = c;
    }

    /**
     * Shared constructor; callers pass an already filtered selection. After super returns the
     * selectionState field initializer has run, so the map exists in this body. Each node that
     * tracks a selection has its current state stored under its ID, to be put back at the end of
     * every doWork and undoWork.
     */
    private SetFillAction(Action.InitiatingActionContext context, DocumentNode[] selection, Object eventKey) throws LockedException
    {
        super(context, selection, eventKey);
        for (int k=0; k<selection.length; k++)
        {
            Object node = selection[k];
            if (node instanceof HasSelectionState)
            {
                Serializable value = ((HasSelectionState)node).getSelectionState();
                this.selectionState.put(new Long(selection[k].getID()), value);
            }
        }
    }

    /**
     * Keeps the selection the same before and after the action, and rejects with
     * IllegalArgumentException an action whose changed-object list is empty.
     */
    public void normalize(Action.ActionContext context) throws LockedException
    {
        super.normalize(context);
        setSelectionAfterAction(getSelectionBeforeAction(context));
        if (getChangedObjects(context).length == 0)
            throw new IllegalArgumentException("Cannot change the fill on an empty array.");
    }

    /**
     * Like the color constructor, but also sets the optional fill's active flag, so a color choice
     * can switch a fill on in the same step.
     */
    public SetFillAction(Action.InitiatingActionContext context, DocumentNode[] selection, int colorIndex, Color c, boolean active, Object eventKey) throws IllegalArgumentException, LockedException
    {
        this(context, isolateFillables(selection), eventKey);
        this.type = TYPE_SET_COLOR_AND_ACTIVE;
        this.index = colorIndex;
        this.color = c;
        this.flag = active;
    }

    /**
     * Builds a handle drag: nodeIndex names the handle (numbered as in getPoint), p is its new
     * position in the space getPoint reports, originalPaint the paint whose handles are shown and
     * focusedObject the object being dragged.
     */
    public SetFillAction(Action.InitiatingActionContext context, DocumentNode[] selection, int nodeIndex, Point2D p, Paint originalPaint, Object focusedObject, Object eventKey) throws IllegalArgumentException, LockedException
    {
        this(context, isolateFillables(selection), eventKey);
        this.type = TYPE_SET_POINT;
        this.paint = originalPaint;

        this.focusObject = focusedObject;

        this.index = nodeIndex;
        this.point = (Point2D)p.clone();
    }

    /**
     * Sets the alpha of one color; colorIndex may be FIRST or LAST.
     */
    public SetFillAction(Action.InitiatingActionContext context, DocumentNode[] selection, int colorIndex, float opacity, Object eventKey) throws IllegalArgumentException, LockedException
    {
        this(context, isolateFillables(selection), eventKey);
        this.type = TYPE_SET_OPACITY;
        this.index = colorIndex;
        this.opacity = opacity;
    }

    /**
     * Two passes: the first counts Fillable entries so the result has the exact size, the second
     * copies them in order. E.g. [fillable A, plain B, fillable C] gives [A, C]; an array without
     * Fillable entries gives an empty array.
     */
    public static DocumentNode[] isolateFillables(DocumentNode[] array)
    {
        int ctr = 0;
        for (int k=0; k<array.length; k++)
            if (array[k] instanceof Fillable)
                ctr++;

        DocumentNode[] fillables = new DocumentNode[ctr];
        ctr = 0;
        for (int k=0; k<array.length; k++)
            if (array[k] instanceof Fillable)
                fillables[ctr++] = array[k];
        return fillables;
    }


    /**
     * When other has the same type, this action adopts other's originals and returns true, so its
     * undo restores the states other captured; a different type returns false. other must be a
     * SetFillAction, or the cast throws ClassCastException.
     */
    public boolean concatenateAfter(Action.ActionContext context, Action other)
    {
        SetFillAction otherAction = (SetFillAction)other;
        if (otherAction.type != this.type)
            return false;

        originals = otherAction.originals;
        return true;
    }

    /**
     * Unions the bounds of every HasBounds entry, taking bounds without effects for
     * VisualComponent entries; returns null when no entry has bounds.
     */
    public static Rectangle2D getSelectionRectangle(Object[] obj)
    {
        Rectangle2D r = null;
        for (int k=0; k<obj.length; k++)
        {
            if (!(obj[k] instanceof HasBounds))
                continue;
            Rectangle2D r2;
            if (obj[k] instanceof VisualComponent)
               r2 = VisualMember.getBoundsWithoutEffects((VisualComponent)obj[k]);
            else
                r2 = ((HasBounds)obj[k]).getBounds();

            if (r == null)
                r = r2;
            else
                r = r.createUnion(r2);
        }
        return r;
    }

    /**
     * Non-Fillable objects report white, which the paint helpers then treat like a plain Color
     * fill.
     */
    public Paint getFill(Object obj)
    {
        if (obj instanceof Fillable)
            return ((Fillable)obj).getFill();
        else
            return Color.white;
    }

    /**
     * Node ID to the selection state captured at construction, put back by changeSelectionState in
     * ORIGINAL mode.
     */
    Hashtable<Long, Serializable> selectionState = new Hashtable<Long, Serializable>();


    /**
     * Applies the change to each changed object. The order matters: originals are captured before
     * anything changes, selections are forced before fills are set, and the finally block puts
     * selections back even if a paint helper throws.
     */
    public void doWork(Action.ActionContext context)
    {
        DocumentNode[] obj = getChangedObjects(context);

        // Captured only once, so a redo after undo, or an action that adopted originals through
        // concatenateAfter, keeps the earliest state for undo.
        if (originals == null)
        {
            originals = new Hashtable<Long, Object>();
            for (int k=0; k<obj.length; k++)
            {
                if (obj[k] instanceof DocumentNode)
                {
                    DocumentNode n = obj[k];
                    // Nodes with several fills are cloned whole and later restored through
                    // Assignable.assign; the others need only their single fill and active flag.
                    if (n instanceof HasMultipleFills)
                        originals.put(new Long(n.getID()), obj[k].cloneNode());
                    else
                        originals.put(new Long(n.getID()), new PreviousFillState((Fillable)obj[k]));
                }
            }
        }

        // Nodes that track a selection but have none get everything selected for the duration of
        // the change.
        changeSelectionState(context, SelectionMode.SOMETHING);

        try
        {
            // From here on the work array is whatever VisualGroup.expandNonClipArt returns; the
            // snapshot above was taken on the unexpanded changed objects.
            obj = VisualGroup.expandNonClipArt(obj, true);

            // With several objects, any whose fill is not an instance of the last object's fill
            // class gets MiscAWT.clonePaint of that fill, so the edit below meets one paint kind.
            // E.g. a Color object followed by a GradientPaintExt object: the Color object first
            // receives a copy of the gradient. TYPE_SET_ACTIVE skips this since it leaves paints
            // alone.
            if (obj.length > 1 && type != TYPE_SET_ACTIVE)
            {
                // give every object a fill of the same kind as the last one
                Paint fill = ((Fillable)obj[obj.length-1]).getFill();
                Class fillClass = fill.getClass();


                for (int k=0; k<obj.length-1; k++)
                    if (!fillClass.isInstance(((Fillable)obj[k]).getFill()))
                        ((Fillable)obj[k]).setFill(MiscAWT.clonePaint(fill));
            }

            if (type == TYPE_SET_ACTIVE)
            {
                // Only the active flag changes; objects without an optional fill are skipped.
                for (int k=0; k<obj.length; k++)
                    if (obj[k] instanceof HasOptionalFill)
                        ((HasOptionalFill)obj[k]).setFillActive(flag);
            }
            else if (type == TYPE_SET_CIRCULAR)
            {
                Rectangle2D originalSelectionRectangle = getSelectionRectangle(obj);
                for (int k=0; k<obj.length; k++)
                {
                    // Each edit branch reads an object's current fill, passes it through one
                    // static helper and stores the result; a helper returns the paint unchanged
                    // when its edit does not apply to that paint kind.
                    Paint p = getFill(obj[k]);
                    p = setCircular(flag, p);
                    ((Fillable)obj[k]).setFill(p);
                }
            }
            else if (type == TYPE_SET_COLOR)
            {
                Rectangle2D originalSelectionRectangle = getSelectionRectangle(obj);
                for (int k=0; k<obj.length; k++)
                {
                    Paint p = getFill(obj[k]);
                    // this.index may be FIRST or LAST here; setColor resolves them per paint.
                    p = setColor(color, this.index, p);
                    ((Fillable)obj[k]).setFill(p);
                }
            }
            else if (type == TYPE_SET_POINT)
            {
                Rectangle2D originalSelectionRectangle = getSelectionRectangle(obj);
                // The handle count comes from the dragged paint, not from each object's own fill.
                // A Color gives 0 and an unknown paint -1, and then the inner loop does nothing
                // and each fill is stored back unchanged.
                int pointCount = getPointCount(this.paint);
                for (int k=0; k<obj.length; k++)
                {
                    Paint p = getFill(obj[k]);


                    for (int pointIndex=0; pointIndex<pointCount; pointIndex++)
                    {
                        // The dragged handle takes the new point on every object. The other
                        // handles are copied from the focus object's paint, so all objects end up
                        // with its handle layout; the focus object itself, and every object when
                        // the focus is a VisualGroup, keep their other handles.
                        if (pointIndex == this.index)
                            p = setPoint(pointIndex, point, p);
                        else
                        {
                            if (obj[k] != this.focusObject && !(this.focusObject instanceof VisualGroup))
                                p = setPoint(pointIndex, getPoint(pointIndex, focusObject, this.paint), p);
                        }
                    }
                    ((Fillable)obj[k]).setFill(p);
                }
            }
            else if (type == TYPE_SET_CYCLIC)
            {
                Rectangle2D originalSelectionRectangle = getSelectionRectangle(obj);
                for (int k=0; k<obj.length; k++)
                {
                    Paint p = getFill(obj[k]);
                    // setCyclic only rebuilds linear gradients.
                    p = setCyclic(flag, p);
                    ((Fillable)obj[k]).setFill(p);
                }
            }
            else if (type == TYPE_SET_NUMBER_OF_COLORS)
            {
                Rectangle2D originalSelectionRectangle = getSelectionRectangle(obj);
                for (int k=0; k<obj.length; k++)
                {
                    Paint p = getFill(obj[k]);
                    // Pads or trims the color list to index colors, reusing transient colors
                    // remembered on the node where present.
                    p = setNumberOfColors(p, index, obj[k]);
                    ((Fillable)obj[k]).setFill(p);
                }
            }
            else if (type == TYPE_SET_OPACITY)
            {
                Rectangle2D originalSelectionRectangle = getSelectionRectangle(obj);
                for (int k=0; k<obj.length; k++)
                {
                    Paint p = getFill(obj[k]);
                    // this.index may be FIRST or LAST here; setOpacity resolves them per paint.
                    p = setOpacity(opacity, index, p);
                    ((Fillable)obj[k]).setFill(p);
                }
            }
            else if (type == TYPE_SET_PAINT)
            {
                // Every object receives the same Paint instance.
                for (int k=0; k<obj.length; k++)
                    ((Fillable)obj[k]).setFill(paint);
            }
            else if (type == TYPE_SET_PAINT_AND_ACTIVE)
            {
                for (int k=0; k<obj.length; k++)
                {
                    ((Fillable)obj[k]).setFill(paint);
                    // The active flag is set after the paint, on objects that have an optional
                    // fill.
                    if (obj[k] instanceof HasOptionalFill)
                        ((HasOptionalFill)obj[k]).setFillActive(flag);
                }
            }
            else if  (type == TYPE_SET_COLOR_AND_ACTIVE)
            {
                Rectangle2D originalSelectionRectangle = getSelectionRectangle(obj);
                for (int k=0; k<obj.length; k++)
                {
                    Paint p = getFill(obj[k]);

                    p = setColor(color, this.index, p);
                    ((Fillable)obj[k]).setFill(p);
                    if (obj[k] instanceof HasOptionalFill)
                        ((HasOptionalFill)obj[k]).setFillActive(flag);
                }
            }
            else if (type == TYPE_SET_TYPE)
            {
                Rectangle2D originalSelectionRectangle = getSelectionRectangle(obj);
                for (int k=0; k<obj.length; k++)
                {
                    Paint p = getFill(obj[k]);
                    // Every object is converted against the union of all objects' bounds, so
                    // default geometry such as the 1/3 and 2/3 points is laid out over the whole
                    // selection rather than per object.
                    p = setPaintType(p, index, obj[k], originalSelectionRectangle);
                    ((Fillable)obj[k]).setFill(p);
                }
            }

            // Records gradient colors as transient values on every object, for later use by
            // adjustColors, adjustNumberOfColors and the setPaintTo helpers. Each gradient object
            // overwrites what the previous one wrote, so the last gradient in the array wins. When
            // no object has a gradient fill nothing is written and values from earlier runs stay,
            // which lets a fill turned into a Color get its old colors back. E.g. a three-color
            // gradient stores 3 under the count key and color0 to color2.
            for (int k=0; k<obj.length; k++)
            {
                if (obj[k] instanceof VisualMember)
                {
                }

                Paint p = getFill(obj[k]);
                boolean active = true;
                if (obj[k] instanceof HasOptionalFill)
                    active = ((HasOptionalFill)obj[k]).isFillActive();

                Color[] colors = null;
                if (p instanceof GradientPaintExt)
                    colors = ((GradientPaintExt)p).getColors();
                else if (p instanceof RadialGradientPaintExt)
                    colors = ((RadialGradientPaintExt)p).getColors();
                else if (p instanceof CircularGradientPaintExt)
                    colors = ((CircularGradientPaintExt)p).getColors();
                else if (p instanceof AngularGradientPaint)
                    colors = ((AngularGradientPaint)p).getColors();

                if (colors != null)
                {
                    for (int m=0; m<obj.length; m++)
                    {
                        if (obj[m] instanceof DocumentNode)
                        {
                            obj[m].setTransientValue(SetFillAction.numberOfColorsKey, new Integer(colors.length));
                            for (int j=0; j<colors.length; j++)
                                obj[m].setTransientValue(colorKey + j, colors[j]);
                        }
                    }
                }
            }
        }
        finally
        {
            // Runs even on failure, so a forced selectAll never outlives the action.
            changeSelectionState(context, SelectionMode.ORIGINAL);
        }
    }

    /**
     * Modes for changeSelectionState: SOMETHING makes sure each selection-tracking node has a
     * selection, ORIGINAL puts back the state captured in the constructor.
     */
    static enum SelectionMode
    {
        SOMETHING,
        ORIGINAL
    }

    /**
     * Works on getChangedObjects, the unexpanded nodes. In SOMETHING mode a node that already has
     * a selection is left alone. The try wraps the whole loop, so an exception is printed and
     * swallowed and the remaining nodes are skipped; a selection failure never aborts the fill
     * change or its undo.
     */
    private void changeSelectionState(Action.ActionContext context, SelectionMode s)
    {
        DocumentNode[] obj = getChangedObjects(context);

        try
        {
            for (int k=0; k<obj.length; k++)
            {
                if (obj[k] instanceof HasSelectionState)
                {
                    HasSelectionState hss = (HasSelectionState)obj[k];
                    if (s == SelectionMode.SOMETHING && !hss.hasSelection())
                        hss.selectAll();
                    else if (s == SelectionMode.ORIGINAL)
                    {
                        // A node with no stored entry gets null passed to setSelectionState.
                        Serializable state = selectionState.get(new Long(obj[k].getID()));
                        hss.setSelectionState(state);
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Restores each changed object from originals: a PreviousFillState resets the fill and active
     * flag, anything else is a cloned node assigned back, which needs the object to be Assignable.
     * originals must have been set by doWork or concatenateAfter, or the lookup throws
     * NullPointerException. Selections are forced and restored around the work as in doWork.
     */
    public void undoWork(Action.ActionContext context)
    {
        Object[] obj = getChangedObjects(context);
        try
        {
            changeSelectionState(context, SelectionMode.SOMETHING);
            for (int k=0; k<obj.length; k++)
            {
                Object v = this.originals.get(new Long(((DocumentNode)obj[k]).getID()));
                if (v instanceof PreviousFillState)
                {
                    PreviousFillState p = (PreviousFillState)v;
                    p.restoreTo((Fillable)obj[k]);
                }
                else
                    ((Assignable)obj[k]).assign(v);
            }
        }
        finally
        {
            changeSelectionState(context, SelectionMode.ORIGINAL);
        }
    }

    /**
     * @param newArraySize the number of colors to return
     */
    protected static Color[] adjustColors(Color[] originalArray, int newArraySize, Object obj)
    {
        // The same size returns the input array itself. Otherwise the shared prefix is copied, and
        // each new slot is filled from the node's transient color value for its index, else
        // alternately from the first and second original colors. E.g. [A, B] grown to 4 with
        // nothing stored gives [A, B, A, B]; shrinking [A, B, C] to 2 gives [A, B]. Growing needs
        // at least two original colors whenever an odd slot falls back to alternation.
        if (newArraySize == originalArray.length)
            return originalArray;

        Color[] newArray = new Color[newArraySize];
        System.arraycopy(originalArray, 0, newArray, 0, Math.min(originalArray.length, newArray.length));

        for (int k=0; k<newArray.length; k++)
        {
            if (newArray[k] == null && obj instanceof DocumentNode && (((DocumentNode)obj).getTransientValue(colorKey + k) != null))
                newArray[k] = (Color)((DocumentNode)obj).getTransientValue(colorKey + k);

            if (newArray[k] == null)
            {
                if (k%2 == 0)
                    newArray[k] = originalArray[0];
                else
                    newArray[k] = originalArray[1];
            }
        }

        return newArray;
    }

    /**
     * Applies the color count recorded by doWork, so a paint built by the setPaintTo helpers takes
     * on the number of colors the node last had. Returns oldPaint when obj is null or no Integer
     * count is stored.
     */
    public static Paint adjustNumberOfColors(DocumentNode obj, Paint oldPaint)
    {
        if (obj == null)
            return oldPaint;

        Object newValue = obj.getTransientValue(SetFillAction.numberOfColorsKey);
        if (newValue instanceof Integer)
        {
            Integer count = (Integer)newValue;
            if (count != null)
                return setNumberOfColors(oldPaint, count.intValue(), obj);
        }

        return oldPaint;
    }

    /**
     * Number of draggable handles per paint kind, matching the indexes getPoint and setPoint
     * accept: five (left, right, top, bottom and center of the bounds) for textures and radial
     * gradients, two for the other gradients, zero for a Color and -1 for any other paint.
     */
    public static int getPointCount(Paint p)
    {
        if (p instanceof Color)
            return 0;
        else if (p instanceof IsTexturePaint)
            return 5;
        else if (p instanceof RadialGradientPaintExt)
            return 5;
        else if (p instanceof GradientPaintExt)
            return 2;
        else if (p instanceof CircularGradientPaintExt)
            return 2;
        else if (p instanceof AngularGradientPaint)
            return 2;
        else
            return -1;
    }

    /**
     * Rebuilds a gradient with numberOfColors colors and numberOfColors-1 intervals, one interval
     * between each pair of neighbouring colors, e.g. 3 colors and 2 intervals. A gradient that
     * already has that many colors, a Color and any other paint are returned unchanged.
     * GradientPaintExt takes intervals before colors, while the other constructors take colors
     * first.
     */
    public static Paint setNumberOfColors(Paint p, int numberOfColors, Object obj)
    {
        if (p instanceof Color)
            return p;
        else if (p instanceof GradientPaintExt)
        {
            GradientPaintExt g = (GradientPaintExt)p;
            Color[] colors = g.getColors();
            if (colors.length != numberOfColors)
            {
                colors = adjustColors(colors, numberOfColors, obj);
                float[] intervals = adjustIntervals(g.getIntervals(), numberOfColors-1);
                return new GradientPaintExt(g.getStart(), g.getEnd(), intervals, colors, g.isCyclic(), g.getTransform());
            }
        }
        else if (p instanceof RadialGradientPaintExt)
        {
            RadialGradientPaintExt r = (RadialGradientPaintExt)p;
            Color[] colors = r.getColors();
            if (colors.length != numberOfColors)
            {
                colors = adjustColors(colors, numberOfColors, obj);
                float[] intervals = adjustIntervals(r.getIntervals(), numberOfColors-1);
                return new RadialGradientPaintExt(r.getBounds(), colors, intervals, r.getTransform());
            }
        }
        else if (p instanceof CircularGradientPaintExt)
        {
            CircularGradientPaintExt g = (CircularGradientPaintExt)p;
            Color[] colors = g.getColors();
            if (colors.length != numberOfColors)
            {
                colors = adjustColors(colors, numberOfColors, obj);
                float[] intervals = adjustIntervals(g.getIntervals(), numberOfColors-1);
                return new CircularGradientPaintExt(g.getPoint1(), g.getPoint2(), colors, intervals, g.getTransform());
            }
        }
        else if (p instanceof AngularGradientPaint)
        {
            AngularGradientPaint g = (AngularGradientPaint)p;
            Color[] colors = g.getColors();
            if (colors.length != numberOfColors)
            {
                colors = adjustColors(colors, numberOfColors, obj);
                float[] intervals = adjustIntervals(g.getIntervals(), numberOfColors-1);
                return new AngularGradientPaint(g.getCenter(), g.getPoint2(), colors, intervals, g.getTransform());
            }
        }

        return p;
    }

    /**
     * Returns a copy of p2 with handle n moved to p. The point is first mapped through the inverse
     * of the paint's own transform into paint space; a non-invertible transform is only printed.
     * Handles are numbered as in getPoint. Paints outside the listed kinds, and a linear or
     * circular gradient given an index other than 0 or 1, reach the RuntimeException at the end.
     */
    public static Paint setPoint(int n, Point2D p, Paint p2)
    {
        AffineTransform paintTransform = null;
        if (p2 instanceof CircularGradientPaintExt)
            paintTransform = ((CircularGradientPaintExt)p2).getTransform();
        else if (p2 instanceof AngularGradientPaint)
            paintTransform = ((AngularGradientPaint)p2).getTransform();
        else if (p2 instanceof RadialGradientPaintExt)
            paintTransform = ((RadialGradientPaintExt)p2).getTransform();
        else if (p2 instanceof GradientPaintExt)
            paintTransform = ((GradientPaintExt)p2).getTransform();
        else if (p2 instanceof IsTexturePaint)
            paintTransform = ((IsTexturePaint)p2).getTransform();

        // Cloned so the in-place inverse transform leaves the caller's point unchanged.
        Point2D p3 = (Point2D)p.clone();
        if (paintTransform != null)
        {
            try
            {
                paintTransform.inverseTransform(p3, p3);
            }
            catch (NoninvertibleTransformException e)
            {
                e.printStackTrace();
            }
        }

        if (p2 instanceof CircularGradientPaintExt)
        {
            CircularGradientPaintExt g = (CircularGradientPaintExt)p2;
            if (n == 0)
            {
                if (p3.equals(g.getPoint1()))
                    p3.setLocation(p3.getX() - 1.0d, p3.getY());
                // Handle 0 replaces point1 and keeps point2 and the rest of the paint.
                return new CircularGradientPaintExt(p3, g.getPoint2(), g.getColors(), g.getIntervals(), g.getTransform());
            }
            else if (n == 1)
            {
                if (p3.equals(g.getPoint2()))
                    p3.setLocation(p3.getX() - 1.0d, p3.getY());
                return new CircularGradientPaintExt(g.getPoint1(), p3, g.getColors(), g.getIntervals(), g.getTransform());
            }
        }
        else if (p2 instanceof GradientPaintExt)
        {
            GradientPaintExt g = (GradientPaintExt)p2;
            if (n == 0)
            {
                // keep the two end points from coinciding
                if (p3.equals(g.getEnd()))
                    p3.setLocation(p3.getX() - 1.0d, p3.getY());
                return new GradientPaintExt(p3, g.getEnd(), g.getIntervals(), g.getColors(), g.isCyclic(), g.getTransform());
            }
            else if (n == 1)
            {
                if (p3.equals(g.getStart()))
                    p3.setLocation(p3.getX() - 1.0d, p3.getY());
                return new GradientPaintExt(g.getStart(), p3, g.getIntervals(), g.getColors(), g.isCyclic(), g.getTransform());
            }
        }
        else if (p2 instanceof AngularGradientPaint)
        {
            // Handle 0 replaces the center and handle 1 the second point; the other end is kept.
            AngularGradientPaint g = (AngularGradientPaint)p2;
            Point2D center = g.getCenter();
            Point2D point2 = g.getPoint2();
            if (n == 0)
                center = p3;
            if (n == 1)
                point2 = p3;

            return g.deriveAngularGradientPaint(center, point2);
        }
        else if  (p2 instanceof RadialGradientPaintExt)
        {
            // Handles 0 and 1 resize the bounds horizontally and symmetrically about the center, 2
            // and 3 do the same vertically, and 4 moves the whole rectangle. E.g. bounds (10, 20,
            // 100, 40) have center (60, 40); handle 1 dragged to x 90 gives dx 30 and bounds (30,
            // 20, 60, 40), while handle 4 at (70, 50) moves them to (20, 30, 100, 40).
            RadialGradientPaintExt radialPaint = (RadialGradientPaintExt)p2;
            Rectangle2D r = ((RadialGradientPaintExt)p2).getBounds();
            Point2D center = new Point2D.Float((float)(r.getX() + r.getWidth()/2d), (float)(r.getY() + r.getHeight()/2d));
            float oldLeft   = (float)r.getX();
            float oldTop    = (float)r.getY();
            float oldRight  = (float)(r.getX() + r.getWidth());
            float oldBottom = (float)(r.getY() + r.getHeight());
            float dx = (float)Math.abs(center.getX() - p3.getX());
            float dy = (float)Math.abs(center.getY() - p3.getY());

            if (n == 0 || n == 1)
            {
                r = new Rectangle2D.Float((float)(center.getX() - dx), oldTop,  dx*2, oldBottom - oldTop);
            }
            else if(n == 2 || n == 3)
            {
                r = new Rectangle2D.Float(oldLeft, (float)(center.getY() - dy), oldRight - oldLeft, dy*2);
            }
            else if (n == 4)
            {
                r = (Rectangle2D)MiscAWT.translate(r, p3.getX()-center.getX(), p3.getY()-center.getY());

            }

            return new RadialGradientPaintExt(r, ((RadialGradientPaintExt)p2).getColors(), ((RadialGradientPaintExt)p2).getIntervals(), radialPaint.getTransform());
        }
        else if  (p2 instanceof IsTexturePaint)
        {
            // Same resizing scheme as the radial branch, applied to the texture's anchor rectangle
            // and passed to derive.
            Rectangle2D r = ((IsTexturePaint)p2).getAnchorRect();

            Point2D center = new Point2D.Float((float)(r.getX() + r.getWidth()/2d), (float)(r.getY() + r.getHeight()/2d));
            float oldLeft   = (float)r.getX();
            float oldTop    = (float)r.getY();
            float oldRight  = (float)(r.getX() + r.getWidth());
            float oldBottom = (float)(r.getY() + r.getHeight());
            float dx = (float)Math.abs(center.getX() - p3.getX());
            float dy = (float)Math.abs(center.getY() - p3.getY());

            if (n == 0 || n == 1)
            {
                r = new Rectangle2D.Float((float)(center.getX() - dx), oldTop,  dx*2, oldBottom - oldTop);
            }
            else if(n == 2 || n == 3)
            {
                r = new Rectangle2D.Float(oldLeft, (float)(center.getY() - dy), oldRight - oldLeft, dy*2);
            }
            else if (n == 4)
            {
                r = (Rectangle2D)MiscAWT.translate(r, p3.getX()-center.getX(), p3.getY()-center.getY());
            }

            return ((IsTexturePaint)p2).derive(r);

        }

        throw new RuntimeException("Couldn't define point "  + n + " for a " + p2.getClass().getName());

    }

    /**
     * Returns handle n of paint p, or of obj's own fill when p is null. The point is mapped first
     * through obj's transform when obj is a VisualMember, then through the paint transform.
     * Returns null when obj is not Fillable or its optional fill is off; an index the paint kind
     * lacks throws IllegalArgumentException. E.g. radial bounds (10, 20, 100, 40) give handles
     * (10, 40), (110, 40), (60, 20), (60, 60) and (60, 40) before the transforms.
     */
    public static Point2D getPoint(int n, Object obj, Paint p)
    {
        AffineTransform paintTransform = null;

        if (!(obj instanceof Fillable))
            return null;
        if (obj instanceof HasOptionalFill && !((HasOptionalFill)obj).isFillActive())
            return null;

        if (p == null)
            p = ((Fillable)obj).getFill();

        Point2D p2 = null;
        if (p instanceof CircularGradientPaintExt)
        {
            paintTransform = ((CircularGradientPaintExt)p).getTransform();
            if (n == 0)
                p2 = ((CircularGradientPaintExt)p).getPoint1();
            if (n == 1)
                p2 = ((CircularGradientPaintExt)p).getPoint2();
        }
        else if  (p instanceof GradientPaintExt)
        {
            paintTransform = ((GradientPaintExt)p).getTransform();
            if (n == 0)
                p2 = ((GradientPaintExt)p).getStart();
            if (n == 1)
                p2 = ((GradientPaintExt)p).getEnd();
        }
        else if  (p instanceof AngularGradientPaint)
        {
            paintTransform = ((AngularGradientPaint)p).getTransform();
            if (n == 0)
                p2 = ((AngularGradientPaint)p).getCenter();
            if (n == 1)
                p2 = ((AngularGradientPaint)p).getPoint2();
        }
        else if (p instanceof RadialGradientPaintExt)
        {
            paintTransform = ((RadialGradientPaintExt)p).getTransform();
            Rectangle2D r = ((RadialGradientPaintExt)p).getBounds();
            if (n == 0)
                p2 = new Point2D.Float((float)r.getX(), (float)(r.getY() + r.getHeight()/2d));
            if (n == 1)
                p2 = new Point2D.Float((float)(r.getX() + r.getWidth()), (float)(r.getY() + r.getHeight()/2d));
            if (n == 2)
                p2 = new Point2D.Float((float)(r.getX() + r.getWidth()/2d), (float)r.getY());
            if (n == 3)
                p2 = new Point2D.Float((float)(r.getX() + r.getWidth()/2d),(float)(r.getY() + r.getHeight()));
            if (n == 4)
                p2 = new Point2D.Float((float)(r.getX() + r.getWidth()/2d),(float)(r.getY() + r.getHeight()/2d));
        }
        else if (p instanceof IsTexturePaint)
        {
            Rectangle2D r = ((IsTexturePaint)p).getAnchorRect();
            if (n == 0)
                p2 = new Point2D.Float((float)r.getX(), (float)(r.getY() + r.getHeight()/2d));
            if (n == 1)
                p2 = new Point2D.Float((float)(r.getX() + r.getWidth()), (float)(r.getY() + r.getHeight()/2d));
            if (n == 2)
                p2 = new Point2D.Float((float)(r.getX() + r.getWidth()/2d), (float)r.getY());
            if (n == 3)
                p2 = new Point2D.Float((float)(r.getX() + r.getWidth()/2d),(float)(r.getY() + r.getHeight()));
            if (n == 4)
                p2 = new Point2D.Float((float)(r.getX() + r.getWidth()/2d),(float)(r.getY() + r.getHeight()/2d));
            paintTransform = ((IsTexturePaint)p).getTransform();

        }

        if (p2 == null)
            throw new IllegalArgumentException("Point "  + n + " does not exist for a " + p.getClass().getName());

        if (obj instanceof VisualMember)
        {
            AffineTransform t = ((VisualMember)obj).getTransform();
            t.transform(p2, p2);
        }

        if (paintTransform != null)
            paintTransform.transform(p2, p2);

        return p2;
    }


    /**
     * Replaces only the alpha of one color. alpha is scaled to 0..255, rounded and clamped: 0.5
     * gives 128, 1.2 gives 255, -0.1 gives 0. For a Color paint the index is ignored; for
     * gradients FIRST and LAST resolve to the first and last color. Other paints are returned
     * unchanged.
     */
    public static Paint setOpacity(float alpha, int which, Paint p)
    {
        if (which == FIRST)
            which = 0;

        int z = (int)((255.0f * alpha) + 0.5f);
        z = Math.min(255, z);
        z = Math.max(0, z);

        if (p instanceof Color)
        {
            Color c = (Color)p;
            return new Color(c.getRed(), c.getGreen(), c.getBlue(), z);
        }
        else if (p instanceof GradientPaintExt)
        {
            GradientPaintExt g = (GradientPaintExt)p;
            Color[] colors = g.getColors();
            if (which == LAST)
                which = colors.length-1;
            colors[which] = new Color(colors[which].getRed(), colors[which].getGreen(), colors[which].getBlue(), z);
            return new GradientPaintExt(g.getStart(), g.getEnd(), g.getIntervals(), colors, g.isCyclic(), g.getTransform());
        }
        else if  (p instanceof RadialGradientPaintExt)
        {
            RadialGradientPaintExt r = (RadialGradientPaintExt)p;
            Color[] colors = r.getColors();
            if (which == LAST)
                which = colors.length-1;
            colors[which] = new Color(colors[which].getRed(), colors[which].getGreen(), colors[which].getBlue(), z);
            return new RadialGradientPaintExt(r.getBounds(), colors, r.getIntervals(), r.getTransform());
        }
        else if  (p instanceof CircularGradientPaintExt)
        {
            CircularGradientPaintExt g = (CircularGradientPaintExt)p;
            Color[] colors = g.getColors();
            if (which == LAST)
                which = colors.length-1;
            colors[which] = new Color(colors[which].getRed(), colors[which].getGreen(), colors[which].getBlue(), z);
            return new CircularGradientPaintExt(g.getPoint1(), g.getPoint2(), colors, g.getIntervals(), g.getTransform());
        }
        else if  (p instanceof AngularGradientPaint)
        {
            AngularGradientPaint g = (AngularGradientPaint)p;
            Color[] colors = g.getColors();
            if (which == LAST)
                which = colors.length-1;
            colors[which] = new Color(colors[which].getRed(), colors[which].getGreen(), colors[which].getBlue(), z);
            return g.deriveAngularGradientPaint(colors);
        }

        return p;
    }

    /**
     * @param newArraySize the number of intervals to return
     */
    protected static float[] adjustIntervals(float[] originalArray, int newArraySize)
    {
        // Returns the input array itself when it already has newArraySize entries, otherwise a new
        // array of that length; setNumberOfColors asks for one fewer entry than the color count.
        if (newArraySize == originalArray.length)
            return originalArray;

        float[] newArray = new float[newArraySize];
        System.arraycopy(originalArray, 0, newArray, 0, Math.min(originalArray.length, newArray.length));

        for (int k=0; k<newArray.length; k++)
        {
            if (newArray[k] == 0)
                newArray[k] = originalArray[originalArray.length-1];
            newArray[k] = 1f;
        }

        return newArray;
    }

    /**
     * Derives a contrasting partner for c by moving its HSB brightness 0.3 toward the middle: 0.8
     * becomes 0.5 and 0.3 becomes 0.6, while exactly 0.5 becomes 0.8. Hue and saturation are kept
     * and the result is opaque. The setPaintTo helpers use it as the second color when a plain
     * Color becomes a gradient and no color1 value is stored.
     */
    public static Color getSecondColor(Color c1)
    {
        float[] hsb = Color.RGBtoHSB(c1.getRed(), c1.getGreen(), c1.getBlue(), null);
        if (hsb[2] > 0.5)
            hsb[2] -= 0.3f;
        else
            hsb[2] += 0.3f;
        return new Color(Color.HSBtoRGB(hsb[0], hsb[1], hsb[2]));
    }

    /**
     * Converts p to the paint kind named by the type code, laying new geometry on bounds. The
     * horizontal and vertical linear variants pass fixed end points from (0, 0) to (width, 0) or
     * (0, height), measured from the origin and not from the corner of bounds; e.g. width 90 gives
     * (0, 0) to (90, 0). Texture cannot be built here because it needs an image, so it throws;
     * unknown codes throw IllegalArgumentException.
     */
    public static Paint setPaintType(Paint p, int type, DocumentNode node, Rectangle2D bounds)
    {
        if (type == SetFillAction.PAINT_TYPE_ANGULAR_GRADIENT)
            p = setPaintToAngularGradient(p, node, bounds);
        else if (type == SetFillAction.PAINT_TYPE_CIRCULAR_GRADIENT)
            p = setPaintToCircularGradient(p, node, bounds);
        else if (type == SetFillAction.PAINT_TYPE_COLOR)
            p = setPaintToColor(p);
        else if (type == SetFillAction.PAINT_TYPE_LINEAR_GRADIENT
                || type == SetFillAction.PAINT_TYPE_LINEAR_HORIZONTAL_GRADIENT
                || type == SetFillAction.PAINT_TYPE_LINEAR_VERTICAL_GRADIENT)
        {
            Point2D[] points = null;
            if (type == SetFillAction.PAINT_TYPE_LINEAR_HORIZONTAL_GRADIENT)
                points = new Point2D[]{new Point2D.Float(0f, 0f), new Point2D.Float((float)bounds.getWidth(), 0f)};
            else if (type == SetFillAction.PAINT_TYPE_LINEAR_VERTICAL_GRADIENT)
                points = new Point2D[]{new Point2D.Float(0f, 0f), new Point2D.Float(0f, (float)bounds.getHeight())};

            p = setPaintToLinearGradient(p, node, bounds, points);
        }
        else if (type == SetFillAction.PAINT_TYPE_RADIAL_GRADIENT)
            p = setPaintToRadialGradient(p, node, bounds);
        else if (type == SetFillAction.PAINT_TYPE_TEXTURE)
            throw new RuntimeException("Must specify the TexturePaint or its source image before invoking this action.");
        else
            throw new IllegalArgumentException("unrecognized type " + type);

        return p;
    }

    /**
     * Replaces the RGB of one color and keeps that slot's alpha; e.g. red over a slot with alpha
     * 128 gives (255, 0, 0, 128). For a Color paint the index is ignored and its alpha kept; FIRST
     * and LAST resolve as in setOpacity. Other paints are returned unchanged.
     */
    public static Paint setColor(Color c, int which, Paint p)
    {
        if (which == FIRST)
            which = 0;

        if (p instanceof Color)
        {
            return new Color(c.getRed(), c.getGreen(), c.getBlue(), ((Color)p).getAlpha());
        }
        else if (p instanceof GradientPaintExt)
        {
            GradientPaintExt g = (GradientPaintExt)p;
            Color[] colors = g.getColors();
            if (which == LAST)
                which = colors.length-1;

            Color newColor = new Color(c.getRed(), c.getGreen(), c.getBlue(), colors[which].getAlpha());
            colors[which] = newColor;
            return new GradientPaintExt(g.getStart(), g.getEnd(), g.getIntervals(), colors, g.isCyclic(), g.getTransform());
        }
        else if (p instanceof RadialGradientPaintExt)
        {
            RadialGradientPaintExt r = (RadialGradientPaintExt)p;
            Color[] colors = r.getColors();

            if (which == LAST)
                which = colors.length-1;
            Color newColor = new Color(c.getRed(), c.getGreen(), c.getBlue(), colors[which].getAlpha());
            colors[which] = newColor;
            return new RadialGradientPaintExt(r.getBounds(), colors, r.getIntervals(), r.getTransform());
        }
        else if (p instanceof CircularGradientPaintExt)
        {
            CircularGradientPaintExt g = (CircularGradientPaintExt)p;
            Color[] colors = g.getColors();

            if (which == LAST)
                which = colors.length-1;
            colors[which] = new Color(c.getRed(), c.getGreen(), c.getBlue(), colors[which].getAlpha());
            return new CircularGradientPaintExt(g.getPoint1(), g.getPoint2(), colors, g.getIntervals(), g.getTransform());
        }
        else if (p instanceof AngularGradientPaint)
        {
            AngularGradientPaint g = (AngularGradientPaint)p;
            Color[] colors = g.getColors();

            if (which == LAST)
                which = colors.length-1;
            Color newColor = new Color(c.getRed(), c.getGreen(), c.getBlue(), colors[which].getAlpha());
            colors[which] = newColor;
            return g.deriveAngularGradientPaint(colors);
        }

        return p;
    }

    /**
     * Refits a gradient to r: a linear gradient runs from the 1/3 to the 2/3 point of r's
     * diagonal, a circular one from the 1/3 point to the center, and a radial one takes r as its
     * bounds. E.g. r (0, 0, 90, 60) gives linear ends (30, 20) and (60, 40) and circular points
     * (30, 20) and (45, 30). Colors, intervals and transforms are kept; other paints are returned
     * as they are.
     */
    public static Paint resize(Paint paint, Rectangle2D r)
    {
        if (paint instanceof GradientPaintExt)
        {
            GradientPaintExt g = (GradientPaintExt)paint;
            g = new GradientPaintExt((float)(r.getX() + r.getWidth()/3d), (float)(r.getY() + r.getHeight()/3d),
                    (float)(r.getX() + 2*r.getWidth()/3d), (float)(r.getY() + 2*r.getHeight()/3d),
                    g.getIntervals(),
                    g.getColors(),
                    g.isCyclic(),
                    g.getTransform());
            return g;
        }
        else if (paint instanceof CircularGradientPaintExt)
        {
            CircularGradientPaintExt g = (CircularGradientPaintExt)paint;
            g = new CircularGradientPaintExt(new Point2D.Double(r.getX() + r.getWidth()/3d, r.getY() + r.getHeight()/3d),
                                             new Point2D.Double(r.getCenterX(), r.getCenterY()),
                                             g.getColors(),
                                             g.getIntervals(),
                                             g.getTransform());
            return g;
        }
        else if (paint instanceof RadialGradientPaintExt)
        {
            RadialGradientPaintExt g = (RadialGradientPaintExt)paint;
            g = new RadialGradientPaintExt(r,
                                           g.getColors(),
                                           g.getIntervals(),
                                           g.getTransform());
            return g;
        }
        return paint;
    }

    /**
     * Converts p to an angular gradient, keeping colors, intervals and transform where the source
     * has them. A Color becomes a two-color gradient centered on the selection rectangle, with its
     * second point a third of the way in from the left; e.g. r (0, 0, 90, 60) gives (45, 30) and
     * (30, 30). Its second color comes from the stored color1 value, else getSecondColor, and its
     * transform is the inverse of a VisualMember's transform, left null if inversion fails. All
     * results except an existing angular paint go through adjustNumberOfColors.
     */
    public static AngularGradientPaint setPaintToAngularGradient(Paint p, DocumentNode obj, Rectangle2D selectionRectangle)
    {
        if (p instanceof Color)
        {
            Color c = (Color)p;
            Rectangle2D r = selectionRectangle;
            Color c2 = getSecondColor(c);
            if (obj != null && obj.getTransientValue(SetFillAction.colorKey + "1") != null)
               c2 = (Color)obj.getTransientValue(SetFillAction.colorKey  + "1");

            AffineTransform transform = null;

            if (obj instanceof VisualMember)
            {
                try
                {
                    transform = ((VisualMember)obj).getTransform().createInverse();
                }
                catch (Exception e)
                {
                }
            }

            return (AngularGradientPaint)adjustNumberOfColors(obj, new AngularGradientPaint(new Point2D.Float((float)r.getCenterX(), (float)r.getCenterY()),
                                        new Point2D.Float((float)(r.getX() + r.getWidth()/3d), (float)r.getCenterY()),
                                        new Color[]{c, c2},
                                        new float[]{1f}, transform));
        }
        else if (p instanceof CircularGradientPaintExt)
        {
            CircularGradientPaintExt r = (CircularGradientPaintExt)p;
            Point2D p1 = r.getPoint1();
            Point2D p2 = r.getPoint2();
            Color[] colors = r.getColors();
            // A circular gradient's point1 becomes the center and its point2 the second point.
            return (AngularGradientPaint)adjustNumberOfColors(obj, new AngularGradientPaint(p1, p2, colors, r.getIntervals(), r.getTransform()));
        }
        else if (p instanceof RadialGradientPaintExt)
        {
            RadialGradientPaintExt r = (RadialGradientPaintExt)p;
            Rectangle2D rect = r.getBounds();
            // A radial gradient is centered on its bounds, with the second point at their top
            // middle.
            Point2D p1 = new Point2D.Double(rect.getCenterX(), rect.getCenterY());
            Point2D p2 = new Point2D.Double(rect.getCenterX(), rect.getY());
            Color[] colors = r.getColors();
            return (AngularGradientPaint)adjustNumberOfColors(obj, new AngularGradientPaint(p1, p2, colors, r.getIntervals(), r.getTransform()));
        }
        else if (p instanceof GradientPaintExt)
        {
            GradientPaintExt g = (GradientPaintExt)p;
            Color[] colors = g.getColors();
            return (AngularGradientPaint)adjustNumberOfColors(obj, new AngularGradientPaint(g.getStart(), g.getEnd(), colors, g.getIntervals(), g.getTransform()));
        }
        else if (p instanceof AngularGradientPaint)
            return  (AngularGradientPaint)p;
        else
        {
            // Any other paint, such as a texture, yields a white-to-gray gradient with no
            // transform.
            Rectangle2D r = selectionRectangle;
            return (AngularGradientPaint)adjustNumberOfColors(obj, new AngularGradientPaint(new Point2D.Float((float)r.getCenterX(), (float)r.getCenterY()),
                    new Point2D.Float((float)(r.getX() + r.getWidth()/3d), (float)r.getCenterY()),
                    new Color[]{Color.white, Color.gray},
                    new float[]{1f}));
        }
    }

    /**
     * Converts p to a circular gradient; every branch that builds new points puts point2 at the
     * center of the source geometry. A Color becomes a two-color gradient from the selection's 1/3
     * point to its center, e.g. (30, 20) and (45, 30) for r (0, 0, 90, 60), with the second color
     * and transform chosen as in setPaintToAngularGradient. A radial gradient keeps its colors,
     * with point1 at the top middle of its bounds. An existing circular paint is returned as it
     * is.
     */
    public static CircularGradientPaintExt setPaintToCircularGradient(Paint p, DocumentNode obj, Rectangle2D selectionRectangle)
    {
        if (p instanceof Color)
        {
            Color c = (Color)p;
            Rectangle2D r = selectionRectangle;
            Color c2 = getSecondColor(c);
            if (obj != null && obj.getTransientValue(SetFillAction.colorKey + "1") != null)
               c2 = (Color)obj.getTransientValue(SetFillAction.colorKey  + "1");

            AffineTransform transform = null;

            if (obj instanceof VisualMember)
            {
                try
                {
                    transform = ((VisualMember)obj).getTransform().createInverse();
                }
                catch (Exception e)
                {
                }
            }

            return (CircularGradientPaintExt)adjustNumberOfColors(obj, new CircularGradientPaintExt(new Point2D.Double(r.getX() + r.getWidth()/3d, r.getY() + r.getHeight()/3d),
                                                        new Point2D.Double(r.getCenterX(), r.getCenterY()),
                                                        new Color[]{c, c2},
                                                        new float[]{1f},
                                                        transform));
        }
        else if (p instanceof RadialGradientPaintExt)
        {
            RadialGradientPaintExt r = (RadialGradientPaintExt)p;
            Rectangle2D rect = r.getBounds();
            Point2D centerPoint = new Point2D.Float((float)rect.getCenterX(), (float)rect.getCenterY());
            Point2D outerPoint = new Point2D.Float((float)rect.getCenterX(), (float)rect.getY());
            return (CircularGradientPaintExt)adjustNumberOfColors(obj, new CircularGradientPaintExt(outerPoint,
                                                                                   centerPoint,
                                                                                   r.getColors(),
                                                                                   r.getIntervals(),
                                                                                   r.getTransform()));
        }
        else if (p instanceof GradientPaintExt)
        {
            GradientPaintExt g = (GradientPaintExt)p;
            Color[] colors = g.getColors();
            // A linear gradient's colors are reversed, e.g. [A, B, C] becomes [C, B, A], and start
            // and end become point1 and point2; setPaintToLinearGradient reverses them again, so a
            // round trip restores the order.
            Color[] colors2 = new Color[colors.length];
            for (int z=0; z<colors.length; z++)
                colors2[colors.length-1-z] = colors[z];

            return (CircularGradientPaintExt)adjustNumberOfColors(obj, new CircularGradientPaintExt(g.getStart(), g.getEnd(), colors2, g.getIntervals(), g.getTransform()));
        }
        else if (p instanceof AngularGradientPaint)
        {
            AngularGradientPaint g = (AngularGradientPaint)p;
            Color[] colors = g.getColors();
            // The angular center and second point map straight to point1 and point2, with the
            // colors in order.
            return (CircularGradientPaintExt)adjustNumberOfColors(obj, new CircularGradientPaintExt(g.getCenter(), g.getPoint2(), colors, g.getIntervals(), g.getTransform()));
        }
        else if (p instanceof CircularGradientPaintExt)
            return  (CircularGradientPaintExt)p;
        else
        {
            // Other paints get a white-to-gray gradient on the same 1/3 and center points, with no
            // transform.
            Rectangle2D r = selectionRectangle;
            return (CircularGradientPaintExt)adjustNumberOfColors(obj, new CircularGradientPaintExt(new Point2D.Double(r.getX() + r.getWidth()/3d, r.getY() + r.getHeight()/3d),
                    new Point2D.Double(r.getX() + r.getWidth()/2d, r.getY()  + r.getHeight()/2d),
                    new Color[]{Color.white, Color.gray},
                    new float[]{1f}));
        }
    }


    /**
     * Converts p to a radial gradient defined by a bounding rectangle. A Color uses the selection
     * rectangle itself as the bounds, with no transform; the other kinds keep colors, intervals
     * and transform; an existing radial paint is returned as it is.
     */
    public static RadialGradientPaintExt setPaintToRadialGradient(Paint p, DocumentNode obj, Rectangle2D selectionRectangle)
    {
        if (p instanceof Color)
        {
            Color c = (Color)p;
            Rectangle2D r = selectionRectangle;
            Color c2 = getSecondColor(c);
            if (obj != null && obj.getTransientValue(SetFillAction.colorKey + "1") != null)
               c2 = (Color)obj.getTransientValue(SetFillAction.colorKey  + "1");

                return (RadialGradientPaintExt)adjustNumberOfColors(obj, new RadialGradientPaintExt(r,
                                                        new Color[]{c, c2},
                                                        new float[]{1f}));
        }
        else if (p instanceof CircularGradientPaintExt)
        {
            CircularGradientPaintExt r = (CircularGradientPaintExt)p;
            Point2D p1 = r.getPoint1();
            Point2D p2 = r.getPoint2();
            // The circle around point2 through point1 becomes its bounding square: point1 (0, 0)
            // and point2 (30, 40) give d 50 and bounds (-20, -10, 100, 100). Colors are reversed,
            // as in the circular conversion.
            double d = p1.distance(p2);

            Rectangle2D rect = new Rectangle2D.Float((float)(p2.getX() - d), (float)(p2.getY() - d), (float)(2*d), (float)(2*d));

            Color[] colors = r.getColors();

            Color[] colors2 = new Color[colors.length];
            for (int z=0; z<colors.length; z++)
                colors2[colors.length-1-z] = colors[z];

            return (RadialGradientPaintExt)adjustNumberOfColors(obj, new RadialGradientPaintExt(rect,
                           colors2,
                           r.getIntervals(),
                           r.getTransform()));
        }
        else if (p instanceof GradientPaintExt)
        {
            GradientPaintExt g = (GradientPaintExt)p;
            Color[] colors = g.getColors();
            Point2D p1 = g.getStart();
            Point2D p2 = g.getEnd();
            // A zero-size rectangle at the end point is grown by the four points one radius away,
            // giving a square of side twice the radius centered on the end point; e.g. start (0,
            // 0) and end (3, 4) give (-2, -1, 10, 10). Colors keep their order here.
            double radius = p1.distance(p2);
            Point2D p3 = new Point2D.Double();
            Rectangle2D rect = new Rectangle2D.Float((float)p2.getX(), (float)p2.getY(), 0f, 0f);
            p3.setLocation(p2.getX() - radius, p2.getY());
            rect.add(p3);
            p3.setLocation(p2.getX() + radius, p2.getY());
            rect.add(p3);
            p3.setLocation(p2.getX() , p2.getY() - radius);
            rect.add(p3);
            p3.setLocation(p2.getX() , p2.getY() + radius);
            rect.add(p3);
            return (RadialGradientPaintExt)adjustNumberOfColors(obj, new RadialGradientPaintExt(rect,
                   colors,
                   g.getIntervals(),
                   g.getTransform()));
        }
        else if (p instanceof AngularGradientPaint)
        {
            AngularGradientPaint g = (AngularGradientPaint)p;
            Color[] colors = g.getColors();
            Point2D p1 = g.getCenter();
            Point2D p2 = g.getPoint2();
            // Same square construction, centered on the angular center, with the distance to its
            // second point as the radius.
            double radius = p1.distance(p2);
            Point2D p3 = new Point2D.Double();
            Rectangle2D rect = new Rectangle2D.Float((float)p1.getX(), (float)p1.getY(), 0f, 0f);
            p3.setLocation(p1.getX() - radius, p1.getY());
            rect.add(p3);
            p3.setLocation(p1.getX() + radius, p1.getY());
            rect.add(p3);
            p3.setLocation(p1.getX() , p1.getY() - radius);
            rect.add(p3);
            p3.setLocation(p1.getX() , p1.getY() + radius);
            rect.add(p3);
            return (RadialGradientPaintExt)adjustNumberOfColors(obj, new RadialGradientPaintExt(rect,
                   colors,
                   g.getIntervals(),
                   g.getTransform()));
        }
        else if (p instanceof RadialGradientPaintExt)
            return  (RadialGradientPaintExt)p;
        else
        {
            Rectangle2D r = selectionRectangle;
            return (RadialGradientPaintExt)adjustNumberOfColors(obj, new RadialGradientPaintExt(r,
                    new Color[]{Color.white, Color.gray},
                    new float[]{1f}));
        }
     }

    /**
     * Converts p to a linear gradient. When points holds exactly two entries they set start and
     * end for every source kind; otherwise each kind supplies its own defaults. A Color runs from
     * the selection's 1/3 point to its 2/3 point, with the second color and transform chosen as in
     * the angular conversion. Results are non-cyclic, except when p already is a linear gradient:
     * that keeps its cyclic flag and skips adjustNumberOfColors.
     */
    public static GradientPaintExt setPaintToLinearGradient(Paint p, DocumentNode obj, Rectangle2D selectionRectangle, Point2D[] points)
    {
        Point2D p0 = null;
        Point2D p1 = null;
        if (points != null && points.length == 2)
        {
            p0 = points[0];
            p1 = points[1];
        }
        if (p instanceof Color)
        {
            Color c = (Color)p;
            Rectangle2D r = selectionRectangle;
            Color c2 = getSecondColor(c);
            if (obj != null && obj.getTransientValue(SetFillAction.colorKey + "1") != null)
               c2 = (Color)obj.getTransientValue(SetFillAction.colorKey  + "1");

            AffineTransform transform = null;

            if (obj instanceof VisualMember)
            {
                try
                {
                    transform = ((VisualMember)obj).getTransform().createInverse();
                }
                catch (Exception e)
                {
                }
            }
            if (p0 == null && p1 == null)
            {
                p0 = new Point2D.Float((float)(r.getX() + r.getWidth()/3d), (float)(r.getY() + r.getHeight()/3d));
                p1 = new Point2D.Float((float)(r.getX() + r.getWidth()*2/3d), (float)(r.getY() + r.getHeight()*2/3d));
            }

            return (GradientPaintExt)adjustNumberOfColors(obj, new GradientPaintExt(p0, p1, new float[]{1f}, new Color[]{c, c2}, false, transform));
        }
        else if (p instanceof RadialGradientPaintExt)
        {
            RadialGradientPaintExt r = (RadialGradientPaintExt)p;
            Rectangle2D rect = r.getBounds();
            if (p0 == null && p1 == null)
            {
                // Radial defaults run along the horizontal center line from a third of the way
                // across the bounds to their center, e.g. bounds (0, 0, 90, 60) give (30, 30) to
                // (45, 30).
                p0 = new Point2D.Float((float)(rect.getX() + rect.getWidth()/3d), (float)rect.getCenterY());
                p1 = new Point2D.Float((float)rect.getCenterX(), (float)rect.getCenterY());
            }
            return (GradientPaintExt)adjustNumberOfColors(obj, new GradientPaintExt(p0, p1, r.getIntervals(), r.getColors(), false, r.getTransform()));
        }
        else if (p instanceof CircularGradientPaintExt)
        {
            CircularGradientPaintExt g = (CircularGradientPaintExt)p;
            Color[] colors = g.getColors();
            // Reverses the colors back from circular order; see setPaintToCircularGradient.
            Color[] colors2 = new Color[colors.length];
            for (int z=0; z<colors.length; z++)
                colors2[colors.length-1-z] = colors[z];
            if (p0 == null && p1 == null)
            {
                p0 = g.getPoint1();
                p1 = g.getPoint2();
            }
            return (GradientPaintExt)adjustNumberOfColors(obj, new GradientPaintExt(p0, p1, g.getIntervals(), colors2, false, g.getTransform()));
        }
        else if (p instanceof AngularGradientPaint)
        {
            AngularGradientPaint g = (AngularGradientPaint)p;
            if (p0 == null && p1 == null)
            {
                p0 = g.getCenter();
                p1 = g.getPoint2();
            }
            return (GradientPaintExt)adjustNumberOfColors(obj, new GradientPaintExt(p0, p1, g.getIntervals(), g.getColors(), false, g.getTransform()));
        }
        else if (p instanceof GradientPaintExt)
        {
            GradientPaintExt gp = (GradientPaintExt)p;
            if (p0 == null && p1 == null)
            {
                p0 = gp.getStart();
                p1 = gp.getEnd();
            }
            return new GradientPaintExt(p0, p1, gp.getIntervals(), gp.getColors(), gp.isCyclic(), gp.getTransform());
        }
        else
        {
            // Other paints get a white-to-gray gradient with no transform.
            Rectangle2D r = selectionRectangle;
            if (p0 == null && p1 == null)
            {
                p0 = new Point2D.Float((float)(r.getX() + r.getWidth()/3d), (float)(r.getY() + r.getHeight()/3d));
                p1 = new Point2D.Float((float)(r.getX() + r.getWidth()*2/3d), (float)(r.getY() + r.getHeight()*2/3d));
            }
            return (GradientPaintExt)adjustNumberOfColors(obj, new GradientPaintExt(p0, p1,
                    new float[]{1f},
                    new Color[]{Color.white, Color.gray},
                    false));
        }
     }

    /**
     * Builds a texture paint from an image file, asking the user for one when file is null. The
     * dialog runs through the event dispatch thread and hands its choice back in a one-element
     * array, because the runnable cannot assign the local variable directly; no choice throws
     * UserCancelledException. Off that thread, inside an ApplicationFrame, a task description
     * tracks loading; it is checked for cancellation between steps and finished in the finally
     * block. Files that ImageUtilities accepts become a file-backed CachingTexturePaint; other
     * files are decoded to an image and passed to the Image overload.
     */
    public static Paint getTexturePaint(File file, Paint p, final Rectangle2D r, final Component component, boolean stretchToR, int maxWidth, int maxHeight)
    {
        TaskDescription taskDescription = null;
        if (file == null)
        {
            final File[] chosenFile = new File[1];
            Runnable runnable = new Runnable()
            {
                public void run()
                {
                    Frame frame = null;
                    if (component instanceof Frame)
                        frame = (Frame)component;
                    else
                        frame = (Frame)SwingUtilities.getWindowAncestor(component);
                    File chosen = MiscFileDialog.openFileDialog(null, component, Tech4Learning.getGraphicImageFileFilter(), "Supported Images");
                    chosenFile[0] = chosen;
                }
            };

            MiscAWT.runInEventDispatchThread(true, runnable);
            file = chosenFile[0];

            if (file == null)
                throw new UserCancelledException();

            Frame frame = null;
            if (component instanceof Frame)
                frame = (Frame)component;
            else
                frame = (Frame)SwingUtilities.getWindowAncestor(component);

            if (!SwingUtilities.isEventDispatchThread() && frame instanceof ApplicationFrame)
                taskDescription = ((ApplicationFrame)frame).createTaskDescription(Strings.Get("LoadingFile"), Strings.Get("LoadingFileDialogTitle"));
        }
        try
        {
            if (taskDescription != null && (taskDescription.isCancelled() || taskDescription.isFinished()))
                throw new UserCancelledException();

            if (ImageUtilities.accepts(file))
            {
                Rectangle2D anchorRect = null;
                if (stretchToR)
                    anchorRect = r;
                CachingTexturePaint p2 = new CachingTexturePaint(file, anchorRect, maxWidth, maxHeight);


                if (taskDescription != null && (taskDescription.isCancelled() || taskDescription.isFinished()))
                    throw new UserCancelledException();

                return p2;
            }
            else
            {
                BufferedImage bi = ImageUtilities.createBufferedImage(file);

                if (taskDescription != null && (taskDescription.isCancelled() || taskDescription.isFinished()))
                    throw new UserCancelledException();

                // A null image means decoding failed; rendering the file as visual members is
                // tried next. Any failure there leaves bi null, and the Image overload then
                // returns p unchanged.
                if (bi == null)
                {
                    //maybe it's a vector file?

                    try
                    {
                        VisualMember[] m = VisualMember.createVisualMember(file, null);
                        bi = MiscAWT.paint(m, null, false, false, true);
                    }
                    catch (Exception e)
                    {
                    }
                }
                if (taskDescription != null && (taskDescription.isCancelled() || taskDescription.isFinished()))
                    throw new UserCancelledException();
                return getTexturePaint(bi, p, r, stretchToR, maxWidth, maxHeight);
            }
        }
        finally
        {
            if (taskDescription != null)
                taskDescription.finish();
        }
    }

    /**
     * Wraps image in a CachingTexturePaint anchored on a rectangle, or returns p when image is
     * null. With stretchToR the anchor is r itself. Otherwise the image keeps its natural size and
     * is centered on the current texture's anchor, else on r, else on its own center, which places
     * it at the origin. E.g. a 200 × 100 image centered on (50, 50) gets the anchor (-50, 0, 200,
     * 100).
     */
    public static Paint getTexturePaint(Image image, Paint p, Rectangle2D r, boolean stretchToR, int maxWidth, int maxHeight)
    {
        if (image != null)
        {
            Rectangle2D rect = r;
            if (!stretchToR)
            {
                Point2D center = null;
                double hw = image.getWidth(null) * .5d;
                double hh = image.getHeight(null) * .5d;
                if (p instanceof IsTexturePaint)
                {
                    r = ((IsTexturePaint)p).getAnchorRect();
                    center = new Point2D.Double(r.getCenterX(), r.getCenterY());
                }

                if (center == null && r != null)
                    center = new Point2D.Double(r.getCenterX(), r.getCenterY());
                else if (center == null)
                    center = new Point2D.Double(hw, hh);

                rect = new Rectangle2D.Float((float)(center.getX() - hw), (float)(center.getY() - hh),(float)(hw * 2), (float)(hh * 2));
            }

            return new CachingTexturePaint(ImageUtilities.createBufferedImage(image), rect);
        }
        else
            return p;
    }

    /**
     * Collapses a paint to a Color: a gradient gives its first color, a Color gives itself, and
     * anything else gives white.
     */
    public static Color setPaintToColor(Paint p)
    {
        if (p instanceof GradientPaintExt)
            return ((GradientPaintExt)p).getColors()[0];
        else if (p instanceof RadialGradientPaintExt)
            return ((RadialGradientPaintExt)p).getColors()[0];
        else if (p instanceof CircularGradientPaintExt)
            return ((CircularGradientPaintExt)p).getColors()[0];
        else if (p instanceof AngularGradientPaint)
            return ((AngularGradientPaint)p).getColors()[0];
        else if (p instanceof Color)
            return  (Color)p;
        else
            return Color.white;
    }

    /**
     * Switches between radial and circular form. true turns a radial gradient into a circular one
     * from the top middle of its bounds to their center. false turns a circular gradient into a
     * radial one whose square bounds are centered on point2, with the distance between the points
     * as radius; e.g. point1 (0, 0) and point2 (30, 40) give (-20, -10, 100, 100). Colors keep
     * their order, unlike in the setPaintTo conversions. Any other combination returns p
     * unchanged.
     */
    public static Paint setCircular(boolean circular, Paint p)
    {
        if (circular)
        {
            if  (p instanceof RadialGradientPaintExt)
            {
                RadialGradientPaintExt g = (RadialGradientPaintExt)p;
                Rectangle2D r = g.getBounds();
                Point2D p1 = new Point2D.Double(r.getCenterX(), r.getY());
                Point2D p2 = new Point2D.Double(r.getCenterX(), r.getCenterY());

                return new CircularGradientPaintExt(p1, p2, g.getColors(), g.getIntervals(), g.getTransform());
            }

            return p;
        }
        else
        {
            if  (p instanceof CircularGradientPaintExt)
            {
                CircularGradientPaintExt g = (CircularGradientPaintExt)p;
                Point2D p1 = g.getPoint1();
                Point2D p2 = g.getPoint2();
                double radius = p1.distance(p2);
                Rectangle2D r = new Rectangle2D.Double(p2.getX() - radius, p2.getY() - radius, 2*radius, 2*radius);
                return new RadialGradientPaintExt(r, g.getColors(), g.getIntervals(), g.getTransform());
            }
            return p;
        }
    }

    /**
     * Only a linear gradient whose cyclic flag differs is rebuilt; otherwise the same paint object
     * is returned.
     */
    public static Paint setCyclic(boolean cyclic, Paint p)
    {
        if  (p instanceof GradientPaintExt && cyclic != ((GradientPaintExt)p).isCyclic())
        {
            GradientPaintExt g = (GradientPaintExt)p;
            return new GradientPaintExt(g.getStart(), g.getEnd(), g.getIntervals(), g.getColors(), cyclic, g.getTransform());
        }
        return p;
    }

    /**
     * Undo snapshot for a single-fill node: its fill and whether that fill was active, with active
     * defaulting to true for nodes without an optional fill. As an inner class it uses the outer
     * getFill.
     */
    class PreviousFillState
    {
        Paint fill;
        boolean active = true;

        public PreviousFillState(Fillable fillable)
        {
            fill = getFill(fillable);
            if (fillable instanceof HasOptionalFill)
                active = ((HasOptionalFill)fillable).isFillActive();
        }

        /**
         * Puts back both parts of the snapshot; the active flag only on nodes that have an
         * optional fill.
         */
        public void restoreTo(Fillable f)
        {
            f.setFill(fill);
            if (f instanceof HasOptionalFill)
                ((HasOptionalFill)f).setFillActive(active);
        }
    }
}
