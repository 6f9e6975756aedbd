package com.t4l.editor;

import com.google.common.collect.Sets;
import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTable;
import com.t4l.visual.action.SetValueAction;

import java.awt.Color;
import java.util.Set;

/**
 * This class provides a way to set the background for cells.
 */
public abstract class CellBackgroundEditor extends Editor {
	public CellBackgroundEditor(ApplicationFrame f) {
		super(f);
	}

	@Override
	protected Set<? extends Class<? extends Action>> getActionsRequiringUpdate() {
		return Sets.newHashSet(SetValueAction.class);
	}

	/**
	 * Returns the background color of the selected cell.<p>
	 */
	public Color getColor() {
		VisualMember m = getMember();
		// With no selected cell, white is reported.
		if (m == null) return Color.white;
		Color c = (Color) m.getValue("cell background");
		// A cell without its own background falls back to the table fill when that fill is active,
		// and otherwise to white.
		if (c == null) {
			if (m.getParent() instanceof VisualTable) {
				VisualTable t = (VisualTable) m.getParent();
				if (t.isFillActive()) {
					return (Color) t.getFill();
				}
			}
			return Color.white;
		}
		return c;
	}

	/**
	 * Sets the target cell's background color to the given color.<p>
	 */
	public void setColor(Color c, Object eventKey) {
		try {
			DocumentEditor docEditor = appFrame.getDocumentEditor();
			VisualMember[] m = getMembers();
			// An empty cell list performs no action, so nothing is recorded.
			if (m.length > 0) {
				SetValueAction a = new SetValueAction(docEditor.getActionManager().newActionContext(),
						m, "cell background", c, eventKey);
				docEditor.getActionManager().perform(a);
			}

		}
		catch (LockedException e) {
			/* If it's locked, we can't do anything, because editing isn't allowed. */
			e.printStackTrace();
		}
	}

	/**
	 * Returns the table cell containing the leading selection, if any.<p>
	 * returns null if there isn't one.<p>
	 */
	public VisualMember getMember() {
		Object t = getSelectionModel().getLeadingSelection();
		DocumentNode v = (DocumentNode) t;
		// Climbs until the node's parent is a table, so the result is the table's direct child
		// that holds the selection; null when there is no such ancestor.
		while ((v != null) && (!(v.getParent() instanceof VisualTable))) {
			v = v.getParent();
		}
		if (v != null) return (VisualMember) v;
		return null;
	}

	/**
	 * Returns the table cells containing the selected leaf objects.<p>
	 */
	public VisualMember[] getMembers() {
		// Slots in this array are overwritten in place with the enclosing cell, or with null,
		// before being compacted.
		Object[] t = getSelectionModel().getLeafObjects();

		int ctr = 0;

		for (int i = 0; i < t.length; i++) {
			DocumentNode v = (DocumentNode) t[i];
			while ((v != null) && (!(v.getParent() instanceof VisualTable))) {
				v = v.getParent();
			}
			// Counts matches in the first pass so the result array can be sized exactly; the same
			// cell reached from several leaves appears once per leaf.
			if ((v != null) && (v.getParent() instanceof VisualTable)) {
				t[i] = v;
				ctr++;
			} else t[i] = null;
		}
		VisualMember[] m = new VisualMember[ctr];
		ctr = 0;
		for (int i = 0; i < t.length; i++) {
			if (t[i] != null) m[ctr++] = (VisualMember) t[i];
		}
		return m;
	}

	public boolean acceptsSelection() {
		return acceptsLeafNodesInSelection(true);
	}

	/**
	 * Returns true if the object lies inside a VisualTable.<p>
	 */
	public boolean acceptsObject(DocumentNode obj) {
		// A table itself is rejected; only objects nested at some depth below a table qualify.
		if (obj instanceof VisualTable) return false;
		DocumentNode v = obj;
		while (v != null) {
			v = v.getParent();
			if (v instanceof VisualTable)
				return true;
		}
		return false;
	}
}
