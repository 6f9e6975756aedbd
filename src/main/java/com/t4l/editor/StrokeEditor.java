/*
 * Edits the stroke of the selected stroked objects, or a single recorded stroke kept by the
 * document editor whenever the canvas panel is in a non-default workspace mode. Every setter first
 * checks isRecordingStroke: if it is true, the setter changes the shared StrokeContainer directly
 * and refreshes the controls; otherwise it builds a SetStrokeAction over the stroked selection and
 * performs it through the action manager. The getters follow the same split: the recorded
 * container first, then the leading selection, then the first stroked object in the selection.
 * Listeners on the action manager and on the selection copy the stroke of selected objects into
 * the recorded container, so the next drawn shape picks up the last stroke used. proofWidth and
 * proofStroke keep stroked shapes inside canvases that constrain their children.
 */
package com.t4l.editor;

import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.LockedException;
import com.t4l.awt.ArrowStroke;
import com.t4l.awt.HasInnerStroke;
import com.t4l.awt.HasStroke;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.action.SetStrokeAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTable;
import com.t4l.visual.action.ConstraintsException;
import com.t4l.visual.action.ExtractStrokeAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

public abstract class StrokeEditor extends Editor 
{
    /**
     * Set by setStrokePaint only outside recording mode, just before the paint action is
     * performed.
     */
    Paint paint;

    /**
     * Stroke type codes; setStrokeType passes its int on unchanged to SetStrokeAction or to the
     * recorded container.
     */
    public static final int STROKE_TYPE_DASHED = 0;

    public static final int STROKE_TYPE_CALLIGRAPHY = 1;

    public static final int STROKE_TYPE_WAVE = 2;

    public static final int STROKE_TYPE_PLAIN = 3;

    /**
     * With no panel this returns a new container that is not stored, so changes made to it are not
     * kept. Otherwise the container is stored in the document editor under "stroke." plus a fixed
     * mode id, so every call for the same document editor, in any workspace mode, shares one
     * instance. It is created on first use. The int constructor ignores its argument, so a new
     * container starts as an active, black BasicStroke of width 6.66.
     */
    protected static StrokeContainer getRecordedStrokeContainer(
        VisualCanvasPanel vcp)
    {
        if (vcp == null)
            return new StrokeContainer(2);

        vcp.getMode();
        DocumentEditor docEditor = vcp.getDocumentEditor();

        Object modeID = "normal";

        StrokeContainer c = (StrokeContainer) docEditor.get("stroke." + modeID,
            null);
        if (c == null)
        {
            c = new StrokeContainer(2);
            docEditor.set("stroke." + modeID, c);
        }
        return c;
    }

    /**
     * Copies the recorded stroke, active flag and paint onto hs. If hs currently draws an
     * ArrowStroke, the recorded stroke is wrapped in a new ArrowStroke of the same type, so hs
     * keeps its arrowheads and only the line style changes.
     */
    public static void assignRecordedStroke(HasStroke hs, VisualCanvasPanel vcp)
    {
        HasStroke source = getRecordedStroke(vcp);
        Stroke newStroke = source.getStroke();

        Stroke originalStroke = hs.getStroke();
        if (originalStroke instanceof ArrowStroke)
        {
            ArrowStroke as = (ArrowStroke) originalStroke;
            newStroke = new ArrowStroke(as.getType(), newStroke);
        }
        hs.setStroke(newStroke);
        hs.setStrokeActive(source.isStrokeActive());
        hs.setStrokePaint(source.getStrokePaint());
    }

    /**
     * Returns the shared container as a HasStroke; a null panel gives a default container that is
     * not stored.
     */
    public static HasStroke getRecordedStroke(VisualCanvasPanel vcp)
    {
        StrokeContainer c = getRecordedStrokeContainer(vcp);
        if (c == null)
            return new StrokeContainer(2);
        return c;
    }

