/*
 * Offers one menu item that merges the current selection into a single shape by running a
 * CombineShapesAction through the selected document's action manager. updateComponents() enables
 * the item only when the selection is non-empty and unlocked, and made up of shapes or groups of
 * shapes. acceptsObject() applies a similar shape test to the leading selection alone.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualShape;
import com.t4l.visual.action.CombineShapesAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JMenu;

/**
 * This class combines the selected shapes into one shape.
 */
public class CombineShapesEditor extends Editor {
	LocalizedMenuItem menuItem;
	/**
	 * A LockedException is swallowed, so clicking the item on a locked document does nothing and
	 * shows no message.
	 */
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			try {
				DocumentManager docManager = appFrame.getDocumentManager();
				CombineShapesAction action
						= new CombineShapesAction(docManager.getSelectedDocumentEditor().getActionManager().newActionContext(), selectionModel.getSelection());
				docManager.getSelectedDocumentEditor().getActionManager().perform(action);
			}
			catch (LockedException ex) {
				/* Operation not permitted. */
			}
		}
	};

	/**
	 * Creates a new CombineShapesEditor.
	 */
	public CombineShapesEditor(ApplicationFrame appFrame) {
		super(appFrame);
		menuItem = makeMenuItem(Strings.Get("CombineShapesEditor.Convert"), null, false, "CombineShapesEditor.Convert");
		menuItem.addActionListener(actionListener);
	}

	@Override
	public boolean acceptsSelection() {
		DocumentNode obj = getLeadingSelection();
		return acceptsObject(obj);
	}

	/**
	 * Returns true if this editor can accept the given object for editing.
	 */
	@Override
	public boolean acceptsObject(DocumentNode obj) {
		// A group passes only if every child is a shape. A group with no children also passes,
		// because the loop never runs.
		if (obj instanceof VisualGroup) {
			VisualGroup vg = (VisualGroup) obj;
			DocumentNode[] c = vg.getChildArray();
			boolean allshapes = true;
			for (int i = 0; i < c.length; i++) {
				if (!(c[i] instanceof VisualShape)) {
					allshapes = false;
					break;
				}
			}
			return allshapes;
		} else if (obj instanceof VisualShape) return true;
		return false;
	}

	/**
	 * Returns no components, because this object handles a single menu item
	 * only.<p>
	 */
	@Override
	public JComponent[][] getComponents() {
		return new JComponent[][]{{}};
	}

	@Override
	public void updateComponents() {
		boolean enable = true;
		Object[] obj = selectionModel.getSelection();
		boolean allshapes = false;
		boolean allshapesSelected = true;

		if (obj.length <= 0) {
			enable = false;
		}
		// The first locked component, or the first group with a non-shape child, stops the loop
		// with the item disabled. Any other entry that is neither a shape nor a group only clears
		// allshapesSelected. For example, a shape plus a text object disables the item, while an
		// unlocked group of two shapes plus a shape enables it.
		for (int i = 0; i < obj.length; i++) {
			if ((obj[i] instanceof VisualComponent) && ((VisualComponent) obj[i]).isLocked()) {
				enable = false;
				break;
			}
			if (obj[i] instanceof VisualGroup) {
				VisualGroup vg = (VisualGroup) obj[i];
				DocumentNode[] c = vg.getChildArray();
				allshapes = true;
				for (int j = 0; j < c.length; j++) {
					if (!(c[j] instanceof VisualShape)) {
						allshapes = false;
						break;
					}
				}
				if (!allshapes) {
					enable = false;
					break;
				}
			} else if (!(obj[i] instanceof VisualShape)) {
				allshapesSelected = false;
			}
		}
		menuItem.setEnabled(allshapesSelected && enable);
	}

	@Override
	public void updateObjectMenu(JMenu objectMenu) {
	}

	@Override
	public void updateEditorLocale(Locale l) {
		menuItem.updateLocale(l);
	}
}
