package com.t4l.visual.controls;

import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Transform;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;

/*
 * Provides handles for moving a rectangular shape and applying mirroring, rotation, and scaling transformations.
 * Subclasses are responsible for drawing and locating the individual handles.
 */
public abstract class VisualTransformHandles {
	protected static Point2D midpoint(Point2D p1, Point2D p2)
	{
		return new Point2D.Double((p1.getX()+p2.getX())/2,(p1.getY()+p2.getY())/2);
	}
	public static class TransformChangedEvent extends ChangeEvent {
		private static final long serialVersionUID = 1L;

		public TransformChangedEvent(Object source) {
			super(source);
		}

	}

	public static class SelectionChangedEvent extends ChangeEvent {
		private static final long serialVersionUID = 1L;

		public SelectionChangedEvent(Object source) {
			super(source);
		}

	}

	public static boolean SHOW_UNCLIPPED_SPACE = true;
	public static boolean CONSTRAIN_HANDLES = false;

	// what control handles do we use?
	public static final int HANDLES_CORNER = 0x01; // Reshape corner handles
	public static final int HANDLES_EDGE = 0x02; // Reshape edge handles
	public static final int HANDLES_ROTATION = 0x04;

	// handle indexes for quick access
	public static final int HANDLE_NORTHWEST = 0;
	public static final int HANDLE_NORTH = 1;
	public static final int HANDLE_NORTHEAST = 2;
	public static final int HANDLE_WEST = 3;
	public static final int HANDLE_EAST = 4;
	public static final int HANDLE_SOUTHWEST = 5;
	public static final int HANDLE_SOUTH = 6;
	public static final int HANDLE_SOUTHEAST = 7;
	public static final int HANDLE_ROTATION = 8;

	// current states of the handles
	/** A handle that is not drawn. * */
	public static final int STATE_NONE = 0;

	/** A handle that is drawn with the "active" intensity. * */
	public static final int STATE_INDICATED = 1;

	/** A handle currently being pressed on. * */
	public static final int STATE_SELECTED = 2;

	int currentHandle = -1;
	int currentState = STATE_NONE;

	protected VisualCanvasPanel vcp;