    /**
     * Writes the field directly rather than through setStroke, so a null stroke or a wrapping
     * stroke is stored as given. A null panel makes this a no-op.
     */
    public static void recordStroke(Stroke stroke, VisualCanvasPanel vcp)
    {
        if (vcp == null)
            return;

        StrokeContainer c = getRecordedStrokeContainer(vcp);
        c.stroke = stroke;
    }

    /**
     * A null object resets the recording to an active, black BasicStroke of width 2. Otherwise
     * setStroke is used, which unwraps a HasInnerStroke and turns a null stroke into the 6.66
     * default, and the paint and active flag are copied as they are.
     */
    public static void recordStroke(HasStroke stroked, VisualCanvasPanel vcp)
    {
        if (vcp == null)
            return;

        StrokeContainer c = getRecordedStrokeContainer(vcp);
        if (stroked == null)
        {
            c.stroke = new BasicStroke(2);
            c.active = true;
            c.paint = Color.black;
        } else
        {
            c.setStroke(stroked.getStroke());
            c.paint = stroked.getStrokePaint();
            c.active = stroked.isStrokeActive();
        }
    }

    /**
     * Returns false only if the action manager throws LockedException. When the action succeeds,
     * the constructor's action listener refreshes the controls and records the stroke of the
     * selection.
     */
    public boolean extractStroke()
    {
        try
        {
            DocumentEditor docEditor = getDocumentEditor();
            ExtractStrokeAction action = new ExtractStrokeAction(docEditor
                .getActionManager().newActionContext());
            docEditor.getActionManager().perform(action);

            return true;
        } catch (LockedException e)
        {
            return false;
        }
    }

    public StrokeEditor(ApplicationFrame appFrame)
    {
        // Supplies the default workspace mode as the only entry in the mode array.
        this(appFrame, new ScrollablePreview.WorkspaceMode[] { ScrollablePreview.DEFAULT_MODE });
    }

    public StrokeEditor(ApplicationFrame appFrame, ScrollablePreview.WorkspaceMode[] workspaceModes)
    {
        super(appFrame, null, workspaceModes);

        // After any SetStrokeAction or ExtractStrokeAction, the controls are refreshed and each
        // stroked object in the selection is recorded in turn. Each call overwrites the previous
        // one, so the container ends up holding the stroke of the last stroked object in selection
        // order.
        getDocumentManager().addActionListener(
            new ActionManagerListener() {

                public void actionPerformed(ActionManagerEvent e)
                {
                    Object src = e.getSourceAction();
                    if (src instanceof SetStrokeAction
                        || src instanceof ExtractStrokeAction)
                    {
                        updateComponents();

                        DocumentEditor docEditor = getDocumentEditor();
                        if (docEditor == null)
                            return;

                        Object[] obj = docEditor.getSelectionModel()
                            .getSelection();

                        for (int i = 0; i < obj.length; i++)
                        {
                            if (obj[i] instanceof HasStroke)
                            {
                                StrokeEditor.recordStroke((HasStroke) obj[i],
                                    getVisualCanvasPanel());
                            }
                        }
                    }
                }});

        // Records each stroked selected object and then the leading selection, so the leading
        // object's stroke wins whenever it is stroked. For example, with selection [A, B] and lead
        // A, the container is set to A, then B, then A again.
        selectionModel.addChangeListener(
            new SelectionListener() {

                public void selectionChanged(SelectionModel selectionModel,
                    DocumentNode[] oldSelection, DocumentNode[] newSelection)
                {
                    DocumentEditor docEditor = getDocumentEditor();
                    if (docEditor == null)
                        return;

                    Object[] obj = docEditor.getSelectionModel().getSelection();

                    for (int i = 0; i < obj.length; i++)
                    {
                        if (obj[i] instanceof HasStroke)
                        {
                            StrokeEditor.recordStroke((HasStroke) obj[i],
                                getVisualCanvasPanel());
                        }
                    }
                    
                    DocumentNode lead = docEditor.getSelectionModel().getLeadingSelection();
                    if (lead instanceof HasStroke)
                    {   StrokeEditor.recordStroke((HasStroke) lead,
                        getVisualCanvasPanel());
                    }
                }});
    }

