package com.t4l.visual.swing.listeners;

import com.t4l.awt.MiscAWT;
import com.t4l.swing.ScrollablePreview;
import com.t4l.util.PaintObservable;
import com.t4l.util.WeaklyReferencedListener;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

/**
 * 
 * There are two ways to enter eyedropper mode:
 * 1.  using a keyboard trigger.  If you hold down the key, 
 * then the eyedropper is active.
 * Releasing the key should revert the mode to what it was before
 * eyedropper mode was enabled.
 * 
 * 2.  using a mouse trigger.
 * In this case it doesn't matter what keys you hold down.
 * The eyedropper will be active until you release the mouse.
 *
 */
public class EyedropperListener extends MouseInputAdapter 
implements KeyListener, WindowFocusListener
{
    // this listener is registered
    // under this client property key
    private static final String EYEDROPPER_KEY =
        "t4l.eyedropperListener";
    /**
     * The last mode other than the eyedropper. It stays null until a non-eyedropper mode has been
     * seen, and then reverting does nothing.
     */
    ScrollablePreview.WorkspaceMode modeToRevertTo;
    
    VisualCanvasPanel vcp;
    
    /**
     * Puts the eyedropper listener into use
     * for the given document.
     * The eyedropper will be active until the
     * given key is released.
     */
    public static void enterWithKeyTrigger(VisualCanvasPanel vcp, int keyCode) {
        // Switching modes first fires the "mode" property change, so the listener has already
        // stored the previous mode before keyCodeForExit is set. Setting it in the other order
        // would let the refresh clear it again.
        vcp.setMode(VisualCanvasPanel.EYEDROPPER_MODE);
        EyedropperListener l = get(vcp);
        if (l != null) {
            l.keyCodeForExit = keyCode;
        }
    }
    
    
    /**
     * Puts the eyedropper listener into use
     * for the given document.
     * The eyedropper will be active until the mouse button
     * is released.
     */
    public static void enterWithMouseTrigger(VisualCanvasPanel vcp) {
        // The mode change goes first for the same reason as the key trigger: the refresh would
        // otherwise reset exitOnMouseRelease back to false.
        vcp.setMode(VisualCanvasPanel.EYEDROPPER_MODE);

        EyedropperListener l = get(vcp);
        if (l != null) {
            l.exitOnMouseRelease = true;
        }
    }
    
    /**
     * Returns the mode that we should revert to
     * if we turn off the eyedropper.
     */
    public static ScrollablePreview.WorkspaceMode getModeToRevertTo(
            VisualCanvasPanel vcp
    ) {
        EyedropperListener l = get(vcp);
        if (l != null && l.modeToRevertTo != null) {
            return l.modeToRevertTo;
        }
        // Used when no listener is attached to the panel, or when no prior mode has been recorded.
        return 
            ScrollablePreview
            .ScrollablePreviewWorkspaceMode
            .DEFAULT_MODE;
    }
    
    /**
     * Exits eyedropper mode using the mode-revert 
     * procedure.
     */
    public static void exit(VisualCanvasPanel vcp) {
        EyedropperListener l = get(vcp);
        if (l != null) {
            l.revertModeIfPossible();
        }
    }
    
    /**
     * Becomes true once a focus listener is on the frame, so later calls to get() don't register
     * it a second time.
     */
    boolean addedToApplicationFrame = false;
    /**
     * -1 means no key trigger is active, and then key releases are ignored.
     */
    int keyCodeForExit = -1;
    boolean exitOnMouseRelease = false;
    
    public EyedropperListener(VisualCanvasPanel vcp) {
        this.vcp = vcp;
        
        vcp.addMouseListener(this, VisualCanvasPanel.EYEDROPPER_MODE);
        vcp.addMouseMotionListener(this, VisualCanvasPanel.EYEDROPPER_MODE);
        vcp.addKeyListener(this, VisualCanvasPanel.EYEDROPPER_MODE);
        
        // Every mode change goes through refreshModeToRevertTo, so a move into the eyedropper mode
        // never replaces the stored mode and never clears the exit triggers.
        vcp.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                if ("mode".equals(e.getPropertyName())) {
                    refreshModeToRevertTo();
                }
            }
        });

        // Lets the static entry points find this instance from the panel alone.
        vcp.putClientProperty(EYEDROPPER_KEY, this);
        refreshModeToRevertTo();
    }
    
    /**
     * Checks the mode and stores it.
     */
    private void refreshModeToRevertTo() {
        ScrollablePreview.WorkspaceMode currentMode =
            vcp.getMode();
        // Moving into the eyedropper mode keeps the earlier mode and triggers. Any other mode
        // replaces the stored mode and cancels both exit triggers.
        if (currentMode != VisualCanvasPanel.EYEDROPPER_MODE) {
            modeToRevertTo = currentMode;
            keyCodeForExit = -1;
            exitOnMouseRelease = false;
        }
    }
    
    private static EyedropperListener get(VisualCanvasPanel vcp) {
        if (vcp == null) {
            return null;
        }
        EyedropperListener l = (EyedropperListener)
            vcp.getClientProperty(EYEDROPPER_KEY);
        // The frame might not exist yet when the listener is built, so the focus listener is
        // attached lazily on the first lookup that can see a frame. The listener is wrapped weakly
        // so the frame doesn't keep this listener alive.
        if (l != null && !l.addedToApplicationFrame && vcp.getApplicationFrame() != null) {
            vcp.getApplicationFrame().addWindowFocusListener(
                    new WeaklyReferencedListener(l)
            );
            
            l.addedToApplicationFrame = true;
        }
        return l;
    }
    
    private void capture(Point p, Component comp) {
        // The point is converted in place to screen coordinates, because the pixel is read from
        // the screen rather than from the document.
        SwingUtilities.convertPointToScreen(p, comp);
        java.awt.Color c = MiscAWT.getScreenPixelColor(
                p.x, p.y);
        
        JFrame frame = vcp.getApplicationFrame();
        PaintObservable.get(frame)
            .setPaint(c);
    }
    
    
    public void mouseDragged(MouseEvent e) {
        Point p = e.getPoint();
        capture(p, e.getComponent());
    }
    
    public void mousePressed(MouseEvent e) {
        Point p = e.getPoint();
        capture(p, e.getComponent());

    }
    
    public void mouseReleased(MouseEvent e) {
        if (exitOnMouseRelease) {
            revertModeIfPossible();
        }
    }
    
    private void revertModeIfPossible() {
        // The revert only happens while the panel is still in the eyedropper mode, so a user who
        // has already changed tools keeps their choice.
        if (modeToRevertTo != null &&
                vcp.getMode() == VisualCanvasPanel.EYEDROPPER_MODE) {
            vcp.setMode(modeToRevertTo);
        }
    }
    
    
    public void keyPressed(KeyEvent e) {
        // do nothing.  won't exit on a key press
    }
    
    public void keyReleased(KeyEvent e) {
        if (keyCodeForExit != -1) {
            if (e.getKeyCode() == keyCodeForExit) {
                revertModeIfPossible();
            }
        }
    }
    
    public void keyTyped(KeyEvent e) {
        
    }
    
    public void windowGainedFocus(WindowEvent e) {
        // do nothing
    }
    
    /**
     * Leaves eyedropper mode when the window loses focus.
     */
    public void windowLostFocus(WindowEvent e) {
        // Without this, a key release that happens in another window would never arrive, and the
        // eyedropper would stay stuck on.
        revertModeIfPossible();
    }
    
}
