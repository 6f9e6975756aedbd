package com.t4l.editor;

import com.google.common.collect.Sets;
import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.math.UnitConversion;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.action.ChangeGridAction;

import java.awt.Color;
import java.util.Set;

/**
 * Identifies common functionality among grid editors.
 */
public abstract class CanvasGridEditor extends Editor {
	/**
	 * Stores the CanvasGridEditor in the document manager.
	 */
	public static final String CANVAS_GRID_EDITOR_KEY = "canvas grid editor key";

	/**
	 * Quick access to this class.
	 */
	public static CanvasGridEditor get(DocumentEditor docEditor) {
		// Returns null when no CanvasGridEditor has been registered under the key, and throws
		// ClassCastException if the key holds some other type.
		return (CanvasGridEditor) docEditor.get(CANVAS_GRID_EDITOR_KEY, null);
	}

	/**
	 * Indicates whether the grid is visible */
	public boolean isGridVisible() {
		VisualCanvas c = getCanvas();
		// With no document editor open there is no canvas, so the grid counts as hidden rather
		// than throwing.
		if (c == null) return false;
		return c.isGridVisible();
	}

	/**
	 * Changes the grid size of the canvas.
	 */
	public void setGridSize(MeasuredDimension2D newSize, Object eventKey) {
		DocumentEditor docEditor = getDocumentEditor();
		// A missing document editor is reported as an exception; every other grid setter below
		// does the same.
		if (docEditor == null)
			throw new NullPointerException("There doesn't appear to be a document editor open/selected.");
		VisualCanvas canvas = getCanvas();
		MeasuredDimension2D d = canvas.getGridSize();

		// An unchanged size is skipped so that no empty undoable action is recorded.
		if (d.equals(newSize)) {
			return;
		}

		try {
			// The change goes through the action manager so it can be undone and so editors
			// listening for ChangeGridAction refresh.
			ChangeGridAction action
					= new ChangeGridAction(docEditor.getActionManager().newActionContext(), canvas, newSize, eventKey);
			docEditor.getActionManager().perform(action);
		}
		catch (LockedException e) {
			/*
			 * There's nothing anyone can do, since the document is locked.
			 * There's no error to put up, so let's just return.
			 */
		}
	}

	/**
	 * Turns snapping to the grid on or off.
	 */
	public void setAutoAlign(boolean b) {
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor == null)
			throw new NullPointerException("There doesn't appear to be a document editor open/selected.");
		VisualCanvas canvas = getCanvas();

		try {
			// The literal 4 picks which grid property ChangeGridAction toggles; unlike the other
			// setters, there is no equality check here, so an action is always performed.
			ChangeGridAction action = new ChangeGridAction(docEditor.getActionManager().newActionContext(),
					canvas, 4, b);
			docEditor.getActionManager().perform(action);
		}
		catch (LockedException e) {
			/*
			 * There's nothing anyone can do, since the document is locked.
			 * There's no error to put up, so let's just return.
			 */
		}
	}

	/**
	 * Changes the grid color of the canvas.
	 */
	public void setGridColor(Color newColor, Object eventKey) {
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor == null)
			throw new NullPointerException("There doesn't appear to be a document editor open/selected.");
		VisualCanvas canvas = getCanvas();
		Color c = canvas.getGridColor();

		// Throws NullPointerException if the canvas has no grid color set.
		if (c.equals(newColor)) {
			return;
		}

		try {
			ChangeGridAction action = new ChangeGridAction(docEditor.getActionManager().newActionContext(),
					getCanvas(), newColor, eventKey);
			docEditor.getActionManager().perform(action);
		}
		catch (LockedException e) {
			/*
			 * There's nothing anyone can do, since the document is locked.
			 * There's no error to put up, so let's just return.
			 */
		}
	}

	/**
	 * Tells the editor to make the grid visible.
	 */
	public void setGridVisible(boolean newState) {
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor == null)
			throw new NullPointerException("There doesn't appear to be a document editor open/selected.");
		VisualCanvas canvas = getCanvas();
		boolean b = canvas.isGridVisible();

		if (b == newState) return;

		try {
			ChangeGridAction action = new ChangeGridAction(docEditor.getActionManager().newActionContext(),
					getCanvas(), ChangeGridAction.TYPE_CHANGE_STATE, newState);
			docEditor.getActionManager().perform(action);
		}
		catch (LockedException e) {
			/*
			 * There's nothing anyone can do, since the document is locked.
			 * There's no error to put up, so let's just return.
			 */
		}
	}

	/**
	 * Tells the editor to make the grid permanent.
	 */
	public void setGridPermanent(boolean newState) {
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor == null)
			throw new NullPointerException("There doesn't appear to be a document editor open/selected.");
		VisualCanvas canvas = getCanvas();
		boolean b = canvas.isGridPermanent();

		// The early return needs both an unchanged value and a visible grid, so a hidden grid
		// always gets an action even when the flag already matches.
		if (b == newState && canvas.isGridVisible()) return;

		try {
			ChangeGridAction action = new ChangeGridAction(docEditor.getActionManager().newActionContext(),
					getCanvas(), ChangeGridAction.TYPE_CHANGE_PRINTSTATE, newState);
			docEditor.getActionManager().perform(action);
		}
		catch (LockedException e) {
			/*
			 * There's nothing anyone can do, since the document is locked.
			 * There's no error to put up, so let's just return.
			 */
		}
	}

	public CanvasGridEditor(ApplicationFrame appFrame) {
		super(appFrame);
		// Registering in the constructor means the most recently built instance is the one
		// returned by get.
		getDocumentManager().set(CANVAS_GRID_EDITOR_KEY, this);
	}

	@Override
	protected Set<? extends Class<? extends Action>> getActionsRequiringUpdate() {
		// Only ChangeGridAction triggers a refresh of this editor.
		return Sets.newHashSet(ChangeGridAction.class);
	}

	/**
	 * Returns the canvas.
	 */
	public VisualCanvas getCanvas() {
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor == null) return null;
		return (VisualCanvas) docEditor.get("VisualCanvas", null);
	}

	public boolean acceptsSelection() {
		DocumentNode obj = getLeadingSelection();
		return acceptsObject(obj);
	}

	/**
	 * Returns true if the object can be edited using the CanvasGridEditor.<p>
	 */
	public boolean acceptsObject(DocumentNode obj) {
		return (obj instanceof VisualCanvas);
	}

	public boolean isAutoalignOn() {
		// The leading selection wins; otherwise the first canvas in selection order is used, and
		// false is returned when none is selected.
		Object l = selectionModel.getLeadingSelection();
		if (l instanceof VisualCanvas)
			return isAutoalignOn((VisualCanvas) l);
		Object[] obj = selectionModel.getSelection();
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof VisualCanvas)
				return isAutoalignOn((VisualCanvas) obj[i]);
		}
		return false;
	}

	public boolean isAutoalignOn(VisualCanvas c) {
		return c.getGuides().isGridSnapOn();
	}

	public UnitConversion.Unit getUnits() {
		VisualCanvas c = getCanvas();
		// Pixels are the default when no canvas is available.
		if (c == null) return UnitConversion.Unit.PIXELS;
		return c.getUnits();
	}
}