    /**
     * True only when a panel exists and its mode is not DEFAULT_MODE; the modes are compared by
     * identity.
     */
    public boolean isRecordingStroke()
    {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (vcp == null)
            return false;

        ScrollablePreview.WorkspaceMode mode = vcp.getMode();
        if (mode == ScrollablePreview.DEFAULT_MODE)
            return false;

        return true;
    }

    @Override
    public boolean acceptsSelection()
    {
        // While the panel is in shape, freehand or polygon drawing mode, the editor accepts the
        // selection whatever it holds, so its controls can change the recorded stroke before a
        // shape exists.
        VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
        if (vcp != null
            && (vcp.getMode() == VisualCanvasPanel.SHAPE_MODE
                || vcp.getMode() == VisualCanvasPanel.FREEHAND_MODE || vcp
                .getMode() == VisualCanvasPanel.POLYGON_MODE))
        {
            return true;
        }

        return acceptsLeafNodesInSelection(false);
    }

    /**
     * Table objects, anything nested inside a table, and buttons or clip art are refused before
     * the HasStroke test, even when they carry a stroke.
     */
    @Override
    public boolean acceptsObject(DocumentNode obj)
    {
        if (obj == null)
            return false;

        if (obj instanceof VisualTable)
            return false;

        if (obj.isDescendantOf(VisualTable.class))
            return false;

        if (VisualGroup.isButtonOrClipArt(obj))
            return false;

        return (obj instanceof HasStroke);
    }

    /**
     * Reads the width from whatever getStroke resolves: the recorded stroke, the leading
     * selection, or the first stroked object.
     */
    public float getStrokeWidth()
    {
        return SetStrokeAction.getStrokeWidth(getStroke());
    }

    /**
     * Keeps the HasStroke entries of the selection in their selection order and returns them as
     * visual members.
     */
    protected VisualMember[] getHasStrokes()
    {
        DocumentNode[] selection = getSelection();
        Vector v = new Vector();
        for (int i = 0; i < selection.length; i++)
        {
            if (selection[i] instanceof HasStroke)
                v.add(selection[i]);
        }
        return (VisualMember[]) v.toArray(new VisualMember[v
            .size()]);
    }

    public void setStrokeWidth(float newWidth, Object eventKey)
    {
        // In recording mode the width goes to the shared container, with no constraint check and
        // no action.
        if (isRecordingStroke())
        {
            StrokeContainer stroke = getRecordedStrokeContainer();
            SetStrokeAction.setStrokeWidth(newWidth, stroke);
            updateComponents();
            return;
        }

        try
        {
            DocumentEditor docEditor = getDocumentEditor();

            // The whole selection is checked, and one width, shrunk if needed, is applied to every
            // stroked object.
            newWidth = proofWidth(docEditor.getSelectionModel().getSelection(),
                newWidth);
            SetStrokeAction action = new SetStrokeAction(docEditor
                .getActionManager().newActionContext(), getHasStrokes(),
                newWidth, SetStrokeAction.TYPE_CHANGE_WIDTH, eventKey);

            docEditor.getActionManager().perform(action);
        } catch (Exception e)
        {

        }
    }
    
