/*
 * Edits the alpha of selected document nodes through undoable actions and mirrors alpha values
 * into document-editor settings keyed by class name. setTransparency builds a
 * SetTransparencyAction and hands it to the document editor's action manager. getTransparency
 * reads the value back from the selection. Listeners registered in the constructor call
 * recordOpacity after each SetTransparencyAction and on each selection change, so the
 * "opacity.<class name>" entries follow both edits and selection.
 */
package com.t4l.editor;

import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.LockedException;
import com.t4l.awt.HasTransparency;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.action.SetTransparencyAction;

public abstract class TransparencyEditor extends Editor {
	/**
	 * Applies to the current selection of this editor's selection model.
	 */
	public void setTransparency (float newTransparency, Object eventKey) {
		com.t4l.doc.DocumentEditor docEditor = getDocumentEditor();
		setTransparency (docEditor, selectionModel.getSelection(), newTransparency, eventKey);
	}

	/**
	 * Returns at once on a null docEditor; a LockedException from the action manager is swallowed,
	 * so a locked document leaves transparency unchanged with no error shown.
	 */
	public static void setTransparency (com.t4l.doc.DocumentEditor docEditor, com.t4l.tree.DocumentNode[] objects, float newTransparency, Object eventKey) {
		if (docEditor == null) return;
		try {
			com.t4l.visual.action.SetTransparencyAction action = new com.t4l.visual.action.SetTransparencyAction (docEditor.getActionManager().newActionContext(), objects, newTransparency, eventKey);
			docEditor.getActionManager().perform (action);
		} catch (LockedException e) {}
	}

	/**
	 * Prefers the leading selection, then the first node in selection order implementing
	 * HasTransparency; with no match, such as an empty selection, reports 1.0, fully opaque.
	 */
	public float getTransparency() {
		Object obj = selectionModel.getLeadingSelection();
		if (obj instanceof HasTransparency) return ((HasTransparency) obj).getAlpha();
		Object objects[] = selectionModel.getSelection();
		for (int i=0; i<objects.length; i++) {
			if (objects[i] instanceof HasTransparency) return ((HasTransparency) objects[i]).getAlpha();
		}
		return 1.0f;
	}

	/**
	 * Class names seen by recordOpacity, created lazily and kept free of duplicates; used to reset
	 * every "opacity." key when an object has no alpha.
	 */
	private java.util.Vector registeredTypes;
	public TransparencyEditor(ApplicationFrame appFrame) {
		super(appFrame);
		getDocumentManager().addActionListener(new ActionManagerListener() {
			public void actionPerformed(ActionManagerEvent e) {
				if (e.getSourceAction() instanceof SetTransparencyAction) {
					updateComponents();
					recordOpacity (selectionModel.getLeadingSelection());
				}
			}
		});
		selectionModel.addChangeListener(new com.t4l.doc.SelectionListener() {
			public void selectionChanged(com.t4l.doc.SelectionModel selectionModel, com.t4l.tree.DocumentNode[] oldSelection, com.t4l.tree.DocumentNode[] newSelection) {
				Object obj[] = TransparencyEditor.this.selectionModel.getSelection();
				for (int i=0; i<obj.length; i++) {
					recordOpacity (obj[i]);
				}
				// The leading selection is recorded last, so when several selected nodes share a
				// class, that class's key ends up holding the leading node's value.
				recordOpacity (TransparencyEditor.this.selectionModel.getLeadingSelection());
			}
		});
	}

	/**
	 * Recursive, depth first: the node is handled before its children. Example: for a group
	 * without alpha holding two shapes, the group resets every registered key to null, then each
	 * shape writes "opacity.<its class>".
	 */
	public void recordOpacity (Object obj) {
		if (registeredTypes == null) {
			registeredTypes = new java.util.Vector();
		}
		String key = null;
		if (obj != null) {
			key = obj.getClass().getName();
			if (!registeredTypes.contains (key)) {
				registeredTypes.add (key);
			}
		}
		com.t4l.doc.DocumentEditor docEditor = getDocumentEditor();
		// Types are registered even without a document editor, so a later reset still covers them.
		if (docEditor == null) return;
		if (obj instanceof HasTransparency) {
			docEditor.set ("opacity."+key, new Float(((HasTransparency) obj).getAlpha()));
		} else {
			for (int i=0; i<registeredTypes.size(); i++) {
				key = (String) registeredTypes.get(i);
				docEditor.set ("opacity."+key, null);
			}
		}
		if (obj instanceof com.t4l.tree.DocumentNode) {
			com.t4l.tree.DocumentNode node = (com.t4l.tree.DocumentNode) obj;
			int childCount = node.getChildCount();
			for (int i=0; i<childCount; i++) {
				recordOpacity (node.getChildAt(i));
			}
		}
	}

	public boolean acceptsSelection() {
		return acceptsAllInSelection (false);
	}
	/**
	 * Only nodes implementing HasTransparency are accepted.
	 */
	public boolean acceptsObject(DocumentNode obj) {
		return obj instanceof HasTransparency;
	}
}
