/*
 * Draws and drags on-screen handles for editing the fill of the leading selected fillable
 * component. It also handles drops that replace a fill with a texture or swap one member for
 * another. A selection listener and an action listener unwrap button groups to their inner shape
 * or text box, rebuild the handle shapes through defineShapes and recompute the enabled state;
 * paint then draws those shapes in screen coordinates. processEvent hit-tests the same shapes: a
 * press picks a handle and records its offset, each drag becomes a SetFillAction tagged with the
 * press's event key, and release clears the selected handle. Shapes, colors and handle indices are
 * shared instance state, so defineShapes must run before any hit test or paint reads them.
 */
package com.t4l.visual.controls;

import com.sun.glf.goodies.GradientPaintExt;
import com.sun.glf.goodies.RadialGradientPaintExt;
import com.t4l.Application;
import com.t4l.action.Action;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.LockedException;
import com.t4l.action.ReplaceAction;
import com.t4l.awt.AngularGradientPaint;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.CircularGradientPaintExt;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasBounds;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.IsTexturePaint;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.action.SetFillAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.VisualSWFMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.animation.VisualGIFAnimationMember;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.swing.DroppableVisualCanvasPanel;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.dnd.DnDConstants;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Visual controls for editing GradientPaints.
 */
public class VisualPaintControls extends VisualComponentControls
{
  /**
   * Key under which the constructor stores this instance, both in the document editor and as a
   * client property of the canvas panel; get reads it back from the panel.
   */
  public static final String VISUAL_PAINT_CONTROLS_KEY = "visual paint controls";


  /**
   * User-facing switch, separate from enabled: setActive fires the change listeners, while enabled
   * is recomputed from mode and selection and reported through property change events.
   */
  protected boolean active = true;


  /**
   * One slot per fill control point, index 0 to 4, matching the point indices passed to
   * SetFillAction.getPoint; a null slot has no handle. Two-point gradients use slots 0 and 1,
   * while radial and texture fills use all five, with slot 4 as the centre circle.
   */
  final Shape[] shapes = new Shape[5];
  final Color[] colors = new Color[5];
  /**
   * Highlight variants of colors, computed per index on first use in paint and reused afterwards.
   */
  final Color[] indicatedColors = new Color[5];
  final Color[] selectedColors = new Color[5];
  Color texturePaintColor = new Color(255 , 120 , 0);


  /* 
   * Clients of VisualPaintControls can register themselves as a change listener.
   */
  SelectionModel selectionModel; 
  Component repaintable;     
  Vector /*<ChangeListener>*/ changeListeners = new Vector();

  /**
   * -1 means no handle, otherwise an index into shapes. Selected is the handle being dragged;
   * indicated is the one under the hovering pointer.
   */
  int selectedHandleIndex = -1;
  int indicatedHandleIndex = -1;

  /**
   * Offset from the press location to the grabbed handle's point. It is added to every drag
   * position so the handle keeps its grab offset instead of jumping to the pointer.
   */
  private double dy = 0.0;
  private double dx = 0.0;


  /**
   * Returns the instance the constructor registered on this panel, or null if none was created for
   * it.
   */
  public static VisualPaintControls get(VisualCanvasPanel vcp)
  {
    return (VisualPaintControls)  vcp.getClientProperty(VISUAL_PAINT_CONTROLS_KEY); 
  }

  
  public VisualPaintControls(VisualCanvasPanel vcp ,  final DocumentEditor docEditor)
  {
    super(vcp,docEditor);
    selectionModel = vcp.getSelectionModel();
    // changeListener is a field initialiser, which runs after the super call returns, so it is
    // already set when added here.
    selectionModel.addChangeListener(changeListener);
    vcp.getDocumentEditor().getActionManager().addActionListener(new ActionManagerListener()
    {
      // After every performed action, the selection listener is rerun with null arguments, which
      // it ignores because it reads selectionModel directly. This keeps the handles in step with
      // fills changed by any action.
      Runnable repaintRunnable = new Runnable(){
        public void run()
        {
          changeListener.selectionChanged(null , null , null);
          repaintHandles();
        }
      };
      public void actionPerformed(ActionManagerEvent e)
      {
          // Runs once at once and again after the events already queued have been processed, so
          // the handles are refreshed a second time after any follow-up updates.
          repaintRunnable.run();
          SwingUtilities.invokeLater(repaintRunnable);
      }
    });
    repaintable = vcp.getContentPanel();
    docEditor.set(VISUAL_PAINT_CONTROLS_KEY, this);
    vcp.putClientProperty(VISUAL_PAINT_CONTROLS_KEY, this);
  }



  public boolean isEnabled() 
  { 
    return enabled;
  }


  /**
   * Duplicates are ignored, so a listener added twice is notified once and removed by a single
   * call.
   */
  public void addChangeListener(ChangeListener listener)
  {
    if(changeListeners.contains(listener)) return;
    changeListeners.add(listener);
  }
  public void removeChangeListener(ChangeListener listener)
  {
    changeListeners.remove(listener);
  }
  protected void fireChangeListeners()
  {
    // Each listener gets its own event; an exception from one is printed and the loop carries on
    // with the rest.
    for(int i=0;i<changeListeners.size();i++)
    {
      ChangeListener listener = (ChangeListener) changeListeners.get(i);
      try{
        listener.stateChanged(new ChangeEvent(this));
      }
      catch(Exception ex)
      {
        ex.printStackTrace();
      }
    }
  }

  
  protected boolean enabled = true;