    /**
     * Shrinks the width so that stroked shapes on constraining canvases stay
     * inside the canvas bounds.
     */
    protected float proofWidth(Object[] obj, float w)
    {
        // The path and bounds objects are created once, on the first constrained shape, and reused
        // for each later one.
        GeneralPath path = null;
        Rectangle2D r = null;
        
        for (int i = 0; i < obj.length; i++)
        {
            if (obj[i] instanceof VisualShape
                && ((VisualShape) obj[i]).isStrokeActive())
            {
                VisualShape vs = (VisualShape) obj[i];
                VisualCanvas vc = vs.getCanvas();
                Stroke s = vs.getStroke();
                
                // The canvas bounds start at the origin, so outlines are tested in canvas
                // coordinates.
                Rectangle cb = new Rectangle(0, 0, vc.getWidth(),
                    vc.getHeight());
                
                // Only shapes with an active stroke on a canvas that constrains its children are
                // checked; all other objects leave w unchanged.
                if (vc.isConstrainingChildren())
                {
                    if (path == null)
                    {
                        path = new GeneralPath();
                        r = new Rectangle2D.Float();
                    }
                    vs.getOutline(false, path);
                    
                    // Tries the requested width with the shape's own stroke settings, such as
                    // dashes, so the stroked outline matches what would be drawn.
                    s = SetStrokeAction.setStrokeWidth(w, s);
                    
                    boolean problem = ( ! cb.contains(MiscAWT.getBounds(
                        s.createStrokedShape(path), null, r)));
                    
                    // Bisects between 0 and the current w until the interval is no wider than
                    // 1e-5. For example, if w = 10 overflows and the limit is 6: 5 fits (min=5),
                    // 7.5 overflows (max=7.5), 6.25 overflows (max=6.25), and so on toward 6. The
                    // narrowed w becomes the upper bound for the next shape, so the result is
                    // limited by every constrained shape.
                    if (problem)
                    {
                        float min = 0f;
                        float max = w;
                        
                        while (max - min > 1e-05)
                        {
                            w = (max + min) / 2;
                            
                            s = SetStrokeAction.setStrokeWidth(w, s); 
                            
                            problem = ( ! cb.contains(MiscAWT.getBounds(
                                s.createStrokedShape(path), null, r)));
                            
                            if (problem)
                                max = w;
                            else
                                min = w;
                        }
                    }
                }
            }
        }
        return w;
    }

    /**
     * Checks only shapes whose stroke is currently off, which are the ones that would gain a
     * stroke. It returns false as soon as one shape's current stroke would spill outside a
     * constraining canvas, and true when none would.
     */
    protected boolean proofStroke(Object[] obj)
    {
        GeneralPath path = null;
        Rectangle2D r = null;
        
        for (int i = 0; i < obj.length; i++)
        {
            if (obj[i] instanceof VisualShape
                && ( ! ((VisualShape) obj[i]).isStrokeActive()))
            {
                VisualShape vs = (VisualShape) obj[i];
                VisualCanvas vc = vs.getCanvas();
                Stroke s = vs.getStroke();
                
                Rectangle cb = new Rectangle(0, 0, vc.getWidth(),
                    vc.getHeight());
                
                if (vc.isConstrainingChildren())
                {
                    if (path == null)
                    {
                        path = new GeneralPath();
                        r = new Rectangle2D.Float();
                    }
                    vs.getOutline(false, path);
                    
                    boolean problem = ( ! cb.contains(MiscAWT.getBounds(
                        s.createStrokedShape(path), null, r)));
                    
                    if (problem)
                        return false;
                }
            }
        }
        return true;
    }

    public void setDashSize(float dashSize, Object eventKey)
    {
        // Dash and gap have equal length; for example, 4 gives {4, 4}, so 4 units are drawn and
        // then 4 are skipped.
        float[] array = new float[] { dashSize, dashSize };
        if (isRecordingStroke())
        {
            StrokeContainer stroke = getRecordedStrokeContainer();
            SetStrokeAction.setStrokeDash(array, stroke);
            updateComponents();
            return;
        }

        try
        {
            DocumentEditor docEditor = getDocumentEditor();
            SetStrokeAction action = new SetStrokeAction(docEditor
                .getActionManager().newActionContext(), getHasStrokes(), array,
                SetStrokeAction.TYPE_CHANGE_DASH, eventKey);

            docEditor.getActionManager().perform(action);
        } catch (Exception e)
        {

        }
    }

