package com.t4l.visual.swing.listeners;

import com.t4l.Tech4Learning;
import com.t4l.action.Action;
import com.t4l.action.ActionHook;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.AddAction;
import com.t4l.action.LockedException;
import com.t4l.awt.EmptyShapeException;
import com.t4l.awt.Guides;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.HasStroke;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.editor.FillableEditor;
import com.t4l.editor.HandleEditor;
import com.t4l.editor.StrokeEditor;
import com.t4l.error.ErrorManager;
import com.t4l.swing.ScrollablePreview;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.action.AddPointAction;
import com.t4l.visual.action.VectorizerModifyAction;
import com.t4l.visual.controls.VisualShapeControls;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * Gemeinsamer Vorgänger für VisualCanvasPanel Modus Listener.
 * 
 */

public abstract class AbstractModeListener implements VisualCanvasPanelModeListener, MouseListener, MouseMotionListener,
		KeyListener {
	public static final String EYEDROPPER_MODE_KEY = "key.eyedropper.mode";

	/**
	 * Cursor für Farben raussuchen
	 */
	public static final Cursor eyedropperCursor = Tech4Learning.createCursor("resources/eyedropper.gif", new Point(3,
			13), "Eyedropper");

	/**
	 * {@link VisualCanvasPanel For you convenience }
	 */
	VisualCanvasPanel vcp;

	/**
	 * Mode of workspace during these mouse/key events.
	 */
	ScrollablePreview.WorkspaceMode mode;

	/**
	 * Stellt das Verhalten von gedrückter Shift-Taste und Maus Ziehen dar.
	 */
	private boolean wasShiftDown = false;

	/**
	 * Erfolgt die Achsen-Beschränkung auf der x oder y Achse
	 */
	private int shiftAxis;

	/**
	 * Zähler für die horizontale Abweichung in Punkten
	 */
	private int shiftXctr = 0;

	/**
	 * Zähler für die vertikale Abweichung in Punkten
	 */
	private int shiftYctr = 0;

	/**
	 * Vorige Mausposition auf x Achse
	 */
	private int prevX;

	/**
	 * Vorige Mausposition auf y Achse
	 */
	private int prevY;

	/**
	 * Achsenbezug der Beschränkung
	 */
	private static final int SHIFT_AXIS_X = 0;

	/**
	 * Achsenbezug der Beschränkung
	 */
	private static final int SHIFT_AXIS_Y = 1;

	/**
	 * Constrained point to previous point (initially the origin).
	 */
	private final Point2D shiftPt;

	/**
	 * Workspace value to cache currently constrained point.
	 */
	private final Point2D cachePt;

	/**
	 * Speichert die Voreinstellung der Hintergrundverarbeitung für Wiederherstellung
	 */
	private boolean bgWasEnabled = false;

	/**
	 * "init" Konstruktor for the listener to respond to user events.
	 * 
	 * @param vcp
	 *            the panel whose events this listener handles
	 * @param mode
	 *            the workspace mode controlled by this listener
	 */

	public AbstractModeListener(VisualCanvasPanel vcp, ScrollablePreview.WorkspaceMode mode) {

		this.vcp = vcp;
		this.shiftPt = new Point2D.Double(0, 0);
		this.cachePt = new Point2D.Double(0, 0);
		this.mode = mode;
	}

	/**
	 * Return the {@link VisualCanvasPanel} for this mode.
	 * 
	 * @return visual canvas panel of this mode
	 */
	public VisualCanvasPanel getVisualCanvasPanel() {
		return vcp;
	}

	/**
	 * Get the <i>mode</i> controlled by this listener.
	 * 
	 * @return mode controlled by this
	 */
	public ScrollablePreview.WorkspaceMode getMode() {
		return mode;
	}

	/**
	 * If {@link #isCanvasConstraining} is true adjust the {@link MouseEvent} so thet VisualShape
	 * mouse interaction will create shape in canvas bounds. If point is not adjusted then simply
	 * return the original.
	 */
	private final MouseEvent adjustForConstraints(MouseEvent e) {
		// Without a panel or canvas there is nothing to clamp or snap against, so the event passes
		// through unchanged.
		if (this.vcp == null || this.vcp.getCanvas() == null) {
			return (e);
		}
		Point2D newMousePoint = null;
		VisualCanvas vc = this.vcp.getCanvas();

		// consult the canvas constraints to adjust mouse point to
		// contained bounds.

		if (this.isCanvasConstraining()) {
			Point2D mouseLoc = this.vcp.transformToAbstract(e.getPoint());
			boolean adjusted = false;

			// The abstract point is clamped to half a unit inside the canvas. Below 1 maps to 0.5,
			// and width or more maps to width - 0.5. If the canvas is 100 wide, x = 120 becomes
			// 99.5. Screen coordinates are truncated to int afterwards, so the returned point may
			// still land a fraction outside.
			if (mouseLoc.getX() < 1) {
				mouseLoc.setLocation(0.5, mouseLoc.getY());
				adjusted = true;
			}
			else if (mouseLoc.getX() >= vc.getWidth()) {
				mouseLoc.setLocation(vc.getWidth() - 0.5, mouseLoc.getY());
				adjusted = true;
			}
			if (mouseLoc.getY() < 1) {
				mouseLoc.setLocation(mouseLoc.getX(), 0.5);
				adjusted = true;
			}
			else if (mouseLoc.getY() >= vc.getHeight()) {
				mouseLoc.setLocation(mouseLoc.getX(), vc.getHeight() - 0.5);
				adjusted = true;
			}
			if (adjusted == true) {
				newMousePoint = this.vcp.transformToScreen(mouseLoc);
			}
		} // was world constrained.

		// Do actual canvas adjustment of mouse point to guides/grid
		// if both canvas constraining and guide snapping occur use the
		// constrain adjustment first.

		if (this.isConsultingGuides() && (newMousePoint == null)) {
			Guides guides = vc.getGuides();
			if (guides != null
					&& (guides.isGridSnapOn() || guides.isGuideSnapOn())) {
				Point2D mouseLoc = this.vcp.transformToAbstract(e.getPoint());

				// snap to nearest point
				// figure size cushion around the point for snap

				float precision = (float) (VisualShapeControls.pointWidth / vcp.getZoom());
				vc.getGuides().adjustPoint(mouseLoc, precision);
				newMousePoint = this.vcp.transformToScreen(mouseLoc);
			}
		}

		// use a new replacement point if consultations were done, make new
		// event object with consultation results.

		if (newMousePoint != null) {
			// A new event is built only when the point changed. Otherwise the caller receives the
			// same instance it passed in.
			e = new MouseEvent(e.getComponent(), e.getID(), e.getWhen(), e.getModifiers(), (int) newMousePoint.getX(),
					(int) newMousePoint.getY(), e.getClickCount(), e.isPopupTrigger(), e.getButton());
		}
		return (e);
	} // adjust for canvas constraints.

	/**
	 * Mouse drag interaction occurred.
	 */
	public final void mouseDragged(MouseEvent e) {
		// preprocess the MouseEvent to apply any constraints to
		// the mouse point, this routine will return a new different
		// mouse event if the point value is different from original.
		// if mouse point was not adjusted then original event object
		// is returned.

		e = this.adjustForConstraints(e);

		int x = e.getX();
		int y = e.getY();
		boolean shiftDown = e.isShiftDown();

		// --------------------------------------------------------------
		// do shift down consatraints by axis
		// --------------------------------------------------------------

		if (shiftDown) {

			// AXIS CONSTRAINS
			if (this.constrainMouseDragMode() == AXIS_CONSTRAINTS) {

				if (wasShiftDown) {

					// An axis is already locked. The other coordinate is pinned to its value from
					// the previous drag event, which keeps the drag on one line until shift is
					// released.
					if (shiftAxis == SHIFT_AXIS_Y) {
						x = prevX;
					}
					else if (shiftAxis == SHIFT_AXIS_X) {
						y = prevY;
					}
					e = new MouseEvent(e.getComponent(), e.getID(), e.getWhen(), e.getModifiers(), x, y,
							e.getClickCount(), e.isPopupTrigger(), e.getButton());

				}
				else {
					// Shift is held but no axis is locked yet, so travel is summed on each axis.
					// Once either total passes 10 pixels, the larger one becomes the locked axis,
					// and X wins a tie. With moves of (4,1), (5,2) and (3,1) the totals are 12 and
					// 4, so X is locked and y is held from then on.
					shiftXctr += Math.abs(x - prevX);
					shiftYctr += Math.abs(y - prevY);
					if (shiftXctr > 10 || shiftYctr > 10) {
						if (shiftXctr >= shiftYctr) {
							shiftAxis = SHIFT_AXIS_X;
						}
						else {
							shiftAxis = SHIFT_AXIS_Y;
						}
						wasShiftDown = true;
					}
				}

			}
			else if (this.constrainMouseDragMode() == LAST_POINT_CONSTRAINTS) {
				// The dragged point is snapped to a 45 degree multiple around shiftPt. shiftPt is
				// the screen point of the last mouse release and starts at the origin.
				cachePt.setLocation(e.getPoint());
				MiscAWT.snapPoint(shiftPt, cachePt, (Math.PI / 4)); // 45
																	// degrees
				x = (int) cachePt.getX();
				y = (int) cachePt.getY();

				e = new MouseEvent(e.getComponent(), e.getID(), e.getWhen(), e.getModifiers(), x, y, e.getClickCount(),
						e.isPopupTrigger(), e.getButton());

			}
		}
		else {
			// if not shift down then reset the shift measurements.
			shiftXctr = 0;
			shiftYctr = 0;
			wasShiftDown = shiftDown;
		}
		// The stored values are the ones after adjustment, so in axis mode a pinned coordinate
		// stays at the same value on every later event.
		prevX = x;
		prevY = y;

		doMouseDragged(e);
	}

	public final void mousePressed(MouseEvent e) {

		// Disable the background job processor during the interaction.
		// Any interaction will immediately change the page
		// so no need to do work on it.

		if (com.t4l.job.JobManager.background.isEnabled()) {
			// The enabled state is remembered so that mouseReleased turns background processing
			// back on only if it was on before the press. A press with no matching release leaves
			// it disabled.
			bgWasEnabled = true;
			com.t4l.job.JobManager.background.setEnabled(false);
		}
		else {
			bgWasEnabled = false;
		}

		doMousePressed(e);
	}

	public final void mouseMoved(MouseEvent e) {
		doMouseMoved(e);
	}

	public final void mouseClicked(MouseEvent e) {
		doMouseClicked(e);
	}

	public final void mouseEntered(MouseEvent e) {
		doMouseEntered(e);
	}

	public final void mouseExited(MouseEvent e) {
		doMouseExited(e);
	}

	public final void mouseReleased(MouseEvent e) {
		if (bgWasEnabled) {
			com.t4l.job.JobManager.background.setEnabled(true);
		}
		// This point becomes the anchor for the next 45 degree constrained drag.
		shiftPt.setLocation(e.getPoint());
		doMouseReleased(e);
	}

	public final void keyPressed(KeyEvent e) {
		doKeyPressed(e);
	}

	public final void keyReleased(KeyEvent e) {
		int key = e.getKeyCode();
		// Releasing shift clears the axis lock and the travel totals, so the next shift drag
		// chooses its axis again.
		if (key == KeyEvent.VK_SHIFT) {
			shiftXctr = 0;
			shiftYctr = 0;
			wasShiftDown = false;
		}
		doKeyReleased(e);
	}

	public final void keyTyped(KeyEvent e) {
		doKeyTyped(e);
	}

	// --------------------------------------
	// Shift contrain modes
	// --------------------------------------

	protected static int NO_CONSTRAINTS = 0;
	protected static int AXIS_CONSTRAINTS = 1;
	protected static int LAST_POINT_CONSTRAINTS = 2;

	/**
	 * remove any consultation to canvas constraints. If false then this modeListner will not
	 * consider the canvas boundary in determining and adjusting incomming point.
	 * 
	 * @return true to do the canvas consults
	 */
	protected boolean isCanvasConstraining() {
		// This assumes vcp is not null. mouseDragged calls it only after adjustForConstraints has
		// checked the panel and canvas.
		VisualCanvas vc = this.vcp.getCanvas();
		return vc != null && vc.isConstrainingChildren();
	}

	/**
	 * remove any consultation to snapping guides and snap point during input. Default is to always
	 * refer to guides.
	 * 
	 * @return true to do the guide consults
	 */
	protected boolean isConsultingGuides() {
		return (true);
	}

	/**
	 * Return the mode for handling contrain shift key usage.
	 */
	protected int constrainMouseDragMode() {
		return NO_CONSTRAINTS;
	}

	// --------------------------------------
	// Input Model - stubbs of the lower level methods
	// --------------------------------------

	protected void doMouseDragged(MouseEvent e) {
	}

	protected void doMousePressed(MouseEvent e) {
	}

	protected void doMouseMoved(MouseEvent e) {
	}

	protected void doMouseClicked(MouseEvent e) {
	}

	protected void doMouseEntered(MouseEvent e) {
	}

	protected void doMouseExited(MouseEvent e) {
	}

	protected void doMouseReleased(MouseEvent e) {
	}

	protected void doKeyPressed(KeyEvent e) {
	}

	protected void doKeyReleased(KeyEvent e) {
	}

	protected void doKeyTyped(KeyEvent e) {
	}

	// --------------------------------------

	/**
	 * ShapeAddingMode is an abstract class that centralizes the behavior of the 
	 * {@link ShapeModeAction} as it is interrupted.
	 * 
	 *<ul>
	 *<li>{@link ShapeAddingMode#doShapeMousePressed(MouseEvent)}
	 *<li>{@link ShapeAddingMode#doShapeMouseDragged(MouseEvent)}
	 *<li>{@link ShapeAddingMode#doShapeMouseMoved(MouseEvent)}
	 *<li>{@link ShapeAddingMode#doShapeMouseReleased(MouseEvent)}
	 *</ul>
	 */
	public abstract static class ShapeAddingMode extends AbstractModeListener {

		/**
		 * Add action for creating a new shape.
		 */
		AddAction addAction;

		ShapeModeAction shapeModeAction;

		public ShapeAddingMode(VisualCanvasPanel vcp, ScrollablePreview.WorkspaceMode mode) {
			super(vcp, mode);
			// Each instance registers itself in the panel's "shapeAddingList" client property, so
			// get() and the static refresh reach every adding mode on that panel. Nothing shown
			// ever removes an entry.
			vcp.addPropertyChangeListener(modeChangeListener);
			vcp.getActionManager().addActionListener(actionListener);
			Vector v = (Vector) vcp.getClientProperty("shapeAddingList");
			if (v == null) {
				v = new Vector();
				vcp.putClientProperty("shapeAddingList", v);
			}
			v.add(this);
		};

		public static ShapeAddingMode[] get(VisualCanvasPanel vcp) {
			if (vcp == null) {
				return new ShapeAddingMode[0];
			}
			Vector v = (Vector) vcp.getClientProperty("shapeAddingList");
			if (v == null) {
				return new ShapeAddingMode[0];
			}
			// A copy is returned, so callers may iterate it while the stored list changes.
			return (ShapeAddingMode[]) v.toArray(new ShapeAddingMode[v.size()]);
		}

		public static void refreshAttributesFromEditors(VisualCanvasPanel vcp) {
			ShapeAddingMode[] modes = ShapeAddingMode.get(vcp);
			for (int i = 0; i < modes.length; i++) {
				modes[i].refreshAttributesFromEditors();
			}
		}

		ActionManagerListener actionListener = new ActionManagerListener() {
			public void actionPerformed(ActionManagerEvent e) {
				if (addAction != null) {
					Action action = e.getSourceAction();
					// Point additions and vectorizer edits are allowed to run in the middle of a
					// shape. Any other action, or another ShapeModeAction, abandons the shape in
					// progress, and the shape's marker action is removed.
					if (action instanceof AddPointAction || action instanceof VectorizerModifyAction) {
						return;
					}
					boolean sma = action instanceof ShapeModeAction;
					if (sma || action != addAction) {
						reset();
						vcp.getActionManager().removeAction(shapeModeAction);
						vcp.getRepaintable().repaintAll();
					}
				}
			}
		};

		PropertyChangeListener modeChangeListener = new PropertyChangeListener() {
			// This listener tracks the last mode it saw itself. A shape is committed only when the
			// workspace leaves this listener's own mode while an add is pending.
			ScrollablePreview.WorkspaceMode oldMode = ScrollablePreview.DEFAULT_MODE;

			public void propertyChange(PropertyChangeEvent e) {
				if (e.getPropertyName().equals("mode")) {
					ScrollablePreview.WorkspaceMode newMode = vcp.getMode();
					if (oldMode != newMode) {
						if (oldMode == mode) {
							// workspace mode has been changed from this mode.
							if (addAction != null) {
								commitShape();
							}
						}
						oldMode = newMode;
					}
				}
			}
		};

		protected void prepShapeAddAction(VisualMember addShape, boolean addRepaintListener) {
			DocumentEditor docEditor = this.vcp.getDocumentEditor();
			addShape.addPropertyChangeListener(repaintListener);

			if (addShape instanceof VisualShape) {
				StrokeEditor.assignRecordedStroke((VisualShape) addShape, vcp);
				FillableEditor.assignRecordedPaint((VisualShape) addShape, vcp);
			}

			try {
				// The ShapeModeAction is performed first so it marks the start of the shape. The
				// hook below removes it when the AddAction runs, so it does not stay behind once
				// the add completes.
				this.shapeModeAction = new ShapeModeAction(docEditor.getActionManager().newActionContext());
				docEditor.getActionManager().perform(shapeModeAction);

				this.addAction = new AddAction(docEditor.getActionManager().newActionContext(), this.vcp.getCanvas(),
						addShape, false, 0) {
					// This always reports the cached panel image as dirty, so performing the add
					// forces a redraw.
					public boolean isVCPCacheDirty() {
						return (true);
					}
				};

				// When selection is not wanted afterwards, the selection after the add is set to
				// the selection from before it, so the add leaves the selection unchanged.
				if (this.selectShapeAfterCompletion() == false) {
					this.addAction.setSelectionAfterAction((this.addAction.getSelectionBeforeAction(this.vcp
							.getActionManager().getActionContext())));
				}

				this.addAction.addActionHook(new ActionHook() {
					public void run(Action.ActionContext context, Action action) {
						vcp.getActionManager().removeAction(shapeModeAction);
					}
				});

			}
			catch (LockedException lockedException) {
				// no cleanup required, the actions could not be set up
			}

		}

		protected abstract boolean selectShapeAfterCompletion();

		PropertyChangeListener repaintListener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				VisualMember currentShape = getCurrentShape();
				// Changes to the "shape" property are skipped here. Every other property change
				// repaints the current shape.
				if (!evt.getPropertyName().equals("shape")) {
					if (vcp != null && currentShape != null) {
						vcp.getRepaintable().repaint(currentShape);
					}
				}
			}
		};

		protected final void doMousePressed(MouseEvent e) {
			if (isEyedropperMode()) {
				Point p = e.getPoint();
				this.captureFillStroke(p);
				vcp.setContentCursor(eyedropperCursor);
				e.consume();
				return;
			}
			else if (this.addAction == null) {
				Point2D p = this.vcp.transformToAbstract(e.getPoint());
				this.prepShapeAddAction((float) p.getX(), (float) p.getY(), e);
				e.consume();
			}
			else {
				doShapeMousePressed(e);
			}
		}

		protected final void doMouseDragged(MouseEvent e) {
			if (isEyedropperMode()) {
				Point p = e.getPoint();
				captureFillStroke(p);
				e.consume();
			}
			else {
				doShapeMouseDragged(e);
			}
		}

		protected final void doMouseEntered(MouseEvent e) {
			if (isEyedropperMode()) {
				vcp.setContentCursor(eyedropperCursor);
				e.consume();
			}
		}

		protected final void doMouseExited(MouseEvent e) {
			if (isEyedropperMode()) {
				vcp.setContentCursor(eyedropperCursor);
				e.consume();
			}
		}

		protected final void doMouseReleased(MouseEvent e) {
			if (isEyedropperMode()) {
				e.consume();
			}
			else {
				doShapeMouseReleased(e);
			}
		}

		protected final void doMouseMoved(MouseEvent e) {
			// Holding Alt while moving turns eyedropper mode on. Moving without Alt while
			// eyedropper mode is on turns it off again.
			if (e.isAltDown() || isEyedropperMode()) {
				setEyedropperMode(e.isAltDown());
			}
			if (isEyedropperMode()) {
				vcp.setContentCursor(eyedropperCursor);
				e.consume();
			}
			else {
				doShapeMouseMoved(e);
			}
		}

		protected boolean isEyedropperMode() {
			if (vcp != null) {
				VisualCanvas vc = vcp.getCanvas();
				// The flag lives on the canvas as a transient value. A missing value means the
				// mode is off.
				if (vc != null && vc.getValue(EYEDROPPER_MODE_KEY) != null) {
					return (Boolean) vc.getValue(EYEDROPPER_MODE_KEY);
				}
			}
			return false;
		}

		protected void setEyedropperMode(boolean b) {
			VisualCanvas vc = vcp.getCanvas();
			if (vc != null) {
				vc.setTransientValue(EYEDROPPER_MODE_KEY, new Boolean(b));
			}
			if (b) {
				vcp.setContentCursor(eyedropperCursor);
			}
			else {
				vcp.refreshCursor();
			}
		}

		/**
		 * Find Fill / Stroke from VisualComponent located at p in ScreenSpace. Fill and Stroke are added to
		 * VCP editor recorders as current values that are used by ShapeModeListeners until changed. The routine
		 * refreshes current values after capture.
		 * <ul>
		 * <li>FillableEditor.recordPaint</li>
		 * <li>StrokeEditor.recordStroke</li>
		 * <li>refreshAttributesFromEditors()</li>
		 * </ul>
		 */
		private void captureFillStroke(Point p) {
			HasStroke hasStroke = null;
			HasOptionalFill hasOptionalFill = null;

			Point2D abstractPt = new Point2D.Double(p.x, p.y);
			abstractPt = vcp.transformToAbstract(abstractPt);

			// Find Component under mouse point for fill/stroke values

			VisualComponent component = vcp.getComponentAtPoint(abstractPt, false,
					0.0f,
					false,
					false,
					true,
					false);

			if (component instanceof HasOptionalFill) {
				hasOptionalFill = (HasOptionalFill) component;
			}
			if (component instanceof HasStroke) {
				hasStroke = (HasStroke) component;
			}

			// Grab color from screen directly (eyedropper)
			if (hasOptionalFill == null) {
				Color color;
				try {

					// This changes p in place into screen coordinates, so p is not usable in panel
					// space after this line.
					SwingUtilities.convertPointToScreen(p, vcp);
					if (p.x >= 0 && p.y >= 0) {
						color = MiscAWT.getScreenPixelColor(p.x, p.y);
						hasOptionalFill = FillableEditor.getRecordedPaint(vcp);
						hasOptionalFill.setFill(color);
						hasOptionalFill.setFillActive(true);
					}
				}
				catch (Exception ex) {
					ErrorManager.println(ex);
				}
			}

			// Assign in Editors
			if (hasOptionalFill != null) {
				FillableEditor.recordPaint(hasOptionalFill, vcp);
			}
			if (hasStroke != null) {
				StrokeEditor.recordStroke(hasStroke, vcp);
			}

			// REFRESH
			refreshAttributesFromEditors();
		}

		/**
		 * Update this modes current shape to current editor values for fill / stroke.
		 */
		public void refreshAttributesFromEditors() {
			HasStroke hasStroke = null;
			HasOptionalFill hasOptionalFill = FillableEditor.getRecordedPaint(this.vcp);
			VisualMember currentShape = getCurrentShape();

			if (currentShape != null) {
				// hasStroke is never assigned before this check, so the stroke branch below never
				// runs and only the fill is refreshed.
				if (hasOptionalFill != null && currentShape instanceof HasOptionalFill) {
					FillableEditor.assignRecordedPaint((VisualShape) currentShape, this.vcp);
				}
				if (hasStroke != null && currentShape instanceof HasStroke) {
					StrokeEditor.assignRecordedStroke((HasStroke) currentShape, this.vcp);
				}
				this.vcp.getRepaintable().repaint(currentShape);
			}
		}

		/**
		 * Subclass concrete ShapeAddModes implement these five methods for the interrupt behavior during
		 * <i>shape addition</i> in the specific mode.
		 * 
		 * <ul>
		 * <li>{@link ShapeAddingMode#doShapeMousePressed(MouseEvent)}
		 * <li>{@link ShapeAddingMode#doShapeMouseDragged(MouseEvent)}
		 * <li>{@link ShapeAddingMode#doShapeMouseReleased(MouseEvent)}
		 * <li>{@link ShapeAddingMode#getCurrentShape()}
		 * <li>{@link ShapeAddingMode#prepShapeAddAction(float, float, MouseEvent)}
		 * </ul>
		 */
		public abstract void doShapeMouseMoved(MouseEvent e);

		public abstract void doShapeMousePressed(MouseEvent e);

		public abstract void doShapeMouseDragged(MouseEvent e);

		public abstract void doShapeMouseReleased(MouseEvent e);

		protected abstract void prepShapeAddAction(float x, float y, MouseEvent e);

		// ---------------------------------
		// SUPPORT / internal
		// ---------------------------------

		/**
		 * Get the concrete shape being used for this current MouseEvent cycle for shape adding.
		 */
		public abstract VisualMember getCurrentShape();

		private boolean committed = false;

		/**
		 * Commit the shape being added: finish the current member and perform the add action, then reset.
		 * Does nothing while a commit is already in progress.
		 */
		public final synchronized void commitShape() {
			// The flag is set only after finishMember succeeds and is cleared in finally, so it
			// blocks re-entry only while the add is being performed.
			if (committed) {
				return;
			}
			VisualMember addShape = getCurrentShape();
			if (addShape == null || addAction == null) {
				reset();
				return;
			}

			// Always FINISH shape for normalization / finalizing points.
			try {
				this.finishMember();

				committed = true;

				// With no canvas, the finally block clears the flag but reset() below is skipped,
				// so addAction stays set.
				if (this.vcp.getCanvas() == null) {
					return;
				}
				this.vcp.getActionManager().perform(addAction);

				// notify handle editor that component has structure has changed.

				HandleEditor handleEditor = (HandleEditor) this.vcp.getDocumentEditor().get("handle editor ptr",
						null);

				if (handleEditor != null) {
					handleEditor.updateComponents();
				}
			}
			catch (EmptyShapeException ex) {

				// if finish shape bombed revert back to prior definition.
				// cancel add/modeAction

				if (shapeModeAction != null) {
					this.vcp.getActionManager().removeAction(shapeModeAction);
					this.vcp.getRepaintable().repaintAll();
				}
				this.showFinishErrorMessage(ex);
			}
			catch (LockedException le) {
				this.showFinishErrorMessage(le);
			}
			finally {
				committed = false;
			}
			reset();
		}

		/**
		 * Removes the PropertyChangeListener (repaintListener) from the ShapeMode's current member, finishes the
		 * member and its fill, and marks the shape not to be reassigned.
		 */
		protected void finishMember() {
			VisualMember addShape = getCurrentShape();
			// The repaint listener added in prepShapeAddAction is removed before finishing, so the
			// changes that finishing makes do not trigger repaints.
			addShape.removePropertyChangeListener(repaintListener);
			this.vcp.finishMember(addShape, true);
			this.vcp.finishMemberFill(addShape);
			addShape.setTransientValue("should not reassign", Boolean.TRUE);
		}

		/**
		 * reset to permit the builder to make a new shape.
		 */
		protected final void reset() {
			// Clearing addAction makes the next press start a new shape, and it also disables the
			// interrupt handling in actionListener.
			this.addAction = null;
			doReset();
		}

		/**
		 * subclass concrete action for reset override.
		 */
		protected abstract void doReset();

		/**
		 * when finish shape generates an exception then notify user somehow - message box or status area
		 */
		protected abstract void showFinishErrorMessage(Exception exc);
	} // end - AbstractModeListener.ShapeAddingMode

} // end - AbstractModeListener