  public boolean isActive()
  {
    return active;
  }
  public void setActive(boolean value)
  {
    // Listeners fire only on a real change.
    if(this.active  == value) return;
    this.active = value;
    fireChangeListeners();
  }

  Point2D screenPoint = new Point2D.Float();
  /**
   * Hit test for the handles: it returns true only when the point lands on a handle of the leading
   * selection's fill, and never while inactive or disabled.
   */
  public boolean contains(VisualComponent component , Point2D point)
  {
    if(!isActive() || !isEnabled()) return false;
    
    /*
     * Specifically check whether the leading selection is a VisualComponent
     * to care about.
     */
    Object obj = vcp.getSelectionModel().getLeadingSelection();
    // The leading selection overrides the component passed in whenever it is a VisualComponent.
    if(obj instanceof VisualComponent) component = (VisualComponent) obj;
    
    if(component instanceof Fillable)
    {
      if(component instanceof HasOptionalFill && !((HasOptionalFill)component).isFillActive()) return false;
      defineShapes(component);
      // The point is copied into the reused field before conversion; handle shapes are in screen
      // coordinates, so the converted point is the one tested.
      screenPoint.setLocation(point);
      screenPoint = vcp.transformToScreen(screenPoint);
      for(int i=0;i<shapes.length;i++)
      {
        if(shapes[i] != null && shapes[i].contains(screenPoint)) return true;
      }
      return false;
    }
    return false;
  }

  

  /**
   * Inputs of the last defineShapes run. When all three still match, the existing shapes are kept;
   * a null lastDefinedPaint forces a rebuild.
   */
  Paint lastDefinedPaint = null;
  AffineTransform lastDefinedVCPTransform = new AffineTransform();
  AffineTransform lastDefinedShapeTransform = new AffineTransform();

  /**
   * Clearing the cached paint makes the next defineShapes rebuild even when paint and transforms
   * are unchanged, so the shapes come from current positions.
   */
  public void updateSize()
  {
    Object obj = selectionModel.getLeadingSelection();
    if(obj instanceof VisualComponent)
    {
      lastDefinedPaint = null;
      defineShapes((VisualComponent) obj);
    }
  }

  protected void repaintHandles()
  {
    if(!isActive()) return;
    // Repaints the union of all handles, padded, in one call; nothing is repainted when no handle
    // exists.
    Rectangle r = getHandleBounds();
    if(r != null) vcp.getRepaintable().repaint(r);
  }
  protected void repaintHandle(int handleIndex)
  {
    // -1 stands for no handle and has nothing to repaint.
    if(handleIndex == -1) return;
    Rectangle r = getHandleBounds(handleIndex);
    if(r != null) vcp.getRepaintable().repaint(r); 
  }
   
  protected boolean setSelectedHandleIndex(int handleIndex)
  {
    if(handleIndex == selectedHandleIndex) return false;
    
    // Both the new and the previous handle are repainted, so one shows the selected color and the
    // other returns to its normal color. Returns true only when the index changed, which
    // MOUSE_RELEASED relies on.
    repaintHandle(handleIndex);
    repaintHandle(selectedHandleIndex);
    
    selectedHandleIndex = handleIndex; 
    return true;
  }
  
  
  protected boolean setIndicatedHandleIndex(int handleIndex)
  {
    // Returns true when nothing changed and false after a change; the callers here ignore the
    // result.
    if(handleIndex == indicatedHandleIndex) return true;
    repaintHandle(handleIndex);
    repaintHandle(indicatedHandleIndex);
    indicatedHandleIndex = handleIndex;
    return false;
  }
     

  /**
   * Pads the handle's bounds by 10 pixels on every side: bounds (50, 60, 12, 12) become (40, 50,
   * 32, 32).
   */
  protected Rectangle getHandleBounds(int handleIndex)
  {
    Rectangle r = MiscAWT.getBounds(shapes[handleIndex] , null , null).getBounds();
    r.x-=10;
    r.y-=10;
    r.width+=20;
    r.height+=20;
    return r;
  }


  /**
   * Unions the bounds of all non-null shapes, then pads the result by 10 like the single-handle
   * version; returns null when shapes holds no handle.
   */
  protected Rectangle getHandleBounds()
  {
    Rectangle2D r =null;
    for(int i=0;i<shapes.length;i++)
    {
      if(shapes[i] != null) 
      {
        if(r == null)
          r = MiscAWT.getBounds(shapes[i] , null , null);
        else
          r.add(MiscAWT.getBounds(shapes[i] , null , null));
      }
    }
    if(r == null) return null;
    Rectangle r2 = r.getBounds();
    
    r2.x-=10;
    r2.y-=10;
    r2.width+=20;
    r2.height+=20;
    return r2;
  }