    public void setStrokePaint(Paint strokePaint, Object eventKey)
    {
        if (isRecordingStroke())
        {
            StrokeContainer stroke = getRecordedStrokeContainer();
            SetStrokeAction.setStrokePaint(strokePaint, stroke);
            updateComponents();
            return;
        }

        // Stored before the action runs, so the field keeps the new paint even if performing the
        // action fails.
        paint = strokePaint;

        try
        {
            DocumentEditor docEditor = getDocumentEditor();
            SetStrokeAction action = new SetStrokeAction(docEditor
                .getActionManager().newActionContext(), getHasStrokes(),
                strokePaint, eventKey);

            docEditor.getActionManager().perform(action);
        } catch (Exception e)
        {

        }
    }

    /**
     * Precedence: the recorded container in recording mode, then a stroked leading selection, then
     * the first stroked selected object; false if none is found.
     */
    public boolean isStrokeActive()
    {
        if (isRecordingStroke())
        {
            StrokeContainer c = getRecordedStrokeContainer();
            if (c == null)
                return false;
            return c.active;
        }

        Object obj = selectionModel.getLeadingSelection();
        if (obj instanceof HasStroke)
            return ((HasStroke) obj).isStrokeActive();

        Object[] selection = getHasStrokes();
        for (int i = 0; i < selection.length; i++)
        {
            if (selection[i] instanceof HasStroke)
                return ((HasStroke) selection[i]).isStrokeActive();
        }

        return false;
    }

    /**
     * Only the fallback branch unwraps a HasInnerStroke; the leading-selection branch returns the
     * stroke as stored. Returns null when nothing in the selection is stroked.
     */
    public Stroke getStroke()
    {
        if (isRecordingStroke())
        {
            StrokeContainer c = getRecordedStrokeContainer();
            if (c == null)
                return new BasicStroke(2f);
            return c.stroke;
        }

        Object obj = selectionModel.getLeadingSelection();
        if (obj instanceof HasStroke)
            return ((HasStroke) obj).getStroke();

        Object[] selection = getHasStrokes();
        for (int i = 0; i < selection.length; i++)
        {
            if (selection[i] instanceof HasStroke)
            {
                Stroke s = ((HasStroke) selection[i]).getStroke();

                if (s instanceof HasInnerStroke)
                    s = ((HasInnerStroke) s).getInnerStroke();
                return s;
            }
        }

        return null;
    }

    public void setStrokeType(int type)
    {
        if (isRecordingStroke())
        {
            StrokeContainer stroke = getRecordedStrokeContainer();
            SetStrokeAction.setStrokeType(type, stroke);
            updateComponents();
            return;
        }

        try
        {
            DocumentEditor docEditor = getDocumentEditor();
            // Type, join and cap changes pass a null event key to the action, unlike the width,
            // dash, paint, angle, wave and opacity setters.
            SetStrokeAction action = new SetStrokeAction(docEditor
                .getActionManager().newActionContext(), getHasStrokes(), type,
                SetStrokeAction.TYPE_CHANGE_STROKE, null);

            docEditor.getActionManager().perform(action);
        } catch (Exception e)
        {

        }
    }

    public void setJoinType(int type)
    {
        if (isRecordingStroke())
        {
            StrokeContainer stroke = getRecordedStrokeContainer();
            SetStrokeAction.setStrokeJoin(type, stroke);
            updateComponents();
            return;
        }

        try
        {
            DocumentEditor docEditor = getDocumentEditor();
            SetStrokeAction action = new SetStrokeAction(docEditor
                .getActionManager().newActionContext(), getHasStrokes(), type,
                SetStrokeAction.TYPE_CHANGE_JOIN, null);

            docEditor.getActionManager().perform(action);
        } catch (Exception e)
        {

        }
    }
    
