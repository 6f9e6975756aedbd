package com.t4l.visual.swing;

import com.obberex.graphics.OptimizedGraphics2D;
import com.obberex.window.WindowList;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.sun.glf.goodies.GradientPaintExt;
import com.sun.glf.goodies.RadialGradientPaintExt;
import com.t4l.OSTricks;
import com.t4l.UserFriendlyException;
import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.AddAction;
import com.t4l.action.LockedException;
import com.t4l.awt.AngularGradientPaint;
import com.t4l.awt.CircularGradientPaintExt;
import com.t4l.awt.EmptyShapeException;
import com.t4l.awt.Fillable;
import com.t4l.awt.IsTexturePaint;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Paintable;
import com.t4l.awt.Repaintable;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.html.Hyperlink;
import com.t4l.html.Links;
import com.t4l.image.ImageUtilities;
import com.t4l.obj.animation.ObjectAnimationSequence;
import com.t4l.slideshow.FullScreenWindow;
import com.t4l.swing.MeasuredScrollablePreview;
import com.t4l.swing.MimicCheckBoxMenuItem;
import com.t4l.swing.MimicMenu;
import com.t4l.swing.MimicMenuItem;
import com.t4l.swing.ScrollablePreview;
import com.t4l.transition.BricTransitionRenderer;
import com.t4l.transition.PageTransition;
import com.t4l.transition.PageTransitionConstants;
import com.t4l.transition.PageTransitionObj;
import com.t4l.transition.TransitionRenderer;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.Strings;
import com.t4l.util.WatchableVector;
import com.t4l.util.WatchableWeakStack;
import com.t4l.util.WeaklyReferencedListener;
import com.t4l.visual.HeavyweightVisualMember;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.TranslateAction;
import com.t4l.visual.action.VisualTextBoxKeyAction;
import com.t4l.visual.controls.MarqueeListener;
import com.t4l.visual.controls.NormalVCPListener;
import com.t4l.visual.controls.PixieMarqueeListener;
import com.t4l.visual.controls.VisualBubbleControls;
import com.t4l.visual.controls.VisualCloneableControls;
import com.t4l.visual.controls.VisualCollaborationControls;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.controls.VisualCropControls;
import com.t4l.visual.controls.VisualInputMethodControls;
import com.t4l.visual.controls.VisualPaintControls;
import com.t4l.visual.controls.VisualPanAndZoomControls;
import com.t4l.visual.controls.VisualPathControls;
import com.t4l.visual.controls.VisualPreviewControls;
import com.t4l.visual.controls.VisualScrollPaneControls;
import com.t4l.visual.controls.VisualShapeControls;
import com.t4l.visual.controls.VisualTableControls;
import com.t4l.visual.controls.VisualTextControls;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.swing.listeners.EyedropperListener;
import com.t4l.visual.swing.listeners.FreehandListener;
import com.t4l.visual.swing.listeners.LineListener;
import com.t4l.visual.swing.listeners.PolygonListener;
import com.t4l.visual.swing.listeners.ShapeListener;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.Transparency;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Abstract base for canvas panels: a subclass must supply createFullScreenPanel, and may override
 * the hooks that return fixed answers here, such as showContextualMenu, isDrawingHandles,
 * isVisualComponentSelectable, isDraggingOffscreenEnabled, isDrawingBorderOnTop and
 * filterCoolShape. Implementing PageTransitionConstants lets gotoLink use FORMAT_PLAYER without
 * qualification.
 */
public abstract class VisualCanvasPanel extends MeasuredScrollablePreview implements PageTransitionConstants
{
    private static final long serialVersionUID = 1L;
    public static final double DUPLICATE_OFFSET = 20;
    /**
     * Property name fired with the controls vector as both old and new value whenever a control is
     * added to or removed from the list after the constructor has attached its list listener.
     */
    public static final String VISUAL_COMPONENT_CONTROLS_KEY = "VisualCanvasPanel visual component controls";
    /**
     * Transient member value read by containsOpaqueMembers; a number below 0.999 marks that member
     * as not fully opaque.
     */
    public static final String OPACITY_KEY = "temp.opacity";
    /**
     * Client property that holds a Paintable; while it is set, paintContents draws only the
     * background, that Paintable and the canvas border. startTransition sets it and its timer
     * clears it at the end.
     */
    public static final String KEY_PAINTABLE = "vcp.paintable";
    /**
     * Same text as the transient key that setCanvas stores on the document root, whose value is a
     * weak reference to the panel showing that document.
     */
    public static final String VISUAL_CANVAS_PANEL_KEY = "VisualCanvasPanel key";
    /**
     * Property name fired by setCanvas with the previous and new canvas; the constructor's
     * listeners use it to invalidate the cache and to rerun spell checking.
     */
    public static final String VISUAL_CANVAS_PROPERTY = "VisualCanvas Property";
    
    /**
     * Zoom mode string that getZoom handles itself instead of passing it to the superclass.
     */
    public static final String ZOOM_TO_EVERYTHING = "ZOOM TO EVERYTHING";
    
    /**
     * The enum values give each mode a unique identity; the public constants below alias them, so
     * modes are compared with == throughout the class.
     */
    public enum VCPWorkspaceMode implements ScrollablePreview.WorkspaceMode
    {
        FREEHAND_MODE,

        POLYGON_MODE,

        PLAYBACK_MODE,

        LINE_MODE,

        SHAPE_MODE,

        MARQUEE_MODE,

        CROPPING_MODE,

        EYEDROPPER_MODE,

        PAN_AND_ZOOM_MODE
    }
    
    /**
     * An editing mode for a VisualCanvasPanel which allows the user to draw freehand using the 
     * mouse.<p>
     * 
     * This uses a pencil cursor.
     */
    public static final WorkspaceMode FREEHAND_MODE        = VCPWorkspaceMode.FREEHAND_MODE;
    /**
     * An editing mode for a VisualCanvasPanel which allows the user to draw polygons.<p>
     * 
     * This uses a pen cursor.
     */
    public static final WorkspaceMode POLYGON_MODE         = VCPWorkspaceMode.POLYGON_MODE;
    /**
     * The editing mode for a VisualCanvasPanel which plays back any VisualCanvases that are being 
     * displayed.<p>
     * 
     * In Playback mode, links are active, animations may occur, and the controls must not be 
     * visible.
     */
    public static final WorkspaceMode PLAYBACK_MODE        = VCPWorkspaceMode.PLAYBACK_MODE;
    /**
     * An editing mode for a VisualCanvasPanel which allows the user to draw straight lines.<p>
     *
     * This uses a crosshair cursor.
     */
    public static final WorkspaceMode LINE_MODE            = VCPWorkspaceMode.LINE_MODE;
    /**
     * The editing mode for a VisualCanvasPanel which allows the user to draw the shape
     * set with {@link #setShapeMode(VisualShape)}. This uses a crosshair cursor.
     */
    public static final WorkspaceMode SHAPE_MODE           = VCPWorkspaceMode.SHAPE_MODE;
    /**
     * The editing mode for a VisualCanvasPanel which allows the user to create rectangular 
     * selections with the mouse.
     */
    public static final WorkspaceMode MARQUEE_MODE         = VCPWorkspaceMode.MARQUEE_MODE;
    /**
     * The editing mode for a VisualCanvasPanel which allows the user to crop visual members with
     * the mouse
     */
    public static final WorkspaceMode CROPPING_MODE        = VCPWorkspaceMode.CROPPING_MODE;
    /**
     * In "eyedropper" mode, the mouse is used with an eyedropper cursor.
     */
    public static final WorkspaceMode EYEDROPPER_MODE      = VCPWorkspaceMode.EYEDROPPER_MODE;
    /**
     * In "pan and zoom" mode, the mouse is used to pan and zoom the view of the canvas.
     */
    public static final WorkspaceMode PAN_AND_ZOOM_MODE    = VCPWorkspaceMode.PAN_AND_ZOOM_MODE;
    
    /**
     * The VisualCanvas displayed and edited by this VisualCanvasPanel.
     */
    VisualCanvas canvas;
    /**
     * A pointer to the VisualCanvasPanel's actual contents.
     */
    JPanel contents;
    
    /**
     * The {@link VisualComponentControls} consulted for selection, clipboard, hit-testing and
     * repaint bounds.<p>
     * 
     * The vector is protected to allow derivative classes to add or remove controls.
     */
    protected WatchableVector<VisualComponentControls> controls = new WatchableVector<VisualComponentControls>();
    /**
     * The opacity used for a stroke while it is being dragged.
     */
    public float dragAlpha = 0.5f;
    
    /**
     * Created on the first ruler popup and then reused; only its items are rebuilt on each
     * showing.
     */
    JPopupMenu rulerContextualMenu;

    /**
     * Sets the {@link #dragAlpha} field to the supplied parameter.<p>
     * 
     * @param f The amount of alpha to use. This must be a number from 0 to 1, with 1 
     *   being fully opaque and 0 being completely transparent.
     */
    public void setDragAlpha(float f)
    {
        // The value is stored as given, with no clamping to the 0 to 1 range.
        dragAlpha = f;
    }