  /**
   * Rebuilds shapes and colors for the fill of the component's target. The original component, not
   * the unwrapped target, supplies the transform and the points of texture fills.
   */
  private void defineShapes(VisualComponent component)
  {

    VisualComponent original = component;
    component = (VisualComponent) getTargetFor(component);

    // With no fill or an inactive fill, all handles are removed and the cache cleared, so a later
    // fill is built afresh.
    if(!(component instanceof Fillable) || (component instanceof HasOptionalFill && !((HasOptionalFill) component).isFillActive()))
    {
      lastDefinedPaint = null;
      for(int i=0;i<shapes.length;i++)
      {
        shapes[i] = null;
      }
      return;
    }

    Fillable c = (Fillable) component;
    VisualComponent pointFillable = original;
    Paint paint = c.getFill();
    if(c instanceof HasOptionalFill && !((HasOptionalFill) c).isFillActive()) paint = Color.white;
    AffineTransform shapeTransform = new AffineTransform();
    // The shape transform comes from the original component; a VisualShape's applied transform
    // replaces the VisualMember transform when both apply. This transform and the renderer
    // transform are part of the cache key because either one moves the handles on screen.
    if(pointFillable instanceof VisualMember) shapeTransform = ((VisualMember) pointFillable).getTransform();
    if(pointFillable instanceof VisualShape) shapeTransform = ((VisualShape) pointFillable).getAppliedTransform();
    if(lastDefinedPaint != null &&
       lastDefinedPaint.equals(paint) && 
       lastDefinedVCPTransform.equals(vcp.getRendererTransform()) &&
       lastDefinedShapeTransform.equals(shapeTransform)){
      return;
    }

    // Colors are cleared with the shapes, so slots that a paint type leaves unused stay null.
    for(int i=0;i<shapes.length;i++)
    {
      shapes[i] = null;
      colors[i] = null;
    }
    /*
     * Paint might be mutable, so create copies to compare to for the future.
     */
    if(paint instanceof CachingTexturePaint) lastDefinedPaint = (Paint) ((CachingTexturePaint) paint).clone();
    else lastDefinedPaint = paint;
    lastDefinedVCPTransform = vcp.getRendererTransform();
    lastDefinedShapeTransform = shapeTransform; 

    // Two-point fills get one arrow at each point, each turned to point away from the other point.
    if(paint instanceof CircularGradientPaintExt)
    {
      shapes[0] = defineArrow(SetFillAction.getPoint(0 , c , paint),SetFillAction.getPoint(1, c , paint));
      shapes[1] = defineArrow(SetFillAction.getPoint(1 , c , paint),SetFillAction.getPoint(0, c , paint));
      colors[0] = createOpaqueColor(((CircularGradientPaintExt) paint).getColor1());
      colors[1] = createOpaqueColor(((CircularGradientPaintExt) paint).getColor2());
    }
    else if(paint instanceof GradientPaintExt)    {
      shapes[0] = defineArrow(SetFillAction.getPoint(0 , c , paint),SetFillAction.getPoint(1, c , paint));
      shapes[1] = defineArrow(SetFillAction.getPoint(1 , c , paint),SetFillAction.getPoint(0, c , paint));
      // This local array shadows the field; the handles take the first and last gradient colors.
      Color[] colors = ((GradientPaintExt) paint).getColors();
      this.colors[0] = createOpaqueColor(colors[0]);
      this.colors[1] = createOpaqueColor(colors[colors.length-1]);
    }
    else if(paint instanceof IsTexturePaint)
    {
      // Every texture handle gets the same fixed color. Slots 0 to 3 are arrows pointing away from
      // centre point 4, which gets a circle. Points here come from pointFillable, unlike the other
      // branches, which use the unwrapped target.
      colors[4] = createOpaqueColor(texturePaintColor);
      colors[3] = colors[4];
      colors[2] = colors[4];
      colors[1] = colors[4];
      colors[0] = colors[4];
     
      shapes[0] = defineArrow(SetFillAction.getPoint(0 , pointFillable , paint),SetFillAction.getPoint(4 ,pointFillable , paint));
      shapes[1] = defineArrow(SetFillAction.getPoint(1 , pointFillable , paint),SetFillAction.getPoint(4 ,pointFillable , paint));
      shapes[2] = defineArrow(SetFillAction.getPoint(2 , pointFillable , paint),SetFillAction.getPoint(4 ,pointFillable , paint));
      shapes[3] = defineArrow(SetFillAction.getPoint(3 , pointFillable , paint),SetFillAction.getPoint(4 ,pointFillable , paint));
      shapes[4] = defineCircle(SetFillAction.getPoint(4 , pointFillable , paint));
    }
    else if(paint instanceof AngularGradientPaint)
    {
      AngularGradientPaint angularPaint = (AngularGradientPaint) paint;
      Color[] angularColors = angularPaint.getColors();
      // Both angular handles share the first color of the gradient.
      colors[0] = createOpaqueColor(angularColors[0]);
      colors[1] = colors[0];
      
      shapes[0] = defineArrow(SetFillAction.getPoint(0 , c , paint),SetFillAction.getPoint(1, c , paint));
      shapes[1] = defineArrow(SetFillAction.getPoint(1 , c , paint),SetFillAction.getPoint(0, c , paint));
    }
    else if(paint instanceof RadialGradientPaintExt)
    {
      Color[] radialColors = ((RadialGradientPaintExt) paint).getColors();
      // The centre circle shows the first gradient color, and the four outer arrows show the last.
      colors[4] = createOpaqueColor(radialColors[0]);
      colors[0] = createOpaqueColor(radialColors[radialColors.length-1]);
      colors[1] = createOpaqueColor(radialColors[radialColors.length-1]);
      colors[2] = createOpaqueColor(radialColors[radialColors.length-1]);
      colors[3] = createOpaqueColor(radialColors[radialColors.length-1]);

      shapes[0] = defineArrow(SetFillAction.getPoint(0 , c , paint),SetFillAction.getPoint(4 ,c , paint));
      shapes[1] = defineArrow(SetFillAction.getPoint(1 , c , paint),SetFillAction.getPoint(4 ,c , paint));
      shapes[2] = defineArrow(SetFillAction.getPoint(2 , c , paint),SetFillAction.getPoint(4 ,c , paint));
      shapes[3] = defineArrow(SetFillAction.getPoint(3 , c , paint),SetFillAction.getPoint(4 ,c , paint));
      shapes[4] = defineCircle(SetFillAction.getPoint(4 , c , paint));
    }
    
  }