    public void setCapType(int type)
    {
        if (isRecordingStroke())
        {
            StrokeContainer stroke = getRecordedStrokeContainer();
            SetStrokeAction.setStrokeCap(type, stroke);
            updateComponents();
            return;
        }

        try
        {
            DocumentEditor docEditor = getDocumentEditor();
            SetStrokeAction action = new SetStrokeAction(docEditor
                .getActionManager().newActionContext(), getHasStrokes(), type,
                SetStrokeAction.TYPE_CHANGE_CAP, null);

            docEditor.getActionManager().perform(action);
        } catch (Exception e)
        {

        }
    }    

    public void setStrokeActive(boolean active)
    {
        if (isRecordingStroke())
        {
            // setStrokeActive skips the constraint check in recording mode, because the container
            // has no geometry.
            StrokeContainer stroke = getRecordedStrokeContainer();
            stroke.active = active;
            updateComponents();
            return;
        }

        try
        {
            DocumentEditor docEditor = getDocumentEditor();
            if (docEditor == null)
                return;

            // Refuses the whole change with ConstraintsException if any currently unstroked shape
            // would overflow its constraining canvas once its stroke is drawn.
            if ( ! proofStroke(docEditor.getSelectionModel().getSelection()))
                throw new ConstraintsException();

            SetStrokeAction action = new SetStrokeAction(docEditor
                .getActionManager().newActionContext(), getHasStrokes(), active);

            docEditor.getActionManager().perform(action);
        } catch (Exception e)
        {
            // On a constraint failure a message is printed and the controls are refreshed, so they
            // show the unchanged state again; any other exception prints its stack trace.
            if (e instanceof ConstraintsException)
            {
                System.err
                    .println("Turning on the stroke to at least one object in the selection would make an object lie off the page edges.");
                updateComponents();
                return;
            }
            e.printStackTrace();
        }
    }

    public void setCalligraphyAngle(float angle, Object eventKey)
    {
        if (isRecordingStroke())
        {
            StrokeContainer stroke = getRecordedStrokeContainer();
            SetStrokeAction.setStrokeAngle(angle, stroke);
            updateComponents();
            return;
        }

        try
        {
            DocumentEditor docEditor = getDocumentEditor();
            SetStrokeAction action = new SetStrokeAction(docEditor
                .getActionManager().newActionContext(), getHasStrokes(), angle,
                SetStrokeAction.TYPE_CHANGE_MODERN_ANGLE, eventKey);

            docEditor.getActionManager().perform(action);
        } catch (Exception e)
        {

        }
    }
    
    /**
     * The setters call this only after isRecordingStroke has confirmed that a panel exists, so
     * they always get the shared stored container.
     */
    protected StrokeContainer getRecordedStrokeContainer()
    {
        return getRecordedStrokeContainer(getVisualCanvasPanel());
    }

    public void setWaveLength(float length, Object eventKey)
    {
        if (isRecordingStroke())
        {
            StrokeContainer stroke = getRecordedStrokeContainer();
            SetStrokeAction.setStrokeWaveLength(length, stroke);
            updateComponents();
            return;
        }

        try
        {
            DocumentEditor docEditor = getDocumentEditor();
            SetStrokeAction action = new SetStrokeAction(docEditor
                .getActionManager().newActionContext(), getHasStrokes(),
                length,
                SetStrokeAction.TYPE_CHANGE_WAVE_LENGTH, eventKey);

            docEditor.getActionManager().perform(action);
        } catch (Exception e)
        {

        }
    }

    public void setWaveAmplitude(float amplitude, Object eventKey)
    {
        /*
         * The amplitude is kept at no less than 0.1.
         */
        if (amplitude < 0.1) amplitude = 0.1f;
        
        // The raised amplitude is used in both recording mode and the selection path.
        if (isRecordingStroke())
        {
            StrokeContainer stroke = getRecordedStrokeContainer();
            SetStrokeAction.setStrokeWaveAmplitude(amplitude, stroke);
            updateComponents();
            return;
        }

        try
        {
            DocumentEditor docEditor = getDocumentEditor();
            SetStrokeAction action = new SetStrokeAction(docEditor
                .getActionManager().newActionContext(), getHasStrokes(),
                amplitude,
                SetStrokeAction.TYPE_CHANGE_WAVE_AMPLITUDE, eventKey);

            docEditor.getActionManager().perform(action);
        } catch (Exception e)
        {

        }
    }