	/**
	 * Builds a new set of transform handles.
	 *
	 * @param vcp
	 *            the canvas panel the handles are installed in
	 * @param handlesUsed
	 *            a combination of the HANDLES_ flags
	 */
	public VisualTransformHandles(VisualCanvasPanel vcp, int handlesUsed) {
		setHandlesUsed(handlesUsed);
		this.vcp = vcp;
		// Any change of the canvas property clears the indicated handle, so a hover highlight does
		// not stay on after the canvas changes.
		this.vcp.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent e) {			
				if (e.getPropertyName().equals("VisualCanvas Property")) {
					// hide any indicated handles
					setHandle(-1,STATE_NONE);
				}
			}
		});
	}

	/**
	 * Specifies which kinds of handles are used.
	 *
	 * @param handlesUsed
	 *            a combination of the HANDLES_ flags
	 */
	protected abstract void setHandlesUsed(int handlesUsed);

	Rectangle2D originalAbstractRect;
	Transform transform;

	Vector<TransformHandleListener> changeListeners = new Vector<TransformHandleListener>();

	public static interface TransformHandleListener {
		public void selectionChanged(SelectionChangedEvent e);

		public void transformChanged(TransformChangedEvent e);
	}

	public void addChangeListener(TransformHandleListener l) {
		// Duplicates are ignored so a listener added twice is still notified once per event.
		if (changeListeners.contains(l)) { return; }
		changeListeners.add(l);
	}

	public void removeChangeListener(TransformHandleListener l) {
		changeListeners.remove(l);
	}

	/**
	 * Listeners run in registration order; an exception from one is printed and does not stop the
	 * rest from being notified.
	 */
	protected void fireChangeListeners(ChangeEvent e) {
		for (int a = 0; a < changeListeners.size(); a++) {
			TransformHandleListener l = changeListeners.get(a);
			try {
				if (e instanceof SelectionChangedEvent) {
					l.selectionChanged((SelectionChangedEvent) e);
				} else if (e instanceof TransformChangedEvent) {
					l.transformChanged((TransformChangedEvent) e);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Given a screen point, return the index of the corresponding handle or return -1 if the point is not on any
	 * handle.
	 *
	 * @param p
	 *            Screen point
	 * @param useUnclipped
	 *            whether the unclipped space is considered
	 * @return handle index or -1
	 */
	protected abstract int getHandleIndex(Point2D p, boolean useUnclipped);

	/**
	 * Handles mouse events that occur over the handles.
	 *
	 * @param e
	 *            MouseEvent
	 * @param screenTransform
	 *            the screen transform
	 * @param inv
	 *            the abstract transform
	 * @return was this mouse event consumed by the handles
	 */
	public boolean processMouseEvent(MouseEvent e, AffineTransform screenTransform, AffineTransform inv) {
		// Moving over a handle is consumed so the canvas does not also react to it; moving
		// elsewhere clears the indication but is passed on.
		if (e.getID() == MouseEvent.MOUSE_MOVED) {
			int h = getHandleIndex(e.getPoint(), false);
			if (h != -1) {
				setHandle(h,STATE_INDICATED); // indicate that the handle
				return true;
			} else {
				setHandle(-1,STATE_NONE); // indicate that no handle
			}
		} else if (e.getID() == MouseEvent.MOUSE_PRESSED) {
			// checks to see if the click pressed on the handle
			int h = getHandleIndex(e.getPoint(), false);
			if (h >= 0) {
				// Pressed on a handle
				setHandle(h, STATE_SELECTED); // indicate that the handle
				return true;
			}
		} else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
			// handle is released
			setHandle(-1,STATE_NONE);
		} else if (e.getID() == MouseEvent.MOUSE_DRAGGED) {
			// The handle's original screen position is recomputed from the original rectangle on
			// every drag, then taken back to abstract space and run through the current transform
			// to find where it sits now.
			if (currentHandle != -1) {
				Rectangle2D originalRect = vcp.transformToScreen(originalAbstractRect);
				if (currentHandle == HANDLE_NORTHWEST) {
					originalLocation.setLocation(originalRect.getX(), originalRect.getY());
				} else if (currentHandle == HANDLE_NORTH) {
					originalLocation.setLocation(originalRect.getCenterX(), originalRect.getY());
				} else if (currentHandle == HANDLE_NORTHEAST) {
					originalLocation.setLocation(originalRect.getMaxX(), originalRect.getY());
				} else if (currentHandle == HANDLE_SOUTHWEST) {
					originalLocation.setLocation(originalRect.getX(), originalRect.getMaxY());
				} else if (currentHandle == HANDLE_SOUTH) {
					originalLocation.setLocation(originalRect.getCenterX(), originalRect.getMaxY());
				} else if (currentHandle == HANDLE_SOUTHEAST) {
					originalLocation.setLocation(originalRect.getMaxX(), originalRect.getMaxY());
				} else if (currentHandle == HANDLE_EAST) {
					originalLocation.setLocation(originalRect.getMaxX(), originalRect.getCenterY());
				} else if (currentHandle == HANDLE_WEST) {
					originalLocation.setLocation(originalRect.getX(), originalRect.getCenterY());
				} else if (currentHandle == HANDLE_ROTATION) {
					// The rotation handle is anchored at the top center of the rectangle, the same
					// point as the north handle.
					originalLocation.setLocation(originalRect.getCenterX(), originalRect.getY());
				}
				originalLocation = vcp.transformToAbstract(originalLocation); // make location work with object space transforms
				transform.transform(originalLocation, currentLocation);
				// gets the e mouse location in case of dragging
				newLocation.setLocation(e.getX(), e.getY());
				newLocation = vcp.transformToAbstract(newLocation); // make location work with object space transforms
				mouseDragged(currentHandle, e.getModifiers(), originalLocation, currentLocation, newLocation);
				return true;
			}
		} else if (e.getID() == MouseEvent.MOUSE_EXITED) {
			if (currentHandle != -1) {
				// While a handle is pressed, leaving the component is consumed so the drag is not
				// cancelled by the exit.
				if (currentState == STATE_SELECTED) { return true; }
			}
		}
		return false;
	}

	private Point2D originalLocation = new Point2D.Double();
	private final Point2D currentLocation = new Point2D.Double();
	private Point2D newLocation = new Point2D.Double();

	/**
	 * Retrieves the currently selected handle. Returns -1 if no handle is currently selected.
	 *
	 * @return Selected handle index
	 */
	public int getCurrentHandle() {
		return currentHandle;
	}

	public int getCurrentState() {
		return currentState;
	}

	public boolean isAntialiased() {
		return true;
	}

	/**
	 * A top handle counts as flipped only once the point passes the bottom edge, and a bottom
	 * handle only once it passes the top edge; east and west handles are never flipped vertically.
	 */
	public static boolean isFlippedVertical(Rectangle2D initialRect, Point2D abstractPoint, int handle) {
		if (handle == HANDLE_NORTHEAST || handle == HANDLE_NORTH || handle == HANDLE_NORTHWEST) {
			if (abstractPoint.getY() > initialRect.getY() + initialRect.getHeight()) {
				return true;
			}
		} else if (handle == HANDLE_SOUTHWEST || handle == HANDLE_SOUTH || handle == HANDLE_SOUTHEAST) {
			if (abstractPoint.getY() < initialRect.getY()) {
				return true;
			}
		}
		return false;
	}

	public static boolean isFlippedHorizontal(Rectangle2D initialRect, Point2D abstractPoint, int handle) {
		if (handle == HANDLE_NORTHWEST || handle == HANDLE_WEST || handle == HANDLE_SOUTHWEST) {
			if (abstractPoint.getX() > initialRect.getX() + initialRect.getWidth()) {
				return true;
			}
		} else if (handle == HANDLE_NORTHEAST || handle == HANDLE_EAST || handle == HANDLE_SOUTHEAST) {
			if (abstractPoint.getX() < initialRect.getX()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Computes the rectangle transformed by scaling one of the corners/edges to the given point. Works with any
	 * rectangle, specified in abstract coordinates.
	 *
	 * @param initialRect
	 *            rectangle to manipulate
	 * @param abstractPoint
	 *            location to place handle
	 * @param handle
	 *            which handle is being dragged?
	 * @param constrainAspectRatio
	 *            whether the aspect ratio is kept
	 * @param constrainSpace
	 *            the space the result is clipped to, or null
	 * @param vcp
	 *            the canvas panel
	 * @return resulting rectangle in abstract coordinates
	 */
	public static Rectangle2D scaleRectangle(Rectangle2D initialRect, Point2D abstractPoint, int handle,
			boolean constrainAspectRatio, Rectangle2D constrainSpace, VisualCanvasPanel vcp) {
		// The drag point is modified in place, so the caller's point ends up snapped onto the
		// allowed direction of this handle.
		projectPointToTransformDirection(abstractPoint, initialRect, handle, constrainAspectRatio, vcp);
		// these are the new positions of the various edges
		double x = abstractPoint.getX();
		double y = abstractPoint.getY();
		// these are the current positions of the picture edges
		double pictureL = initialRect.getX();
		double pictureR = initialRect.getMaxX();
		double pictureT = initialRect.getY();
		double pictureB = initialRect.getMaxY();
		Point2D atThisPoint; // point is usually kept at this location after an
		// operation
		Point2D newTopLeftBound;
		Point2D newBottomRightBound;
		atThisPoint = new Point2D.Double(pictureL, pictureT);
		newTopLeftBound = new Point2D.Double(pictureL, pictureT);
		newBottomRightBound = new Point2D.Double(pictureR, pictureB);
		double xScale,yScale,xFudge,yFudge;
		switch (handle) {
		case HANDLE_NORTHWEST: // NorthWest
			atThisPoint = new Point2D.Double(pictureR, pictureB);
			newTopLeftBound = new Point2D.Double(x, y);
			newBottomRightBound = new Point2D.Double(pictureR, pictureB);
			break;
		case HANDLE_NORTH: // North
			// expand north/south
			if (constrainAspectRatio)
				yScale = (pictureB - y) / initialRect.getHeight();
			else
				yScale = 1.0;
			// A drag exactly onto the opposite edge would make the scale 0; a small value keeps
			// the fudge computation and later division finite.
			if (yScale == 0) {
				yScale = .01;
			}
			// Half of the width change is added on each side so the rectangle grows around its
			// vertical center line; with width 100 and yScale 1.2 each side moves out by 10.
			xFudge = ((initialRect.getWidth()*yScale) - initialRect.getWidth())/2.0;
			atThisPoint = new Point2D.Double((pictureL + pictureR) / 2.0, pictureB);
			newTopLeftBound = new Point2D.Double(pictureL-xFudge, y);
			newBottomRightBound = new Point2D.Double(pictureR+xFudge, pictureB);
			break;
		case HANDLE_NORTHEAST: // NorthEast
			atThisPoint = new Point2D.Double(pictureL, pictureB);
			newTopLeftBound = new Point2D.Double(pictureL, y);
			newBottomRightBound = new Point2D.Double(x, pictureB);
			break;
		case HANDLE_WEST: // West
			// expand east/west
			atThisPoint = new Point2D.Double(pictureR, (pictureT + pictureB) / 2.0);
			if (constrainAspectRatio)
				xScale = (x - pictureR) / initialRect.getWidth();
			else
				xScale = 1;
			if (xScale == 0) {
				xScale = .01;
			}
			yFudge = ((initialRect.getHeight()*xScale) - initialRect.getHeight())/2.0;
			newTopLeftBound = new Point2D.Double(x, pictureT-yFudge);
			newBottomRightBound = new Point2D.Double(pictureR, pictureB+yFudge);
			break;
		case HANDLE_EAST: // East
			// expand east/west
			atThisPoint = new Point2D.Double(pictureL, (pictureT + pictureB) / 2.0);
			if (constrainAspectRatio)
				xScale = (x - pictureL) / initialRect.getWidth();
			else
				xScale = 1.0;
			if (xScale == 0) {
				xScale = .01;
			}
			yFudge = ((initialRect.getHeight()*xScale) - initialRect.getHeight())/2.0;
			newTopLeftBound = new Point2D.Double(pictureL, pictureT-yFudge);
			newBottomRightBound = new Point2D.Double(x, pictureB+yFudge);
			break;
		case HANDLE_SOUTHWEST: // SouthWest
			atThisPoint = new Point2D.Double(pictureR, pictureT);
			newTopLeftBound = new Point2D.Double(x, pictureT);
			newBottomRightBound = new Point2D.Double(pictureR, y);
			break;
		case HANDLE_SOUTH: // South
			// expand north/south
			atThisPoint = new Point2D.Double((pictureL + pictureR) / 2.0, pictureT);
			if (constrainAspectRatio)
				yScale = (pictureT - y) / initialRect.getHeight();
			else
				yScale = 1;
			if (yScale == 0) {
				yScale = .01;
			}
			xFudge = ((initialRect.getWidth()*yScale) - initialRect.getWidth())/2.0;
			newTopLeftBound = new Point2D.Double(pictureL-xFudge, pictureT);
			newBottomRightBound = new Point2D.Double(pictureR+xFudge, y);
			break;
		case HANDLE_SOUTHEAST: // SouthEast
			atThisPoint = new Point2D.Double(pictureL, pictureT);
			newTopLeftBound = new Point2D.Double(pictureL, pictureT);
			newBottomRightBound = new Point2D.Double(x, y);
			break;
		default:
			// Handle index 8 (rotation) and any unknown index end here; only the eight resize
			// handles can be scaled.
			throw new RuntimeException("Unknown handle selected");
		}

		// The new rectangle is built from a zero-size frame at the top-left bound plus the
		// bottom-right bound, so a drag past the anchor (a flip) still yields positive width and
		// height; for example top-left (10,10) and bottom-right (4,30) gives x 4, y 10, width 6,
		// height 20.
		Rectangle2D newRect = new Rectangle2D.Float((float) newTopLeftBound.getX(), (float) newTopLeftBound.getY(), 0,
				0);
		newRect.add(newBottomRightBound);
		
		Rectangle2D constrainedRect = newRect;
		if (constrainSpace != null)
		{
			Rectangle2D t = new Rectangle2D.Float();
			// The intersection is written into a new rectangle so that newRect keeps the unclipped
			// shape for the aspect-ratio step below.
			Rectangle2D.intersect(constrainSpace, newRect, t);
			constrainedRect = t;
		}
		
		if (constrainAspectRatio) {
			// Only the aspect-ratio branch patches zero sizes; without it newScaleX or newScaleY
			// below would be 0 and the division would give an infinite rescale factor.
			if (newRect.getWidth() == 0 || newRect.getHeight() == 0)
			{
				// if the new rect has a 0 width or 0 height
				// then we can't map anything to it
				// so pretend it has some tiny width and height
				newRect.setFrame(newRect.getX(),newRect.getY(),Math.max(newRect.getWidth(), .1),Math.max(newRect.getHeight(), .1));
			}
			
			// projHeight holds the north/south extent, projWidth the east/west extent
			double projHeight = constrainedRect.getHeight();
			double projWidth = constrainedRect.getWidth();
			// A north or south drag only moves the vertical edge, so the usable horizontal extent
			// is twice the distance from the anchor's x to the nearer clipped side, keeping the
			// result centered on the anchor.
			if (handle == HANDLE_NORTH || handle == HANDLE_SOUTH) {
				double leftD = Math.abs(atThisPoint.getX() - constrainedRect.getX());
				double rightD = Math.abs(atThisPoint.getX() - constrainedRect.getMaxX());
				projWidth = 2 * Math.min(leftD, rightD);
			}
			if (handle == HANDLE_EAST || handle == HANDLE_WEST) {
				double topD = Math.abs(atThisPoint.getY() - constrainedRect.getY());
				double bottomD = Math.abs(atThisPoint.getY() - constrainedRect.getMaxY());
				projHeight = 2 * Math.min(topD, bottomD);
			}
			projHeight = Math.max(projHeight, .1);
			projWidth = Math.max(projWidth, .1);

			double initialHeight = initialRect.getHeight();
			double initialWidth = initialRect.getWidth();
			double yRatio = projHeight / initialHeight;
			double xRatio = projWidth / initialWidth;
			// The smaller ratio wins so the rescaled rectangle fits the clipped extent on both
			// axes; for example a 100x50 initial rect with extents 80 and 60 gives ratios 0.8 and
			// 1.2, so scale is 0.8.
			double scale = Math.min(xRatio, yRatio);

			// resize new rect around the anchor point so both axes use the same scale
			double newScaleX = newRect.getWidth() / initialRect.getWidth();
			// Dividing by the scale already applied turns the target scale into a correction
			// factor; a new width of 120 on an initial width of 100 with scale 0.8 gives a factor
			// of about 0.667, bringing the width back to 80.
			double scaleXFactor = scale / newScaleX;
			double newScaleY = newRect.getHeight() / initialRect.getHeight();
			double scaleYFactor = scale / newScaleY;
			AffineTransform rescaler = AffineTransformUtils.createScaleFromPoint(atThisPoint, scaleXFactor,
					scaleYFactor);
			newRect = AffineTransformUtils.transform(rescaler, newRect);

			// clip to the constraint space
			if (constrainSpace != null)
			{
				Rectangle2D t = new Rectangle2D.Float();
				Rectangle2D.intersect(constrainSpace, newRect, t);
				newRect = t;
			}
		} else {
			newRect = constrainedRect;
		}
		return newRect;
	}

	private static void projectPointToTransformDirection(Point2D pDest, Rectangle2D original, int handle,
			boolean proportional, VisualCanvasPanel vcp) {
		switch (handle) {
		case HANDLE_NORTHWEST: // rightBottom anchor
			if (proportional) {
				Point2D pSrc = new Point2D.Double(original.getMaxX(), original.getMaxY());
				// The angle points from the anchor corner toward the dragged corner along the
				// diagonal, so snapping keeps the dragged point on the line that preserves the
				// aspect ratio.
				double angle = Math.atan2(-original.getHeight(), -original.getWidth());
				MiscAWT.snapPointToDirection(pSrc, pDest, angle);
				if (CONSTRAIN_HANDLES) {
					double axisDistance = Math.sqrt(original.getWidth() * original.getWidth() + original.getHeight()
							* original.getHeight());
					Point2D trialDest = new Point2D.Double(pDest.getX(), pDest.getY());
					// The constrained trial point only decides the scale; the larger of the two
					// axis scales is then applied along the diagonal so the point stays on it.
					VisualTransformControls.constrainMouseDrag(handle, trialDest, vcp);
					double distanceX = (pSrc.getX() - trialDest.getX());
					double distanceY = (pSrc.getY() - trialDest.getY());
					double scaleX = distanceX / original.getWidth();
					double scaleY = distanceY / original.getHeight();
					double scale = Math.max(scaleX, scaleY);
					pDest.setLocation(pSrc.getX() + Math.cos(angle) * axisDistance * scale, pSrc.getY()
								+ Math.sin(angle) * axisDistance * scale);
				}
			}
			break;
		case HANDLE_SOUTHEAST: // starting point is top left
			if (proportional) {
				Point2D pSrc = new Point2D.Double(original.getX(), original.getY());
				double angle = Math.atan2(original.getHeight(), original.getWidth());
				MiscAWT.snapPointToDirection(pSrc, pDest, angle);
				if (CONSTRAIN_HANDLES) {
					double axisDistance = Math.sqrt(original.getWidth() * original.getWidth() + original.getHeight()
							* original.getHeight());
					Point2D trialDest = new Point2D.Double(pDest.getX(), pDest.getY());
					VisualTransformControls.constrainMouseDrag(handle, trialDest, vcp);
					double distanceX = (trialDest.getX() - pSrc.getX());
					double distanceY = (trialDest.getY() - pSrc.getY());
					double scaleX = distanceX / original.getWidth();
					double scaleY = distanceY / original.getHeight();
					double scale = Math.max(scaleX, scaleY);
					pDest.setLocation(pSrc.getX() + Math.cos(angle) * axisDistance * scale, pSrc.getY()
								+ Math.sin(angle) * axisDistance * scale);
				}
			}
			break;
		case HANDLE_NORTHEAST: // starting point is bottom left
			if (proportional) {
				Point2D pSrc = new Point2D.Double(original.getX(), original.getMaxY());
				double angle = Math.atan2(-original.getHeight(), original.getWidth());
				MiscAWT.snapPointToDirection(pSrc, pDest, angle);
				if (CONSTRAIN_HANDLES) {
					double axisDistance = Math.sqrt(original.getWidth() * original.getWidth() + original.getHeight()
							* original.getHeight());
					Point2D trialDest = new Point2D.Double(pDest.getX(), pDest.getY());
					VisualTransformControls.constrainMouseDrag(handle, trialDest, vcp);
					double distanceX = (trialDest.getX() - pSrc.getX());
					double distanceY = (pSrc.getY() - trialDest.getY());
					double scaleX = distanceX / original.getWidth();
					double scaleY = distanceY / original.getHeight();
					double scale = Math.max(scaleX, scaleY);
					pDest.setLocation(pSrc.getX() + Math.cos(angle) * axisDistance * scale, pSrc.getY()
								+ Math.sin(angle) * axisDistance * scale);
				}
			}
			break;
		case HANDLE_SOUTHWEST: // starting point is top right
			if (proportional) {
				Point2D pSrc = new Point2D.Double(original.getMaxX(), original.getY());
				double angle = Math.atan2(original.getHeight(), -original.getWidth());
				MiscAWT.snapPointToDirection(pSrc, pDest, angle);
				if (CONSTRAIN_HANDLES) {
					double axisDistance = Math.sqrt(original.getWidth() * original.getWidth() + original.getHeight()
							* original.getHeight());
					Point2D trialDest = new Point2D.Double(pDest.getX(), pDest.getY());
					VisualTransformControls.constrainMouseDrag(handle, trialDest, vcp);
					double distanceX = (pSrc.getX() - trialDest.getX());
					double distanceY = (trialDest.getY() - pSrc.getY());
					double scaleX = distanceX / original.getWidth();
					double scaleY = distanceY / original.getHeight();
					double scale = Math.max(scaleX, scaleY);
					pDest.setLocation(pSrc.getX() + Math.cos(angle) * axisDistance * scale, pSrc.getY()
								+ Math.sin(angle) * axisDistance * scale);
				}
			}
			break;
		case HANDLE_WEST:
		case HANDLE_EAST:
			// Snapping with angle 0 from the center-left point keeps only the horizontal motion of
			// an east or west drag.
			MiscAWT.snapPointToDirection(new Point2D.Double(original.getX(), original.getCenterY()), pDest, 0);
			if (CONSTRAIN_HANDLES) {
				VisualTransformControls.constrainMouseDrag(handle, pDest, vcp);
			}
			break;
		case HANDLE_NORTH:
		case HANDLE_SOUTH:
			// An angle of pi/2 limits a north or south drag to vertical motion through the center
			// x.
			MiscAWT.snapPointToDirection(new Point2D.Double(original.getCenterX(), original.getY()), pDest,
					Math.PI / 2);
			if (CONSTRAIN_HANDLES) {
				VisualTransformControls.constrainMouseDrag(handle, pDest, vcp);
			}
			break;
		}
	}

	/**
	 * Notification of a handle being dragged, in abstract coordinates.
	 *
	 * @param handle
	 *            which handle was dragged?
	 * @param mouseModifiers
	 *            modifiers passed from the MouseEvent
	 * @param oPt
	 *            original position of the handle, untransformed
	 * @param sPt
	 *            the handle position under the current transform
	 * @param tPt
	 *            the mouse location
	 */
	protected abstract void mouseDragged(int handle, int mouseModifiers, Point2D oPt, Point2D sPt, Point2D tPt);

	/**
	 * Repaints a certain handle.
	 *
	 * @param h
	 *            Handle index
	 *
	 */
	protected abstract void repaintHandle(int h);

	protected void setHandle(int newCurrentHandle, int newState)
	{
		// Unchanged handle and state return early, so repeated mouse-moves over the same handle
		// cause no repaint or selection event.
		if (newCurrentHandle == currentHandle && newState == currentState)
		{
			// no change occurred
			return;
		}
		// The old handle is repainted before the state changes so its previous appearance is
		// cleared.
		if (currentHandle != -1) {
			repaintHandle(currentHandle);
		}
		currentState = newState;
		currentHandle = newCurrentHandle;
		if (currentHandle != -1) {
			repaintHandle(currentHandle);
		}
		repaint();
		fireChangeListeners(new SelectionChangedEvent(this));
	}

	protected static void repaint(JComponent jc, Rectangle r, int radius) {
		// The area is grown by radius on every side so handles drawn partly outside the bounds are
		// also repainted.
		jc.repaint(r.x - radius, r.y - radius, r.width + 2 * radius, r.height + 2 * radius);
	}

	/**
	 * Draws the control handles.
	 *
	 * @param g2
	 *            Graphics 2D context
	 * @param screenTransform
	 *            the screen transform
	 * @param inv
	 *            the abstract transform
	 */
	protected abstract void paint(Graphics2D g2, AffineTransform screenTransform, AffineTransform inv);

	public Transform getTransform() {
		return (Transform) transform.clone();
	}


	/*
	 * given a mouse event, return the desired cursor to display
	 * @param e the mouse event
	 * @return the desired cursor
	 */
	public abstract Cursor getCursor(MouseEvent e);

	/**
	 * Specify the transform. This triggers events to change listeners.
	 * 
	 * @param t
	 *            the transform to set
	 * @return false if the transform was unchanged
	 */
	public boolean setTransform(Transform t) {
		// The transform must be non-null; an equal transform returns false without firing an
		// event.
		if (t.equals(transform)) { return false; }
		// Repainting before and after the change clears the old handle area and draws the new one.
		repaint();
		// A clone is stored so later changes to the caller's transform do not alter these handles.
		transform = (Transform) t.clone();
		updateHandles();
		repaint();
		fireChangeListeners(new TransformChangedEvent(this));
		return true;
	}

	public void repaint() {
		Rectangle r = getBounds();
		// Bounds may be null, for example before a rectangle is set, in which case nothing is
		// repainted.
		if (r != null)
			repaint(vcp, getBounds(), 6);
	}
	protected abstract Rectangle getBounds();

	/**
	 * Sets a new original rectangle and resets the transform.
	 *
	 * @param originalAbstractRect
	 *            the new original rectangle, or null
	 */
	public void reset(Rectangle2D originalAbstractRect) {
		// Both paths reset the transform to a new Transform and fire the usual events.
		if (originalAbstractRect == null) {
			this.originalAbstractRect = null;
			setTransform(new Transform());
			return;
		}
		this.originalAbstractRect = (Rectangle2D) originalAbstractRect.clone();
		setTransform(new Transform());
	}

	/**
	 * Retrieves the original rectangle specified in the most recent reset.
	 */
	public Rectangle2D getOriginalRectangle() {
		if (originalAbstractRect == null) { return null; }
		return (Rectangle2D) originalAbstractRect.clone();
	}

	// returns the corners of the original rectangle after it has been transformed with the latest transform
	protected Point2D[] getAbstractCorners() {
		Point2D upperLeft = new Point2D.Double(originalAbstractRect.getX(), originalAbstractRect.getY());
		Point2D upperRight = new Point2D.Double(originalAbstractRect.getX() + originalAbstractRect.getWidth(),
				originalAbstractRect.getY());
		Point2D lowerRight = new Point2D.Double(originalAbstractRect.getX() + originalAbstractRect.getWidth(),
				originalAbstractRect.getY() + originalAbstractRect.getHeight());
		Point2D lowerLeft = new Point2D.Double(originalAbstractRect.getX(), originalAbstractRect.getY()
				+ originalAbstractRect.getHeight());

		transform.transform(upperLeft, upperLeft);
		transform.transform(upperRight, upperRight);
		transform.transform(lowerRight, lowerRight);
		transform.transform(lowerLeft, lowerLeft);

		return new Point2D[] { upperLeft, upperRight, lowerLeft, lowerRight };
	}

	protected abstract void updateHandles();
}