  /**
   * Turns a drag position into a fill change for the whole fill selection and performs it through
   * the action manager.
   */
  private void setPoint(int handleIndex , Point2D point)
  {
    DocumentNode leadingSelection = selectionModel.getLeadingSelection();    
    
    leadingSelection = getTargetFor(leadingSelection);
    
    if(!(leadingSelection instanceof Fillable)) return;
    Point2D np = null;
    // Members keep points in their own coordinates, so the position is mapped through the inverse
    // member transform. If the transform cannot be inverted, np stays null and is passed on as
    // null.
    if(leadingSelection instanceof VisualMember)
    {
      try{
        VisualMember vm = (VisualMember) leadingSelection;
        AffineTransform inverse = vm.getTransform().createInverse();
        np = inverse.transform(point , np);
      }
      catch(NoninvertibleTransformException noninvex)
      {
      }
    }
    else
    {
      np = (Point2D) point.clone();
    }
    // The leading target's previous fill and eventKey go into the action, so the drag steps of one
    // press belong together.
    DocumentNode[] selection = getFillSelection();
    Paint lastPaint = null;
    if (leadingSelection instanceof Fillable)
      lastPaint = ((Fillable) leadingSelection).
      getFill();
    
    try
    {
      Action.InitiatingActionContext actionContext =
          docEditor.getActionManager().newActionContext();
      SetFillAction action = new SetFillAction(actionContext ,
                                               selection ,
                                               handleIndex,
                                               np ,
                                               lastPaint ,
          leadingSelection,
                                               eventKey
          );
      // The selection after the action is set to the selection before it, so the edit leaves the
      // selection as it was.
      action.setSelectionAfterAction(action.getSelectionBeforeAction(
          actionContext));
      // perform may throw LockedException, in which case this drag step is dropped without notice.
      docEditor.getActionManager().perform(action);
    }
    catch(LockedException ex)
    {
    }
    
    
    return;
  }
             

  private DocumentNode[] getFillSelection()
  {
    // Keeps the leaf objects of the selection and replaces each button with its inner target, the
    // same unwrapping the handles use. The action therefore edits the nodes whose fill is shown.
    DocumentNode[] selection = selectionModel.getSelection();
    selection = DocumentNodeUtils.filterLeafObjects(selection);
    Vector v = new Vector();
    for(int i=0;i<selection.length;i++)
    {
      DocumentNode node = selection[i];
      node = getTargetFor(node);
      v.add(node);
    }
    DocumentNode[] fillables = DocumentNodeUtils.toDocumentNodeArray(v);
    return fillables;
  }