    public void setStrokeOpacity(int opacity, Object eventKey)
    {
        if (isRecordingStroke())
        {
            StrokeContainer stroke = getRecordedStrokeContainer();
            SetStrokeAction.setStrokeOpacity(opacity, stroke);
            updateComponents();
            return;
        }

        try
        {
            DocumentEditor docEditor = getDocumentEditor();
            SetStrokeAction action = new SetStrokeAction(docEditor
                .getActionManager().newActionContext(), getHasStrokes(),
                opacity,
                SetStrokeAction.TYPE_CHANGE_OPACITY, eventKey);

            docEditor.getActionManager().perform(action);
        } catch (Exception e)
        {

        }
    }

    /**
     * Same precedence as getStroke; returns null when nothing in the selection is stroked, and
     * black only in the unreachable case of a missing recorded container.
     */
    public Paint getStrokePaint()
    {
        if (isRecordingStroke())
        {
            StrokeContainer c = getRecordedStrokeContainer();
            if (c == null)
                return Color.black;
            return c.paint;
        }

        Object obj = selectionModel.getLeadingSelection();
        if (obj instanceof HasStroke)
            return ((HasStroke) obj).getStrokePaint();

        Object[] selection = getHasStrokes();
        for (int i = 0; i < selection.length; i++)
        {
            if (selection[i] instanceof HasStroke)
                return ((HasStroke) selection[i]).getStrokePaint();
        }

        return null;
    }

    /**
     * A mutable HasStroke that stands alone, outside the document tree, and holds the recorded
     * stroke. It defaults to an active, black BasicStroke of width 6.66.
     */
    public static class StrokeContainer implements HasStroke
    {
        Stroke stroke = new BasicStroke(6.66f);

        Paint paint = Color.black;

        boolean active = true;

        public StrokeContainer(Stroke stroke, Paint paint, boolean active)
        {
            // Goes through the setters, so a null stroke becomes the default and a wrapping stroke
            // is unwrapped.
            setStroke(stroke);
            setStrokePaint(paint);
            setStrokeActive(active);
        }

        /**
         * Creates a stroke container with same stroke, paint and active
         */
        public StrokeContainer(HasStroke hs)
        {
            // Because setStroke unwraps a HasInnerStroke, the copied stroke can differ from
            // hs.getStroke().
            setStroke(hs.getStroke());
            setStrokePaint(hs.getStrokePaint());
            setStrokeActive(hs.isStrokeActive());
        }

        /**
         * The argument is ignored, so every field keeps its initial default.
         */
        public StrokeContainer(int vcpMode)
        {
        }

        public Stroke getStroke()
        {
            return stroke;
        }

        public Paint getStrokePaint()
        {
            return paint;
        }

        public Shape getStrokedShape()
        {
            // Always null, because the container has no geometry to stroke.
            return null;
        }

        public boolean isStrokeActive()
        {
            return active;
        }

        public void setStroke(Stroke stroke)
        {
            // Replaces null with the 6.66 default and unwraps one level of HasInnerStroke, so the
            // container normally holds the plain inner stroke.
            if (stroke == null)
                stroke = new BasicStroke(6.66f);
            if (stroke instanceof HasInnerStroke)
                stroke = ((HasInnerStroke) stroke).getInnerStroke();
            this.stroke = stroke;
        }

        public void setStrokeActive(boolean active)
        {
            this.active = active;
        }

        public void setStrokePaint(Paint paint)
        {
            this.paint = paint;
        }
    }

}
