/*
 * Freehand sketching on the canvas. A press calls prepShapeAddAction, which starts a VisualShape
 * backed by a SimpleVectorizer holding the first point in abstract coordinates, with the recorded
 * stroke and paint. Each later drag appends a timestamped point and repaints only the area around
 * the newest segment. Release hands the shape to commitShape, and doReset clears addShape, so
 * drags arriving after a reset are ignored. The roaming preference "new.vectorizer" chooses
 * between segment-based and fixed-square repainting.
 */
package com.t4l.visual.swing.listeners;

import com.t4l.awt.SimpleVectorizer;
import com.t4l.awt.Vectorizer;
import com.t4l.awt.action.SetStrokeAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.editor.FillableEditor;
import com.t4l.editor.StrokeEditor;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.ScrollablePreview;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Listens for mouse events to do freehand sketching.
 */

public class FreehandListener extends AbstractModeListener.ShapeAddingMode 
{
    DocumentEditor docEditor;

    VisualCanvasPanel vcp;
    VisualShape addShape;

    public FreehandListener(
            DocumentEditor docEditor, 
            VisualCanvasPanel vcp,
            ScrollablePreview.WorkspaceMode mode)
    {
        super(vcp, mode);
        this.docEditor = docEditor;
        this.vcp = vcp;
    }
    
    @Override
    protected int constrainMouseDragMode() {
        return AXIS_CONSTRAINTS;
    }
    
    /**
     * The freehand tool does not consult guides.
     */
    @Override
    protected boolean isConsultingGuides() {
        return false;
    }

    
    public void prepShapeAddAction(
            float x, float y, 
            MouseEvent e) 
    {
        SimpleVectorizer v = new SimpleVectorizer();
            
        // Points are stored in abstract coordinates with the event time, so the vectorizer gets
        // both position and timing for each sample.
        java.awt.geom.Point2D p = vcp.transformToAbstract(
                e.getPoint());
            
        v.addPoint(
                (float)p.getX(),
                (float)p.getY(),
                e.getWhen());

        addShape = new VisualShape(v);
            
        StrokeEditor.assignRecordedStroke(addShape, vcp);
        FillableEditor.assignRecordedPaint(addShape, vcp);
        prepShapeAddAction(addShape, false);
        // make sure we set the addShape before repaint
        repaintShape(e.getPoint());
    }
    
    /**
     * Reused across drags to avoid allocating a rectangle per event; being transient, it is null
     * after deserialization, hence the lazy re-creation below.
     */
    private transient Rectangle littleRect = new Rectangle();
    
    private void repaintShape(Point2D clickLoc) {
        // does not commit the action yet.
        // We don't wanna do lots of adds on each drag.
        boolean useNewVectorizer =
            PreferenceManager.roaming.getBoolean("new.vectorizer", true);
        
        if (useNewVectorizer) {
            if (this.littleRect == null) {
                this.littleRect = new Rectangle();
            }

            Vectorizer v = addShape.getVectorizer();
            int s = v.size();
            // With a single point there is no segment to repaint yet.
            if (s == 1) {
                // if there is one point, a line segment hasn't been done yet
                return;
            }
            Point2D p1 = v.getPoint(s - 2);
            Point2D p2 = v.getPoint(s - 1);
            littleRect.setBounds(
                    (int)p1.getX(), 
                    (int)p1.getY(), 
                    1, 
                    1);
            // Example: p1=(10.7,20.2) and p2=(5,30) give setBounds(10,20,1,1), and add(5,30)
            // widens that to (5,20,6,10).
            littleRect.add((int)p2.getX(), (int)p2.getY());
            
            // ah yes, the stroke width could be big
            float sw = SetStrokeAction.getStrokeWidth(addShape.getStroke());
            // Pads by the stroke width on every side; with sw=4 the rectangle (5,20,6,10) becomes
            // (1,16,14,18).
            littleRect.setBounds(
                    (int)(littleRect.x - sw),
                    (int)(littleRect.y - sw),
                    (int)(littleRect.width + 2 * sw),
                    (int)(littleRect.height + 2 * sw));

            // The bounds are in abstract coordinates, so they are mapped to screen coordinates
            // before asking the content panel to repaint.
            littleRect = vcp.transformToScreen(littleRect).getBounds();
            vcp.getContentPanel().repaint(littleRect);
        } else {
            // this is the old way.
            // It paints a little square,
            // and so starts looking wonky 
            // if the mouse moves too quickly
            // or if the brush size is large
            int cx = (int)clickLoc.getX();
            int cy = (int)clickLoc.getY();
            // A 4x4 square centred on the mouse position in screen coordinates, covering only the
            // area near the cursor.
            Rectangle littleRect = new Rectangle(cx - 2, cy - 2, 4, 4);
            vcp.getContentPanel().repaint(littleRect);
        }
    }
    
    public void doShapeMousePressed(MouseEvent e) {}

    public void doShapeMouseDragged(MouseEvent e) {
        // Drags with no shape in progress, such as after doReset, do nothing.
        if (addShape == null) {
            return;
        }

        java.awt.geom.Point2D p = vcp.transformToAbstract(
                e.getPoint());
        addShape.getVectorizer().addPoint(
                (float)p.getX(), 
                (float)p.getY(), 
                e.getWhen());
        repaintShape(e.getPoint());
    }

    public void doShapeMouseMoved(MouseEvent e) {}
    
    public void doShapeMouseReleased(MouseEvent e) {
        commitShape();
    }
    
    public VisualMember getCurrentShape() {
        return addShape;
    }
    
    protected void showFinishErrorMessage(Exception e) {
        // The warning is parented to the window only when it is a JFrame; otherwise a null host is
        // passed.
        Window window = SwingUtilities.getWindowAncestor(vcp);
        JFrame host = null;
        if (window instanceof JFrame) {
            host = (JFrame)window;
        }
        MessageDialog.showWarningDialog(
                host,
                Strings.Get("pencilTool.warning"),
                "twist.pencilTool.error");
    }
    
    protected void doReset() {
        addShape = null;
    }
    
    protected boolean selectShapeAfterCompletion() {
        // Defaults to false, so the freehand tool stays active after a stroke unless the
        // preference is set.
        return PreferenceManager
            .roaming.getBoolean("changeToolsAfterFreehandCompletion", false);
    }
    
}