  /*
   * Special methods to unwrap buttons
   */
  private DocumentNode getTargetFor(DocumentNode node)
  {
    // A text bubble button yields its text box, and any other button yields its first shape found
    // depth-first. If a button has no shape, or the node is not a button, the node is returned
    // unchanged.
    if(node instanceof VisualGroup && ((VisualGroup) node).isButton())
    {
      if(VisualMemberUtils.isTextBubble(node))
      {
        node = VisualMemberUtils.getTextBox((VisualMember) node);
      }
      else
      {
        VisualShape vs = findFirstShape((VisualGroup) node);
        if(vs != null) node = vs;
      }
    }
    return node;
  }

  
  /**
   * Circle of radius pointWidth around the point's screen position, used for the centre handle.
   */
  private Shape defineCircle(Point2D point)
  {
    Point2D screenPoint = vcp.transformToScreen(point);
    float radius = VisualShapeControls.pointWidth;
    return new Ellipse2D.Float((float)(screenPoint.getX()-radius) , (float) (screenPoint.getY() - radius) , 2*radius , 2*radius);
  }
  /**
   * Builds a triangle at p1's screen position pointing away from p2: its base ends lie one radius
   * to either side and its tip one radius behind. With p2 due right of p1, theta is 0, so at
   * screen point (100, 100) with radius r the vertices are (100, 100 - r), (100, 100 + r) and (100
   * - r, 100).
   */
  private Shape defineArrow(Point2D p1 , Point2D p2)
  {
    double theta = Math.atan2(p2.getY() - p1.getY() , p2.getX() - p1.getX());
    Point2D screenPoint = vcp.transformToScreen(p1);
    float radius = 3* VisualShapeControls.pointWidth / 2 ;
    Polygon polygon = new Polygon();
    // Adding 0.5 before the int cast rounds non-negative coordinates to the nearest pixel; the
    // fourth point repeats the first.
    polygon.addPoint((int)(screenPoint.getX() + radius * Math.cos(theta - Math.PI / 2) + 0.5), (int) (screenPoint.getY() + radius * Math.sin(theta - Math.PI / 2) + 0.5));
    polygon.addPoint((int)(screenPoint.getX() + radius * Math.cos(theta + Math.PI / 2) + 0.5), (int) (screenPoint.getY() + radius * Math.sin(theta + Math.PI / 2) + 0.5));
    polygon.addPoint((int)(screenPoint.getX() + radius * Math.cos(theta + Math.PI) + 0.5), (int) (screenPoint.getY() + radius * Math.sin(theta + Math.PI) + 0.5));
    polygon.addPoint((int)(screenPoint.getX() + radius * Math.cos(theta - Math.PI / 2) + 0.5), (int) (screenPoint.getY() + radius * Math.sin(theta - Math.PI / 2) + 0.5));
    return polygon;
  }
    
  

  
  /**
   * Another control consumed this mouse event, so the hover and drag highlights are cleared.
   */
  public void eventWasConsumed(AWTEvent e)
  {
    if(e instanceof MouseEvent)
    {
      if(indicatedHandleIndex != -1) setIndicatedHandleIndex(-1);
      if(selectedHandleIndex != -1) setSelectedHandleIndex(-1);
    }
  }
  /*
   * The event key identifies the partial fill actions that belong to one mouse press.
   */
  Object eventKey = null;
  /**
   * Returns true when a handle used the event. It accepts only mouse events for the selected
   * component or one of its ancestors, outside playback mode and not for clip art.
   */
  public boolean processEvent(AWTEvent e , 
                             VisualMember member , 
                             Point2D point ,
                             AffineTransform screenTransform , 
                             AffineTransform abstractTransform)
  {
    if(!isActive() || !isEnabled()) return false;

    boolean selected = member == selectedVisualComponent;
    if(member != null && member.isAncestorOf(selectedVisualComponent)) selected = true;
    if(!selected && member != null) return false;
    
    if(vcp.getMode() == VisualCanvasPanel.PLAYBACK_MODE) return false;
      
    // With no member under the pointer, handles respond only when the selection is not a
    // VisualMember, such as the canvas.
    if(member == null && selectedVisualComponent instanceof VisualMember) return false;


    if(!displayHandlesFor(member)) return false;


    if(!(e instanceof MouseEvent)) return false;

    MouseEvent mouseEvent = (MouseEvent) e;
    Point2D screenPoint = vcp.transformToScreen(point);

    if(mouseEvent.getID() == MouseEvent.MOUSE_MOVED)
    {
      int oldIndicatedShape = indicatedHandleIndex;
      int newIndicatedShape = -1;
      // Shapes are tested in order and the last match wins, so where handles overlap the higher
      // index is taken.
      for(int i=0;i<shapes.length;i++)
      {
        if(shapes[i] != null && shapes[i].contains(screenPoint))
        {
          newIndicatedShape = i;
        }
      }
      setIndicatedHandleIndex(newIndicatedShape);
      // Only hovering over a handle consumes the move.
      if(newIndicatedShape != -1) return true;
    }
    else if(mouseEvent.getID() == MouseEvent.MOUSE_PRESSED)
    {
      // The press time becomes the key shared by every SetFillAction issued during this drag.
      eventKey = new Long(mouseEvent.getWhen());
      int oldIndicatedShape = indicatedHandleIndex;
      int oldSelectedShape = selectedHandleIndex;
      int newIndicatedShape = -1;
      int newSelectedShape = -1;
      for(int i=0;i<shapes.length;i++)
      {
        if(shapes[i] != null && shapes[i].contains(screenPoint))
        {
          newSelectedShape = i;
        }
      }
      
      Point2D handlePoint = null;
      if(newSelectedShape == -1) return false;
      Paint leadingSelectionFill = null;
      VisualComponent vc = selectedVisualComponent;
      
      // selectedVisualComponent is already the unwrapped target stored by the selection listener;
      // its fill and the pressed index give the handle's point.
      vc = (VisualComponent) getTargetFor(selectedVisualComponent);

      leadingSelectionFill = ((Fillable) vc).getFill();
      handlePoint = SetFillAction.getPoint(newSelectedShape , selectedVisualComponent , leadingSelectionFill);

      // newIndicatedShape is always -1 here, so the press is consumed unless the same handle is
      // already selected with no hover highlight. A press also clears the hover highlight.
      if(newSelectedShape != oldSelectedShape || newIndicatedShape != oldIndicatedShape)
      {

        if(handlePoint == null) return false;
        // For example, a handle at (100, 50) and a press at (103, 48) give dx = -3 and dy = 2; a
        // drag to (120, 60) then moves the handle to (117, 62).
        dx = handlePoint.getX() - point.getX();
        dy = handlePoint.getY() - point.getY();
        
        setSelectedHandleIndex(newSelectedShape);
        setIndicatedHandleIndex(newIndicatedShape);
          
        
        return true;
      }
    }
    else if(mouseEvent.getID() == MouseEvent.MOUSE_DRAGGED)
    {
      if(selectedHandleIndex == -1) return false;
      // screenPoint is reused to hold the pointer plus the grab offset, in the same coordinates as
      // point rather than in screen coordinates.
      screenPoint.setLocation(point.getX() + dx , point.getY() + dy);
      
      // The old handle area is repainted before the change and the new area after the shapes are
      // rebuilt, so no stale handle is left on screen.
      repaintHandles();
        
      setPoint(selectedHandleIndex , screenPoint);


      vcp.getRepaintable().repaint(vcp.getSelectionModel().getSelection());
      defineShapes((VisualComponent) getTargetFor(selectionModel.getLeadingSelection()));
      repaintHandles();

      return true;
    }
    else if(mouseEvent.getID() == MouseEvent.MOUSE_RELEASED)
    {

      // Release clears the dragged handle and is never reported as consumed.
      if(setSelectedHandleIndex(-1)) return false;
    }
    return false;
  }




