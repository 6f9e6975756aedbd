package com.t4l.editor;

import com.google.common.collect.Sets;
import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualShape;
import com.t4l.visual.action.CloseShapeAction;

import java.util.Set;

/**
 * This class opens or closes the path of the selected shape.
 */
public abstract class CloseShapeEditor extends Editor {
	/**
	 * Key for accessing this class from the document manager.
	 */
	public static final String CLOSE_EDITOR_KEY = "close editor key";

	/**
	 * Opens or closes the selected shapes of the given document.
	 */
	public static void setShapesClosed(boolean b, DocumentEditor docEditor) {
		try {
			CloseShapeAction action
					= new CloseShapeAction(docEditor.getActionManager().newActionContext(), b);
			docEditor.getActionManager().perform(action);
		}
		catch (LockedException e) {
		}
	}

	/**
	 * Indicates whether the first path of the selected shape is closed.
	 */
	public boolean isClosed() {
		// Throws NullPointerException when no shape is selected.
		return isClosed(getShape());
	}

	public boolean isClosed(VisualShape shape) {
		// Only the first path is examined; acceptsObject limits editing to shapes with exactly one
		// path.
		return shape.isPathClosed(0);
	}

	public void setClosed(boolean b) {
		setShapesClosed(b, getDocumentManager().getSelectedDocumentEditor());
	}

	@Override
	protected Set<? extends Class<? extends Action>> getActionsRequiringUpdate() {
		return Sets.newHashSet(CloseShapeAction.class);
	}

	public CloseShapeEditor(ApplicationFrame appFrame) {
		super(appFrame);
		getDocumentManager().set(CLOSE_EDITOR_KEY, this);
	}

	public boolean acceptsSelection() {
		DocumentNode obj = getLeadingSelection();
		return acceptsObject(obj);
	}

	/**
	 * Returns true if the object is a shape with exactly one path.<p>
	 */
	public boolean acceptsObject(DocumentNode obj) {
		if (obj instanceof VisualShape) {
			return ((VisualShape) obj).getPathCount() == 1;
		}
		return false;
	}

	public VisualShape getShape() {
		// Prefers the leading selection, then falls back to the first shape in selection order, or
		// null.
		Object obj = selectionModel.getLeadingSelection();
		if (obj instanceof VisualShape) {
			return (VisualShape) obj;
		}
		Object[] t = selectionModel.getSelection();
		for (int i = 0; i < t.length; i++) {
			if (t[i] instanceof VisualShape) {
				return (VisualShape) t[i];
			}
		}
		return null;
	}
}
