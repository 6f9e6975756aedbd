/*
 * Offers a lock checkbox in the object menu that mirrors whether the whole selection is locked,
 * and another in the contextual menu that mirrors the clicked object. Checking or unchecking
 * either one performs a SetLockAction through the document editor's action manager; the contextual
 * item first makes the clicked object the selection. The shared valueIsAdjusting flag is raised
 * while the checkboxes are set in code, so the shared listener ignores those events.
 */
package com.t4l.editor;

import com.google.common.collect.Sets;
import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.action.SetLockAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Locale;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

/**
 * Locks and unlocks the selected objects through the object menu and the contextual menu.
 */
public class LockEditor extends Editor {

	ActionListener menuActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// Ignores the events fired while the checkbox state is set in code.
			if (valueIsAdjusting) return;
			if (e.getSource() == lockItem) {
				setLocked(lockItem.isSelected());
			} else if (e.getSource() == lockContextualItem) {
				// The clicked object is passed to select first, because setLocked applies to the
				// current selection.
				select(contextualArray, false);
				setLocked(lockContextualItem.isSelected());
			}
		}
	};

	boolean valueIsAdjusting = false;
	LocalizedCheckBoxMenuItem lockItem = new LocalizedCheckBoxMenuItem("LockEditor.LockMenu");
	LocalizedCheckBoxMenuItem lockContextualItem = new LocalizedCheckBoxMenuItem("LockEditor.LockMenu");
	/**
	 * Holds the object last right-clicked, set in updateContextualMenu; it stays empty until then.
	 */
	DocumentNode[] contextualArray = new DocumentNode[0];

	public LockEditor(ApplicationFrame appFrame) {
		super(appFrame);
		lockItem.addActionListener(menuActionListener);
		lockContextualItem.addActionListener(menuActionListener);
	}

	@Override
	protected Set<? extends Class<? extends Action>> getActionsRequiringUpdate() {
		return Sets.newHashSet(SetLockAction.class);
	}

	public void setLocked(boolean locked) {
		appFrame.setTextBoxEditing(getSelection(), false);
		setLocked(getDocumentEditor(), locked);
	}

	/**
	 * Locks or unlocks the lockable components selected in the given document.
	 */
	public static void setLocked(DocumentEditor docEditor, boolean locked) {
		if (docEditor == null) return;
		try {
			SetLockAction action = new SetLockAction(docEditor.getActionManager().newActionContext(), locked);
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			// A LockedException is only printed; nothing is shown to the user.
			e.printStackTrace();
		}
	}

	/**
	 * True when the selected document has a non-empty selection whose root components are all
	 * locked; with includeCloneable, cloneable components count as locked too.
	 */
	public static boolean isSelectionLocked(DocumentManager docManager, boolean includeCloneable) {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		if (docEditor == null) return false;
		// Only root objects are checked, and nodes that are not visual components are skipped.
		DocumentNode[] selection = DocumentNodeUtils.filterRootObjects(docEditor.getSelectionModel().getSelection());
		int count = 0;
		for (int i = 0; i < selection.length; i++) {
			if (!(selection[i] instanceof VisualComponent)) continue;
			VisualComponent c = (VisualComponent) selection[i];
			// A single unlocked component decides the result: with two locked and one unlocked,
			// the answer is false.
			if (!(c.isLocked() || (includeCloneable && c.isCloneable()))) return false;
			count++;
		}
		// An empty selection, or one with no visual components, counts as unlocked.
		return count > 0;
	}

	public boolean isSelectionLocked() {
		return isSelectionLocked(getDocumentManager(), false);
	}

	@Override
	public void updateObjectMenu(JMenu menu) {
		if (!shouldShow()) return;
		try {
			// The flag is raised inside try so that finally always lowers it, even when building
			// the menu fails.
			valueIsAdjusting = true;
			lockItem.setSelected(isSelectionLocked());
			menu.add(lockItem);
		} catch (Exception e) {
			System.err.println("Error setting up lock menu options...");
			ErrorManager.println(e);
		} finally {
			valueIsAdjusting = false;
		}
	}

	@Override
	public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D point) {
		if (!(clickedObject instanceof VisualComponent) || !clickedObject.isLockable()) return;
		contextualArray = new DocumentNode[] { clickedObject };
		try {
			valueIsAdjusting = true;
			// Shows the clicked object's own state, which may differ from the rest of the
			// selection.
			lockContextualItem.setSelected(clickedObject.isLocked());
		} finally {
			valueIsAdjusting = false;
		}
		// Adds a separator only after existing entries, so the menu never starts with one.
		if (menu.getComponentCount() > 0) menu.addSeparator();
		menu.add(lockContextualItem);
	}

	@Override
	public void updateEditorLocale(Locale l) {
		lockItem.updateLocale(l);
		lockContextualItem.updateLocale(l);
	}

	public boolean acceptsSelection() {
		return acceptsAllInSelection(true);
	}

	public boolean acceptsObject(DocumentNode obj) {
		return (obj instanceof VisualComponent) && obj.isLockable();
	}

	/**
	 * Returns no components: locking is done through the menus.
	 */
	@Override
	public JComponent[][] getComponents() {
		return new JComponent[][] { {} };
	}

	@Override
	public void updateComponents() {
		// Only the object menu item is refreshed here; the contextual item is set each time its
		// menu is built.
		try {
			valueIsAdjusting = true;
			lockItem.setSelected(isSelectionLocked());
		} finally {
			valueIsAdjusting = false;
		}
	}
}