  /**
   * Returns the default cursor over a handle and null elsewhere; the event coordinates are tested
   * directly against the screen-space shapes.
   */
  public Cursor getCursor(MouseEvent e , Point2D p)
  {
    for(int i=0;i<shapes.length;i++)
    {
      if(shapes[i] != null && shapes[i].contains(e.getX(),e.getY()))
      {
        return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
      }
    }
    return null;
  }


  /**
   * Unwrapped leading selection when it is fillable, otherwise null; processEvent checks members
   * against it.
   */
  VisualComponent selectedVisualComponent;
  SelectionListener changeListener= new SelectionListener()
  {
    public void selectionChanged(SelectionModel sm , 
                                 DocumentNode[] oldSelection , 
                                 DocumentNode[] newSelection)
    {
      // The arguments are ignored, which lets the action listener call this with nulls.
      DocumentNode obj = selectionModel.getLeadingSelection();

      obj = getTargetFor(obj);
      // Shapes are rebuilt and any drag is cancelled only when the unwrapped leading selection
      // changes; the enabled state is recomputed on every call.
      if(obj != lastLeadingSelection)
      {
        setSelectedHandleIndex(-1);
        lastLeadingSelection = obj;
        if(obj instanceof VisualComponent && obj instanceof Fillable)
        {
          selectedVisualComponent = (VisualComponent) obj;
          defineShapes((VisualComponent) obj);
        }
        else selectedVisualComponent = null;
      }
      
      updateEnabledState();
    }
  };
  Object lastLeadingSelection ;
  
  /*
   * Allows people to snag this information from us.
   */
  public static final String ENABLED_PROPERTY = "enabled";
  
