package com.t4l.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualComponent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Puts the edit commands (cut, copy, paste, delete, duplicate, select all) in the contextual
 * menu. Each item first selects the object that was clicked, then performs the frame's action.
 * A null action leaves its item out.
 */
public class EditMenuEditor extends Editor {

	final Action cut, copy, paste, delete, duplicate, selectAll;
	public JMenuItem cutItem, copyItem, pasteItem, deleteItem, duplicateItem, selectAllItem;
	/** The objects the contextual items act on; empty means the current selection. */
	DocumentNode[] selectedObjects = new DocumentNode[0];

	public EditMenuEditor(ApplicationFrame appFrame, Action cut, Action copy, Action paste,
			Action delete, Action duplicate, Action selectAll) {
		super(appFrame);
		this.cut = cut;
		this.copy = copy;
		this.paste = paste;
		this.delete = delete;
		this.duplicate = duplicate;
		this.selectAll = selectAll;
		cutItem = createItem(cut);
		copyItem = createItem(copy);
		pasteItem = createItem(paste);
		deleteItem = createItem(delete);
		duplicateItem = createItem(duplicate);
		selectAllItem = createItem(selectAll);
	}

	private JMenuItem createItem(final Action action) {
		if (action == null) return null;
		// The name is read once here; updateEditorLocale reads it again when the locale changes.
		final JMenuItem item = new JMenuItem((String) action.getValue(Action.NAME));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The clicked object is selected first only when the selection does not already
				// contain it. A right-click on a selected object therefore keeps the larger
				// selection it is part of.
				if (selectedObjects.length > 0 && !getSelectionModel().contains(selectedObjects)) {
					select(selectedObjects, true);
				}
				// The action gets a fresh event whose source is the action itself and whose
				// command is the action's own command key, not the menu item's.
				action.actionPerformed(new ActionEvent(action, ActionEvent.ACTION_PERFORMED,
						(String) action.getValue(Action.ACTION_COMMAND_KEY)));
			}
		});
		return item;
	}

	/** Makes the items act on the current selection rather than on a clicked object. */
	public void clearSelectedObjects() {
		// Set to an empty array, not null, so the length check in the item listener still works.
		selectedObjects = new DocumentNode[0];
		updateComponents();
	}

	public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p) {
		// A click on empty space leaves no clicked objects, so the items act on the current
		// selection.
		selectedObjects = clickedObject == null ? new DocumentNode[0] : new DocumentNode[] { clickedObject };
		updateComponents();
		boolean added = false;
		JMenuItem[] items = new JMenuItem[] { cutItem, copyItem, pasteItem, deleteItem, duplicateItem, selectAllItem };
		for (int i = 0; i < items.length; i++) {
			if (items[i] == null) continue;
			// At most one separator, before the first item, and only when the menu already has
			// entries.
			if (!added && menu.getComponentCount() > 0) menu.addSeparator();
			menu.add(items[i]);
			added = true;
		}
	}

	public boolean acceptsSelection() {
		return acceptsAllInSelection(false);
	}

	public boolean acceptsObject(DocumentNode obj) {
		return obj instanceof VisualComponent;
	}

	/** Returns no components: the commands are offered in the contextual menu. */
	public JComponent[][] getComponents() {
		// One empty row, not an empty array.
		return new JComponent[][] { {} };
	}

	/** Enables each item as its action is enabled. */
	public void updateComponents() {
		enable(cutItem, cut);
		enable(copyItem, copy);
		enable(pasteItem, paste);
		enable(deleteItem, delete);
		enable(duplicateItem, duplicate);
		enable(selectAllItem, selectAll);
	}

	private static void enable(JMenuItem item, Action action) {
		// An item is null when its action was null, so the action is only read when the item
		// exists.
		if (item != null) item.setEnabled(action.isEnabled());
	}

	public void updateEditorLocale(Locale l) {
		Action[] actions = new Action[] { cut, copy, paste, delete, duplicate, selectAll };
		JMenuItem[] items = new JMenuItem[] { cutItem, copyItem, pasteItem, deleteItem, duplicateItem, selectAllItem };
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null) items[i].setText((String) actions[i].getValue(Action.NAME));
		}
	}
}
