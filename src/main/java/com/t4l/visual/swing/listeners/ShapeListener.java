package com.t4l.visual.swing.listeners;

import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.HasStroke;
import com.t4l.doc.DocumentEditor;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.controls.VisualShapeControls;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Adds a copy of the panel's template shape: dragging sizes it between the press point and the
 * mouse, and a plain click drops it at a default size.
 */
public class ShapeListener
	extends AbstractModeListener.ShapeAddingMode
{
	DocumentEditor docEditor;
	VisualCanvasPanel vcp;
	
	VisualShape addMember;
	Point2D startingPoint;
	Rectangle repaintRect;
	boolean transformed = false;
	
	
  //============================================================================
  //
  //  Constructor
  //
  //============================================================================
	public ShapeListener(DocumentEditor docEditor, VisualCanvasPanel vcp)
	{
		super(vcp, VisualCanvasPanel.SHAPE_MODE);
		this.docEditor = docEditor;
		this.vcp = vcp;
	}

  
	private boolean isLine()
	{
		return addMember != null&&
						addMember instanceof VisualShape&&
						addMember.isLine();
	}
	
	
	public void doShapeMouseDragged(MouseEvent e)
	{
		if(addMember == null) return;
		// Marks the member as sized by dragging, so release keeps that size.
		transformMember(vcp.transformToAbstract(e.getPoint()), e.isShiftDown());
		transformed = true;
	}
	  
	public void doShapeMouseMoved(MouseEvent e)
  {
		
	}
	  
	public void doShapeMousePressed(MouseEvent e)
	{
		transformMember(vcp.transformToAbstract(e.getPoint()), e.isShiftDown());
	}
  
	
	public void doShapeMouseReleased(MouseEvent e)
	{
		if(addMember == null) return;
		
		if(!transformed) {
			// Find out the current bounds of this thing and normalize them
			VisualMember draggingObject = vcp.getShape();
			Rectangle2D r = draggingObject.getBounds();
			// The longer side becomes 200 screen pixels at the current zoom, centred on the press
			// point.
			double ratio = 200/Math.max(r.getWidth(), r.getHeight())/vcp.getZoom();
			Rectangle2D newBounds = new Rectangle2D.Double(
				startingPoint.getX()-(r.getWidth()/2)*ratio,
				startingPoint.getY()-(r.getHeight()/2)*ratio,
				r.getWidth()*ratio,
				r.getHeight()*ratio);
			VisualCanvas c = vcp.getCanvas();
			if(c != null && c.isConstrainingChildren()) {
				// Constrain the new shape. But allow creation of oversized rectangles
				//   that exceed one bound in each direction
				if(newBounds.getX() < 0)
					newBounds.setFrame(0, newBounds.getY(),
					                   newBounds.getWidth(), newBounds.getHeight());
				if(newBounds.getY() < 0)
					newBounds.setFrame(newBounds.getX(), 0,
					                   newBounds.getWidth(), newBounds.getHeight());
				if(newBounds.getX()+newBounds.getWidth() > c.getWidth())
					newBounds.setFrame(c.getWidth()-newBounds.getWidth(), newBounds.getY(),
					                   newBounds.getWidth(), newBounds.getHeight());
				if(newBounds.getY()+newBounds.getHeight() > c.getHeight())
					newBounds.setFrame(newBounds.getX(), c.getHeight()-newBounds.getHeight(),
					                   newBounds.getWidth(), newBounds.getHeight());
				if(newBounds.getX() < 0)
					newBounds.setFrame(0, newBounds.getY(), c.getWidth(), newBounds.getHeight());
				if(newBounds.getY() < 0)
					newBounds.setFrame(newBounds.getX(), 0, newBounds.getWidth(), c.getHeight());
			}
			
			// Temporarily turn off the various paints so we can deal with the
			//  drawn shape without it being messed up by an unintended join of
			//  transforms
			boolean wasFillActive = true;
			if(addMember instanceof HasOptionalFill) {
				wasFillActive = addMember.isFillActive();
				addMember.setFillActive(false);
			}
			
			boolean strokeWasVisible = false;
			if(addMember instanceof HasStroke) {
				strokeWasVisible = addMember.isStrokeActive();
				addMember.setStrokeActive(false);
			}
			
			// Setting the bounds with fill and stroke off keeps them from affecting the transform.
			addMember.setBounds(newBounds);
			
			// Restore the various strokes and fills, now that we've set the
			//  new transform to whatever it should be
			if(strokeWasVisible)
				addMember.setStrokeActive(true);
			if(addMember instanceof HasOptionalFill && wasFillActive)
				addMember.setFillActive(true);
			
			vcp.finishMemberFill(addMember);
			addMember.setVisible(true);
		}
		commitShape();
	}
	
	
	/**
	 *  This returns the shape that user is currently drawing.
	 *  Usually it will be a new instance. It will then become part of the
	 *  document data when completed.
	 *
	 *@return    The current shape value
	 */
	public VisualMember getCurrentShape()
	{
		return addMember;
	}
  
 	//============================================================================
	//  
	//  Shape Transform Methods
	//
	//============================================================================
	protected void doReset()
	{
		addMember = null;
		startingPoint = null;
		repaintRect = null;
		transformed = false;
	}
	
	
	protected void showFinishErrorMessage(Exception e)
	{
		return;
	}
	
	
	protected void prepShapeAddAction(float x, float y, MouseEvent e)
	{
		startingPoint = new Point2D.Float(x,y);
		// The template is cloned so the panel's own shape is never changed; the copy stays hidden
		// until it has a size.
		addMember = (VisualShape)vcp.getShape().cloneNode();
		addMember.setClipping(null);
		if(addMember instanceof VisualShape) {
			addMember.setTransientValue("finished", Boolean.FALSE, true);
			vcp.filterCoolShape(addMember);
		}
		prepShapeAddAction(addMember, false);
		transformed = false;
		addMember.setVisible(false);
		repaintShape(vcp.transformToScreen(startingPoint));
	}
	
	
	private void repaintShape(Point2D clickLoc)
	{
		if(addMember == null) return;
		vcp.finishMemberFill(addMember);
		
		Rectangle newRect = null;
		Rectangle littleRect = null;

		// Pad the repainted area by the size of the point handles
		int p1 = (int)(0.5f*VisualShapeControls.pointWidth+1f);
		int p2 = (int)(VisualShapeControls.pointWidth+2f);
		littleRect = vcp.transformToScreen(addMember.getBounds()).getBounds();
		littleRect.x -= p1;
		littleRect.y -= p1;
		littleRect.width += p2;
		littleRect.height += p2;
		
		if(repaintRect == null)
			newRect = littleRect;
		else
			newRect = repaintRect.union(littleRect);
		repaintRect = littleRect;
		vcp.getRepaintable().repaint(newRect);
	}
	
	
	private void transformMember(Point2D mouseLoc, boolean shiftDown)
	{
		VisualShape draggingObject = vcp.getShape();
		if(shiftDown) {
			// $Todo: get the lengths in the coordinate frame of the original shape
			double width = Math.abs(mouseLoc.getX()-startingPoint.getX());
			double height = Math.abs(mouseLoc.getY()-startingPoint.getY());
			
			double realWidth = draggingObject.getBounds().getWidth();
			double realHeight = draggingObject.getBounds().getHeight();
			
			// Shift keeps the template's aspect ratio using the smaller scale; for example a
			// 100x50 template dragged 40 by 40 gives ratio 0.4, so 40x20.
			double ratio = Math.min(width/realWidth, height/realHeight);
			
			if(mouseLoc.getX()<startingPoint.getX())
				mouseLoc.setLocation(startingPoint.getX()-ratio*realWidth, mouseLoc.getY());
			else
				mouseLoc.setLocation(startingPoint.getX()+ratio*realWidth, mouseLoc.getY());
			
			if(mouseLoc.getY()<startingPoint.getY())
				mouseLoc.setLocation(mouseLoc.getX(), startingPoint.getY()-ratio*realHeight);
			else
				mouseLoc.setLocation(mouseLoc.getX(), startingPoint.getY()+ratio*realHeight);
		}
		
		// Temporarily turn off the various paints so we can deal with the
		//  drawn shape without it being messed up by an unintended join of
		//  transforms
		boolean fillWasActive = false;
		Paint oldFill = null;
		if(addMember instanceof HasOptionalFill) {
			fillWasActive = addMember.isFillActive();
			oldFill = addMember.getFill();
			addMember.setFill(null);
			addMember.setFillActive(false);
		}
		boolean strokeWasVisible = false;
		Stroke oldStroke = null;
		if(addMember instanceof HasStroke) {
			strokeWasVisible = addMember.isStrokeActive();
			oldStroke = addMember.getStroke();
			addMember.setStroke(null);
			addMember.setStrokeActive(false);
		}
		
		
		// Finally, calculate the transform, if there need to be any
		AffineTransform t = null;
		// Lines take the two end points directly, without a transform.
		if(isLine()) {
			Line2D l = new Line2D.Double(startingPoint, mouseLoc);
			addMember.setShape(l, false);
		}
		else {
			Rectangle2D r = draggingObject.getBounds();
			Point2D oldP1 = new Point2D.Double(r.getX(), r.getY());
			Point2D oldP2 = new Point2D.Double(r.getX()+r.getWidth(), r.getY());
			Point2D oldP3 = new Point2D.Double(r.getX()+r.getWidth(), r.getY()+r.getHeight());
			
			// Half a unit is added when the mouse is level with the start so the width or height
			// is never zero.
			if(mouseLoc.getX() == startingPoint.getX())
				mouseLoc.setLocation(mouseLoc.getX()+0.5, mouseLoc.getY());
			if(mouseLoc.getY() == startingPoint.getY())
				mouseLoc.setLocation(mouseLoc.getX(), mouseLoc.getY()+0.5);
			Point2D newP1 = (Point2D)startingPoint.clone();
			Point2D newP2 = new Point2D.Double(mouseLoc.getX(), startingPoint.getY());
			Point2D newP3 = (Point2D)mouseLoc.clone();
			
			// Maps the template's top-left, top-right and bottom-right corners onto the start
			// point, the point level with the start, and the mouse, which can mirror the shape.
			t = AffineTransformUtils.createTransform(
					oldP1, oldP2, oldP3,
					newP1, newP2, newP3);
		}
		
		// A zero-determinant transform would flatten the shape, so it is hidden instead; fill and
		// stroke stay off until a later call restores them.
		if(t != null && t.getDeterminant() == 0.0) {
			addMember.setVisible(false);
		}
		else {
			if(t != null)
				addMember.setTransform(t);
			
			// Restore the various strokes and fills, now that we've set the
			//  new transform to whatever it should be
			if(addMember instanceof HasStroke) {
				addMember.setStrokeActive(strokeWasVisible);
				addMember.setStroke(oldStroke);
			}
			if(addMember instanceof HasOptionalFill) {
				addMember.setFillActive(fillWasActive);
				addMember.setFill(oldFill);
			}
			
			addMember.setVisible(true);
		}
		
		repaintShape(vcp.transformToScreen(mouseLoc));
	}
	
	
  
  //============================================================================
	//  
	//  The Prefs
	//
	//============================================================================
  protected boolean selectShapeAfterCompletion()
  {
  	return PreferenceManager.roaming.getBoolean("changeToolsAfterShapeCompletion", true);
  }
}