  /**
   * Fires a property change, with old and new values as Boolean, only when the value actually
   * changes.
   */
  private void setEnabled(boolean value)
  {
    if(value==enabled) return;
    enabled = value;
    firePropertyChange(ENABLED_PROPERTY , new Boolean(!value) , new Boolean(value));
  }
  /**
   * Created on first registration; firePropertyChange does nothing while it is null.
   */
  Vector /*<PropertyChangeListener>*/ listeners;
  protected void firePropertyChange(String property , Object oldValue , Object newValue)
  {
    if (listeners == null) return;
    for (int i = 0; i < listeners.size(); i++)
    {
      PropertyChangeListener listener = (PropertyChangeListener)listeners.
          get(i);
      // An exception from one listener is printed and does not stop the others.
      try
      {
        listener.propertyChange(new PropertyChangeEvent(this ,
            property,
            oldValue , newValue));
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
  }
  public void addPropertyChangeListener(PropertyChangeListener listener)
  {
    if (listeners == null) listeners = new Vector();
    if (!listeners.contains(listener)) listeners.add(listener);
  }
  public void removePropertyChangeListener(PropertyChangeListener listener)
  {
    if (listeners == null) return;
    listeners.remove(listener);
  }
  




  /**
   * Recomputes enabled. It is off outside the default mode, off in applications whose name
   * contains "share" when a selected canvas has an active GradientPaintExt fill, and off when
   * several selected fills differ in point count.
   */
  private void updateEnabledState()
  {
    boolean enabled = true;
    
    if(vcp.getMode() != ScrollablePreview.DEFAULT_MODE) enabled = false;
    
    // The selection is fetched only while still enabled, and the later checks read it only while
    // enabled is true.
    DocumentNode[] selection = enabled?selectionModel.getSelection() : null;
    
    String appName = Application.getApplicationName().toLowerCase();
    if(enabled && appName.indexOf("share") != -1)
    {
      for(int i=0;enabled && i<selection.length;i++)
      {
        if(selection[i] instanceof VisualCanvas)
        {
          VisualCanvas vc = (VisualCanvas) selection[i];
          Paint fill = vc.isFillActive()?vc.getFill():null;
          if(fill instanceof GradientPaintExt) enabled = false;
        }
      }
    }
    
    if(enabled && selection.length > 1)
    {
      //  Only paint if there is some consistency
      int count = -1;
      // count is set by the first fillable with a positive point count, and any later count that
      // differs disables the controls. Counts 2 and 2 stay enabled, while 2 and 5, or a 0
      // anywhere, disable them.
      for(int i=0;i<selection.length;i++)
      {
        if(selection[i] instanceof Fillable)
        {
          Paint paint = ((Fillable) selection[i]).getFill();
          int pointCount = SetFillAction.getPointCount(paint);
          if(count==-1 && pointCount > 0) count  = pointCount;
          else if(count != pointCount) enabled = false;
        }
      }
    }
    setEnabled(enabled);
  }



  private final BasicStroke thinStroke = new BasicStroke(1.0f);
  /**
   * Draws the handles as an overlay and always returns false. It draws only when no specific
   * component is passed, and it recomputes the enabled state first on every paint.
   */
  public boolean paint(Graphics2D g , 
                       VisualComponent c ,
                       AffineTransform screenTransform , 
                       AffineTransform abstractTransform)
  {
    updateEnabledState();
    if(!isActive() || !isEnabled()) return false;
    
    if(vcp.getMode() == VisualCanvasPanel.PLAYBACK_MODE) return false;

    if(c != null) return false;
    if(!(selectionModel.getLeadingSelection() instanceof VisualComponent)) return false;
    
    c = (VisualComponent) selectionModel.getLeadingSelection();
    c = (VisualComponent) getTargetFor(c);
    
    if(!displayHandlesFor(c)) c = null;
    if(c == null) return false;

    defineShapes(c);
    // Shapes are in screen coordinates, so the screen transform is set for drawing and the
    // abstract transform is restored afterwards.
    g.setTransform(screenTransform);
    for(int i=0;i<shapes.length;i++)
    {
      if(shapes[i] != null)
      {
        Color fillColor;
        // The selected color takes precedence over the hover color when one handle is both.
        if(i==selectedHandleIndex)
        {
          if(selectedColors[i] == null) selectedColors[i] = createSelectedColor(colors[i]);
          fillColor = selectedColors[i];
        }
        else if(i==indicatedHandleIndex)
        {
          if(indicatedColors[i] == null) indicatedColors[i] = createIndicatedColor(colors[i]);
          fillColor = indicatedColors[i];
        }
        else
        {
          fillColor = colors[i];
        }
        g.setColor(fillColor);
        g.fill(shapes[i]);
        g.setStroke(thinStroke);
        // The frame color is chosen from the fill's brightness, so the outline stands apart from
        // the fill.
        g.setColor(getFrameColor(fillColor));
        g.draw(shapes[i]);
      }
    }
    g.setTransform(abstractTransform);
    return false;
  }


  /**
   * Button groups are checked first, so a button shows handles even if it is also clip art.
   */
  private boolean displayHandlesFor(DocumentNode node)
  {
    //  Don't show handles for clip art
    if(node instanceof VisualGroup)
    {
      VisualGroup group = (VisualGroup) node;
      if(group.isButton()) return true;
      if(group.isClipArt()) return false;
    }
    return true;
  }
    




  /**
   * Allows texture replacement only for fillable nodes that are neither groups nor netcasts.
   */
  private boolean canDropReplaceFill(DocumentNode node)
  {
    if(node instanceof VisualNetcast) return false;
    if(!(node instanceof Fillable)) return false;
    if(node instanceof VisualGroup) return false;
    
    return true;
  }
  /**
   * Drops alpha: (10, 20, 30, 128) becomes (10, 20, 30, 255).
   */
  public static Color createOpaqueColor(Color orig)
  {
    return new Color(orig.getRed() , orig.getGreen() , orig.getBlue());
  }

  /**
   * Shared by all instances and keyed by fill color; entries are never removed.
   */
  private static Hashtable frameColors = new Hashtable();

  /**
   * The frame is white for fills with brightness below 0.7 and black otherwise, and keeps the
   * fill's alpha. Pure blue has brightness 1.0 and gets black; grey (100, 100, 100) has about 0.39
   * and gets white.
   */
  private Color getFrameColor(Color fillColor)
  {
    Color frameColor = (Color) frameColors.get(fillColor);
    if(frameColor == null)
    {
      float[] hsb = Color.RGBtoHSB(fillColor.getRed() , fillColor.getGreen() , fillColor.getBlue() , new float[3]);
      if(hsb[2] < .7) 
        frameColor = Color.white;
      else frameColor = Color.black;
      frameColor = new Color(frameColor.getRed() , frameColor.getGreen() , frameColor.getBlue() , fillColor.getAlpha());
      
      frameColors.put(fillColor , frameColor);
    }
    return frameColor;
  }



  /**
   * Shared scratch array; both color methods lock on it because it is static.
   */
  private static float[] hsbBuffer = new float[3];
  /**
   * Shifts brightness by 0.2 toward the middle, so 0.3 becomes 0.5 and 0.9 becomes 0.7 and results
   * stay between 0 and 1.
   */
  public static Color createIndicatedColor(Color orig)
  {
    synchronized(hsbBuffer)
    {
      hsbBuffer = Color.RGBtoHSB(orig.getRed() ,  orig.getGreen() , orig.getBlue() , hsbBuffer);
      if(hsbBuffer[2] < .5)
        return Color.getHSBColor(hsbBuffer[0] , hsbBuffer[1] , hsbBuffer[2] + .2f);
      return Color.getHSBColor(hsbBuffer[0] , hsbBuffer[1] , hsbBuffer[2] - .2f);
    }
  }

  /**
   * Same as createIndicatedColor with a 0.4 shift: 0.3 becomes 0.7 and 0.9 becomes 0.5.
   */
  public static Color createSelectedColor(Color orig)
  {
    synchronized(hsbBuffer)
    {
      hsbBuffer = Color.RGBtoHSB(orig.getRed() ,  orig.getGreen() , orig.getBlue() , hsbBuffer);
      if(hsbBuffer[2] < .5)
        return Color.getHSBColor(hsbBuffer[0] , hsbBuffer[1] , hsbBuffer[2] + .4f);
      return Color.getHSBColor(hsbBuffer[0] , hsbBuffer[1] , hsbBuffer[2] - .4f);
    }
  }


  /**
   * Handles a drop onto the canvas. Fillable targets get a texture fill rendered from the dropped
   * members, and other members are replaced by the first dropped member. Returns true only when an
   * action was built and performed.
   */
  public boolean drop( Object[] transferDatas , VisualMember[] axes, Point2D dropPoint, int dropAction) throws LockedException
  {

    if(dropPoint == null) return false;
    if (dropAction == DnDConstants.ACTION_NONE) return false;
    // The drop point is converted to abstract coordinates to find the component under it.
    Point2D abstractPoint = vcp.transformToAbstract(dropPoint);
    VisualComponent target = vcp.getComponentAtPoint(abstractPoint , true , 0.0f , false , false , true , false);
    if (axes == null || axes.length == 0 || target == null) return false;
    
    // vcp is cast to DroppableVisualCanvasPanel, so this method needs that panel type.
    if(!((DroppableVisualCanvasPanel)vcp).isDropFillable(target , null , null , dropAction)) return false;
  
    DocumentEditor docEditor = vcp.getDocumentEditor();


    Action action = null;

    target = (VisualComponent) getTargetFor(target);

    if(target instanceof Fillable && canDropReplaceFill(target)) 
    {
      // These dropped kinds return false here rather than falling through to member replacement.
      if(axes[0] instanceof VisualShape) return false;
      if(axes[0] instanceof VisualAnimationMember && !(axes[0] instanceof VisualGIFAnimationMember)) return false;
      if(axes[0] instanceof VisualSWFMember) return false;
      if(axes[0] instanceof VisualTextBox) return false;
      if(axes[0] instanceof VisualScrollPane) return false;
      if(axes[0].getLink() != null) return false;
      if(axes[0] instanceof VisualGroup && ((VisualGroup) axes[0]).isButton()) return false;
      
      Paint oldPaint = null;
      Rectangle2D rectangle = null;
      if(target instanceof HasBounds) rectangle = target.getBounds();
      if(target instanceof Fillable) oldPaint = ((Fillable) target).getFill();
      
      // The canvas size limits the texture; -1 means no canvas size was found.
      int maxWidth = -1;
      int maxHeight = -1;
      if(target instanceof VisualMember)
      {
        VisualCanvas vc = ((VisualMember)target).getCanvas();
        maxWidth = vc.getWidth();
        maxHeight = vc.getHeight();
      }
      else if(target instanceof VisualCanvas)
      {
        maxWidth = ((VisualCanvas)target).getWidth();
        maxHeight = ((VisualCanvas)target).getHeight();
      }
      // Renders the dropped members into an image, which SetFillAction turns into a texture paint
      // based on the target bounds and the old paint.
      BufferedImage image = MiscAWT.paint(axes , null , false , false , false);
      Paint newfill = SetFillAction.getTexturePaint(image , oldPaint , rectangle , true , maxWidth , maxHeight);
      action = new SetFillAction(docEditor.getActionManager().newActionContext(), new DocumentNode[]{target} , newfill , null);
    }
    else if(target instanceof VisualMember && axes[0] instanceof VisualMember && axes[0].getLink() == null && !(target instanceof VisualNetcast))
    {
      VisualMember ng = axes[0];
      VisualMember og = (VisualMember) target;
      // The old member is passed first and the new one second; the old one is then cached before
      // the ReplaceAction swaps them.
      VisualMember.assignInterestingAttributes(og , ng , false);
      og.cache();
      action = new ReplaceAction(docEditor.getActionManager().newActionContext() , og , ng);
    }
    if(action != null)
    {
      try{
        // Any exception from perform, including LockedException, makes the drop report false.
        docEditor.getActionManager().perform(action);
      }
      catch(Exception ex)
      {
        return false;
      }
      return true;
    }
    return false;
  }
  /**
   * Depth-first search in child order: the first VisualShape found at any depth is returned, or
   * null if there is none. Each child is cast to VisualMember.
   */
  private VisualShape findFirstShape(VisualGroup group)
  {
    for(int i=0;i<group.getChildCount();i++)
    {
      VisualMember member = (VisualMember) group.getChildAt(i);
      if(member instanceof VisualShape) return (VisualShape) member;
      else if(member instanceof VisualGroup)
      {
        VisualShape shape = findFirstShape((VisualGroup) member);
        if(shape != null) return shape;
      }
    }
    return null;
  }     


}
