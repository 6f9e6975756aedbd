/*
 * An abstract editor base edits fill paints, either on the selected document nodes or on a
 * "recorded" paint that new shapes will take. Each setter first calls isRecordingPaint. If it is
 * true, the setter changes the OptionalFillContainer stored on the canvas's document editor.
 * Otherwise it builds a SetFillAction over the Fillable selection and performs it through execute.
 * Listeners on the document manager and the selection model copy the lead or changed fill back
 * into that container and queue updateComponents. Each instance adds itself to a shared Vector so
 * the static updateComponents can refresh every registered editor.
 */
package com.t4l.editor;

import com.t4l.UserCancelledException;
import com.t4l.action.Action;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasBounds;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.IsLine;
import com.t4l.awt.IsTexturePaint;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.action.SetFillAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.SimpleDocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.swing.SaveablePanel;
import com.t4l.swing.ScrollablePreview;
import com.t4l.swing.SimpleColorChooserPanel;
import com.t4l.text.HasText;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.visual.swing.listeners.AbstractModeListener;
import com.t4l.visual.swing.listeners.EyedropperListener;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class FillableEditor extends Editor {

	public final static int MAX_COLORS_IN_GRADIENT = 10;

	/**
	 * Key of the Vector of registered instances; the constructor stores it on the document
	 * manager, and updateComponents(DocumentEditor) reads it from the given document editor.
	 */
	public final static String FILLABLE_EDITOR_KEY = "fillable editor pointer";

	/**
	 * Passed to SwingUtilities.invokeLater in processActionPerformed, so the refresh runs on the
	 * event dispatch thread after the action event has been handled.
	 */
	Runnable updateRunnable = new Runnable() {
		public void run() {
			updateComponents();
		}
	};

	/**
	 * Last paint given to setFill outside recording mode; getPaint returns it only when the lead
	 * selection is not Fillable, so it is null until setFill first runs.
	 */
	Paint paint;

	/**
	 * With showForNewShapes true, the editor lists the default, shape, freehand and polygon modes;
	 * with false, only the default mode. These become workspaceModes, which shouldShow and the
	 * per-document listener test by identity.
	 */
	public FillableEditor(ApplicationFrame appFrame, boolean showForNewShapes) {
		this(
				appFrame,
				showForNewShapes ? new ScrollablePreview.WorkspaceMode[] {
						ScrollablePreview.DEFAULT_MODE,
						VisualCanvasPanel.SHAPE_MODE,
						VisualCanvasPanel.FREEHAND_MODE,
						VisualCanvasPanel.POLYGON_MODE }
						: new ScrollablePreview.WorkspaceMode[] { ScrollablePreview.DEFAULT_MODE });
	}

	/**
	 * Runs on every change the document manager reports, and once from the constructor, so
	 * whichever document editor is current gets the per-document listener.
	 */
	private final ChangeListener docEditorListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			DocumentEditor docEditor = getDocumentEditor();
			if (docEditor == null) {
				return;
			}

			// The inner listener is stored on the document editor under a fixed key and added to
			// it, so each document gets at most one, however often this outer listener fires. When
			// the document editor's values change, it runs updateComponents if the canvas is in
			// one of this editor's workspace modes.
			ChangeListener docEditorListener = (ChangeListener) docEditor.get(
					"fillableEditor.DocumentEditor.listener", null);
			if (docEditorListener == null) {
				docEditorListener = new ChangeListener() {
					public void stateChanged(ChangeEvent e) {
						VisualCanvasPanel vcp = appFrame
								.getVisualCanvasPanel();
						if (vcp == null) {
							return;
						}

						for (int i = 0; i < workspaceModes.length; i++) {
							if (vcp.getMode() == workspaceModes[i]) {
								updateComponents();
							}
						}
					}
				};
				docEditor.set("fillableEditor.DocumentEditor.listener",
						docEditorListener);
				((SimpleDocumentEditor) docEditor).addChangeListener(docEditorListener);
			}
		}
	};

	/**
	 * The superclass constructor runs first, so getDocumentManager and selectionModel are already
	 * set when the listeners are attached below.
	 */
	public FillableEditor(ApplicationFrame appFrame,
			ScrollablePreview.WorkspaceMode[] vcpModes) {
		super(appFrame, null, vcpModes);

		getDocumentManager().addActionListener(new ActionManagerListener() {
			public void actionPerformed(ActionManagerEvent e) {
				processActionPerformed(e);
			}
		});
		getDocumentManager().addChangeListener(docEditorListener);
		// The outer listener never reads its event, so null is enough to attach the inner listener
		// to the document that is current at construction.
		docEditorListener.stateChanged(null);

		// While recording, getLeadFillable returns the recorded container itself, so this copy
		// puts the container's paint back onto itself and changes nothing.
		selectionModel.addChangeListener(new SelectionListener() {
			public void selectionChanged(SelectionModel selectionModel,
					DocumentNode[] oldSelection, DocumentNode[] newSelection) {
				Fillable leading = getLeadFillable();

				if (leading != null) {
					recordPaint(leading, getVisualCanvasPanel());
				}
			}
		});

		// register this editor so updateComponents(DocumentEditor) can reach it
		Vector<FillableEditor> editors = (Vector) getDocumentManager().get(
				FILLABLE_EDITOR_KEY, null);
		// The Vector is created lazily on the first instance, so every FillableEditor built on the
		// same document manager shares one list.
		if (editors == null) {
			editors = new Vector<FillableEditor>();
			getDocumentManager().set(FILLABLE_EDITOR_KEY, editors);
		}
		editors.add(this);
	}

	/**
	 * A missing Vector means no FillableEditor ever registered on this document editor, so nothing
	 * is refreshed.
	 */
	public static void updateComponents(DocumentEditor docEditor) {
		Vector<FillableEditor> editors = (Vector) docEditor.get(
				FILLABLE_EDITOR_KEY, null);
		if (editors == null) {
			return;
		}

		for (int i = 0; i < editors.size(); i++) {
			Editor e = (Editor) editors.get(i);
			e.updateComponents();
		}
	}

	/**
	 * The editor is hidden while the canvas is in one of its workspace modes that is SHAPE_MODE
	 * and the shape being drawn reports isLine() true, because a line has no fill. In every other
	 * case, including a null isLine-capable shape check not applying, super.shouldShow decides; a
	 * missing canvas gives false at once.
	 */
	@Override
	public boolean shouldShow() {
		for (int i = 0; i < workspaceModes.length; i++) {
			VisualCanvasPanel vcp = appFrame
					.getVisualCanvasPanel();
			if (vcp == null) {
				return false;
			}
			if (vcp.getMode() == workspaceModes[i]) {
				if (appFrame
						.getVisualCanvasPanel().getMode() == VisualCanvasPanel.SHAPE_MODE) {
					if (appFrame
							.getVisualCanvasPanel().getShape() instanceof IsLine) {
						return !appFrame
								.getVisualCanvasPanel().getShape()
								.isLine();
					}
				}
			}
		}
		return super.shouldShow();
	}

	/**
	 * In shape, freehand and polygon modes the editor edits the recorded paint, so it accepts
	 * whatever is selected; in capture mode it accepts nothing. Otherwise acceptsAllObjects judges
	 * the leaf objects.
	 */
	@Override
	public boolean acceptsSelection() {
		if (appFrame.isCaptureMode()) {
			return false;
		}
		VisualCanvasPanel vcp = appFrame
				.getVisualCanvasPanel();
		if (vcp != null) {
			if (vcp.getMode() == VisualCanvasPanel.SHAPE_MODE
					|| vcp.getMode() == VisualCanvasPanel.FREEHAND_MODE
					|| vcp.getMode() == VisualCanvasPanel.POLYGON_MODE) {
				return true;
			}
		}
		DocumentNode[] obj = getSelectionModel().getLeafObjects();
		return acceptsAllObjects(obj, true);
	}

	/**
	 * The IsLine test comes first. A node whose isLine() is true is rejected even if it is
	 * Fillable, and a non-line IsLine node is accepted even without any fill interface.
	 */
	@Override
	public boolean acceptsObject(DocumentNode obj) {
		if (obj instanceof IsLine) {
			return !((IsLine) obj).isLine();
		}
		if (!(obj instanceof Fillable) && !(obj instanceof HasOptionalFill)) {
			return false;
		}
		return true;
	}

	/**
	 * While recording, p only replaces the recorded paint, and null is returned because no
	 * undoable action exists. Otherwise any exception, LockedException included, also yields null,
	 * but by then the paint field and the recorded paint already hold p.
	 */
	public SetFillAction setFill(Paint p, Object eventKey) {
		if (isRecordingPaint()) {
			setRecordedPaint(p);
			return null;
		}

		paint = p;

		try {
			// Recorded before the veto check and execution, so the container shows p even when
			// postEvent vetoes or the action fails.
			recordPaint(p, getVisualCanvasPanel());

			DocumentNode[] f = getFillableSelection();
			// postEvent may replace elements of f in place, so the action below targets those
			// replacements, such as a text child instead of its scroll pane.
			if (!postEvent(f)) {
				return null;
			}

			DocumentEditor docEditor = getDocumentEditor();
			SetFillAction action = new SetFillAction(docEditor
					.getActionManager().newActionContext(), f, p, true,
					eventKey);
			execute(docEditor, action);
			return action;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * This works in place on sel: a VisualScrollPane whose first child is HasText is swapped for
	 * that child. Scanning stops with true at the first VisualGroup. A VisualTextBox being edited
	 * whose selection end is -1 returns false. For example, [group, editing box with end -1] gives
	 * true because the group is met first.
	 */
	protected boolean postEvent(Object[] sel) {
		for (int i = 0; i < sel.length; i++) {
			if (sel[i] instanceof VisualScrollPane) {
				if (((VisualScrollPane) sel[i]).getChildAt(0) instanceof HasText) {
					sel[i] = ((VisualScrollPane) sel[i]).getChildAt(0);
				}
			}

			if (sel[i] instanceof VisualGroup) {
				return true;
			}
			if (sel[i] instanceof VisualTextBox) {
				VisualTextBox t = (VisualTextBox) sel[i];
				if (t.isEditing()) {
					if (t.getSelection()[1] == -1) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Only a lead implementing HasOptionalFill makes the fill optional; a null lead counts as
	 * required.
	 */
	public boolean isFillRequired() {
		Object obj = getLeadFillable();
		if (obj instanceof HasOptionalFill) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * A HasOptionalFill lead reports its own flag, any other Fillable is always active, and no
	 * lead gives false. While recording, the lead is the container, so its flag is returned.
	 */
	public boolean isFillActive() {
		Fillable fillable = getLeadFillable();
		if (fillable instanceof HasOptionalFill) {
			HasOptionalFill h = (HasOptionalFill) fillable;
			return h.isFillActive();
		} else if (fillable != null) {
			return true;
		}
		return false;
	}

	public boolean showFileFills() {
		return false;
	}

	/**
	 * Without a document editor this returns black. A Fillable lead, including the recorded
	 * container while recording, supplies its fill.
	 */
	public Paint getPaint() {
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor == null) {
			return Color.black;
		}
		Object obj = getLeadFillable();
		if (obj instanceof Fillable) {
			return ((Fillable) obj).getFill();
		} else {
			return paint;
		}
	}

	/**
	 * Every setter here performs its action through this method; a LockedException from the action
	 * manager reaches the caller.
	 */
	protected void execute(DocumentEditor docEditor, Action action)
			throws LockedException {
		docEditor.getActionManager().perform(action);
	}

	/**
	 * In recording mode the result is true only if the recalculated paint differs from the stored
	 * one. Otherwise false comes from a missing document editor, a LockedException or any
	 * RuntimeException.
	 */
	public boolean setNumberOfColors(int colors, Object eventKey) {
		if (isRecordingPaint()) {
			Paint paint = getRecordedPaint();
			paint = SetFillAction.setNumberOfColors(paint, colors, null);
			return setRecordedPaint(paint);
		}

		try {
			DocumentEditor docEditor = getDocumentEditor();
			if (docEditor == null) {
				return false;
			}
			DocumentNode[] selection = getFillableSelection();

			try {
				SetFillAction action = new SetFillAction(docEditor
						.getActionManager().newActionContext(), selection,
						SetFillAction.TYPE_SET_NUMBER_OF_COLORS, colors, eventKey);
				execute(docEditor, action);
				return true;
			} catch (LockedException e) {
			}
			return false;
		} catch (RuntimeException e) {
			return false;
		}
	}

	public boolean chooseTexturePaintFile() {
		return chooseTexturePaintFile(false);
	}

	/**
	 * The reference bounds come from the leading selection. A VisualMember gives its untransformed
	 * bounds and its canvas size. Another HasBounds gives getBounds. A VisualCanvas's own size
	 * replaces the limits, which stay -1 when no size is found. oldPaint comes from the raw
	 * leading selection, not getLeadFillable, even while recording.
	 */
	public boolean chooseTexturePaintFile(boolean stretchToSelection) {
		Object leadingSelection = selectionModel.getLeadingSelection();

		Paint oldPaint = null;
		Rectangle2D rectangle = null;
		int maxWidth = -1, maxHeight = -1;

		if (leadingSelection instanceof HasBounds) {
			if (leadingSelection instanceof VisualMember) {
				rectangle = ((VisualMember) leadingSelection)
						.getUntransformedBounds();
				VisualCanvas vc = ((VisualMember) leadingSelection)
						.getCanvas();
				maxWidth = vc.getWidth();
				maxHeight = vc.getHeight();
			} else {
				rectangle = ((HasBounds) leadingSelection).getBounds();
			}
			if (leadingSelection instanceof VisualCanvas) {
				maxWidth = ((VisualCanvas) leadingSelection)
						.getWidth();
				maxHeight = ((VisualCanvas) leadingSelection)
						.getHeight();
			}
		}

		if (leadingSelection instanceof Fillable) {
			oldPaint = ((Fillable) leadingSelection).getFill();
		}

		Paint p;
		try {
			p = SetFillAction.getTexturePaint((File) null, oldPaint, rectangle,
					appFrame, stretchToSelection, maxWidth, maxHeight);
		} catch (UserCancelledException e) {
			p = null;
		}

		if (p != null) {
			setFill(p, null);
			return true;
		} else {
			updateComponents();
			return false;
		}
	}

	/**
	 * The chooser starts from the current paint only if it is a Color, otherwise gray. Cancelling,
	 * or saving the starting color, returns false without an action. For example, with a gradient
	 * fill, saving gray returns false although the fill is not gray.
	 */
	public boolean chooseColor(String dialogName) {
		if (scc == null) {
			scc = new SimpleColorChooserPanel();
		}
		Paint p = getPaint();

		Color c1 = Color.gray;
		if (p instanceof Color) {
			c1 = (Color) p;
		}
		scc.setColor(c1);
		scc.load();

		if (scc.showDialog(appFrame, dialogName) != SaveablePanel.SAVED) {
			return false;
		}

		Color c2 = scc.getColor();

		if (c1.equals(c2)) {
			return false;
		}

		setFill(c2, null);
		return true;
	}

	/**
	 * Created on the first chooseColor call and reused afterwards, so the dialog keeps its state
	 * between calls.
	 */
	private SimpleColorChooserPanel scc;

	/**
	 * While recording, p is stored as the recorded paint, and the result says whether that paint
	 * changed; otherwise an action is performed.
	 */
	public boolean setFillToTexturePaint(IsTexturePaint p, Object eventKey) {
		if (isRecordingPaint()) {
			return setRecordedPaint(p);
		}

		try {
			DocumentEditor docEditor = getDocumentEditor();
			if (docEditor == null) {
				return false;
			}
			DocumentNode[] selection = getFillableSelection();

			try {
				SetFillAction action = new SetFillAction(docEditor
						.getActionManager().newActionContext(), selection, p,
						eventKey);
				execute(docEditor, action);
				return true;
			} catch (LockedException e) {
			}
			return false;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * Eyedropper mode counts as the mode it will revert to. Any effective mode other than
	 * DEFAULT_MODE records, even one outside workspaceModes; with no canvas, nothing records.
	 */
	public boolean isRecordingPaint() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp == null) {
			return false;
		}
		ScrollablePreview.WorkspaceMode mode = vcp.getMode();
		if (mode == VisualCanvasPanel.EYEDROPPER_MODE) {
			mode = EyedropperListener.getModeToRevertTo(vcp);
		}
		if (mode == ScrollablePreview.DEFAULT_MODE) {
			return false;
		}
		return true;
	}

	/**
	 * an OptionalFillContainer is a convenient holder for paint data with other
	 * attributes. It's a way to stash paint data for the default/shape/polygon
	 * modes
	 */
	public static class OptionalFillContainer implements HasOptionalFill {
		/**
		 * Defaults for the mode constructor: fill on, light gray.
		 */
		boolean active = true;
		Paint paint = new Color(235, 235, 235);

		public OptionalFillContainer(Paint paint, boolean active) {
			super();
			setFill(paint);
			setFillActive(active);
		}

		/**
		 * Takes the other object's paint through MiscAWT.clonePaint and copies its active flag.
		 */
		public OptionalFillContainer(HasOptionalFill hof) {
			super();
			setFill(MiscAWT.clonePaint(hof.getFill()));
			setFillActive(hof.isFillActive());
		}

		/**
		 * Only FREEHAND_MODE changes a default, turning the fill off. Any other mode, listed or
		 * not, keeps the field defaults.
		 */
		public OptionalFillContainer(ScrollablePreview.WorkspaceMode vcpMode) {
			super();
			if (vcpMode == ScrollablePreview.DEFAULT_MODE) {
			} else if (vcpMode == VisualCanvasPanel.POLYGON_MODE) {
			} else if (vcpMode == VisualCanvasPanel.SHAPE_MODE) {
			} else if (vcpMode == VisualCanvasPanel.FREEHAND_MODE) {
				setFillActive(false);
			}
		}

		public boolean isFillActive() {
			return active;
		}

		public void setFillActive(boolean b) {
			this.active = b;
		}

		public Paint getFill() {
			return paint;
		}

		public void setFill(Paint paint) {
			this.paint = paint;
		}

		/**
		 * The transaction ID is always 0, and the setter discards its argument.
		 */
		public long getCurrentTransactionID() {
			return 0;
		}

		public void setCurrentTransactionID(long id) {
		}
	}

	/**
	 * Reads the paint field directly; the white fallback runs only if the container lookup returns
	 * null.
	 */
	protected Paint getRecordedPaint() {
		OptionalFillContainer c = getRecordedPaintContainer();
		if (c == null) {
			return Color.white;
		}
		return c.paint;
	}

	protected OptionalFillContainer getRecordedPaintContainer() {
		return getRecordedPaintContainer(getVisualCanvasPanel());
	}

	/**
	 * With no canvas, a new white container is returned each time and never stored, so writes to
	 * it are lost. Otherwise the key is "paint.normal" for every mode, so all modes share one
	 * container per document editor. It is created with the fill off only if first requested in
	 * FREEHAND_MODE.
	 */
	protected static OptionalFillContainer getRecordedPaintContainer(
			VisualCanvasPanel vcp) {
		if (vcp == null) {
			return new OptionalFillContainer(Color.white, true);
		}
		ScrollablePreview.WorkspaceMode mode = vcp.getMode();

		DocumentEditor docEditor = vcp.getDocumentEditor();
		Object modeID = "normal";

		OptionalFillContainer c = (OptionalFillContainer) docEditor.get(
				"paint." + modeID, null);
		if (c == null) {
			if (mode == VisualCanvasPanel.FREEHAND_MODE) {
				c = new OptionalFillContainer(new Color(0xebebeb), false);
			} else {
				c = new OptionalFillContainer(new Color(0xebebeb), true);
			}

			docEditor.set("paint." + modeID, c);
		}

		return c;
	}

	/**
	 * An equal paint returns false with no refresh. A new paint refreshes this editor and then has
	 * ShapeAddingMode re-read editor attributes for the canvas.
	 */
	protected boolean setRecordedPaint(Paint p) {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		OptionalFillContainer ofc = getRecordedPaintContainer(vcp);
		if (ofc.paint.equals(p)) {
			return false;
		}

		ofc.paint = p;
		updateComponents();

		AbstractModeListener.ShapeAddingMode.refreshAttributesFromEditors(vcp);
		return true;
	}

	/**
	 * The change is measured before the flag is written, so the refresh runs, and true is
	 * returned, only when the flag actually flips.
	 */
	protected boolean setRecordedPaintActive(boolean active) {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp == null) {
			return false;
		}

		OptionalFillContainer c = getRecordedPaintContainer(vcp);
		boolean returnValue = c.isFillActive() != active;
		c.setFillActive(active);
		if (returnValue) {
			updateComponents();
		}
		return returnValue;
	}

	/**
	 * While recording, color index of the recorded paint is replaced. Otherwise c is stored under
	 * "fill" on the document editor before the action runs, so it stays there even if the action
	 * then hits a LockedException.
	 */
	public boolean setColor(int index, Color c, Object eventKey) {
		if (isRecordingPaint()) {
			Paint paint = getRecordedPaint();
			paint = SetFillAction.setColor(c, index, paint);
			return setRecordedPaint(paint);
		}

		try {
			DocumentEditor docEditor = getDocumentEditor();
			if (docEditor == null) {
				return false;
			}
			docEditor.set("fill", c);
			DocumentNode[] selection = getFillableSelection();

			try {
				SetFillAction action = new SetFillAction(docEditor
						.getActionManager().newActionContext(), selection,
						index, c, true, eventKey);
				execute(docEditor, action);
				return true;
			} catch (LockedException e) {
			}
			return false;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * The index and opacity go unchanged to SetFillAction, either to its static setOpacity on the
	 * recorded paint or to the action over the selection.
	 */
	public boolean setOpacity(int index, float opacity, Object eventKey) {
		if (isRecordingPaint()) {
			Paint paint = getRecordedPaint();
			paint = SetFillAction.setOpacity(opacity, index, paint);
			return setRecordedPaint(paint);
		}

		try {
			DocumentEditor docEditor = getDocumentEditor();
			if (docEditor == null) {
				return false;
			}
			DocumentNode[] selection = getFillableSelection();

			try {
				SetFillAction action = new SetFillAction(docEditor
						.getActionManager().newActionContext(), selection,
						index, opacity, eventKey);
				execute(docEditor, action);
				return true;
			} catch (LockedException e) {
			}
			return false;
		} catch (RuntimeException e) {
			return false;
		}
	}

	public boolean setFillActive(boolean active) {
		if (isRecordingPaint()) {
			return setRecordedPaintActive(active);
		}

		try {
			DocumentEditor docEditor = getDocumentEditor();
			if (docEditor == null) {
				return false;
			}
			DocumentNode[] selection = getFillableSelection();

			try {
				SetFillAction action = new SetFillAction(docEditor
						.getActionManager().newActionContext(), selection,
						SetFillAction.TYPE_SET_ACTIVE, active);
				execute(docEditor, action);
				return true;
			} catch (LockedException e) {
			}
			return false;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * With no shape while recording, a fixed 0,0,100,100 rectangle stands in for bounds, and only
	 * the paint changes, not the active flag. On a selection, the type change and the fill
	 * activation run as one CombinedAction, so choosing a type also turns the fill on.
	 */
	public boolean setFillType(int type, Object eventKey) {
		if (isRecordingPaint()) {
			Paint paint = getRecordedPaint();
			paint = SetFillAction.setPaintType(paint, type, null, new Rectangle(
					0, 0, 100, 100));
			return setRecordedPaint(paint);
		}

		try {
			DocumentEditor docEditor = getDocumentEditor();
			if (docEditor == null) {
				return false;
			}
			DocumentNode[] selection = getFillableSelection();

			try {
				SetFillAction changeType = new SetFillAction(docEditor
						.getActionManager().newActionContext(), selection,
						SetFillAction.TYPE_SET_TYPE, type, eventKey);
				SetFillAction activate = new SetFillAction(docEditor
						.getActionManager().newActionContext(), selection,
						SetFillAction.TYPE_SET_ACTIVE, true);
				Action action = new CombinedAction(docEditor.getActionManager()
						.newActionContext(), changeType, activate);
				execute(docEditor, action);
				return true;
			} catch (LockedException e) {
			}
			return false;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * Same recording and action paths as the other setters, with the cyclic flag applied to the
	 * recorded paint or to the selection.
	 */
	public boolean setFillCyclic(boolean cyclic) {
		if (isRecordingPaint()) {
			Paint paint = getRecordedPaint();
			paint = SetFillAction.setCyclic(cyclic, paint);
			return setRecordedPaint(paint);
		}

		try {
			DocumentEditor docEditor = getDocumentEditor();
			if (docEditor == null) {
				return false;
			}
			DocumentNode[] selection = getFillableSelection();

			try {
				SetFillAction action = new SetFillAction(docEditor
						.getActionManager().newActionContext(), selection,
						SetFillAction.TYPE_SET_CYCLIC, cyclic);
				execute(docEditor, action);
				return true;
			} catch (LockedException e) {
			}
			return false;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * While recording, only true is applied, converting the recorded paint to a circular gradient
	 * over a 100 by 100 rectangle; false returns false and leaves the paint as it is.
	 */
	public boolean setFillCircular(boolean circular) {
		if (isRecordingPaint()) {
			if (circular) {
				Paint paint = getRecordedPaint();
				paint = SetFillAction.setPaintToCircularGradient(paint, null,
						new Rectangle(0, 0, 100, 100));
				return setRecordedPaint(paint);
			}
			return false;
		}

		try {
			DocumentEditor docEditor = getDocumentEditor();
			if (docEditor == null) {
				return false;
			}
			DocumentNode[] selection = getFillableSelection();

			try {
				SetFillAction action = new SetFillAction(docEditor
						.getActionManager().newActionContext(), selection,
						SetFillAction.TYPE_SET_CIRCULAR, circular);
				execute(docEditor, action);
				return true;
			} catch (LockedException e) {
			}
			return false;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * While recording, the array holds just the recorded container. Otherwise it is a copy of the
	 * Fillable selection, and arraycopy checks each element against Fillable at run time.
	 */
	public Fillable[] getFillables() {
		if (isRecordingPaint()) {
			OptionalFillContainer c = getRecordedPaintContainer();
			if (c == null) {
				return new Fillable[0];
			}
			return new Fillable[] { c };
		} else {
			DocumentNode[] selection = getFillableSelection();
			Fillable[] fillables = new Fillable[selection.length];
			System.arraycopy(selection, 0, fillables, 0, selection.length);
			return fillables;
		}
	}

	/**
	 * Filters the full selection, not the leaf objects that acceptsSelection checks.
	 */
	public DocumentNode[] getFillableSelection() {
		DocumentNode[] obj = selectionModel.getSelection();

		return DocumentNodeUtils.isolateInstancesOf(obj, Fillable.class);
	}

	/**
	 * Returns the stored container itself, so changes made through the result alter the recorded
	 * state.
	 */
	public static HasOptionalFill getRecordedPaint(VisualCanvasPanel vcp) {
		OptionalFillContainer c = getRecordedPaintContainer(vcp);
		if (c == null) {
			return new OptionalFillContainer(Color.white, true);
		}
		return c;
	}

	/**
	 * Replaces only the paint and leaves the active flag as it was.
	 */
	public static void recordPaint(Paint p, VisualCanvasPanel vcp) {
		if (vcp == null) {
			return;
		}

		FillableEditor.OptionalFillContainer c = getRecordedPaintContainer(vcp);
		c.paint = p;
	}

	/**
	 * Used to give a new Fillable the recorded fill; the active flag is copied only when the
	 * target implements HasOptionalFill.
	 */
	public static void assignRecordedPaint(Fillable f, VisualCanvasPanel vcp) {
		OptionalFillContainer source = getRecordedPaintContainer(vcp);
		f.setFill(source.getFill());
		if (f instanceof HasOptionalFill) {
			HasOptionalFill hof = (HasOptionalFill) f;
			hof.setFillActive(source.isFillActive());
		}
	}

	/**
	 * A VisualCanvas never changes the recorded paint. A null fillable resets it to white and
	 * active. A Fillable without HasOptionalFill keeps the previous active flag.
	 */
	public static void recordPaint(Fillable fillable, VisualCanvasPanel vcp) {
		if (vcp != null) {
			if (fillable instanceof VisualCanvas) {
				return;
			}

			FillableEditor.OptionalFillContainer c = getRecordedPaintContainer(vcp);
			if (fillable == null) {
				c.paint = Color.white;
				c.active = true;
			} else {
				c.paint = fillable.getFill();
				if (fillable instanceof HasOptionalFill) {
					c.setFillActive(((HasOptionalFill) fillable).isFillActive());
				}
			}
		}
	}

	/**
	 * While recording, the container is returned whatever is selected, so every getter built on
	 * this reflects the recorded paint.
	 */
	public Fillable getLeadFillable() {
		if (isRecordingPaint()) {
			OptionalFillContainer c = getRecordedPaintContainer();
			if (c == null) {
				return null;
			}
			return c;
		}
		if (selectionModel.getLeadingSelection() instanceof Fillable) {
			return (Fillable) selectionModel.getLeadingSelection();
		}
		return null;
	}

	/**
	 * Only SetFillAction events matter. The refresh is deferred, and each changed object is copied
	 * into the recorded paint in turn, so the last one wins: filling three shapes leaves the third
	 * shape's fill recorded.
	 */
	protected void processActionPerformed(ActionManagerEvent e) {
		if (e.getSourceAction() instanceof SetFillAction) {
			SetFillAction s = (SetFillAction) e.getSourceAction();
			SwingUtilities.invokeLater(updateRunnable);

			Object[] obj = s.getChangedObjects(e.getContext());

			for (int i = 0; i < obj.length; i++) {
				recordPaint((Fillable) obj[i], getVisualCanvasPanel());
			}
		}
	}

}