    /**
     * If possible, translates the action of copying the selected object
     * to the VisualCanvasPanel's controls.
     * 
     * @return <code>true</code> if a control successfully handled the 
     * action of copying an object. Otherwise this method returns false.
     * @see #controls
     * @see VisualComponentControls
     */
    public boolean copySelection()
    {
        // Controls are asked in list order, which is the order the constructor added them, so
        // earlier controls take precedence; an empty list gives false.
        for (int i=0; i<controls.size(); i++)
        {
            VisualComponentControls vcc = controls.get(i);
            if (vcc.copySelection())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * If possible, translates the action of selecting all the 
     * selectable objects to the VisualCanvasPanel's controls.
     * 
     * @return <code>true</code> if a control successfully handled the 
     * action of selecting all objects. Otherwise this method returns false.
     * @see #controls
     * @see VisualComponentControls
     */
    public boolean selectAll() 
    {
        // Same first-accepting-control rule as copySelection, so a control that claims selectAll
        // hides it from every control after it.
        for (int i=0; i<controls.size(); i++)
        {
            VisualComponentControls vcc = controls.get(i);
            if (vcc.selectAll())
            {
                return true;
            }
        }
        return false;
    }

    // these should always be stacks. we use them as a cheap means of caching menus and menu items so
    // we don't have to keep remaking them all the time 
    private Stack<MimicMenuItem> menuItemsStack = null;
    /**
     * Pools of mimic menus and items drained by showRulerPopup; MimicMenu is also handed the item
     * pools so it can draw its own children from them.
     */
    private Stack<MimicMenu> menuStack = null;
    private Stack<MimicCheckBoxMenuItem> menuCheckBoxStack = null;
    
    /**
     * Rebuilds the ruler popup from the ApplicationFrame's item groups and shows it at the mouse.
     * It first moves the current popup children into the pools, clears the popup, then rebuilds by
     * popping pooled mimics and reassigning them, creating new ones only when a pool is empty.
     */
    @Override
    public boolean showRulerPopup(MouseEvent e)
    {
        final Window w = SwingUtilities.getWindowAncestor(this);
        // An empty default means a window that is not an ApplicationFrame falls through to the
        // early return of false.
        JMenuItem[][] tt = new JMenuItem[0][0];
        if (w instanceof ApplicationFrame) tt = ((ApplicationFrame)w).getRulerContextualMenuItems();

        final JMenuItem[][] items = tt;
        
        if (items.length == 0) return false;
        
        // the popup menu and its items are reused rather than rebuilt on every use
        
        if (rulerContextualMenu == null) rulerContextualMenu = new JPopupMenu();
        if (menuItemsStack == null) 
        {
            menuItemsStack = new Stack<MimicMenuItem>();
        }
        if (menuStack == null) 
        {
            menuStack = new Stack<MimicMenu>();
        }
        if (menuCheckBoxStack == null) 
        {
            menuCheckBoxStack = new Stack<MimicCheckBoxMenuItem>();
        }
        // Harvesting must happen before removeAll, or there would be nothing left to recycle; the
        // order of the instanceof tests decides the pool when an object matches more than one
        // type.
        for (int a=0; a<rulerContextualMenu.getComponentCount(); a++)
        {
            Object obj = rulerContextualMenu.getComponent(a);
            if (obj instanceof MimicMenu) menuStack.push((MimicMenu)obj);
            else if (obj instanceof MimicCheckBoxMenuItem) menuCheckBoxStack.push((MimicCheckBoxMenuItem)obj);
            else if (obj instanceof MimicMenuItem) menuItemsStack.push((MimicMenuItem)obj);
        }
        rulerContextualMenu.removeAll();
        for (int y=0; y<items.length; y++)
        {
            // A separator goes before every group except the first, so groups of two and three
            // items give item, item, separator, item, item, item.
            if (y!=0) rulerContextualMenu.addSeparator();
            for (int a=0; a<items[y].length; a++)
            {
                JMenuItem i = null;
                // JMenu is tested before JCheckBoxMenuItem and JMenuItem because both of those are
                // JMenuItem subclasses in Swing; testing JMenuItem first would treat submenus and
                // check boxes as plain items.
                if (items[y][a] instanceof JMenu)
                {
                    if (menuStack.size() == 0)
                    {
                        i = new MimicMenu((JMenu)items[y][a], menuItemsStack, menuCheckBoxStack);
                    }
                    else
                    {
                        // reuse one that's inactive
                        MimicMenu in = menuStack.pop();
                        in.assign((JMenu)items[y][a], menuItemsStack, menuCheckBoxStack);
                        i = in;
                    }
                }
                else if (items[y][a] instanceof JCheckBoxMenuItem)
                {
                    if (menuCheckBoxStack.size() == 0)
                    {
                        i = new MimicCheckBoxMenuItem((JCheckBoxMenuItem)items[y][a]);
                    }
                    else
                    {
                        // reuse one that's inactive
                        MimicCheckBoxMenuItem in = menuCheckBoxStack.pop();
                        in.assign((JCheckBoxMenuItem)items[y][a]);
                        i = in;
                    }
                }
                else if (items[y][a] instanceof JMenuItem)
                {
                    if (menuItemsStack.size() == 0)
                    {
                        i = new MimicMenuItem(items[y][a]);
                    }
                    else
                    {
                        // reuse one that's inactive
                        MimicMenuItem in = menuItemsStack.pop();
                        in.assign(items[y][a]);
                        i = in;
                    }
                }
                // A null entry in a group matches none of the tests, leaves i null and is skipped.
                if (i != null) rulerContextualMenu.add(i);
            }
        }
        rulerContextualMenu.show((Component)e.getSource(), e.getPoint().x, e.getPoint().y);
        
        // Consuming the event stops later mouse handlers from acting on the same click.
        e.consume();
        return true;
    }
    
    
    /**
     * Delegates to the controls in list order; the first control that handles duplication ends the
     * loop.
     */
    public boolean duplicateSelection()
    {
        for (int i=0; i<controls.size(); i++)
        {
            VisualComponentControls vcc = controls.get(i);
            if (vcc.duplicateSelection())
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * The first control that reports it cleared something ends the loop; false when none did.
     */
    public boolean unselect()
    {
        for (int i=0; i<controls.size(); i++)
        {
            VisualComponentControls vcc = controls.get(i);
            if (vcc.unselect())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Same first-accepting-control rule; false means no control deleted anything.
     */
    public boolean deleteSelection()
    {
        for (int i=0; i<controls.size(); i++)
        {
            VisualComponentControls vcc = controls.get(i);
            if (vcc.deleteSelection())
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Duplicates the object(s) currently selected and adds the duplicates
     * to the document.
     * 
     * @param docEditor The document editor that contains the current 
     *   selection
     * @param offsetX Where to place the duplicate horizontally with respect to 
     *   the object that was selected.
     * @param offsetY Where to place the duplicate vertically with respect to 
     *   the object that was selected.
     * 
     * @return {@code true} if one or more items were duplicated
     */
    public boolean duplicateSelection(DocumentEditor docEditor, double offsetX, double offsetY)
    {
        // A text box that is being edited leaves editing mode before the selection is read.
        final VisualTextBox vtb = getApplicationFrame().getTextBoxInEditingMode();
        if (vtb != null) vtb.setEditing(false, false);
        
        SelectionModel m = docEditor.getSelectionModel();
        
        // Kept so the clone of the current lead can become the lead of the new selection.
        Object currentLead = m.getLeadingSelection();
        
        // gather the objects we want to duplicate
        DocumentNode[] toDuplicate = DocumentNodeUtils.filterRootObjects(m.getSelection());
        // The selection is reduced with filterRootObjects first; if that leaves nothing, the
        // method reports false and no action is built.
        if (toDuplicate.length == 0) return false;
        
        // the duplicates are added to their common parent.  If they don't all have the same
        // parent, then no action is taken.
        DocumentNode[] parents = DocumentNodeUtils.getParents(toDuplicate); 
        if (parents.length != 1) return false;
        DocumentNode parent = parents[0];
        
        // Sorting into the parent's child order keeps the clones stacked in the same relative
        // order as the originals.
        toDuplicate = parent.sortChildren(toDuplicate);
        
        // Sized for every root node; nodes that are not VisualComponents are skipped, leaving null
        // slots at the end of the array.
        DocumentNode[] newSelection = new DocumentNode[toDuplicate.length];
        Object newLeadingSelection = null;
        
        // clear the indicated flag on the originals before cloning them
        for (int a=0; a<toDuplicate.length; a++)
        {
            if (toDuplicate[a] instanceof VisualComponent)
            {
                VisualComponent vc = (VisualComponent)toDuplicate[a];
                vc.setIndicated(false);    
            }
        }
        
        int ctr = 0;
        for (int a=0; a<toDuplicate.length; a++)
        {
            if (toDuplicate[a] instanceof VisualComponent)
            { 
                VisualComponent vc = (VisualComponent)toDuplicate[a];
                // duplicates start out unlocked, unprotected and not cloneable
                newSelection[ctr] = vc.cloneNode();
                newSelection[ctr].setLocked(false);
                ((VisualComponent)newSelection[ctr]).setCloneable(false);
                ((VisualComponent)newSelection[ctr]).setProtected(false);
                if (((VisualComponent)newSelection[ctr]).isCloneable())
                {
                    ((VisualComponent)newSelection[ctr]).setCloneable(false);
                }
                // Only VisualMembers are moved; other VisualComponent clones stay where the
                // original is.
                if (newSelection[ctr] instanceof VisualMember)
                {
                    ((VisualMember)newSelection[ctr]).translate(offsetX, offsetY);
                }                             
                if (vc == currentLead) newLeadingSelection = newSelection[ctr]; 
                ctr++;
            }
        }

        // If the lead was not among the duplicated nodes, the first clone becomes the lead.
        if (newLeadingSelection == null) newLeadingSelection = newSelection[0];
        
        try
        {
            // The clones are inserted at the index supplied by the ApplicationFrame's addIndex.
            AddAction addAction = new AddAction(docEditor.getActionManager().newActionContext(), parent, newSelection, 
                getApplicationFrame().addIndex(), false, 2);
            docEditor.getActionManager().perform(addAction);            
        }
        catch (LockedException e2)
        {
            // A LockedException is printed and not rethrown, and the method still returns true.
            e2.printStackTrace();
        }

        return true;
    }

    /**
     * Asks each control in order to cut; the first one that handles it stops the loop.
     */
    public boolean cutSelection()
    {
        for (int i=0; i<controls.size(); i++)
        {
            VisualComponentControls vcc = controls.get(i);
            if (vcc.cutSelection())
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * The first control that accepts the clipboard contents stops the loop; false if none did.
     */
    public boolean pasteFromClipboard()
    {
        for (int i=0; i<controls.size(); i++)
        {
            VisualComponentControls vcc = controls.get(i);
            if (vcc.pasteFromClipboard())
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Zooms to a specified constant, or to a scale factor that fits all the content into the
     * visible window, if {@link #ZOOM_TO_EVERYTHING} is specified
     */
    @Override
    public double getZoom(String mode)
    {
        if (ZOOM_TO_EVERYTHING.equals(mode))
        {
            int w = contents.getWidth();
            int h = contents.getHeight();
            Insets i = getContentInsets(w, h);
            // Adding 0.5 before the int cast rounds the available size to the nearest pixel.
            int myWidth = (int)(w - i.left - i.right + 0.5);
            int myHeight = (int)(h - i.top - i.bottom + 0.5);

            VisualCanvas c = getCanvas();
            // Without a canvas there is nothing to fit, so the neutral scale 1 is returned.
            if (c == null) return 1;
            
            Rectangle2D r = c.getBounds();
            float cx = (float)r.getCenterX();
            float cy = (float)r.getCenterY();
            for (int a=0; a<c.getChildCount(); a++)
            {
                // Every direct child of the canvas is expected to be a VisualMember here.
                VisualMember m = (VisualMember)c.getChildAt(a);
                r.add(m.getBounds());
            }
            float width = (float)Math.max(2 * (cx - r.getX()), 2 * (r.getX() + r.getWidth() - cx));
            float height = (float)Math.max(2 * (cy - r.getY()), 2 * (r.getY() + r.getHeight() - cy));
            float widthRatio = myWidth / width;
            float heightRatio = myHeight / height;

            float minRatio = Math.min(widthRatio, heightRatio);
            
            return minRatio;
        }
        return super.getZoom(mode);
    }
    
    /**
     * Returns a snapshot array; changing it does not change the controls list.
     */
    public VisualComponentControls[] getVisualComponentControls()
    {
        VisualComponentControls[] v = new VisualComponentControls[controls.size()];
        controls.toArray(v);
        return v;
    }

    /**
     * Bounds of the selection in screen pixels as computed by the Repaintable: a union of
     * getBounds with controls consulted, each padded by one pixel, or an empty rectangle when the
     * panel is not showing.
     */
    public Rectangle getPaddedSelectionBounds()
    {
        Object[] obj = getSelectionModel().getSelection();
        return repaintable.getBounds(obj);
    }

    @Override
    public boolean mouseWheelEvent(AWTEvent e)
    {
        // Returning true marks the event as handled, so the wheel does nothing outside an
        // ApplicationFrame.
        if (!(SwingUtilities.getWindowAncestor(this) instanceof ApplicationFrame))
        {
            // not inside an application frame (e.g. full screen) -- ignore mouse wheel events
            return true;
        }
        return super.mouseWheelEvent(e);
    }
    
    /**
     * Moves focus forward through the cycle canvas, first child, next children, last child,
     * canvas. When no child is focused, i stays -1 and the first child gets focus; with no
     * children at all, the canvas keeps it.
     */
    public void incrementFocus()
    {
        if (canvas.isFocused())
        {
            if (canvas.getChildCount() == 0) return;
            ((VisualComponent)canvas.getChildAt(0)).setFocused(true);
            return;
        }
        // If several children report focus, the last one found wins.
        int i = -1;
        for (int a=0; a<canvas.getChildCount(); a++)
        {
            if (((VisualComponent)canvas.getChildAt(a)).isFocused())
            {
                i = a;
            }
        }
        if (i == canvas.getChildCount() - 1)
        {
            canvas.setFocused(true);
        }
        else
        {
            ((VisualComponent)canvas.getChildAt(i+1)).setFocused(true);
        }
    }

    /**
     * Same cycle as incrementFocus in reverse: canvas, last child, earlier children, first child,
     * canvas.
     */
    public void decrementFocus()
    {
        if (canvas.isFocused())
        {
            if (canvas.getChildCount() == 0) return;
            ((VisualComponent)canvas.getChildAt(canvas.getChildCount()-1)).setFocused(true);
            return;
        }
        int i = -1;
        for (int a=0; a<canvas.getChildCount(); a++)
        {
            if (((VisualComponent)canvas.getChildAt(a)).isFocused())
            {
                i = a;
            }
        }
        // If no child is focused, i is -1 and the canvas gets the focus.
        if (i <= 0)
        {
            canvas.setFocused(true);
        }
        else
        {
            ((VisualComponent)canvas.getChildAt(i-1)).setFocused(true);
        }
    }
    
    /**
     * Returns the topmost component at the given point in abstract coordinates.
     * 
     * @return the {@code VisualComponent} that contains the point, or {@code null}
     */
    public VisualComponent getComponentAtPoint(Point2D p, boolean canvasOnly, float time, boolean ignoreSelectedObjects, boolean useRectangularBounds, boolean consultControls, boolean searchInside)
    {
        p = (Point2D)p.clone();
        
        // Controls are scanned from last to first; any control containing the point with no
        // component blocks the component search.
        if (consultControls) for (int b=controls.size()-1; b>=0; b--)
        {
            if (controls.get(b).contains(null, p))
            {
                return null;
            }
        }
        
        if (getMode() == MARQUEE_MODE)
        {
            Object[] obj = getSelectionModel().getLeafObjects();
            for (int a=0; a<obj.length; a++)
            {
                if (obj[a] instanceof VisualMember && ((VisualMember)obj[a]).contains(p, ignoreVisibility))
                { 
                    return (VisualMember)obj[a];
                }
            }
        }
        
        if (canvas == null) return null;
        
        // With canvasOnly false the whole page from the document editor is searched when the
        // canvas belongs to exactly one page.
        VisualComponent[] components = getVisualComponents(canvasOnly);

        VisualComponent returnValue = getComponentAtPoint(components, p, time, ignoreSelectedObjects, useRectangularBounds, consultControls, searchInside);
        if (returnValue != null) return returnValue;
        
        // Reached when no component was hit, for example a canvas skipped in the search because
        // neither of its fills is active.
        if (canvas.contains(p)) return canvas; 
        
        return null;
    }
    
    /**
     * Searches from the end of the array so components painted later, which appear on top, are hit
     * first. A control claiming a component returns it without a geometric test; otherwise the
     * point is mapped into the component's animated position and tested, and with searchInside a
     * hit child wins over its parent.
     */
    private VisualComponent getComponentAtPoint(VisualComponent[] components, Point2D p, float time, boolean ignoreSelectedObjects, boolean useRectangularBounds, boolean consultControls, boolean searchInside)
    {
        for (int a=components.length-1; a>=0; a--)
        {
            VisualComponent c = components[a];
            boolean b2 = true;
            if (ignoreSelectedObjects && c.isSelected()) b2 = false;
            if (isVisualComponentSelectable(c) && b2)
            {
                for (int b=controls.size()-1; b>=0; b--)
                {
                    if (controls.get(b).contains(c, p))
                    {
                        return c;
                    }
                }
                Point2D myPoint = p;
                
                // For an enabled animation at a positive time, the point is mapped through the
                // inverse of the animation transform so the test matches where the member is
                // drawn. For click-triggered sequences time counts from the stored last start:
                // time 5 with a last start of 3 tests at 2; with no stored start it tests at 0.
                if (time > 0 && c instanceof VisualMember && ((VisualMember)c).isObjectAnimationSupported())
                {
                    try
                    {
                        VisualMember m = (VisualMember)c;
                        ObjectAnimationSequence seq = m.getObjectAnimationSequence();
                        if (seq != null && seq.isEnabled())
                        {
                            float adjustedTime = time;
                            if (seq.isTriggeredByClick()) 
                            {
                                Float lastStart = (Float)m.getTransientValue("VCP.lastObjectAnimationStart");
                                if (lastStart == null)
                                {
                                    adjustedTime = 0;
                                }
                                else
                                {
                                    adjustedTime = adjustedTime - lastStart.floatValue(); 
                                }
                            }
                            AffineTransform transform = seq.getTransformForTime(c, adjustedTime).createInverse();
                            myPoint = transform.transform(p, null);
                        }
                    }
                    catch (NoninvertibleTransformException e)
                    {
                    }
                }
                // && binds tighter than ||, so this reads as either the exact shape contains the
                // point or, when rectangular bounds are requested, the bounding box contains it.
                if (!useRectangularBounds && c.contains(myPoint) || useRectangularBounds && c.getBounds().contains(myPoint))
                {
                    boolean skip = false;
                    if (c instanceof VisualCanvas)
                    {                 
                        VisualCanvas canvas = ((VisualCanvas)c);
                        // A canvas with no active fill and no active background fill is treated as
                        // transparent and never returned from this search.
                        if (!canvas.isFillActive() && !canvas.isBackgroundFillActive())
                        {
                            skip = true;
                        }
                    }
                    if (!skip)
                    {
                        if (searchInside)
                        {
                            VisualComponent[] newComponents = new VisualComponent[c.getChildCount()];
                            for (int b=0; b<newComponents.length; b++)
                            {
                                newComponents[b] = (VisualComponent)c.getChildAt(b);
                            }
                            // The already transformed point is passed down, so nested animations
                            // are resolved from the outside in.
                            VisualComponent returnValue = getComponentAtPoint(newComponents, myPoint, time, ignoreSelectedObjects, useRectangularBounds, consultControls, searchInside);
                            if (returnValue != null) return returnValue;
                        }
                        return c;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Returns whether hit-testing of selected members in marquee mode ignores their visibility.
     * 
     * @return the "ignoreVisibility" property.
     */
    public boolean isIgnoringVisibility()
    {
        return ignoreVisibility;
    }
    
    /**
     * Sets whether hit-testing of selected members in marquee mode ignores their visibility.
     * 
     * @param b - whether we want the ability to ignore visibility
     */
    public void setIgnoreVisibility(boolean b)
    {
        ignoreVisibility = b;
    }
    
    /**
     * Whether hit-testing of selected members in marquee mode ignores their visibility.
     * The default is false.
     */
    boolean ignoreVisibility = false;
    
    /**
     * Supplies the selection model and the action manager to every editing method.
     */
    VisualDocumentEditor docEditor;
    
    /**
     * Base hooks that accept every component; subclasses narrow handle drawing and selectability.
     */
    public boolean isDrawingHandles(VisualComponent c) { return true; }
    public boolean isVisualComponentSelectable(VisualComponent c)
    {
        return true;
    }
    
    /**
     * Nudges the selected objects to a particular direction.
     * 
     * @param dir The direction to move the object, one of {@link SwingConstants#NORTH},
     *        {@link SwingConstants#SOUTH}, {@link SwingConstants#EAST}, or
     *        {@link SwingConstants#WEST}.
     */
    public void nudge(int dir)
    {
        if (canvas == null) return;
        AffineTransform rendererTransform = getRendererTransform();
        
        // translate by a constant representing a pixel (usually)
        Action translateAction = null;
        float scaleX = 0;
        float scaleY = 0;
        
        float rx = (float)rendererTransform.getScaleX();
        float ry = (float)rendererTransform.getScaleY();
        
        if (dir == SwingConstants.NORTH)
        {
            scaleY = -(1 / ry);
        }
        else if (dir == SwingConstants.SOUTH)
        {
            scaleY = 1 / ry;
        }
        else if (dir == SwingConstants.WEST)
        {
            scaleX = -(1 / rx);
        }
        else if (dir == SwingConstants.EAST)
        {
            scaleX = 1 / rx;
        }
        else throw new IllegalArgumentException("The nudge argument " +
            "should be one of the SwingConstants fields: NORTH, SOUTH, EAST, WEST.");

        // we intentionally don't let values fall below 0.5 pixels to avoid null translation operations
        if (scaleX < 0 && scaleX > -0.5) scaleX = -0.5f;
        if (scaleX > 0 && scaleX < 0.5) scaleX = 0.5f;
        if (scaleY < 0 && scaleY > -0.5) scaleY = -0.5f;
        if (scaleY > 0 && scaleY < 0.5) scaleY = 0.5f;
        
        DocumentNode[] obj = docEditor.getSelectionModel().getSelection();

        // When the canvas constrains its children, the step is cut so the union of the selected
        // bounds stays inside the canvas. Example: bounds starting at x = 3 with a step of -5 give
        // a step of -3; the left and right tests are exclusive, as are top and bottom.
        if (canvas.isConstrainingChildren())
        {
            // check to be sure we stay on the canvas
            DocumentEditor docEditor = getDocumentEditor();
            
            if (obj == null)
            {
                obj = DocumentNodeUtils.filterRootObjects(docEditor.getSelectionModel().getSelection());
            }
            if (obj == null || obj.length == 0 || obj[0] == null) return;
            
            // the combined bounds of all the selected objects
            Rectangle2D r = MiscAWT.getBounds(obj);
            if (r == null) return;
            
            // enforce upper left constraints
            if (r.getX() + scaleX < 0)
            {
                scaleX = (float)-r.getX();
            }
            // enforce bottom right constraints
            else if (r.getX() + r.getWidth() + scaleX > canvas.getWidth())
            {
                scaleX = (float)(canvas.getWidth() - r.getX() - r.getWidth());
            }
            
            if (r.getY() + scaleY < 0)
            {
                scaleY = (float)-r.getY();
            }
            else if (r.getY() + r.getHeight() + scaleY > canvas.getHeight())
            {
                scaleY = (float)(canvas.getHeight() - r.getY() - r.getHeight());
            }
        }
        
        // Controls get the first chance through translate with event key 0; only when none accepts
        // is a TranslateAction built for the unlocked, non-cloneable VisualMembers as one undoable
        // step, with any exception swallowed.
        if (!translate(scaleX, scaleY, new Long(0)))
        {
            try
            {
                Iterable<VisualMember> nudgeable = Iterables.filter(Arrays.asList(obj), VisualMember.class);
                nudgeable = Iterables.filter(nudgeable, new Predicate<VisualMember>()
                {
                    public boolean apply(VisualMember m)
                    {
                        return !m.isLocked() && !m.isCloneable();
                    }
                });
                DocumentNode[] toNudge = Iterables.toArray(nudgeable, DocumentNode.class);
    
                if (toNudge.length > 0)
                {
                    translateAction = new TranslateAction(
                        docEditor.getActionManager().newActionContext(), 
                        toNudge, scaleX, scaleY, null);
                    docEditor.getActionManager().perform(translateAction);
                }
            }
            catch (Exception e)
            {
                // do nothing
            }
        }
    }
    
    /**
     * Returns whether dragging objects is enabled outside the bounds of the canvas or not.
     * 
     * @return if the user can drag objects outside of the canvas's bounds.
     */
    public boolean isDraggingOffscreenEnabled()
    {
        // Base answer is false; subclasses may allow dragging outside the canvas.
        return false;
    }
    
    /**
     * Walks the owner chain, so a panel inside a window owned by an ApplicationFrame, such as the
     * full-screen window, still finds that frame; null when there is none.
     */
    public ApplicationFrame getApplicationFrame()
    {
        Window w = SwingUtilities.getWindowAncestor(this);
        while (w != null)
        {
            if (w instanceof ApplicationFrame)
            {
                return (ApplicationFrame)w;
            }
            w = w.getOwner();
        }
        return null;
    }

    @Override
    public ActionManager getActionManager()
    {
        return docEditor.getActionManager();
    }
    
    /**
     * Registered for the "mode" property by the constructor and keeps its own copy of the previous
     * mode, starting at DEFAULT_MODE. Leaving freehand or polygon mode resolves an unfinished
     * topmost shape; entering either mode empties the selection.
     */
    PropertyChangeListener modeChangeListener = new PropertyChangeListener()
    {
        WorkspaceMode oldMode = DEFAULT_MODE;
        public void propertyChange(PropertyChangeEvent evt)
        {
            WorkspaceMode mode = (WorkspaceMode)evt.getNewValue();
            // Only the topmost child is examined, since that is where a shape being drawn sits.
            if ((oldMode == FREEHAND_MODE || oldMode == POLYGON_MODE) && getCanvas().getChildCount() > 0)
            {
                VisualCanvas canvas = getCanvas();
                VisualMember m = (VisualMember)canvas.getChildAt(canvas.getChildCount() - 1);
                if (m instanceof VisualShape && !((VisualShape)m).isFinished())
                {
                    VisualShape c = (VisualShape)m;
                    // A shape with exactly two vectorizer points is removed by undoing the action
                    // that added it instead of being finished.
                    if (c.getVectorizer().getPoints().length == 2)
                    {
                        try
                        {
                            // the shape barely started, so simply undo the action that added it
                            Action a = VisualCanvasPanel.this.docEditor.getActionManager().popSelfAction();
                            a.undoAction(VisualCanvasPanel.this.docEditor.getActionManager().getActionContext());
                            // This clears the panel's current AbstractAction, not a local
                            // variable.
                            action = null;
                        }
                        catch (Exception e1)
                        {
                            e1.printStackTrace();
                        }
                    }
                    else
                    {
                        try
                        {
                            // Longer shapes are finished in place; a shape with no segments throws
                            // EmptyShapeException and is detached from its parent.
                            finishMember(m, true);
                            getRepaintable().repaint(new Object[]{m});
                        }
                        catch (EmptyShapeException ex)
                        {
                            // the shape has no segments, so it is removed
                            System.err.println("The mode was switched before a shape had the " +
                                "chance to finish.  The shape was removed.");
                            ((VisualShape)m).removeFromParent();
                        }
                    }
                }
            }
            if (mode == FREEHAND_MODE || mode == POLYGON_MODE)
            {
                // freehand and polygon drawing always start with an empty selection
                VisualCanvasPanel.this.docEditor.getSelectionModel().setSelection(new DocumentNode[0]);
            }
            oldMode = mode;
        }
    };
    
    /**
     * Template shape used by SHAPE_MODE, set through setShape or setShapeMode and returned by
     * getShape.
     */
    VisualShape draggingObject;
    
    /**
     * Returns the shape the current mode's listener is drawing, or null in other modes or when
     * that shape is a finished VisualShape. A member that is not a VisualShape counts as
     * unfinished; the returned shape is unlocked as a side effect.
     */
    public VisualMember getModeShape()
    {
        VisualMember shape = null;
        if (getMode() == FREEHAND_MODE)
        {
            shape = freehandListener.getCurrentShape();
        }
        else if (getMode() == POLYGON_MODE)
        {
            shape = polygonListener.getCurrentShape();
        }
        else if (getMode() == SHAPE_MODE)
        {
            shape = shapeListener.getCurrentShape();
        }
        
        if (shape != null && (!(shape instanceof VisualShape) || !((VisualShape)shape).isFinished())) 
        {
            shape.setLocked(false);
            return shape;
        }
        else return null;
    }
    
    /**
     * Unlocks the template each time it is read; null until a shape is set.
     */
    public VisualShape getShape()
    {
        if (draggingObject != null) draggingObject.setLocked(false);
        return draggingObject;
    }

    /**
     * The argument must be non-null because it is unlocked and trimmed at once; listeners receive
     * "shape change" with the old and new template, without a mode change.
     */
    public void setShape(VisualShape m) 
    {
        VisualShape oldmember = draggingObject;
        draggingObject = m;
        draggingObject.setLocked(false);
        draggingObject.trimProperties();
        firePropertyListeners("shape change", oldmember, draggingObject);
    } 
    
    /**
     * Same as setShape but switches to SHAPE_MODE before firing "shape change", so listeners see
     * the new mode already in place.
     */
    public void setShapeMode(VisualShape m)
    {
        VisualMember oldmember = draggingObject;
        draggingObject = m;
        
        draggingObject.setLocked(false);
        draggingObject.trimProperties();
        setMode(SHAPE_MODE);
        firePropertyListeners("shape change", oldmember, draggingObject);
    }
    
    /**
     * Empty hook; subclasses filter a newly drawn member here.
     */
    public void filterCoolShape(VisualMember m)
    {
        // do nothing here -- override for different filters
    }
        
    /**
     * Turns the vectorizer output into the shape's geometry, then counts segments: a path of n
     * points adds n - 1, so paths of 1 and 3 points give 0 + 2 = 2. Fewer than one segment throws
     * EmptyShapeException before finish is called; members that are not VisualShapes are left
     * alone.
     */
    public void finishMember(VisualMember c, boolean markAsFinished) throws EmptyShapeException
    {
        if (c instanceof VisualShape)
        {
            VisualShape s = (VisualShape)c; 
            int segCount = 0;
            
            if (s.getVectorizer() != null)
            {
                // retain the closed state of the first path
                boolean wasClosed = s.isPathClosed(0);
                // Replacing the geometry is bracketed by saving and restoring the closed flag of
                // path 0.
                s.setShape(s.getVectorizer().getShape(), false);
                if (wasClosed) s.setPathClosed(0, true);
            }
            
            for (int a=0; a<s.getPathCount(); a++)
            {
                for (int b=0; b<s.getPointCount(a); b++)
                {
                    if (b > 0) segCount++;
                }
            }
            if (segCount < 1) throw new EmptyShapeException();
            
            if (markAsFinished)
            {
                s.finish(true);
            }
        }

    }
    
    /**
     * Moves a non-solid fill so its anchor lands on the member's centre. Example: a linear
     * gradient from (0, 0) to (100, 0) has anchor (50, 0); with the member centre at (200, 150)
     * the paint is translated by (150, 150).
     */
    public void finishMemberFill(VisualMember member)
    {
        if (!(member instanceof Fillable))
        {
            return;
        }
        
        // move a non-solid fill so that its anchor lines up with the member's center
        Paint p = ((Fillable)member).getFill();
        // Solid colours and a null fill need no anchoring and are left unchanged.
        if (p != null && !(p instanceof Color))
        {
            
            // default to the center of the canvas ...
            double px = getCanvas().getBounds().getCenterX();
            // Paint types not matched below keep the canvas centre as their anchor; the first
            // matching test decides the anchor.
            double py = getCanvas().getBounds().getCenterY();

            if (p instanceof RadialGradientPaintExt)
            {
                Rectangle2D r = ((RadialGradientPaintExt)p).getBounds(); 
                px = r.getCenterX();
                py = r.getCenterY();
            }
            else if (p instanceof GradientPaintExt)
            {
                Point2D p1 = ((GradientPaintExt)p).getStart(); 
                Point2D p2 = ((GradientPaintExt)p).getEnd();
                // For linear gradients, the anchor is the middle of the two end points.
                px = (p1.getX() + p2.getX()) / 2;
                py = (p1.getY() + p2.getY()) / 2;
            }
            else if (p instanceof CircularGradientPaintExt)
            {
                Point2D p1 = ((CircularGradientPaintExt)p).getPoint1(); 
                // For circular gradients, the anchor is the gradient's center point.
                px = p1.getX();
                py = p1.getY();
            }
            else if (p instanceof AngularGradientPaint)
            {
                Point2D center = ((AngularGradientPaint)p).getCenter();
                px = center.getX();
                py = center.getY();
            }
            else if (p instanceof IsTexturePaint)
            {
                Rectangle2D r = ((IsTexturePaint)p).getAnchorRect();
                px = r.getCenterX();
                py = r.getCenterY();
            }
            Point2D myCenter = member.getCenter();
            
            // ... now move the paint so that point lands on the member center
            p = MiscAWT.translate(p, (myCenter.getX() - px), (myCenter.getY() - py));
            ((Fillable)member).setFill(p);
        }
    }
    
    /**
     * Read only by the constructor, so it must be set before a panel is built; when false there is
     * no marquee listener and no marquee control.
     */
    public static boolean ADD_MARQUEE_LISTENER = true;
    MarqueeListener marqueeListener;
    VisualPreviewControls previewControls;
    EyedropperListener eyedropperListener;

    /**
     * Registered both as the CROPPING_MODE listener and as a control in the controls list.
     */
    VisualCropControls cropListener;
    protected NormalVCPListener normalVCPListener;
    protected FreehandListener freehandListener;
    protected PolygonListener polygonListener;
    protected ShapeListener shapeListener;
    protected LineListener lineListener;
    
    /**
     * Set when the list of objects in a cached layer may have changed, so prep compares IDs again.
     */
    private boolean cacheDirty = false;
    /**
     * Set when every cached pixel is stale, such as after a resize, zoom or canvas change; starts
     * true so the first prep renders in full.
     */
    private boolean cacheCompletelyDirty = true;

    /**
     * One of two cached images: cachedLayers[0] holds the canvas and members below the uncached
     * ones, cachedLayers[1] the members above. The images live as client properties on the frame's
     * content pane, keyed CL_0 and CL_1, not on the layer object.
     */
    class CachedLayer
    {
        JFrame frame;
        VisualCanvas renderedCanvas;
        /**
         * IDs of the objects last rendered, in paint order; prep compares against them.
         */
        long[] renderedIDs = new long[0];
        /**
         * Union of the bounds of the objects last rendered, added to the clip of a partial
         * repaint.
         */
        private Rectangle2D lastRect;
        
        boolean wasCanvasFillActive = false;
        
        /**
         * Brings the cached image of this layer up to date with the given objects.
         * 
         * @param obj the objects in this layer
         * @param tick the time to render at
         */
        public void prep(Object[] obj, float tick)
        {
            // the last rendered canvas is stored on the frame's content pane
            Object lastCanvas = ((JComponent)getFrame().getContentPane()).getClientProperty(CL_CANVAS);
            // Showing a different canvas, or toggling the canvas fill, forces a full rerender.
            if (lastCanvas != canvas || wasCanvasFillActive != canvas.isFillActive())
            {
                cacheCompletelyDirty = true;
                cacheDirty = true;
            }
            wasCanvasFillActive = canvas.isFillActive();
            
            ((JComponent)getFrame().getContentPane()).putClientProperty(CL_CANVAS, canvas);
            long[] ids = new long[obj.length];
            for (int a=0; a<obj.length; a++)
            {
                ids[a] = ((VisualComponent)obj[a]).getID();
            }
            if (!cacheDirty && !cacheCompletelyDirty)
            {
                // is the list of IDs the same?
                if (ids.length != renderedIDs.length) cacheDirty = true;
                else
                {
                    // are the IDs in the same order?
                    for (int a=0; a<ids.length; a++)
                    {
                        // A dirty object in an unchanged list still forces a full rerender.
                        Object t = canvas.getDocument().getObjectByID(ids[a]);
                        if (t instanceof VisualComponent && ((VisualComponent)t).isDirty()) cacheCompletelyDirty = true;
                        
                        if (ids[a] != renderedIDs[a]) cacheDirty = true;
                    }
                }
                if (!cacheDirty && !cacheCompletelyDirty)
                {
                    // everything's the same so we can leave the cached layers alone
                    return;
                }
            }
            
            // we can partially render it if the rendered IDs are a prefix of the new IDs,
            // or only repaint the region of objects that left the layer.
            boolean rendered = false;
            
            if (renderedIDs.length < ids.length && !cacheCompletelyDirty)
            {
                // see if we can render only the new objects on top
                boolean lowerMatch = true;
                // Every previously rendered ID must match the start of the new list for the
                // top-only render to apply.
                for (int a=0; a<renderedIDs.length; a++)
                {
                    if (renderedIDs[a] != ids[a]) 
                    {
                        lowerMatch = false;
                    }
                }
                if (lowerMatch)
                {
                    render(obj, tick, renderedIDs.length, ids.length - renderedIDs.length, ABOVE, null);
                    rendered = true;
                }
            }
            else if (renderedIDs.length > ids.length && !cacheCompletelyDirty)
            {
                // see if we can partially render only the modified region
                VisualComponent[] unloved = new VisualComponent[renderedIDs.length - ids.length];
                int ctr = 0;
                boolean dontPaint = false;
                for (int a=0; a<renderedIDs.length; a++)
                {
                    long z = renderedIDs[a];
                    boolean match = false;
                    for (int b=0; b<ids.length; b++)
                    {
                        if (ids[b] == z)
                        {
                            match = true;
                        }
                    }
                    if (!match)
                    {
                        VisualComponent vc = (VisualComponent)canvas.getDocument().getObjectByID(renderedIDs[a]);
                        // A removed object that no longer exists in the document has unknown
                        // bounds, so the partial render is abandoned for a full one.
                        if (vc != null) unloved[ctr++] = vc;
                        else
                        {
                            dontPaint = true;
                        }
                    }
                }
                if (!dontPaint)
                {
                    Rectangle2D r = MiscAWT.getBounds(unloved, null, false);
                    if (r != null)
                    {
                        if (lastRect != null) Rectangle2D.union(r, lastRect, r);
                        
                        render(obj, tick, 0, ids.length, REPLACE, r);
                        rendered = true;
                    }
                }
            }
     
            if (!rendered)
            {
                render(obj, tick, 0, ids.length, REPLACE, null);
            }
            renderedIDs = ids;
        }
        
        /**
         * REPLACE clears the image before drawing; ABOVE draws over what is already there.
         */
        final int REPLACE = 0;
        final int ABOVE = 1;
        
        AffineTransform identity = new AffineTransform();
        /**
         * Read from the look and feel once, when the layer is created.
         */
        Color bkgnd = UIManager.getColor("Panel.background");

        /**
         * Paints obj[offset] to obj[offset + len - 1] into the layer image with the panel's
         * transform. lastRect is updated from all objects, even when only a range is painted.
         */
        private void render(Object[] obj, float tick, int offset, int len, int mode, Rectangle2D clipping)
        {
            lastRect = MiscAWT.getBounds(obj, null, false);

            AffineTransform transform = calculateTransform();
            
            BufferedImage bi = getImage();
            Graphics2D g = bi.createGraphics();
            
            RenderingHints hints = g.getRenderingHints();
            hints.putAll(VisualComponent.getRenderingHints(true));
            hints.put(VisualComponent.KEY_INCLUDE_CONTROLS, VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE);
            g.setRenderingHints(hints);

            if (getMode() == PLAYBACK_MODE)
            {
                g.setRenderingHint(VisualComponent.KEY_PLAYBACK_MODE, VisualComponent.VALUE_PLAYBACK_MODE_TRUE);
            }
            
            // when replacing, first make the image transparent
            if (mode == REPLACE)
            {
                g.setComposite(AlphaComposite.Clear);
                g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
            }
            if (clipping != null)
            {
                // The clip is applied in abstract coordinates, then replaced by its integer device
                // bounds under the identity transform, so the clip becomes a pixel-aligned
                // rectangle enclosing the region.
                g.setTransform(transform);
                g.clip(clipping);
                g.setTransform(identity);
                Rectangle r = g.getClipBounds();
                g.setClip(r.x, r.y, r.width, r.height);
            }
            
            g.setComposite(AlphaComposite.SrcOver);
            
            Rectangle b = new Rectangle(0, 0, bi.getWidth(), bi.getHeight());
            
            // paint the background if this is the lower cached layer
            if (this == cachedLayers[0] && (mode == REPLACE) && g.getClip() != null)
            {
                g.setPaint(bkgnd);
                Rectangle c = g.getClip().getBounds();
                g.fillRect(c.x, c.y, c.width, c.height);
                g.setTransform(transform);
                paintBackground(g, canvas, identity, transform);
            }
            
            g.setTransform(transform);

            if (clippingCanvas)
            {
                Rectangle canvasBounds = canvas.getRectangle();
                g.clip(canvasBounds);
            }
            try
            {
                g.setComposite(AlphaComposite.SrcOver);
                for (int a=offset; a<offset+len; a++)
                {
                    if (obj[a] instanceof VisualComponent)
                    {
                        VisualComponent vc = (VisualComponent)obj[a];
                        boolean wasIndicated = vc.isIndicated();
                        paintVisualComponent(vc, tick, g, identity, transform, b);
                        // The indicated flag is set again after painting when it was set before.
                        if (wasIndicated) vc.setIndicated(true);
                    }
                }
            }
            catch (Exception e)
            {
                // The exception is logged, then rethrown unchecked carrying only its message.
                ErrorManager.println(e);
                throw new RuntimeException(e.getLocalizedMessage());
            }
            g.dispose();
        }
        
        /**
         * Resolved once and cached; the window ancestor is cast to JFrame.
         */
        private JFrame getFrame()
        {
            if (frame == null)
            {
                frame = (JFrame)SwingUtilities.getWindowAncestor(VisualCanvasPanel.this);
            }
            return frame;
        }
        /**
         * Allocates a new image when none exists, when it is smaller than the contents, or when
         * its area exceeds the contents area by more than 1 / 0.6, about 1.67 times. Example: a
         * 1000 × 1000 image for 700 × 700 contents gives 600000 > 490000, so it is replaced; a new
         * image marks the layer completely dirty.
         */
        public BufferedImage getImage()
        {
            BufferedImage bi = (BufferedImage)((JComponent)getFrame().getContentPane()).getClientProperty(getKey());
            if (bi == null) 
            {
                cacheCompletelyDirty = true;
                bi = ImageUtilities.checkoutImage(contents.getWidth(), contents.getHeight(), BufferedImage.TYPE_INT_ARGB);
                setBufferedImage(bi);
            }
            else
            {
                int w = bi.getWidth();
                int h = bi.getHeight();
                if (w < contents.getWidth() || h < contents.getHeight() || (0.6 * w * h) > (contents.getWidth() * contents.getHeight()))
                {
                    cacheCompletelyDirty = true;
                    bi = ImageUtilities.checkoutImage(contents.getWidth(), contents.getHeight(), BufferedImage.TYPE_INT_ARGB);
                    setBufferedImage(bi);
                }
            }
            return bi;
        }
        /**
         * The image being replaced is checked back in to ImageUtilities; setting the same image
         * again does nothing.
         */
        public void setBufferedImage(BufferedImage bi)
        {
            String key = getKey();
            BufferedImage i = (BufferedImage)((JComponent)getFrame().getContentPane()).getClientProperty(key);
            if (i == bi) return;
            if (i != null)
            {
                ImageUtilities.checkinImage(i);
            }
            ((JComponent)getFrame().getContentPane()).putClientProperty(key, bi);
        }
        /**
         * Only the two layers in cachedLayers have keys; any other instance throws.
         */
        public String getKey()
        {
            if (this == cachedLayers[0]) return CL_0;
            // if this isn't 0 and it isn't 1, we don't want to allow it
            else if (this == cachedLayers[1]) return CL_1;
            else throw new RuntimeException("Unrecognized cached layer.");
        }
    }
    CachedLayer[] cachedLayers = new CachedLayer[] {new CachedLayer(), new CachedLayer()};
        
    public Color selectionShadow = new Color(0, 0, 0, 75);
    public Color selectionHighlight = new Color(255, 255, 255, 90);
    /**
     * Colours of the canvas drop shadow, fading from alpha 55 to fully transparent; createShadow
     * reads them once into static images.
     */
    protected Color canvasShadow = new Color(0, 0, 0, 55);
    protected Color canvasShadowT = new Color(0, 0, 0, 0);
    /**
     * Static cursors built with fixed hotspots; the constructor maps modes to them in cursorTable.
     */
    static final Cursor penCursor = createCursor("resources/pen.gif", new Point(7, 0), "Pen");
    static final Cursor pencilCursor = createCursor("resources/pencilLight.gif", new Point(4, 15), "Pencil");
        
    static final Cursor eyedropperCursor = createCursor("resources/eyedropper.gif", new Point(3, 13), "Eyedropper");
    static final Cursor crossHairCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);

    /**
     * Windows are walked from the end of WindowList's list, and the walk stops at the first window
     * holding a showing panel; dead weak references are pruned along the way. A canvas shown by
     * several foremost panels is uncached only once.
     */
    static ChangeListener windowLayeringChangeListener = new ChangeListener()
    {
        public void stateChanged(ChangeEvent e)
        {
            // canvases shown in the foremost window with a VisualCanvasPanel are uncached;
            // every other canvas is cached
            Window[] windows = WindowList.getWindows(true, false);
            synchronized (vcpReferences)
            {
                Vector<VisualCanvasPanel> foremostVCPs = new Vector<VisualCanvasPanel>();
                // walk the windows from the last one until one with showing panels is found
                for (int a=windows.length-1; a>=0 && foremostVCPs.size() == 0; a--)
                {
                    Iterator<WeakReference<VisualCanvasPanel>> iterator = vcpReferences.iterator();
                    while (iterator.hasNext())
                    {
                        WeakReference<VisualCanvasPanel> ref = iterator.next();
                        VisualCanvasPanel vcp = ref.get();
                        if (vcp == null) iterator.remove();
                        else if (vcp.isShowing() && SwingUtilities.isDescendingFrom(vcp, windows[a])) 
                        {
                            foremostVCPs.add(vcp);
                        }
                    }
                }
                
                Vector<VisualCanvas> canvasesToKeepUncached = new Vector<VisualCanvas>();
                // of the foremost VCPs, keep them uncached because they're on top
                for (int a=0; a<foremostVCPs.size(); a++)
                {
                    VisualCanvasPanel vcp = foremostVCPs.get(a);
                    VisualCanvas canvas = vcp.getCanvas();
                    if (canvas == null || canvasesToKeepUncached.contains(canvas)) continue;
                    canvasesToKeepUncached.add(canvas);
                    canvas.uncache();
                }

                Iterator<WeakReference<VisualCanvasPanel>> iterator = vcpReferences.iterator();
                while (iterator.hasNext())
                {
                    // cache every other canvas
                    WeakReference<VisualCanvasPanel> ref = iterator.next();
                    VisualCanvasPanel vcp = ref.get();
                    if (vcp == null) continue;
                    
                    VisualCanvas canvas = vcp.getCanvas();
                    if (canvas == null || canvasesToKeepUncached.contains(canvas)) continue;
                    
                    canvas.cache();
                }
            }
        }
    };
    static 
    {
        WindowList.addChangeListener(windowLayeringChangeListener);
    }
    /**
     * Weak references, so this registry never keeps a panel alive; each constructor appends one
     * and the layering listener prunes cleared ones.
     */
    private static Vector<WeakReference<VisualCanvasPanel>> vcpReferences = new Vector<WeakReference<VisualCanvasPanel>>();
    
    
    /**
     * Wires the panel to its editor: ruler and cache listeners, the mode listeners with their
     * cursors, and the controls list.
     */
    public VisualCanvasPanel(VisualDocumentEditor editor)
    {
        docEditor = editor;
        
        // Held in a final field because the selection model only gets a weakly referenced wrapper;
        // this strong reference keeps the listener alive as long as the panel.
        updateRulerBoundsListener = new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                updateObjectBoundsOnRuler();
            }
        };
        docEditor.getSelectionModel().addChangeListener(new WeaklyReferencedListener(updateRulerBoundsListener));
        
        // Each listed view property changes the screen mapping, so the whole cache is invalidated
        // and the contents repainted.
        addPropertyChangeListener(new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent e)
            {
                String s = e.getPropertyName();
                if (s.equals(VisualCanvasPanel.VISUAL_CANVAS_PROPERTY) 
                    || s.equals("horizontal ruler visible property")
                    || s.equals("vertical ruler visible property")
                    || s.equals("ruler resolution")
                    || s.equals("ruler units property")
                    || s.equals("rulers visible property")
                    || s.equals("center")
                    || s.equals("zoom"))
                {
                    cacheDirty = true;
                    cacheCompletelyDirty = true;
                    getContentPanel().repaint();
                }
            }
        });
        
        // A lock message about a node in the current selection triggers a repaint, since locking
        // changes how selected nodes are drawn.
        editor.getActionManager().addLockingListener(new CollaborationGroup.LockingListener()
        {
            public void onLockingMessage(CollaborationGroup.LockingMessage lockingMessage)
            {
                Lock[] locks = lockingMessage.getLocks();
                for (DocumentNodeLock lock : Iterables.filter(Arrays.asList(locks), DocumentNodeLock.class))
                {
                    DocumentNode lockedNode = getCanvas().getDocument().getObjectByID(lock.getID());
                    if (!getSelectionModel().contains(lockedNode)) continue;
                    // changes how we're displaying the object
                    repaint();
                }
            }
        });

        editor.getActionManager().addActionListener(new ActionManagerListener()
        {
            // Treats the arrays as sets by identity: equal lengths and each element of obj1 found
            // in obj2. Duplicates are not counted, so [a, a] against [a, b] gives true.
            private boolean equals(Object[] obj1, Object[] obj2)
            {
                if (obj1.length != obj2.length) return false;
                for (int a=0; a<obj1.length; a++)
                {
                    Object t = obj1[a];
                    boolean hit = false;
                    for (int b=0; b<obj2.length; b++)
                    {
                        if (t == obj2[b])
                        {
                            hit = true;
                        }
                    }
                    if (!hit) return false;
                }
                return true;
            }
            // Ignored while drawing freehand or polygons. Otherwise the selection after the
            // action, or before it when undone, is compared with the changed objects; an action
            // that changed only what it leaves selected does not invalidate the cache.
            public void actionPerformed(ActionManagerEvent e)
            {
                if (getMode() == FREEHAND_MODE || getMode() == POLYGON_MODE) return;
                ActionManager actionManager = getActionManager();
                if (actionManager == null)
                {
                    // this VisualCanvasPanel hasn't been initialized yet
                    return;
                }
                Object src = e.getSourceAction();
                updateObjectBoundsOnRuler();
                
                // Text box key actions are excluded, so typing never invalidates the whole cache.
                if (src instanceof Action && !(src instanceof VisualTextBoxKeyAction))
                {
                    Action a = (Action)src;
                    Object[] k1 = null; 
                    Object[] k2 = null; 
                    if (a.getState() == Action.ActionState.STATE_FINISHED)
                    {
                        k1 = a.getSelectionAfterAction(actionManager.getActionContext());
                        k2 = a.getChangedObjects(e.getContext(), false);
                    }
                    else if (a.getState() == Action.ActionState.STATE_UNDONE)
                    {
                        k1 = a.getSelectionBeforeAction(actionManager.getActionContext());
                        k2 = a.getChangedObjects(e.getContext(), false);
                    }
                    if (k1 != null && k2 != null)
                    {
                        if (!equals(k1, k2))
                        {
                            cacheCompletelyDirty = true;
                            cacheDirty = true;
                            VisualCanvasPanel.this.repaint();
                        }
                    }
                }
            }
        });
        
        contents = getContentPanel();
        // A resize changes the image size the layers need, so both cache flags are set.
        contents.addComponentListener(new ComponentAdapter()
        {
            @Override
            public void componentResized(ComponentEvent e)
            {
                cacheDirty = true;
                cacheCompletelyDirty = true;
                contents.repaint();
            }
        });
        contents.addPropertyChangeListener(new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent e)
            {
                if (e.getPropertyName().equals(VISUAL_CANVAS_PROPERTY))
                {
                    checkCanvasSpelling();
                }
            }
        });
        
        cursorTable.put(FREEHAND_MODE, pencilCursor);
        cursorTable.put(POLYGON_MODE, penCursor);
        cursorTable.put(SHAPE_MODE, crossHairCursor);
        cursorTable.put(LINE_MODE, crossHairCursor);
        cursorTable.put(EYEDROPPER_MODE, eyedropperCursor);
        
        // The popup test runs on both press and release because platforms differ in which of them
        // is the popup trigger.
        contents.addMouseListener(new MouseListener()
        {            
            public void mouseClicked(MouseEvent e)
            {
            }
            public void mousePressed(MouseEvent e)
            {
                maybeShowPopup(e);
            }
            public void mouseReleased(MouseEvent e)
            {
                maybeShowPopup(e);
            }
            public void mouseEntered(MouseEvent e)
            {
            }
            public void mouseExited(MouseEvent e)
            {
            }
        });
        
        // The same listener serves DEFAULT_MODE and PLAYBACK_MODE and also paints every component
        // through paintVisualComponent.
        normalVCPListener = new NormalVCPListener(this);
        addMouseListener(normalVCPListener, DEFAULT_MODE);
        addMouseMotionListener(normalVCPListener, DEFAULT_MODE);
        addKeyListener(normalVCPListener, DEFAULT_MODE);
        addMouseListener(normalVCPListener, PLAYBACK_MODE);
        addMouseMotionListener(normalVCPListener, PLAYBACK_MODE);
        addKeyListener(normalVCPListener, PLAYBACK_MODE);
        
        freehandListener = new FreehandListener(docEditor, this, FREEHAND_MODE);
        addMouseListener(freehandListener, FREEHAND_MODE);
        addMouseMotionListener(freehandListener, FREEHAND_MODE);
        addKeyListener(freehandListener, FREEHAND_MODE);
        
        shapeListener = new ShapeListener(docEditor, this);
        addMouseListener(shapeListener, SHAPE_MODE);
        addMouseMotionListener(shapeListener, SHAPE_MODE);
        addKeyListener(shapeListener, SHAPE_MODE);
        
        lineListener = new LineListener(docEditor, this);
        addMouseListener(lineListener, LINE_MODE);
        addMouseMotionListener(lineListener, LINE_MODE);
        addKeyListener(lineListener, LINE_MODE);

        polygonListener = new PolygonListener(docEditor, this, POLYGON_MODE);
        addMouseListener(polygonListener, POLYGON_MODE);
        addMouseMotionListener(polygonListener, POLYGON_MODE);
        addKeyListener(polygonListener, POLYGON_MODE);

        previewControls = new VisualPreviewControls(this);
        
        eyedropperListener = new EyedropperListener(this);
        
        if (ADD_MARQUEE_LISTENER)
        {
            // The marquee listener is given the normal listener to work with.
            marqueeListener = new PixieMarqueeListener(this, normalVCPListener);
            addMouseListener(marqueeListener, MARQUEE_MODE);
            addMouseMotionListener(marqueeListener, MARQUEE_MODE);
            addKeyListener(marqueeListener, MARQUEE_MODE);
        }
        
        cropListener = new VisualCropControls(this);
        addMouseListener(cropListener, CROPPING_MODE);
        addMouseMotionListener(cropListener, CROPPING_MODE);
        addKeyListener(cropListener, CROPPING_MODE);
        
        panAndZoomListener = new VisualPanAndZoomControls(this);
        addMouseListener(panAndZoomListener, PAN_AND_ZOOM_MODE);
        addMouseMotionListener(panAndZoomListener, PAN_AND_ZOOM_MODE);
        addKeyListener(panAndZoomListener, PAN_AND_ZOOM_MODE);
        
        setCanAcceptFocus(true);
        
        // The list listener is attached only after the first three controls, so those three adds
        // fire no VISUAL_COMPONENT_CONTROLS_KEY event while every later add does; list order is
        // also the order in which controls are consulted.
        controls.add(previewControls);
        controls.add(new VisualCollaborationControls(this, docEditor));
        controls.add(new VisualCloneableControls(this, docEditor));
        controls.addListDataListener(new ListDataListener()
        {
            public void contentsChanged(ListDataEvent e)
            {
                firePropertyListeners(VISUAL_COMPONENT_CONTROLS_KEY, controls, controls);
            }

            public void intervalAdded(ListDataEvent e)
            {
                contentsChanged(e);
            }

            public void intervalRemoved(ListDataEvent e)
            {
                contentsChanged(e);
            }
        });
        controls.add(new VisualBubbleControls(this, docEditor));
        controls.add(new VisualScrollPaneControls(this, docEditor));
        controls.add(new VisualPathControls(this));
        
        controls.add(new VisualShapeControls(this, docEditor));
        controls.add(new VisualTextControls(this, docEditor));
        controls.add(new VisualInputMethodControls(this, docEditor));

        controls.add(new VisualTransformControls(this, docEditor, true));
        
        controls.add(new VisualPaintControls(this, docEditor));
        controls.add(new VisualTableControls(this, docEditor));
        if (ADD_MARQUEE_LISTENER) 
        {
            // The marquee listener must also be a VisualComponentControls for this cast to
            // succeed.
            controls.add((VisualComponentControls)marqueeListener);
    
        }
        controls.add(cropListener);
        controls.add(panAndZoomListener);
        // modeChangeListener only hears mode changes made after construction.
        addPropertyChangeListener("mode", modeChangeListener);
        
        // Registering here makes the panel visible to the static window layering listener.
        synchronized (vcpReferences)
        {
            vcpReferences.add(new WeakReference<VisualCanvasPanel>(this));
        }
    }

    /**
     * Removes each control whose class is c or a superclass of c, because the test is control
     * class isAssignableFrom(c). The index advances only when nothing is removed, so adjacent
     * matches are not skipped.
     */
    protected void removeVisualComponentControls(Class<?> c)
    {
        int a=0;
        while (a<controls.size())
        {
            if (controls.get(a).getClass().isAssignableFrom(c))
            {
                controls.remove(a);
            }
            else a++;
        }
    }
    
    private final ChangeListener updateRulerBoundsListener;
    public VisualPanAndZoomControls panAndZoomListener;

    /**
     * Nulls out selected entries that are not VisualComponents with handles, in the array returned
     * by getSelection, compacts the rest, and sends the screen bounds of their union to the
     * rulers; null clears the ruler highlight.
     */
    public void updateObjectBoundsOnRuler()
    {
        Object[] obj = docEditor.getSelectionModel().getSelection();
        
        // go through and count how many are visual components 
        int ctr = 0;
        for (int a=0; a<obj.length; a++)
        {
            if ((obj[a] instanceof VisualComponent) && isDrawingHandles((VisualComponent)obj[a]))
            {
                ctr++;
            }
            else obj[a] = null;
        }
        
        // then create a new visual component array and repopulate it from this one
        if (obj.length != ctr)
        {
            Object[] t = new Object[ctr];
            ctr = 0;
            for (int a=0; a<obj.length; a++)
            {
                if (obj[a] != null) t[ctr++] = obj[a];
            }
            obj = t;
        }
        
        // if there are no visible objects, we don't draw any selection
        if (obj.length == 0)
        {
            setRulerHighlightBounds(null);
        }
        else
        {
            Rectangle2D r = MiscAWT.getBounds(obj);
            if (r == null) setRulerHighlightBounds(null);
            else
            {
                r = transformToScreen(r);
                setRulerHighlightBounds(r.getBounds());
            }
        }
    }
    
    /**
     * Before the contextual menu, the normal listener's mouse tracking is switched off so the
     * trigger press does not start a drag. The hit test uses the canvas only, time 0 and the
     * controls, so a control claiming the point passes null to showContextualMenu.
     */
    protected void maybeShowPopup(MouseEvent e)
    {
        if (isPopupTrigger(e))
        {
            normalVCPListener.setMouseActive(false, e);

            Point2D p = transformToAbstract(e.getPoint());
            VisualComponent c = getComponentAtPoint(p, true, 0, false, false, true, false);
            if (showContextualMenu(getMode(), c, e))
            {
                e.consume();
            }
        }
    }

    /**
     * Visible ApplicationFrames only; each frame's panel rechecks its own canvas.
     */
    public static void checkCanvasesSpelling()
    {
        Frame[] f = Frame.getFrames();
        for (int a=0; a<f.length; a++)
        {
            if (!f[a].isVisible()) continue;
            if (f[a] instanceof ApplicationFrame) 
            {
                VisualCanvasPanel vcp = ((ApplicationFrame)f[a]).getVisualCanvasPanel();
                if (vcp != null) vcp.checkCanvasSpelling();
            }
        }
    }

    /**
     * Rechecks every text box reachable from the canvas; nothing happens without a canvas.
     */
    public void checkCanvasSpelling()
    {
        VisualCanvas vc = getCanvas();
        if (vc == null) return;
        for (int i=0; i<vc.getChildCount(); i++)
        {
            checkSpelling((VisualMember)vc.getChildAt(i));
        }
    }
    
    /**
     * Recursion stops at a text box, so children of a text box are not visited; each checked box
     * is repainted.
     */
    private void checkSpelling(VisualMember m)
    {
        if (m instanceof VisualTextBox)
        {
            ((VisualTextBox)m).checkSpelling();
            getRepaintable().repaint(m);
            return;
        }
        for (int a=0; a<m.getChildCount(); a++)
        {
            checkSpelling((VisualMember)m.getChildAt(a));
        }
    }
    
    /**
     * Marks the cache completely dirty before reset and repaint so the next paint rebuilds it.
     */
    public void clearCache()
    {
        cacheCompletelyDirty = true;
        reset();
        repaint();
    }
    
    public void repaint(Shape shape, boolean inScreenSpace)
    {
        repaint(shape, 0, inScreenSpace);
    }
    
    /**
     * Truncates the bounds and grows them by 1 + padding at the top-left and 2 + padding at the
     * bottom-right. Example: (10.7, 5.2, 20, 10) with padding 0 gives x 9, y 4, x2 32, y2 17, so a
     * 23 × 13 region at (9, 4); an empty shape repaints nothing.
     */
    public void repaint(Shape shape, int padding, boolean inScreenSpace)
    {
        if (shape == null) return;
        Rectangle2D r = null;
        if (shape instanceof Rectangle2D) r = (Rectangle2D)shape;
        else
        {
            try
            {
                r = MiscAWT.getBounds(shape, null, null);
            }
            
            catch (EmptyShapeException e)
            {
                return;
            }
        }
        // Abstract bounds are mapped to screen space first so the padding is in pixels.
        if (!inScreenSpace)
        {
            r = transformToScreen((Shape)r).getBounds2D();
        }
        int x = (int)r.getX() - 1 - padding;
        int y = (int)r.getY() - 1 - padding;
        int x2 = (int)(r.getX() + r.getWidth() + 2) + padding;
        int y2 = (int)(r.getY() + r.getHeight() + 2) + padding;
        
        getContentPanel().repaint(x, y, x2 - x, y2 - y);
        
    }
    
    /**
     * Screen bounds of one object for repainting: a group holding this canvas maps to the canvas,
     * other non-components give null, and a member inside scroll panes uses the outermost scroll
     * pane. The result is grown by one pixel on every side and, when asked, joined with each
     * control's extra area.
     */
    public Rectangle getBounds(Object obj, boolean consultControls)
    {
        if (obj instanceof VisualCanvasGroup)
        {
            if (canvas != null && ((VisualCanvasGroup)obj).getIndex(canvas) != -1)
            {
                obj = canvas;
            }
        }
        if (!(obj instanceof VisualComponent)) return null;
        
        VisualComponent c = (VisualComponent)obj;
        while (c.getParent() instanceof VisualScrollPane)
        {
            c = (VisualScrollPane)c.getParent();
        }
        
        Rectangle2D r;
        if (c instanceof VisualCanvas)
        {
            r = c.getBounds();
        }
        else r = MiscAWT.getBounds(new Object[]{c});
        
        AffineTransform in = calculateTransform();
        Rectangle r2 = (in.createTransformedShape(r)).getBounds();
        
        r2.x--;
        r2.y--;
        r2.width += 2;
        r2.height += 2;
        Point zero = new Point(1, 1);
        
        // Debug aid: when repaint testing is on, reports the step, base bounds or a named control,
        // that first makes the rectangle cover pixel (1, 1).
        if (testingRepainting && r2.contains(zero))
        {
            System.err.println("Always zeroed");
            Thread.dumpStack();
            zero = null;
        }
        
        if (consultControls)
        {
            for (int a=0; a<controls.size(); a++)
            {
                Rectangle r3 = controls.get(a).getBounds(c);
                if (r3 != null) r2.add(r3);
                
                if (testingRepainting && zero != null && r2.contains(zero))
                {
                    System.err.println(controls.get(a) + " zeroed");
                    Thread.dumpStack();
                    zero = null;
                }
            }
        }
        
        return r2;
    }
    
    public VisualCanvasPanel(VisualDocumentEditor editor, VisualCanvas canvas)
    {
        this(editor);
        setCanvas(canvas);
    }
    
    /**
     * Canvases visited in playback, used with historyPos; setMode clears it whenever a mode other
     * than playback is set.
     */
    WatchableWeakStack canvasHistory = new WatchableWeakStack();
    int historyPos = 0;

    /**
     * Sets the VisualCanvas displayed and edited by this VisualCanvasPanel,
     * appending to the playback history.
     * 
     * @param canvas the new canvas to use in the VisualCanvasPanel
     */
    public final void setCanvas(VisualCanvas canvas)
    {
        setCanvas(canvas, true);
    }
    /**
     * Static with a weak reference so a canvas holding this listener does not keep the panel
     * alive; it reads the panel's canvas at event time and copies its resolution.
     */
    static class ResolutionPropertyChangeListener implements PropertyChangeListener
    {
        WeakReference<VisualCanvasPanel> ref;
        ResolutionPropertyChangeListener(VisualCanvasPanel vcp)
        {
            ref = new WeakReference<VisualCanvasPanel>(vcp);
        }
        public void propertyChange(PropertyChangeEvent e) 
        {
            VisualCanvasPanel vcp = ref.get();
            if (vcp == null) return;
         
            if (e.getPropertyName().equals("resolution"))
            {
                vcp.setResolution(vcp.canvas.getResolution());
            }
        }
    }
    PropertyChangeListener resolutionPropertyListener = new ResolutionPropertyChangeListener(this);
    

    /**
     * Navigation links pick the first, next, previous, last or a named canvas of the document;
     * URL, mail and file links open outside the program, leaving full screen first except on
     * Windows. A null link behaves like TYPE_NONE.
     */
    public void gotoLink(com.t4l.html.Hyperlink link)
    {
        SelectionModel model = getSelectionModel();
        VisualCanvas canvas = getCanvas();

        VisualCanvas nextCanvas = null;
        
        int type = link != null ? link.getType() : Hyperlink.TYPE_NONE;
        if (type == Hyperlink.TYPE_NONE)
        {
            // no link: do nothing
        }
        else if (type == Hyperlink.TYPE_FIRST)
        {
            // first page
            Object root = canvas.getDocument().getRoot();
            if (root instanceof VisualCanvasGroup)
            {
                VisualCanvasGroup g = (VisualCanvasGroup)root;
                nextCanvas = g.getFirstCanvas();
            }
        }
        else if (type == Hyperlink.TYPE_NEXT)
        {
            // next page
            Object root = canvas.getDocument().getRoot();
            if (root instanceof VisualCanvasGroup)
            {
                VisualCanvasGroup g = (VisualCanvasGroup)root;
                nextCanvas = g.getNextCanvas(canvas);
            }
        }
        else if (type == Hyperlink.TYPE_PREVIOUS)
        {
            // previous page
            DocumentNode root = canvas.getDocument().getRoot();
            if (root instanceof VisualCanvasGroup)
            {
                VisualCanvasGroup g = (VisualCanvasGroup)root;
                nextCanvas = g.getPreviousCanvas(canvas);
            }
        }
        else if (type == Hyperlink.TYPE_LAST)
        {
            // last page
            DocumentNode root = canvas.getDocument().getRoot();
            if (root instanceof VisualCanvasGroup)
            {
                VisualCanvasGroup g = (VisualCanvasGroup)root;
                nextCanvas = g.getLastCanvas();
            }
        }
        else if (type == Hyperlink.TYPE_URL)
        {
            // web address
            String text = link.getObject().toString();
            String l = Links.formatPlaybackLink(text, this);
            // outside of Windows, leave full screen before opening the browser
            
            if (FullScreenWindow.isFullScreen() && !OSTricks.usingWindows)
            {
                FullScreenWindow.dismissFullScreen();
            }
            OSTricks.openURL(l);
        }
        else if (type == Hyperlink.TYPE_JAVASCRIPT)
        {
            // javascript: only alert links are played back, and never in full screen
            String text = link.getObject().toString();
            // Only alert scripts are played back, and nothing happens while in full screen.
            if (!text.contains("javascript:alert(")) return;
            if (!FullScreenWindow.isFullScreen())
            {
                Links.playbackJavascriptLink(text, getApplicationFrame());
            }
        }
        else if (type == Hyperlink.TYPE_FILE)
        {
            // file; if it is missing, look next to the saved document
            File file = (File)link.getObject();
            // A missing file is retried by name in the folder of the saved document, so a link to
            // report.pdf still works when both were moved together.
            if (!file.exists())
            {
                // This branch needs the document editor to be a FileDocumentEditor.
                FileDocumentEditor docEditor = (FileDocumentEditor)getDocumentEditor();
                File savedFile = docEditor.getSavedFile();
                if (savedFile != null)
                {
                    File possibleReplacement = new File(savedFile.getParentFile(), file.getName());
                    if (possibleReplacement != null && possibleReplacement.exists())
                    {
                        file = possibleReplacement;
                    }
                }
            }
            if (!file.exists())
            {
                // The error carries a localized message naming the missing file.
                throw new UserFriendlyException(Strings.Get("Tech4Learning.filenotfound", file.getName()));
            }
            if (FullScreenWindow.isFullScreen() && !OSTricks.usingWindows)
            {
                FullScreenWindow.dismissFullScreen();
            }

            OSTricks.openFileForHyperlink(file);
        }
        else if (type == Hyperlink.TYPE_MAILTO)
        {
            // e-mail
            String text = link.getObject().toString();
            if (!text.startsWith("mailto:"))
            {
                text = "mailto:" + text;
            }
            if (FullScreenWindow.isFullScreen() && !OSTricks.usingWindows)
            {
                FullScreenWindow.dismissFullScreen();
            }
            OSTricks.openURL(text);
        }
        else if (type == Hyperlink.TYPE_ANOTHER_PAGE)
        {
            // member of the document
            nextCanvas = (VisualCanvas)link.getResolvedObject(getCanvas());
        }
        
        // A link to the page already shown does nothing; otherwise an optional transition starts
        // and the target becomes the leading selection.
        if (nextCanvas != null && canvas != nextCanvas)
        {
            PageTransitionObj pto = resolvePageTransition(nextCanvas);
            if (pto != null)
            {
                startTransition(canvas, nextCanvas, PageTransition.get(FORMAT_PLAYER, pto.t, pto.o, pto.d));
            }
            model.setLeadingSelection(nextCanvas);
        }
    }

    /**
     * Hook for subclasses to choose a page transition; the base resolves it from the target canvas
     * alone.
     */
    protected PageTransitionObj resolvePageTransition(VisualCanvas nextCanvas)
    {
        return PageTransition.resolvePageTransition(nextCanvas, null, null);
    }
    
    /**
     * Stores the current time; any transition timer started before it stops on its next tick.
     */
    public void abortTransitions()
    {
        Long value = new Long(System.currentTimeMillis());
        putClientProperty("transition.abort", value);
        repaint();
    }

    /**
     * Requires each canvas to map to exactly one page, otherwise nothing happens. Both pages are
     * rendered to pooled images, the old at the preview time and the new at time 0, a timer ticks
     * every 50 ms, and the KEY_PAINTABLE client property takes over painting until the timer
     * stops.
     */
    public void startTransition(final VisualCanvas startingCanvas, final VisualCanvas endCanvas, final Object pageTransition)
    {
        final VisualDocumentEditor docEditor = getDocumentEditor();
        int[] index1 = docEditor.getPageIndexForComponent(startingCanvas);
        int[] index2 = docEditor.getPageIndexForComponent(endCanvas);
        
        if (index1.length != 1 || index2.length != 1)
        {
            return;
        }
        VisualComponent[] page1 = docEditor.getPage(index1[0]);
        VisualComponent[] page2 = docEditor.getPage(index2[0]);
        
        // get an image of each of the pages we're transitioning from and to and store them
        int w = page1[0].getCanvas().getWidth();
        int h = page1[0].getCanvas().getHeight();

        BufferedImage img1 = ImageUtilities.checkoutAnyImage(w, h, BufferedImage.TYPE_INT_ARGB, true);
        Graphics2D g1 = img1.createGraphics();
        float time = VisualPreviewControls.get(this).getTime();

        for (int a=0; a<page1.length; a++)
        {
            page1[a].paint(time, g1, false);
        }        
        g1.dispose();
        
        BufferedImage img2 = ImageUtilities.checkoutAnyImage(w, h, BufferedImage.TYPE_INT_ARGB, true);
        Graphics2D g2 = img2.createGraphics();
        for (int a=0; a<page2.length; a++)
        {
            page2[a].paint(0, g2, false);
        }
        g2.dispose();
        
        putClientProperty("transition.image1", img1);
        putClientProperty("transition.image2", img2);        
                
        BricTransitionRenderer bricTrans = new BricTransitionRenderer();
        putClientProperty("transition.renderer", bricTrans);
        
        // start the timer that repaints the component every 1/20th of a second and perform the transition
        final int duration = endCanvas.getPageTransitionDuration();
        Timer timer = new Timer(50, new ActionListener()
        {
            long start = System.currentTimeMillis();
            
            public void actionPerformed(ActionEvent e)
            {
                boolean stop = false;
                
                // stop if transitions were aborted after this one started
                Long lastAbort = (Long)getClientProperty("transition.abort");
                if (lastAbort != null && lastAbort > start)
                {
                    stop = true;
                }
                if (!stop)
                {
                    repaint();
                }
                
                long elapsed = System.currentTimeMillis() - start;
                // Progress is elapsed over duration: 250 ms into a 1000 ms transition gives 0.25;
                // the last tick can exceed 1, as 1040 ms gives 1.04.
                putClientProperty("transition.progress", new Float(elapsed * 1.0f / duration));
                
                if (duration < elapsed)
                {
                    stop = true;
                }
                
                // Cleanup returns both images to the pool and clears every transition property,
                // including KEY_PAINTABLE, so normal painting resumes.
                if (stop)
                {
                    ((Timer)e.getSource()).stop();
                    
                    BufferedImage img1 = (BufferedImage)getClientProperty("transition.image1");
                    BufferedImage img2 = (BufferedImage)getClientProperty("transition.image2");                    
                    
                    putClientProperty("transition.image1", null);
                    putClientProperty("transition.image2", null);                    
                    
                    // return the images used for the transition
                    ImageUtilities.checkinImage(img1);
                    ImageUtilities.checkinImage(img2);
                    
                    putClientProperty("transition.renderer", null);
                    putClientProperty("transition.progress", new Float(0.0f)); 
                    putClientProperty(KEY_PAINTABLE, null);
                }
            }
        });
        timer.start();
        
        // Installed after the timer starts; paintContents draws only this Paintable while it is
        // present.
        putClientProperty(KEY_PAINTABLE, new Paintable()
        {
            public int getHeight()
            {
                return startingCanvas.getHeight();
            }

            public int getWidth()
            {
                return startingCanvas.getWidth();
            }

            public void paint(Graphics g, boolean topleft)
            {
                BufferedImage img1 = (BufferedImage)getClientProperty("transition.image1");
                BufferedImage img2 = (BufferedImage)getClientProperty("transition.image2");
                TransitionRenderer trObj = (TransitionRenderer)getClientProperty("transition.renderer");
                Float transitionProgress = (Float)getClientProperty("transition.progress");
                if (null == transitionProgress)
                {
                    transitionProgress = new Float(0.0f);
                }
                // The transition argument is treated as a PageTransitionObj for its fields.
                PageTransitionObj pto = (PageTransitionObj)pageTransition; 
                trObj.paintTransition((Graphics2D)g, img1, img2, pto.t, pto.o, transitionProgress.floatValue(), true);
            }
        });        
    }

	/**
	 * The canvas in place before the current setCanvas call; used to move listeners, the
	 * Repaintable and caching to the new canvas.
	 */
	VisualCanvas lastCanvasUsed = null;
    /**
     * In playback with history enabled, the canvas being left is pushed: onto an empty history,
     * or, when the top entry is not the new canvas, after dropping entries above historyPos.
     * Either way historyPos goes up by one.
     */
    public void setCanvas(VisualCanvas canvas, boolean appendToHistory)
    {
        if (mode == PLAYBACK_MODE && appendToHistory)
        {
            if (canvasHistory.size() == 0)
            {
                canvasHistory.add(this.canvas);
                historyPos++;
            }
            else if (!(canvasHistory.peek() == canvas))
            {
                // drop the history after the current position, then add the current canvas
                for (int a=canvasHistory.size()-1; a>historyPos; a--)
                {
                    canvasHistory.remove(a);
                }
                canvasHistory.add(this.canvas);
                historyPos++;
            }
        }
        
        // The resolution listener moves from the old canvas to the new one so only the shown
        // canvas updates this panel.
        if (lastCanvasUsed != null) lastCanvasUsed.removePropertyChangeListener(resolutionPropertyListener);
        this.canvas = canvas;
        if (canvas != null)
        {
            this.canvas.addPropertyChangeListener(resolutionPropertyListener);
            setRulerUnits(canvas.getUnits());
            setResolution(canvas.getResolution());
            // The new canvas sends its repaint requests to this panel from now on.
            canvas.setRepaintable(getRepaintable());
            setGuides(canvas.getGuides());
            
            // if we're full screen, switch to "zoom to fit" mode
            final Window w = SwingUtilities.getWindowAncestor(this);
            // A canvas shown in an active full-screen window is zoomed to fit.
            if (w instanceof FullScreenWindow)
            {
                if (FullScreenWindow.isFullScreen())
                {
                    setZoom("ZOOM TO FIT");
                }
            }
        }
        
        repaint();
        
		// Only a real change fires VISUAL_CANVAS_PROPERTY and swaps caching: the new canvas is
		// uncached and the old one cached when automatic caching is on.
		if (lastCanvasUsed != canvas)
		{
			firePropertyListeners(VISUAL_CANVAS_PROPERTY, lastCanvasUsed, canvas);
            
            if (isAutomaticCaching() && this.canvas != null)
            {
                this.canvas.uncache();
            }
            
			if (lastCanvasUsed != null) 
			{
                // The old canvas loses its Repaintable only when it is still this panel's, so
                // another panel that took over the canvas keeps receiving repaints.
                if (lastCanvasUsed.getRepaintable() == getRepaintable())
                {
                    lastCanvasUsed.setRepaintable(null);
                }
                if (isAutomaticCaching())
                {
                    lastCanvasUsed.cache();
                }
			}
		}
        
		lastCanvasUsed = this.canvas;
        
        if (this.canvas != null)
        {
            WeakReference<VisualCanvasPanel> ref = new WeakReference<VisualCanvasPanel>(this);
            // The document root gets a weak reference to this panel under the same key text as
            // VISUAL_CANVAS_PANEL_KEY.
            this.canvas.getDocument().getRoot().setTransientValue("VisualCanvasPanel key", ref, true);
        }
    }
    
    private boolean _useAutomaticCaching = true;
    /**
     * Specifies whether to automatically cache and uncache canvases
     * when the displayed canvas changes.
     * 
     * @param b The flag indicating whether to use automatic caching
     *          or not.
     */
    public void setAutomaticCaching(boolean b)
    {
        _useAutomaticCaching = b;
    }
    /**
     * Retrieves whether the VisualCanvasPanel should automatically cache
     * the canvas that it is representing.
     * 
     * @return {@code true} if object caching should be used automatically,
     *                                      or {@code false} if not.
     */
    public boolean isAutomaticCaching()
    {
        return _useAutomaticCaching;
    }
    
    public VisualCanvas getCanvas()
    {
        return canvas;
    }

    @Override
    public int getContentsWidth()
    {
        // -1 tells callers there is no canvas to size against.
        if (canvas == null) return -1;
        return canvas.getWidth();
    }
    
    @Override
    public int getContentsHeight()
    {
        if (canvas == null) return -1;
        return canvas.getHeight();
    }
 
    /**
     * Size in pixels of one checker cell; the shared static checkerFill is built once, so later
     * changes to this size do not affect it.
     */
    protected int transparentCheckerSize = 30;
    protected static Paint checkerFill = null;

    /**
     * Static with a weak reference so canvases holding it do not keep the panel alive; each method
     * does nothing, or returns an empty rectangle, once the panel is collected or not showing.
     */
    static class VCPRepaintable implements Repaintable
    {
        WeakReference<VisualCanvasPanel> ref;
        
        VCPRepaintable(VisualCanvasPanel vcp)
        {
            ref = new WeakReference<VisualCanvasPanel>(vcp);
        }
        
        public void repaintAll()
        {
            VisualCanvasPanel vcp = ref.get();
            if (vcp == null) return;
            vcp.getContentPanel().repaint();
        }
        
        /**
         * Joins getBounds(obj, true) for every object, skipping null results; an empty rectangle
         * when nothing has bounds.
         */
        public Rectangle getBounds(Object[] obj)
        {
            VisualCanvasPanel vcp = ref.get();
            if (vcp == null) return new Rectangle(0, 0, 0, 0);
            // multi objects
            if (!vcp.isShowing()) return new Rectangle(0, 0, 0, 0);
            Rectangle r = null;
            for (int a=0; a<obj.length; a++)
            {
                Rectangle r2 = vcp.getBounds(obj[a], true);
                if (r2 != null && r == null) r = r2;
                else if (r2 != null) r.add(r2);
            }
            if (r == null) r = new Rectangle(0, 0, 0, 0);
            return r;
        }
        
        /**
         * Repaints the union of the objects' bounds and then notifies the repaint listeners.
         */
        public void repaint(Object[] obj)
        {
            VisualCanvasPanel vcp = ref.get();
            if (vcp == null) return;
            // multi objects
            if (!vcp.isShowing()) return;
            vcp.contents.repaint(getBounds(obj));
            vcp.fireRepaintListeners();
        }
        
        /**
         * A NullPointerException while computing bounds is logged and the repaint skipped.
         */
        public void repaint(Object obj)
        {
            VisualCanvasPanel vcp = ref.get();
            if (vcp == null) return;
            if (obj == null) return;
            
            // single object
            if (!vcp.isShowing()) return;
            try
            {
                Rectangle r = vcp.getBounds(obj, true);
                if (r == null) return;
                vcp.contents.repaint(r);
                vcp.fireRepaintListeners();
            }
            catch (NullPointerException e)
            {
                ErrorManager.println(e);
            }
        }
        
        /**
         * A rectangle sticking out of the contents is clipped in place, changing the caller's
         * rectangle. Example: (-5, 10, 50, 50) on 40 × 100 contents becomes (0, 10, 40, 50); a
         * null rectangle throws.
         */
        public void repaint(Rectangle r)
        {
            VisualCanvasPanel vcp = ref.get();
            if (vcp == null) return;
            if (r == null) throw new NullPointerException("Illegal request to repaint a null rectangle.");
            
            if (r.x < 0 || r.y < 0 || r.width > vcp.contents.getWidth() || r.height > vcp.contents.getHeight())
            {
                Rectangle inter = r.intersection(new Rectangle(0, 0, vcp.contents.getWidth(), vcp.contents.getHeight()));
                r.setRect(inter);
            }
            
            vcp.contents.repaint(r);
            vcp.fireRepaintListeners();
        }
    }
    
    protected Repaintable repaintable = new VCPRepaintable(this);
    
    /**
     * Created on the first addRepaintListener; addRepaintListener rejects duplicates.
     */
    Vector<ChangeListener> repaintListeners;    

    /**
     * Each listener gets a new event; an exception from one is printed and the rest are still
     * called.
     */
    private void fireRepaintListeners()
    {
        if (repaintListeners == null) return;
        for (int a=0; a<repaintListeners.size(); a++)
        {
            ChangeListener c = repaintListeners.get(a);
            try
            {
                c.stateChanged(new ChangeEvent(this));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    
    public void removeRepaintListener(ChangeListener c)
    {
        if (repaintListeners == null) return;
        repaintListeners.remove(c);
    }
    
    /**
     * Returning true keeps the Tab key in the panel while a text box is being edited or a selected
     * leaf sits inside a VisualTable.
     */
    @Override
    public boolean handleFocusTraversalKeys()
    {
        // captures the tab key 
        boolean isText = isTextBoxInEditingMode();
        if (isText) return true;
        
        // selected VisualTables should also capture the tab key
        Object[] obj = getSelectionModel().getLeafObjects();
        for (int a=0; a<obj.length; a++)
        {
            DocumentNode v = (DocumentNode)obj[a];
            
            if (v.isDescendantOf(VisualTable.class)) 
            {
                return true;
            }
        }        
        
        return false;
    }

    public void addRepaintListener(ChangeListener c)
    {
        if (repaintListeners == null) repaintListeners = new Vector<ChangeListener>();
        if (repaintListeners.contains(c)) return;
        repaintListeners.add(c);
    }
    
    public Repaintable getRepaintable() 
    { 
        return repaintable;
    }
    
    public VisualDocumentEditor getDocumentEditor()
    {
        return docEditor;
    }
    
    /**
     * Stored negated so the default false means antialiasing of images is on.
     */
    private boolean antialiasingImagesDisabled; // default is false
    
    public final void setAntialiasingImages(boolean b)
    {
        antialiasingImagesDisabled = !b;
    }
    public final boolean isAntialiasingImages()
    {
        return !antialiasingImagesDisabled;
    }
    
    /**
     * While a transition Paintable is installed, only the background, that Paintable and the
     * border are drawn. The Paintable gets g.create(), a copy, so its state changes do not leak
     * into later painting.
     */
    @Override
    protected void paintContents(Graphics2D g, AffineTransform screenTransform, AffineTransform abstractTransform, Rectangle2D bounds) 
    {
        g = new OptimizedGraphics2D(g);
        Paintable p = (Paintable)getClientProperty(KEY_PAINTABLE);
        if (p != null)
        {
            paintBackground(g, canvas, screenTransform, abstractTransform);
            
            g.setTransform(abstractTransform);
            p.paint(g.create(), false);
            
            paintCanvasBorder(g, canvas, screenTransform, abstractTransform);
            return;
        }
        
        if (antialiasingImagesDisabled)
        {
            g.setRenderingHint(VisualComponent.KEY_ANTIALIAS_IMAGES, VisualComponent.VALUE_ANTIALIAS_IMAGES_OFF);
        }
        else
        {
            g.setRenderingHint(VisualComponent.KEY_ANTIALIAS_IMAGES, VisualComponent.VALUE_ANTIALIAS_IMAGES_DEFAULT);
        }
        paintCanvas(canvas, g, screenTransform, abstractTransform, bounds);
    }
    
    /**
     * When true, painting of members is clipped to the canvas rectangle.
     */
    private boolean clippingCanvas = false;
    
    /**
     * Retrieves whether the canvas confines any painting to within its boundaries or whether it assumes
     * overflows are part of its content.
     */
    public final boolean isClippingCanvas()
    { 
        return clippingCanvas; 
    }
    /**
     * Sets whether the canvas confines any painting to within its boundaries or whether it assumes
     * overflows are part of its content.
     */
    public final void setClippingCanvas(boolean b)
    { 
        clippingCanvas = b; 
    }
    
    /**
     * Builds the seven shadow tiles once for all panels: top-right corner, right edge,
     * bottom-right corner and bottom edge from gradients, and the other corners and left edge as
     * 180-degree turns of the first three. The colours come from whichever panel builds them
     * first.
     */
    private void createShadow()
    {
        if (shadowImage1 != null) return;

        Paint p;
        p = new CircularGradientPaintExt(
            new Point2D.Double(shadowSize * 0.6666, shadowSize * 0.3333), 
            new Point2D.Double(0, shadowSize), 
            new Color[] { canvasShadow, canvasShadowT }, new float[] { 1 }, null
        );
        
        shadowImage0 = fillShadow(p);
        
        p = new GradientPaintExt(0, shadowSize * 0.5f, shadowSize, shadowSize * 0.5f, new float[] { 1 }, new Color[] { canvasShadow, canvasShadowT }, false, null);
        shadowImage1 = fillShadow(p);

        p = new CircularGradientPaintExt(
            new Point2D.Double(shadowSize * 0.6666, shadowSize * 0.6666), 
            new Point2D.Double(0, 0), 
            new Color[] { canvasShadow, canvasShadowT }, new float[] { 1 }, null
        );
        shadowImage2 = fillShadow(p);

        p = new GradientPaintExt(shadowSize * 0.5f, 0, shadowSize * 0.5f, shadowSize, new float[] { 1 }, new Color[] { canvasShadow, canvasShadowT }, false, null);
        shadowImage3 = fillShadow(p);
        
        shadowImage4 = flipShadow(shadowImage0);
        shadowImage5 = flipShadow(shadowImage1);
        shadowImage6 = flipShadow(shadowImage2);
    }
    
    /**
     * Clears a pooled square image to transparent, then fills it with the gradient.
     */
    private BufferedImage fillShadow(Paint p)
    {
        BufferedImage i = ImageUtilities.checkoutImage(shadowSize, shadowSize, BufferedImage.TYPE_INT_ARGB, false);
        Graphics2D g = i.createGraphics();
        g.setComposite(AlphaComposite.Clear);
        g.fillRect(0, 0, i.getWidth(), i.getHeight());
        g.setPaint(p);
        g.setComposite(AlphaComposite.SrcOver);
        g.fillRect(0, 0, i.getWidth(), i.getHeight());
        g.dispose();
        return i;
    }

    /**
     * Swapping the source corners, from (size, size) to (0, 0), mirrors the tile both ways, which
     * turns it by 180 degrees.
     */
    private BufferedImage flipShadow(BufferedImage p)
    {
        BufferedImage i = ImageUtilities.checkoutImage(shadowSize, shadowSize, BufferedImage.TYPE_INT_ARGB, false);
        Graphics2D g = i.createGraphics();
        g.setComposite(AlphaComposite.Clear);
        g.fillRect(0, 0, i.getWidth(), i.getHeight());
        g.setComposite(AlphaComposite.SrcOver);
        g.drawImage(p, 0, 0, shadowSize, shadowSize, shadowSize, shadowSize, 0, 0, null);
        g.dispose();
        return i;
    }

    private static int shadowSize = 15;
    private static BufferedImage shadowImage0;
    private static BufferedImage shadowImage1;
    private static BufferedImage shadowImage2;
    private static BufferedImage shadowImage3;
    private static BufferedImage shadowImage4;
    private static BufferedImage shadowImage5;
    private static BufferedImage shadowImage6;
    
    /**
     * Time statistics: timer sums the milliseconds spent drawing shadows and ctr counts calls; the
     * sum is printed and reset on every 102nd call.
     */
    long timer = 0;
    
    int ctr = 0;
    /**
     * Draws the drop shadow along the right and bottom edges and on the left side, none along the
     * top, then a checkerboard under a transparent or inactive fill. The shadow size is divided by
     * the scale so it stays 15 screen pixels: at zoom 2 it spans 7.5 abstract units.
     */
    protected void paintBackground(Graphics2D g, VisualCanvas paintedCanvas, AffineTransform screenTransform, AffineTransform abstractTransform)
    {
        if (paintedCanvas == null) return;
        Rectangle canvasBounds = paintedCanvas.getRectangle();
        
        long start = System.currentTimeMillis();

        // the shadow size in abstract coordinates
        final double abX = shadowSize / abstractTransform.getScaleX();
        final double abY = shadowSize / abstractTransform.getScaleY();
        
        createShadow();

        g.drawImage(shadowImage0, (int)(canvasBounds.getMaxX()), (int)(canvasBounds.getY()), (int)(canvasBounds.getMaxX() + abX), (int)(canvasBounds.getY() + abY), 0, 0, shadowSize, shadowSize, null);
        g.drawImage(shadowImage1, (int)(canvasBounds.getMaxX()), (int)(canvasBounds.getY() + abY), (int)(canvasBounds.getMaxX() + abX), (int)(canvasBounds.getMaxY()), 0, 0, shadowSize, shadowSize, null);
        g.drawImage(shadowImage2, (int)(canvasBounds.getMaxX()), (int)(canvasBounds.getMaxY()), (int)(canvasBounds.getMaxX() + abX), (int)(canvasBounds.getMaxY() + abY), 0, 0, shadowSize, shadowSize, null);
        g.drawImage(shadowImage3, (int)(canvasBounds.getX()), (int)(canvasBounds.getMaxY()), (int)(canvasBounds.getMaxX()), (int)(canvasBounds.getMaxY() + abY), 0, 0, shadowSize, shadowSize, null);
        g.drawImage(shadowImage4, (int)(canvasBounds.getX() - abX), (int)(canvasBounds.getMaxY()), (int)(canvasBounds.getX()), (int)(canvasBounds.getMaxY() + abY), 0, 0, shadowSize, shadowSize, null);
        g.drawImage(shadowImage5, (int)(canvasBounds.getX() - abX), (int)(canvasBounds.getY() + abY), (int)(canvasBounds.getX()), (int)(canvasBounds.getMaxY()), 0, 0, shadowSize, shadowSize, null);
        g.drawImage(shadowImage6, (int)(canvasBounds.getX() - abX), (int)(canvasBounds.getY()), (int)(canvasBounds.getX()), (int)(canvasBounds.getY() + abY), 0, 0, shadowSize, shadowSize, null);
        
        if (ctr++ > 100)
        {
            System.out.println("Painting Timer: " + timer);
            timer = 0;
            ctr = 0;
        }
        timer += (System.currentTimeMillis() - start);
        
        Paint fill = paintedCanvas.getFill();
        if (fill.getTransparency() != Transparency.OPAQUE ||
            !paintedCanvas.isFillActive())
        {
            if (checkerFill == null)
            {
                BufferedImage bi = ImageUtilities.checkoutImage(transparentCheckerSize * 2, transparentCheckerSize * 2);
                Graphics2D g3 = bi.createGraphics();
                g3.setColor(Color.lightGray);
                g3.fillRect(0, 0, bi.getWidth(), bi.getHeight());
                g3.setColor(Color.white);
                g3.fillRect(0, 0, transparentCheckerSize, transparentCheckerSize);
                g3.fillRect(transparentCheckerSize, transparentCheckerSize, transparentCheckerSize, transparentCheckerSize);
                g3.dispose();
                checkerFill = new TexturePaint(bi, new Rectangle(0, 0, bi.getWidth(), bi.getHeight()));
            }
            // The checkerboard is drawn in screen space, so its cells stay the same on-screen size
            // at every zoom.
            g.setTransform(screenTransform);
            g.setPaint(checkerFill);
            Rectangle2D b = transformToScreen(canvasBounds);
            g.fill(b);
            g.setTransform(abstractTransform);
        }
    }
    
    public boolean isDrawingBorderOnTop() { return false; }
    
    /**
     * Draws a one-pixel black rectangle in screen space; when drawn on top it is widened by one
     * pixel on each side horizontally.
     */
    public void paintCanvasBorder(Graphics2D g, VisualCanvas paintedCanvas, AffineTransform screenTransform, AffineTransform abstractTransform)
    {
        Rectangle canvasBounds = paintedCanvas.getRectangle();
        Rectangle2D rect = transformToScreen(canvasBounds);
        if (isDrawingBorderOnTop())
        {
            rect.setRect(rect.getX() - 1, rect.getY(), rect.getWidth() + 2, rect.getHeight());
        }
        g.setTransform(screenTransform);
        g.setStroke(new BasicStroke(1));
        g.setColor(Color.black);
        g.draw(rect);
        g.setTransform(abstractTransform);
    }
    
    /**
     * The canvas followed by the members below the first uncached object. Example: a first
     * uncached member at index 3 gives [canvas, c0, c1, c2]; an index of -1 gives just [canvas];
     * an empty list or a leading canvas gives nothing.
     */
    protected Object[] getObjectsBelow(Object[] obj)
    {
        if (obj.length == 0 || obj[0] instanceof VisualCanvas) return new Object[0];
        VisualCanvas myCanvas = getCanvas();
        int i = myCanvas.getIndex((VisualMember)obj[0]);
        if (i < 0) i = 0;
        Object[] t = new Object[i+1];
        t[0] = myCanvas;
        for (int z=0; z<i; z++)
        {
            t[z+1] = myCanvas.getChildAt(z);
        }
        return t;
    }
    
    /**
     * Members above the last uncached object: with five children and the last at index 2 the
     * result is [c3, c4]. A last entry that is not a member gives all children, and an empty list
     * gives the canvas followed by every child.
     */
    protected Object[] getObjectsAbove(Object[] obj)
    {
        VisualCanvas myCanvas = getCanvas();
        int c = myCanvas.getChildCount();
        
        if (obj.length > 0)
        {
            if (obj[obj.length - 1] instanceof VisualMember)
            {
                int i = myCanvas.getIndex((VisualMember)obj[obj.length - 1]);
                if (++i == c) return new Object[0];
                Object[] t = new Object[c - i];
                for (int a=0; a<t.length; a++)
                {
                    t[a] = myCanvas.getChildAt(i + a);
                }
                return t;
            }
            else 
            {
                if (c == 0) return new Object[0];
                return myCanvas.getChildArray();
            }
        }
        else
        {
            Object[] t = new Object[myCanvas.getChildCount() + 1];
            t[0] = myCanvas;
            for (int z=0; z<myCanvas.getChildCount(); z++)
            {
                t[z+1] = myCanvas.getChildAt(z);
            }
            return t;
        }
    }

    
    /**
     * Scroll panes are unwrapped through their first child, possibly several levels, writing into
     * the array returned by getChildArray; true on the first text box that is editing.
     */
    public boolean isTextBoxInEditingMode()
    {
        VisualCanvas vc = getCanvas();
        if (vc == null) return false;
        Object[] obj = vc.getChildArray();
        for (int a=0; a<obj.length; a++)
        {
            while (obj[a] instanceof VisualScrollPane)
            {
                obj[a] = ((VisualScrollPane)obj[a]).getChildAt(0);
            }
            if (obj[a] instanceof VisualTextBox)
            {
                if (((VisualTextBox)obj[a]).isEditing()) return true;
            }
        }
        return false;
    }
    
    /**
     * Result of getUncachedComponents from the last cached paint.
     */
    protected Object[] uncachedComponents;
    
    
    /**
     * The selection and its linked members are merged through a HashSet, each mapped to its
     * top-level child of this canvas, and a contiguous index range is returned. Example:
     * selections at indices 2 and 5 give [c2, c3, c4, c5]; the canvas with a member at 3 gives
     * [canvas, c0, c1, c2, c3]; the canvas alone gives [canvas].
     */
    protected Object[] getUncachedComponents()
    {
        // if we have any selections, these should be uncached
        DocumentNode[] obj = getSelectionModel().getSelection();
        
        // collect the selected VisualMembers
        Vector<VisualMember> selectedVisualMembers = new Vector<VisualMember>();
        for (int i=0; i<obj.length; i++)
        {
            if (obj[i] instanceof VisualMember) selectedVisualMembers.add((VisualMember)obj[i]);
        }
        
        // now add all the objects that are linked to these objects, dropping duplicates
        VisualMember[] linked = VisualMember.getLinkedObjects(selectedVisualMembers.toArray(new VisualMember[0]));
        Set<DocumentNode> allObjects = new HashSet<DocumentNode>();
        allObjects.addAll(Arrays.asList(obj));
        allObjects.addAll(Arrays.asList(linked));
        obj = allObjects.toArray(new DocumentNode[allObjects.size()]);

        VisualCanvas myCanvas = getCanvas();
        
        int ctr = 0;
        boolean includesCanvas = false;
        
        int highestIndex = -1;
        // Starts above every valid index so the first member found replaces it.
        int lowestIndex = myCanvas.getChildCount() + 1;
        
        // filter out non-visual objects
        for (int a=0; a<obj.length; a++)
        {
            if (obj[a] instanceof VisualComponent)
            {
                if (obj[a] instanceof VisualCanvas)
                {
                    if (obj[a] == myCanvas)
                    {
                        includesCanvas = true;
                        ctr++;
                    }
                    else
                    {
                        obj[a] = null;
                    }
                }
                else if (obj[a] instanceof VisualMember)
                {
                    VisualMember m = (VisualMember)obj[a];
                    if (m.getCanvas() == myCanvas)
                    {
                        ctr++;
                        while (m.getParent() instanceof VisualMember)
                        {
                            m = (VisualMember)m.getParent();
                        }
                        obj[a] = m;
                        int i = myCanvas.getIndex(m);
                        if (i > highestIndex) highestIndex = i;
                        if (i < lowestIndex) lowestIndex = i;
                    }
                    else obj[a] = null;
                }
            }
            else obj[a] = null;
        }
        // if we have no objects to uncache, return empty array
        if (ctr == 0) return new Object[0];
        
        // build the result array
        ctr = 0;
        int span = highestIndex - lowestIndex + 1;
        if (includesCanvas) span = highestIndex + 2;
        Object[] t = new Object[span];
        
        if (includesCanvas)
        {
            t[ctr++] = myCanvas;
            // add everything up to and including the highest index object as uncached
            for (int a=0; a<=highestIndex; a++)
            {
                t[ctr++] = myCanvas.getChildAt(a);
            }
            return t;
        }
        
        // add only what's between the highest index object and the lowest index object
        for (int a=lowestIndex; a<=highestIndex; a++)
        {
            t[ctr++] = myCanvas.getChildAt(a);
        }
        
        return t;
    }
    
    /**
     * False when any top-level member has a stored opacity below 0.999, or when there is no
     * canvas; otherwise true.
     */
    private boolean containsOpaqueMembers()
    {
        VisualCanvas vc = getCanvas();
        if (vc == null) return false;
        for (int a=0; a<vc.getChildCount(); a++)
        {
            VisualMember m = (VisualMember)vc.getChildAt(a);
            Number n = (Number)m.getTransientValue(OPACITY_KEY);
            if (n != null && n.floatValue() < 0.999)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Paints at time 0.
     */
    protected void paintCanvas(VisualCanvas paintedCanvas, Graphics2D g, AffineTransform screenTransform, AffineTransform abstractTransform, Rectangle2D bounds)
    {
        paintCanvas(paintedCanvas, 0, g, screenTransform, abstractTransform, bounds);
    }

    /**
     * Paints the background and foreground of the canvas at the given frame.
     */
    protected void paintCanvas(VisualCanvas paintedCanvas, float frame, Graphics2D g, AffineTransform screenTransform, AffineTransform abstractTransform, Rectangle2D bounds) 
    {
        processHeavyweightComponents();
        
        if (canvas == null)
        {
            paintEmptyContents(g, contents.getWidth(), contents.getHeight());
            return;
        }
        RenderingHints hints = g.getRenderingHints();
        hints.putAll(VisualComponent.getRenderingHints(true));
        hints.put(VisualComponent.KEY_INCLUDE_CONTROLS, VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE);
        hints.put(VisualComponent.KEY_PLAYBACK_MODE, VisualComponent.VALUE_PLAYBACK_MODE_FALSE);
        
        if (getMode() == PLAYBACK_MODE)
        {
            hints.put(VisualComponent.KEY_INCLUDE_CONTROLS, VisualComponent.VALUE_INCLUDE_CONTROLS_FALSE);
            hints.put(VisualComponent.KEY_PLAYBACK_MODE, VisualComponent.VALUE_PLAYBACK_MODE_TRUE);
        }
        else
        {
            hints.put(VisualComponent.KEY_INCLUDE_CONTROLS, VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE);
            hints.put(VisualComponent.KEY_PLAYBACK_MODE, VisualComponent.VALUE_PLAYBACK_MODE_FALSE);
        }
        
        g.setRenderingHints(hints);
        
        paintBackground(g, paintedCanvas, screenTransform, abstractTransform);
        paintForeground(g, frame, paintedCanvas, screenTransform, abstractTransform, bounds);
    }
    
    /**
     * With canvasOnly false and the canvas on exactly one page, the whole page comes from the
     * editor; otherwise the canvas followed by its direct children.
     */
    protected VisualComponent[] getVisualComponents(boolean canvasOnly)
    {
        VisualCanvas vc = getCanvas();
        if (vc == null) return new VisualComponent[0];
        
        if (!canvasOnly)
        {
            int[] pages = getDocumentEditor().getPageIndexForComponent(vc);
            if (pages.length == 1) return getDocumentEditor().getPage(pages[0]);
        }
        
        VisualComponent[] array = new VisualComponent[vc.getChildCount() + 1];
        array[0] = vc;
        for (int a=0; a<vc.getChildCount(); a++)
        {
            array[a+1] = (VisualComponent)vc.getChildAt(a);
        }
        return array;
    }
    protected boolean shouldUseCachingInPaintCanvas()
    {
        boolean useCachingScheme = containsOpaqueMembers();
        return useCachingScheme;
    }
    /**
     * In the direct path: border first unless drawn on top, then the canvas, an optional clip to
     * the canvas rectangle, each component of the page, the clip restored, a final null notice,
     * and the border last when on top.
     */
    protected void paintForeground(Graphics2D g, float frame, VisualCanvas paintedCanvas, AffineTransform screenTransform, AffineTransform abstractTransform, Rectangle2D bounds)
    {
        shouldUseCachingInPaintCanvas();
        // the cached-layer rendering path is currently disabled
        boolean useCachingScheme = false;
        
        if (useCachingScheme)
        {
            try
            {
                Shape oldClip = g.getClip();
                
                uncachedComponents = getUncachedComponents();
                Object[] lowerObjects = getObjectsBelow(uncachedComponents);
                Object[] upperObjects = getObjectsAbove(uncachedComponents);
                
                cachedLayers[0].prep(lowerObjects, frame);
                cachedLayers[1].prep(upperObjects, frame);
                
                cacheDirty = false;
                cacheCompletelyDirty = false;
                g.setTransform(screenTransform);

                BufferedImage bi = cachedLayers[0].getImage();
                g.drawImage(bi, 0, 0, null);

                g.setTransform(abstractTransform);
                
                for (int z=0; z<uncachedComponents.length; z++)
                {
                    paintVisualComponent((VisualComponent)uncachedComponents[z], frame, g, screenTransform, abstractTransform, bounds);
                }
                g.setTransform(screenTransform);
                if (cachedLayers[1].renderedIDs.length != 0)
                {
                    bi = cachedLayers[1].getImage();
                    g.drawImage(bi, 0, 0, null);
                }
                
                // going into and out of a scroll pane for VisualTexts can kill our clipping
                if (oldClip != null)
                {
                    g.setTransform(abstractTransform);
                    g.setClip(oldClip);
                    oldClip = null;
                    
                }
                
                // gives a null notice so that anything else last on the list may be painted
                paintVisualComponent(null, frame, g, screenTransform, abstractTransform, bounds);
            }
            catch (NoninvertibleTransformException e)
            {
                ErrorManager.println(e);
                throw new RuntimeException(e.getLocalizedMessage());
            }
            if (isDrawingBorderOnTop()) paintCanvasBorder(g, paintedCanvas, screenTransform, abstractTransform);
            return;
        }
        
        Shape oldClip = null;
        if (!isDrawingBorderOnTop()) 
        {
            paintCanvasBorder(g, paintedCanvas, screenTransform, abstractTransform);
        }
        
        Rectangle canvasBounds = paintedCanvas.getRectangle();

        try
        {
            paintVisualComponent(paintedCanvas, frame, g, screenTransform, abstractTransform, bounds);
            if (clippingCanvas) 
            {
                oldClip = g.getClip();
                g.clip(canvasBounds);
            }
            
            VisualComponent[] visualComponents = getVisualComponents(false);
            
            for (int a=0; a<visualComponents.length; a++)
            {
                try
                {
                    paintVisualComponent(visualComponents[a], frame, g, screenTransform, abstractTransform, bounds);
                }
                catch (RuntimeException e)
                {
                    // The clip is restored before the painting error is rethrown so callers keep
                    // their clip.
                    System.err.println("The following exception occurred when painting child " + (a+1) + " of " + paintedCanvas.getChildCount());
                    if (oldClip != null) g.setClip(oldClip);
                    throw e;
                }
            }
            if (oldClip != null)
            {
                g.setTransform(abstractTransform);
                g.setClip(oldClip);
                oldClip = null;
            }
            paintVisualComponent(null, frame, g, screenTransform, abstractTransform, bounds);
            
            if (isDrawingBorderOnTop()) paintCanvasBorder(g, paintedCanvas, screenTransform, abstractTransform);
        }
        catch (NoninvertibleTransformException t)
        {
            t.printStackTrace();
        }

        if (oldClip != null) g.setClip(oldClip);
        g.setTransform(abstractTransform);
    }
    
    /**
     * Canvases never get outlines, and no component does while the transform controls are
     * dragging.
     */
    public boolean isDrawingOutline(VisualComponent c) 
    { 
        if (c instanceof VisualCanvas) return false; 
        VisualTransformControls vtc = VisualComponentControls.get(this, VisualTransformControls.class);
        // no outlines while the transform controls are dragging
        if (vtc != null && vtc.isDragging()) 
        {
            return false;
        }
        return true; 
    }
    
    Point2D scratchPoint1 = new Point2D.Float();
    Point2D scratchPoint2 = new Point2D.Float();
    Rectangle2D.Float scratchRect = new Rectangle2D.Float();
    
    /**
     * Root-pane client property listing the heavyweight members this class added to that frame.
     */
    private static final String KEY_FRAME_HEAVYWEIGHT_LIST = "vcp_app_heavyweight_list";
    
    /**
     * Transient flag on a member recording whether its heavyweight component is in the frame.
     */
    public static final String KEY_VCP_HEAVYWEIGHT = "vcp_heavyweight_added";
    
    /**
     * In playback every heavyweight member in the canvas tree is shown, otherwise hidden; a member
     * listed for the frame but no longer shown is also hidden. Shows run before hides.
     */
    protected void processHeavyweightComponents()
    {
        RootPaneContainer frame = (RootPaneContainer)SwingUtilities.getWindowAncestor(this);
        Vector<HeavyweightVisualMember> componentsToShow = new Vector<HeavyweightVisualMember>();
        Vector<HeavyweightVisualMember> componentsToHide = new Vector<HeavyweightVisualMember>();

        processHeavyweightComponents(canvas, componentsToShow, componentsToHide);
        Vector<HeavyweightVisualMember> list = frame == null ? null : (Vector<HeavyweightVisualMember>)frame.getRootPane().getClientProperty(KEY_FRAME_HEAVYWEIGHT_LIST);
        
        // hide anything previously added that is no longer shown
        if (list != null)
        {
            for (int a=0; a<list.size(); a++)
            {
                HeavyweightVisualMember t = list.get(a);
                if (!componentsToShow.contains(t))
                {
                    componentsToHide.add(t);
                }
            }
        }
        
        for (int a=0; a<componentsToShow.size(); a++)
        {
            HeavyweightVisualMember c = componentsToShow.get(a);
            addHeavyweightMember(frame, c);
        }
        
        for (int a=0; a<componentsToHide.size(); a++)
        {
            HeavyweightVisualMember c = componentsToHide.get(a);
            removeHeavyweightMember(frame, c);
        }
    }

    /**
     * Recurses into every member, so heavyweight members nested inside other members are found
     * too.
     */
    protected void processHeavyweightComponents(VisualComponent vc, Vector<HeavyweightVisualMember> componentsToShow, Vector<HeavyweightVisualMember> componentsToHide)
    {
        if (vc != null)
        {
            for (int a=0; a<vc.getChildCount(); a++)
            {
                VisualMember c = (VisualMember)vc.getChildAt(a);

                if (c instanceof HeavyweightVisualMember)
                {
                    HeavyweightVisualMember heavy = (HeavyweightVisualMember)c;
                    if (getMode() == PLAYBACK_MODE)
                    {
                        componentsToShow.add(heavy);
                    }
                    else
                    {
                        componentsToHide.add(heavy);
                    }
                    
                }

                processHeavyweightComponents(c, componentsToShow, componentsToHide);
            }
        }
    }
    
    /**
     * The member's screen bounds are converted into content-pane coordinates; the component is
     * added with full-cell constraints only the first time, and its bounds are set later on the
     * event thread only when they differ.
     */
    private void addHeavyweightMember(RootPaneContainer frame, HeavyweightVisualMember c)
    {
        Component comp = c.getHeavyweightComponent(true);
        if (comp == null) return;

        Rectangle r = transformToScreen(c.getBounds()).getBounds();
        r = SwingUtilities.convertRectangle(getContentPanel(), r, frame.getContentPane());

        // if we're adding the component instead of resizing it
        Boolean added = (Boolean)c.getTransientValue(KEY_VCP_HEAVYWEIGHT);
        if (added == null || added.toString().equals("false"))
        {
            c.setTransientValue(KEY_VCP_HEAVYWEIGHT, Boolean.TRUE, true);
            GridBagConstraints c2 = new GridBagConstraints();
            c2.gridx = 0;
            c2.gridy = 0;
            c2.weightx = 1;
            c2.weighty = 1;
            c2.gridwidth = GridBagConstraints.REMAINDER;
            c2.gridheight = GridBagConstraints.REMAINDER;
            
            frame.getContentPane().add(comp, c2);
            
            Vector<HeavyweightVisualMember> list = (Vector<HeavyweightVisualMember>)frame.getRootPane().getClientProperty(KEY_FRAME_HEAVYWEIGHT_LIST);
            if (list == null) 
            {
                list = new Vector<HeavyweightVisualMember>();
                frame.getRootPane().putClientProperty(KEY_FRAME_HEAVYWEIGHT_LIST, list);
            }
            
            if (!list.contains(c)) list.add(c);
        }

        // only adjust the component's bounds when they changed
        Rectangle r2 = comp.getBounds();
        if (!r2.equals(r)) 
        {
            final Rectangle theRect = r;
            final Component theComponent = comp;
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    theComponent.setBounds(theRect);
                }
            });
        }
    }
    
    /**
     * The component is removed and disposed only when flagged as added and actually inside the
     * content pane; the member always leaves the frame's list.
     */
    private void removeHeavyweightMember(RootPaneContainer frame, HeavyweightVisualMember c)
    {
        Boolean added = (Boolean)c.getTransientValue(KEY_VCP_HEAVYWEIGHT);
        if (added != null && added.toString().equals("true"))
        {
            Component comp = c.getHeavyweightComponent(false);
            
            // no longer needs to be shown
            if (comp != null && frame.getContentPane().isAncestorOf(comp))
            {
                frame.getContentPane().remove(comp);
                c.setTransientValue(KEY_VCP_HEAVYWEIGHT, Boolean.FALSE, true);
                c.disposeHeavyweightComponent();
            }
        }
        
        Vector<HeavyweightVisualMember> list = (Vector<HeavyweightVisualMember>)frame.getRootPane().getClientProperty(KEY_FRAME_HEAVYWEIGHT_LIST);
        if (list != null) list.remove(c);
    }
    
    /**
     * Members hidden in full screen are skipped; everything else, including the final null notice,
     * goes to the normal listener's paint.
     */
    public void paintVisualComponent(VisualComponent c, float frame, Graphics2D g, AffineTransform screenTransform, AffineTransform abstractTransform, Rectangle2D bounds) throws NoninvertibleTransformException
    {
        if (c instanceof VisualMember)
        {
            VisualMember m = (VisualMember)c;
            if (FullScreenWindow.isFullScreen() && !m.isVisibleInFullScreen()) return;
        }
        
        normalVCPListener.paint(g, c, frame, this, screenTransform, abstractTransform);
    }

    private static final double DEFAULT_PADDING = 20;
    /**
     * Scales a member down to fit the canvas less 20 units of padding and moves it back on the
     * canvas. Example: canvas 800 × 600, member (-10, 100, 1000, 400): ratio 560 / 1000 = 0.56,
     * the right-edge test runs after the left and sets tx = -190, giving (-200, 100, 560, 224);
     * the ratio is capped at 1 so nothing grows.
     */
    public static void fitMemberOnCanvas(VisualCanvas c, VisualMember m)
    {
        Rectangle2D cbounds = c.getBounds();
        Rectangle2D mbounds = m.getBounds();

        double x = DEFAULT_PADDING;
        double y = DEFAULT_PADDING;
        double width = cbounds.getWidth() - 2 * DEFAULT_PADDING;
        double height = cbounds.getHeight() - 2 * DEFAULT_PADDING;
        
        double z = Math.min(width, height);

        double ratio = z / Math.max(mbounds.getWidth(), mbounds.getHeight());

        double tx = 0;
        double ty = 0;

        // we've got the ratio, now check to see if translations are needed.
        if (mbounds.getX() < x)
        {
            tx = x - mbounds.getX();
        }
        if (mbounds.getY() < y)
        {
            ty = y - mbounds.getY();
        }
        if (mbounds.getX() + mbounds.getWidth() > cbounds.getWidth())
        {
            tx = cbounds.getWidth() - (mbounds.getX() + mbounds.getWidth());
        }
        if (mbounds.getY() + mbounds.getHeight() > cbounds.getHeight())
        {
            ty = cbounds.getHeight() - (mbounds.getY() + mbounds.getHeight());
        }
        
        ratio = Math.min(ratio, 1.0);

        if (ratio < 1.0 || tx != 0 || ty != 0)
        {
            Rectangle2D newBounds = new Rectangle2D.Double(mbounds.getX() + tx, mbounds.getY() + ty, mbounds.getWidth() * ratio, mbounds.getHeight() * ratio);
            m.setBounds(newBounds);
        }
    }
    
    public SelectionModel getSelectionModel()
    {
        return docEditor.getSelectionModel();
    }
    
    /**
     * The action is set before the mode so the cursor refresh in setAction precedes the mode
     * change.
     */
    public void setMode(WorkspaceMode mode, AbstractAction action)
    {
        setAction(action);
        setMode(mode);
    }

    /**
     * Each control is offered the move in list order; true as soon as one accepts.
     */
    public boolean translate(double dx, double dy, Object eventKey)
    {
        for (int a=0; a<controls.size(); a++)
        {
            if (controls.get(a).translate(dx, dy, eventKey)) return true;
        }
        return false;
    }
    
    @Override
    public void setMode(WorkspaceMode mode)
    {
        setMode(mode, true);
    }
    
    /**
     * Entering playback empties the selection and ends editing of each top-level text box, looking
     * inside one scroll pane level. Any other mode clears the playback history and sends each such
     * text box a MOUSE_EXITED with no event.
     */
    @Override
    public void setMode(WorkspaceMode mode, boolean fireListeners)
    {
        super.setMode(mode, fireListeners);
        
        if (mode == PLAYBACK_MODE)
        {
            docEditor.getSelectionModel().setSelection(new DocumentNode[0]);
            
            if (canvas == null) return;
            for (int i=0; i<canvas.getChildCount(); i++)
            {
                VisualComponent c = (VisualComponent)canvas.getChildAt(i);
                if (c instanceof VisualScrollPane) c = (VisualComponent)((VisualScrollPane)c).getChildAt(0);
                if (c instanceof VisualTextBox)
                {
                    ApplicationFrame appFrame = getApplicationFrame();
                    if (appFrame != null) appFrame.setTextBoxEditing((VisualTextBox)c, false);
                }
            }
        }
        else 
        {
            // not in playback mode
            
            canvasHistory.clear();
            
            if (canvas == null) return;
            for (int i=0; i<canvas.getChildCount(); i++)
            {
                VisualComponent c = (VisualComponent)canvas.getChildAt(i);
                if (c instanceof VisualScrollPane) c = (VisualComponent)((VisualScrollPane)c).getChildAt(0);
                if (c instanceof VisualTextBox) ((VisualTextBox)c).setMouse(null, MouseEvent.MOUSE_EXITED, true);
            }
        }
    }
    

    /**
     * Override this method to add contextual menus to the user interface based on
     * the document component being displayed at the current mouse coordinates.
     * @param mode - the current editing mode
     * @param vc - the visual component at this mouse click.  will be the current
     *      canvas if the mouse is above no objects.  may be null
     * @param e - the contextual mouse event
     * @return <code>true</code> to indicate that the VisualCanvasPanel should call
     *      the {@code consume} method of the MouseEvent object to prevent subsequent 
     *      processing of the event, or {@code false} if the event should be processed
     *      normally
     */
    public boolean showContextualMenu(WorkspaceMode mode, VisualComponent vc, MouseEvent e) { return false; }
    
    /**
     * The current AbstractAction; modeChangeListener clears it when it undoes a barely started
     * shape.
     */
    AbstractAction action;

    /**
     * The argument must not be null; listeners are fired with the same old and new mode so they
     * refresh for the new action.
     */
    public void setAction(AbstractAction action) 
    {
        if (!action.equals(getAction()))
        {
            this.action = action;
            WorkspaceMode oldMode = getMode();
            refreshCursor();
            fireChangeListeners(oldMode, oldMode);
        }
    }
    public AbstractAction getAction() { return action; }
    
    /**
     * Lock that serialises showFullScreen calls, including across panels.
     */
    private static Object vcpFullScreenLock = new Object();
    private static VisualCanvasPanel fullScreenVCP = null;
    private static int actionCtr = 0;

    
    /**
     * Builds a full-screen window holding a panel from createFullScreenPanel, zoomed to fit with
     * Escape bound to leaving. When shown it switches that panel to DEFAULT_MODE and adds
     * heavyweights; when hidden, the owner frame's panel jumps to the canvas last shown in full
     * screen.
     */
    public void showFullScreen(VisualCanvas startCanvas, WorkspaceMode mode)
    {
        synchronized (vcpFullScreenLock)
        {
            // avoid opening a second full screen window
            if (FullScreenWindow.isFullScreen()) return;
            boolean finished = false;

            try
            {
                ApplicationFrame frame = getApplicationFrame();
                final FullScreenWindow fullScreenWindow = new FullScreenWindow(frame);

                fullScreenWindow.setBackground(Color.black);
                fullScreenWindow.setLayout(new GridBagLayout());
                final VisualCanvasPanel fullScreenPreview = createFullScreenPanel(fullScreenWindow);
                fullScreenPreview.setPaintingFocus(false);
                fullScreenPreview.setContentInsets(new Insets(0, 0, 0, 0));
                fullScreenPreview.setPanelBackground(Color.black);
                fullScreenPreview.setBorder(null);
                fullScreenPreview.setIncludeLineBorders(false);
                
                fullScreenWindow.addComponentListener(new ComponentAdapter()
                {
                    @Override
                    public void componentShown(ComponentEvent e)
                    {
                        fullScreenPreview.setMode(VisualCanvasPanel.DEFAULT_MODE);
                        fullScreenPreview.processHeavyweightComponents();
                    }
                    
                    @Override
                    public void componentHidden(ComponentEvent e)
                    {
                        Window fullScreenWindow = (Window)e.getComponent();
                        ApplicationFrame appFrame = (ApplicationFrame)fullScreenWindow.getOwner();
                        VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
                        
                        VisualCanvas vc = fullScreenPreview.getCanvas();
                        if (vcp != null) vcp.setCanvas(vc);
                    }
                });
                fullScreenPreview.setCanvas(startCanvas);
                fullScreenPreview.setSize(fullScreenWindow.getWindowWidth(), fullScreenWindow.getWindowHeight());
                fullScreenPreview.setMode(mode);
                
                GridBagConstraints c = new GridBagConstraints();
                c.gridx = 0;
                c.gridy = 0;
                c.gridwidth = GridBagConstraints.REMAINDER;
                c.gridheight = GridBagConstraints.REMAINDER;
                c.weightx = 1;
                c.weighty = 1;
                c.fill = GridBagConstraints.BOTH;

                fullScreenWindow.add(fullScreenPreview, c);
                fullScreenPreview.setScrollbarVisible(false);
                fullScreenPreview.setZoom("ZOOM TO FIT");

                VisualCanvasPanel.defineAction(fullScreenPreview, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), fullScreenExitAction);

                fullScreenWindow.activate(null);
                finished = true;
            }
            finally
            {
                // If anything failed before the window was activated, full screen is dismissed; an
                // error from dismissing is printed so the original exception still propagates.
                if (!finished) 
                {
                    try
                    {
                        FullScreenWindow.dismissFullScreen();
                    }
                    catch (RuntimeException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        
    }
    
    /**
     * Each binding gets a fresh integer key from a static counter so bindings never overwrite each
     * other in the maps. In an ApplicationFrame the action runs only when no text box is being
     * edited and its panel is in playback; in other windows it always runs.
     */
    public static void defineAction(final JComponent jc, KeyStroke keyStroke, final javax.swing.Action action)
    {
        Integer id = new Integer(actionCtr++);
        jc.getInputMap(WHEN_IN_FOCUSED_WINDOW).put(keyStroke, id);
        jc.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(keyStroke, id);

        jc.getActionMap().put(id, new AbstractAction()
        {
            private static final long serialVersionUID = 1L;
            public void actionPerformed(ActionEvent e)
            {
                Window window = SwingUtilities.getWindowAncestor(jc);
                boolean consume = true;
                if (window instanceof ApplicationFrame)
                {
                    ApplicationFrame af = (ApplicationFrame)window;
                    consume = !af.isTextBoxInEditingMode() && af.getVisualCanvasPanel().getMode() == PLAYBACK_MODE;
                }
                if (consume)
                {
                    action.actionPerformed(new ActionEvent(action, 0, null));
                }
            }
        });
    }

    /**
     * Creates the panel used by {@link #showFullScreen(VisualCanvas, WorkspaceMode)} for
     * full screen rendering.
     *  
     * @param fsw the full screen window the panel will be shown in
     * @return the new panel
     */
    protected abstract VisualCanvasPanel createFullScreenPanel(FullScreenWindow fsw);
    
    /**
     * Shared static action that leaves full screen; showFullScreen binds it to Escape.
     */
    private static javax.swing.Action fullScreenExitAction = new AbstractAction()
    {
        private static final long serialVersionUID = 1L;

        public void actionPerformed(ActionEvent e)
        {
            FullScreenWindow.dismissFullScreen();
        }
    };
    
    /**
     * Client property keys on the frame content pane: the canvas last rendered into the cached
     * layers, and the image of each layer.
     */
    private static final String CL_CANVAS = "vcp.cachedLayers.canvas";
    private static final String CL_0 = "vcp.cachedLayer.0";
    private static final String CL_1 = "vcp.cachedLayer.1";
    
    /**
     * Any modal dialog in WindowList while in full screen dismisses full screen, so the dialog is
     * not left behind the full-screen window.
     */
    static 
    {
        // leave full screen when a modal dialog appears
        WindowList.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                if (FullScreenWindow.isFullScreen())
                {
                    Window[] w = WindowList.getWindows(false, false);
                    for (int a=0; a<w.length; a++)
                    {
                        if (w[a] instanceof Dialog && ((Dialog)w[a]).isModal())
                        {
                            FullScreenWindow.dismissFullScreen();
                        }
                    }
                }
            }
        });

    }
    
    /**
     * Debug flag for the repaint tracing in getBounds, kept in step with the Debugger mask by the
     * listener below.
     */
    private static boolean testingRepainting = Debugger.getMask(Debugger.Mask.REPAINT);
    static 
    {
        Debugger.addStaticChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                testingRepainting = Debugger.getMask(Debugger.Mask.REPAINT);
            }
        });
    }
    
    /**
     * Base hook that allows every member to be moved.
     */
    public boolean isTranslatable(VisualMember visualMember)
    {
        return true;
    }

}
