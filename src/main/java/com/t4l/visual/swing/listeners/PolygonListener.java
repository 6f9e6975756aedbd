/*
 * Builds a polygon on the canvas from mouse input. The first press creates a VisualShape backed by
 * a PolygonVectorizer holding just that point. Each later press adds a point, unless the press
 * lands within one handle's width of the start: then the path is closed and the shape is
 * committed, and a double-click also commits it. Dragging after a press attaches a Joint to the
 * newest node so the segment curves. The nodes list pairs each point with an optional Joint, and
 * refreshJoints copies those joints into the shape and repaints. Each press prepares a
 * VectorizerModifyAction keyed by the time of the first press, and the release performs it.
 */
package com.t4l.visual.swing.listeners;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.Joint;
import com.t4l.awt.PolygonVectorizer;
import com.t4l.doc.DocumentEditor;
import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.ScrollablePreview;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.action.VectorizerModifyAction;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.controls.VisualShapeControls;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class PolygonListener
extends AbstractModeListener.ShapeAddingMode
{
	DocumentEditor docEditor;
	VisualCanvasPanel vcp;
	VisualShape addShape;
	Point2D startingPoint;
	/**
	 * Screen rectangle last repainted by repaintShape, kept so the next repaint also clears the
	 * area the shape has left.
	 */
	Rectangle repaintRect;
	VisualShapeControls shapeControls;
	/**
	 * Pending modify action: created on press, performed and cleared on release.
	 */
	VectorizerModifyAction vmAction;
	/**
	 * Same key for every modify action of one polygon, set in prepShapeAddAction from the first
	 * press time.
	 */
	Object eventKey;
	
	//============================================================================
	//
	//  Constructor
	//
	//============================================================================
	public PolygonListener(DocumentEditor docEditor, VisualCanvasPanel vcp,
	                       ScrollablePreview.WorkspaceMode mode)
	{
		super(vcp, mode);
		this.docEditor = docEditor;
		this.vcp = vcp;
	}

	
	//============================================================================
	//
	//  Custom Mouse Methods
	//
	//============================================================================
	
	
	protected int constrainMouseDragMode()
	{
		return LAST_POINT_CONSTRAINTS;
	}
	
	
	/**
	 * Starts a new polygon at the first press; later presses go through doShapeMousePressed.
	 */
	protected void prepShapeAddAction(float x, float y, MouseEvent e)
	{
		startingPoint = new Point2D.Float(x,y);
		PolygonVectorizer v = new PolygonVectorizer(0f);
		v.addPoint(x, y);
		addShape = new VisualShape(v);
		addShape.proofID(vcp.getCanvas().getDocument());
		addShape.setDocument(vcp.getCanvas().getDocument());
		addShape.setShape(v.getShape(), false);
		
		// The node list is emptied so it is rebuilt around the new shape's single starting point.
		nodes.clear();
		newNode(startingPoint);
		refreshJoints();
		
		prepShapeAddAction(addShape, true);
		
		// The time of the first press is the key passed to every
		//  modify action of this shape
		eventKey = new Long(e.getWhen());
		
		repaintShape(vcp.transformToScreen(startingPoint));
	}
	
	
	/**
	 * Drops all per-polygon state so the next press starts a fresh shape.
	 */
	protected void doReset()
	{
		addShape = null;
		startingPoint = null;
		repaintRect = null;
		shapeControls = null;

		smoothJoints = null;
		vmAction = null;
		nodes.clear();
	}
	
	
	/**
	 * For a single point the dirty area is a square around the click; otherwise it is the shape's
	 * screen bounds padded by handle size. With a pointWidth of 6, p1 = (int)(3+1) = 4 and p2 = 8,
	 * so a click at (100,50) repaints (96,46) with size 8x8.
	 */
	private void repaintShape(Point2D clickLoc)
	{
		if(addShape == null) return;
		vcp.finishMemberFill(addShape);
		PolygonVectorizer v = (PolygonVectorizer)addShape.getVectorizer();
		
		Rectangle newRect = null;
		Rectangle littleRect = null;

		int p1 = (int)(0.5f*VisualShapeControls.pointWidth+1f);
		int p2 = (int)(VisualShapeControls.pointWidth+2f);
		if(v.size() == 1) {
			littleRect = new Rectangle(
				(int)(clickLoc.getX()-p1),
				(int)(clickLoc.getY()-p1),
				p2,p2);

		}
		else {
			littleRect = vcp.transformToScreen(addShape.getBounds()).getBounds();
			littleRect.x -= p1;
			littleRect.y -= p1;
			littleRect.width += p2;
			littleRect.height += p2;
		}
		
		// Repaints the union of the old and new areas but stores only the new one, so each area is
		// cleared once after the shape leaves it.
		if(repaintRect == null)
			newRect = littleRect;
		else
			newRect = repaintRect.union(littleRect);
		repaintRect = littleRect;
		vcp.getRepaintable().repaint(newRect);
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
		return addShape;
	}

	
	/**
	 * The action is prepared before the point is added, so it sees the shape as it was before this
	 * press; it is performed on release.
	 */
	public void doShapeMousePressed(MouseEvent e)
	{
		try {
			Action.InitiatingActionContext actionContext =
				docEditor
				.getActionManager()
				.newActionContext();
			vmAction = new VectorizerModifyAction(actionContext, addShape, eventKey);
			vmAction.setSelectionAfterAction(
				vmAction.getSelectionBeforeAction(actionContext));
		}
		catch(LockedException ex) {
			// FIXME: error handling
		}
		
		Point2D p = vcp.transformToAbstract(e.getPoint());
		// Handle width converted to abstract units, e.g. pointWidth 6 at zoom 2 gives 3.
		float precision = (float)(VisualShapeControls.pointWidth/vcp.getZoom());
		PolygonVectorizer v = (PolygonVectorizer)addShape.getVectorizer();

		boolean finishNow = false;
		boolean pathClosed = addShape.isPathClosed(0);
		// A press within precision of the start on both axes snaps exactly onto it, closes path 0
		// and commits the polygon.
		if(Math.abs(p.getX()-startingPoint.getX()) < precision &&
		   Math.abs(p.getY()-startingPoint.getY()) < precision) {
			p.setLocation(startingPoint.getX(), startingPoint.getY());
			pathClosed = true;
			addShape.setPathClosed(0, true);
			finishNow = true;
		}

		// Because a closing press was snapped exactly onto the start, this test adds no duplicate
		// of the first point.
		if(v.size() >= 1 &&
		   (startingPoint.getX() != p.getX() ||
			 startingPoint.getY() != p.getY())) {
			v.addPoint((float)p.getX(), (float)p.getY());
			newNode(p);
		}
			
		if(e.getClickCount() == 2)
			finishNow = true;
			
		addShape.setShape(v.getShape(), false);
		// The closed flag is applied after setShape, so the rebuilt shape keeps the state read at
		// the top or set by the closing press.
		addShape.setPathClosed(0, pathClosed);
		refreshJoints();
			
		if(finishNow) {
			commitShape();
		}
			
		repaintShape(e.getPoint());
	}
	
	
	public void doShapeMouseDragged(MouseEvent e)
	{
		if(addShape == null) return;
		
		// I need to find the shape controls so I can modify its dragged point
		if(shapeControls == null) {
			VisualComponentControls[] controls = 
				vcp.getVisualComponentControls();
			for(int i=0; i<controls.length; i++) {
				if(controls[i] instanceof VisualShapeControls) {
					shapeControls = (VisualShapeControls)controls[i];
				}
			}
			if(shapeControls == null) return;
		}
		
		// Calculate the appropriate spline
		// To do this, we need to take the newly dragged point, and get the curve
		//   to go from the last point to it
		refreshNodes();
		Point2D p = vcp.transformToAbstract(e.getPoint());
		
		Object[] last = (Object[])nodes.get(nodes.size()-1);
		Point2D lp = (Point2D)last[0];
		// We only make a joint if the new node is a certain distance from
		//    the last node this joint is made off of
		//  This eliminates some problems from "clicking" on the shape.
		Point2D sp1 = vcp.transformToScreen(p);
		Point2D sp2 = vcp.transformToScreen(lp);
		float dx = (float)(sp1.getX()-sp2.getX());
		float dy = (float)(sp1.getY()-sp2.getY());
		float distance = (float)Math.sqrt(dx*dx + dy*dy);
		
		// Once a node has a joint, every later drag updates it even when the mouse is back within
		// 20 pixels.
		if(distance > 20 || last[1] != null) {		
			dx = (float)(p.getX()-lp.getX());
			dy = (float)(p.getY()-lp.getY());
			distance = (float)Math.sqrt(dx*dx + dy*dy);
			float theta = (float)Math.atan2(dy, dx);
			// The joint's control vector points along the drag, ten times its abstract length;
			// dragging 3 units right gives (30,0), and the second vector is (0.1,0).
			float dx1 = (float)(scaleDistance(distance)*Math.cos(theta));
			float dy1 = (float)(scaleDistance(distance)*Math.sin(theta));
			float dx2 = (float)(scaleDistance(0.01)*Math.cos(theta));
			float dy2 = (float)(scaleDistance(0.01)*Math.sin(theta));
			Joint nj = new Joint(dx1,dy1, dx2,dy2);
			last[1] = nj;
			
			// Marks the newest node as the selected point of path 0 in the controls; the release
			// handler clears this.
			shapeControls.selectedPoint = nodes.size()-1;
			shapeControls.selectedShape = addShape;
			shapeControls.selectedPath = 0;
			
			refreshJoints();
		}
	}
	
	// Some reusable working objects
	private final Point2D tmpNode = new Point2D.Float();
	private final Point2D tmpOrigin = new Point2D.Float();
	
	
	/** Return a Joint that makes a line between the previous point and the newly
	 *   added abstractNode.
	 * 
	 * @param abstractNode
	 * @param abstractMouse
	 * @throws NoninvertibleTransformException
	 */
	private Joint calculateJoint(Point2D abstractNode, Point2D abstractMouse)
	throws NoninvertibleTransformException
	{
		AffineTransform shapeTransform = addShape.getTransform();
		AffineTransform inverse = shapeTransform.createInverse();

		tmpNode.setLocation(abstractMouse);
		inverse.transform(tmpNode, tmpNode);
		tmpNode.setLocation(abstractNode);
		
		double[] matrix = new double[6];
		shapeTransform.getMatrix(matrix);
		
		float distance = (float)scaleDistance(Math.sqrt(
			(tmpOrigin.getX()-tmpNode.getX())*(tmpOrigin.getX()-tmpNode.getX())+
			(tmpOrigin.getY()-tmpNode.getY())*(tmpOrigin.getY()-tmpNode.getY())));
		float angle = (float)Math.atan2(tmpOrigin.getY()-tmpNode.getY(),
		                                tmpOrigin.getX()-tmpNode.getX());
		float dx = (float)(distance*Math.cos(angle));
		float dy = (float)(distance*Math.sin(angle));

		return new Joint(dx,dy, Joint.SYMMETRIC);
	}
	
	
	/**
	 * Used for joint vector lengths; 3.0 becomes 30.0.
	 */
	private double scaleDistance(double d)
	{
		return d*10.0;
	}
	
	
	public void doShapeMouseMoved(MouseEvent e)
	{
		if(addShape == null) return;
		
		// I need to find the shape controls so I can modify its dragged point
		if(shapeControls == null) {
			VisualComponentControls[] controls = 
				vcp.getVisualComponentControls();
			for(int i=0; i<controls.length; i++) {
				if(controls[i] instanceof VisualShapeControls) {
					shapeControls = (VisualShapeControls)controls[i];
				}
			}
			if(shapeControls == null) return;
		}		
		
		// The first point can only be indicated once the path has at least two points.
		if(addShape.getPathCount() == 1 && addShape.getPointCount(0) > 1) {
			Point2D p = vcp.transformToAbstract(e.getPoint());
			Point2D p2 = null;
			boolean repaint = false;
			boolean hit = false;
			
			p2 = addShape.getPoint(0, 0, p2);
			// Can we select the first point?
			float precision = (float)(VisualShapeControls.pointWidth/vcp.getZoom());
			if(Math.abs(p.getX()-p2.getX()) < precision &&
				 Math.abs(p.getY()-p2.getY()) < precision) {
				hit = true;
				// setIndicatedPoint reports whether the indicated point changed; only a change
				// triggers a repaint.
				if(shapeControls.setIndicatedPoint(addShape, 0, 0))
					repaint = true;
			
			}
			
			// Moving off the first point clears any indication, and repaints only if one was
			// shown.
			if(!hit)
				repaint = shapeControls.setIndicatedPoint(null, -1, -1);
		
			if(repaint)
				repaintShape(e.getPoint());
		}
	}
	
	public void doShapeMouseReleased(MouseEvent e)
	{
		// Cleared so the next refreshJoints repaints only the shape's current bounds and not a
		// union with stale ones.
		oldRepaintRect = null;
		if(shapeControls != null) {
			shapeControls.selectedPoint = -1;
			shapeControls.selectedShape = null;
			shapeControls.selectedPath = -1;
		}
		// Each prepared action is performed once and then dropped; a LockedException is only
		// printed.
		if(vmAction != null) {
			try {
				docEditor.getActionManager().perform(vmAction);
			}
			catch(LockedException ex) {
				ex.printStackTrace();
			}
			vmAction = null;
		}
	}
	
	/**
	 * The node joints are written into the shape both before and after the superclass finishes the
	 * member.
	 */
	protected void finishMember()
	{
		refreshJoints();
		super.finishMember();
		refreshJoints();
	}
	
	
  /**
   * The warning is owned by the enclosing JFrame, or by null when the canvas sits in another kind
   * of window; the exception itself is not shown.
   */
  protected void showFinishErrorMessage(Exception e)
	{
		Window window = SwingUtilities.getWindowAncestor(vcp);
		JFrame host = null;
		if(window instanceof JFrame)
			host = (JFrame)window;
		MessageDialog.showWarningDialog(host, Strings.Get("polygonTool.warning"),
			                              "twist.polygonTool.error");
	}
	
	Point2D prevPoint = new Point2D.Float();
	Point2D nextPoint = new Point2D.Float();
	private void addSmoothJoint(int node)
	{
		int c = addShape.getPointCount(0);
		boolean[] smooth = new boolean[c];
		for(int i=0; i<c-1; i++)
			smooth[i] = smoothJoints[i];
		if(node>=0)
			smooth[c-1] = true;
		smoothJoints = smooth;
	}
	
	
	boolean[] smoothJoints = null;
	/**
	 * Each element is an Object[] of {Point2D, Joint or null}, indexed like the points of path 0.
	 */
	Vector nodes = new Vector();
	/**
	 * Grown screen bounds used by refreshJoints to erase where the shape was drawn before.
	 */
	private transient Rectangle oldRepaintRect;
	
	/**
	 * Brings the list in line with the shape, then appends p with no joint.
	 */
	private void newNode(Point2D p)
	{
		refreshNodes();
		nodes.add(new Object[]{p, null});
	}
	
	/**
	 * Rebuilds only when the counts differ, so joints set by dragging survive while the counts
	 * match; a rebuild reads untransformed points and the shape's current joints.
	 */
	private void refreshNodes()
	{
		int c = addShape.getPointCount(0);
		if(nodes.size() == c) return;
		
		nodes.clear();
		for(int i=0; i<c; i++) {
			Point2D p = addShape.getUntransformedPoint(i, 0, null);
			Joint j = addShape.getJoint(i, 0);
			nodes.add(new Object[]{p,j});
		}
	}
	
	
	/**
	 * Only nodes that hold a Joint are copied, so points without one keep whatever joint the shape
	 * has.
	 */
	private void refreshJoints()
	{
		for(int i=0; i<nodes.size(); i++) {
			Object[] n = (Object[])nodes.get(i);
			
			if(n[1] instanceof Joint) {
				addShape.setJoint(i,0, (Joint)n[1]);
			}
		}
		
		// Repaints the union of the previous and current bounds, each grown by 20 pixels, then
		// keeps only the current bounds for next time.
		Rectangle newRect = getVisualCanvasPanel().getBounds(addShape, true);
		newRect.grow(20, 20);
		if(oldRepaintRect == null) {
			oldRepaintRect = newRect;
		}
		else {
			oldRepaintRect = oldRepaintRect.union(newRect);
		}
		getVisualCanvasPanel().getRepaintable().repaint(oldRepaintRect);
		oldRepaintRect = newRect;
	}
	
	
	private void _refreshJoints()
	{
		int c = addShape.getPointCount(0);
		if(smoothJoints == null || smoothJoints.length != c)
			addSmoothJoint(-1);
		if(smoothJoints == null)
			return;
			
		for(int i=0; i<smoothJoints.length; i++) {
			if(smoothJoints[i]) {
				setSpline(i);
			}
		}
	}
	
	
	private void setSpline(int node)
	{
		try {
			int c = addShape.getPointCount(0);
			if(node == 0) {
				prevPoint = addShape.getUntransformedPoint(node, 0, prevPoint);
				nextPoint = addShape.getUntransformedPoint(node, 0, nextPoint);
			}
			else if(node == 1) {
				prevPoint = addShape.getUntransformedPoint(node-1, 0, prevPoint);
				nextPoint = addShape.getUntransformedPoint(node, 0, nextPoint);
			}
			else {
				prevPoint = addShape.getUntransformedPoint(node-1, 0, prevPoint);
				if(node == c-1)
					nextPoint = addShape.getUntransformedPoint(node, 0, nextPoint);
				else
					nextPoint = addShape.getUntransformedPoint(node+1, 0, nextPoint);
			}
						
			float dx = (float)(nextPoint.getX()-prevPoint.getX());
			float dy = (float)(nextPoint.getY()-prevPoint.getY());
			float distance = (float)(0.8284270763397217*Math.sqrt(dx*dx + dy*dy));
			float theta = (float)Math.atan2(dy, dx);
			dx = (float)(distance*Math.cos(theta));
			dy = (float)(distance*Math.sin(theta));
			
			addShape.setJoint(node, 0, new Joint(dx,dy, Joint.SYMMETRIC));
		}
		catch(Exception e) {
			ErrorManager.println(e);
		}
	}
	
	
	//============================================================================
	//  
	//  The Prefs
	//
	//============================================================================
  protected boolean selectShapeAfterCompletion()
  {
  	// Roaming preference read on each call; true unless the user has set it otherwise.
  	return PreferenceManager.roaming.getBoolean("changeToolsAfterPolygonCompletion", true);
  }
}
