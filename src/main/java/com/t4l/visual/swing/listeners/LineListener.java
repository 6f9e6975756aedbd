package com.t4l.visual.swing.listeners;

import com.t4l.action.AddAction;
import com.t4l.action.LockedException;
import com.t4l.awt.EmptyShapeException;
import com.t4l.doc.DocumentEditor;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.ScrollablePreview;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Listens to mouse events for the line tool.
 */

public class LineListener extends AbstractModeListener.ShapeAddingMode {
    DocumentEditor docEditor;

    VisualCanvasPanel vcp;
    
    /**
     * The start point of the line, in abstract coordinates.
     */
    Point2D clickLoc;
    
    /**
     * The last AddAction
     */
    AddAction lastAction;
    
    /**
     * The VisualShape we're adding.
     */
    VisualShape newGuy;
    
    public LineListener(
            DocumentEditor docEditor, 
            VisualCanvasPanel vcp)
    {
        super(vcp, VisualCanvasPanel.LINE_MODE);
        this.docEditor = docEditor;
        this.vcp = vcp;
    }
    
    public void doShapeMousePressed(MouseEvent e) {
        // the line is created on the first drag
    }
    
    public void doShapeMouseDragged(MouseEvent e) {
        VisualCanvas canvas = vcp.getCanvas();
        if (canvas == null) {
            return;
        }
        // This value is never read in this method.
        boolean lastActionDefined = lastAction != null;
        
        Point2D mouseLoc = vcp.transformToAbstract(
                e.getPoint());
        // The line runs from the current mouse position back to the press point, which was stored
        // in abstract coordinates.
        Line2D line = new Line2D.Double(
                mouseLoc,
                clickLoc);
        if (newGuy == null) {
            // eagerly add the shape on the first drag
            // we can change all the attributes later
            // since we're going to be subsequently
            // setting lots of attributes.
            try {
                // If the add fails because of a LockedException, newGuy is still non-null, but
                // lastAction may refer to an action that was never performed.
                newGuy = new VisualShape();
                lastAction = new AddAction(
                        docEditor.getActionManager().newActionContext(),
                        canvas,
                        newGuy,
                        false,
                        0);
                docEditor.getActionManager().perform(lastAction);
            } catch (LockedException le) {
                // ignored
            }
        }
        
        // The old bounds are captured before the shape changes, so the area the previous line
        // covered is repainted as well.
        Rectangle oldSize = vcp
            .getRepaintable().getBounds(new Object[] {newGuy});
        newGuy.setShape(line, false);
        // shapes have fill by default, but lines don't.
        // So let's deactivate fill
        newGuy.setFillActive(false);
        newGuy.setStrokeActive(true);
        // and now repaint the old and new areas.
        vcp.getRepaintable().repaint(oldSize);
        vcp.getRepaintable().repaint(newGuy);
    }
    
    public void doShapeMouseReleased(MouseEvent e) {
        VisualCanvas canvas = vcp.getCanvas();
        if (canvas == null) {
            return;
        }
        
        boolean lastActionDefined = lastAction != null;
        vcp.transformToAbstract(
                e.getPoint());

        // A press and release with no drag never creates newGuy. The user gets a warning and the
        // default mode is restored.
        if (newGuy == null) {
            // the mouse was released without a drag,
            // so no line was created.
            Window window = SwingUtilities.getWindowAncestor(vcp);
            JFrame frame = null;
            if (window instanceof JFrame) {
                frame = (JFrame)window;
            }
            MessageDialog.showWarningDialog(
                    frame,
                    Strings.Get("lineToolWarning"),
                    "creating-a-line-warning");
            vcp.setMode(ScrollablePreview.DEFAULT_MODE);
            return;
        }
        canvas.clearThumbnails();
        // if the line can't be finished,
        // an EmptyShapeException is thrown
        // and ignored here
        try {
            // finishMember may reject an empty shape. The exception is swallowed, and the repaint
            // and recommit below still run.
            vcp.finishMember(newGuy, true);
        } catch (EmptyShapeException ese) {}
        vcp.getRepaintable().repaint(newGuy);

        if (lastActionDefined) {
            // This recommits the add, so the final line geometry is part of the undoable action.
            lastAction.recommit(vcp.getActionManager().getActionContext());
        }
        // record the fact that we no longer have a lastAction 
        // for the next go around
        lastAction = null;
    }

    protected void doReset() {
        clickLoc = null;
        newGuy = null;
    }
    
    public void doShapeMouseMoved(MouseEvent e) {
        
    }
    
    public VisualMember getCurrentShape() {
        return newGuy;
    }
    
    protected void prepShapeAddAction(
            float x, float y, MouseEvent e)
    {
        // Clearing newGuy makes the next drag create a fresh shape.
        newGuy = null;
        clickLoc = new Point2D.Float(x, y);
    }
    
    protected boolean selectShapeAfterCompletion() {
        return PreferenceManager.roaming
            .getBoolean("changeToolsAfterShapeCompletion", true);
    }
    
    protected void showFinishErrorMessage(Exception e) {
        // no message is shown for the line tool.
    }

}
