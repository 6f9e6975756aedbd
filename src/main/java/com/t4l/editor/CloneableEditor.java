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
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.SetCloneableAction;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Locale;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JMenu;

/**
 * This class toggles whether the selected objects are cloneable.
 */
public class CloneableEditor extends Editor {
	ItemListener menuListener
			= new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
			// Guards against the checkbox listener firing when the code itself sets the selected
			// state, which would otherwise perform a spurious action.
			if (!valueIsAdjusting) {
				if (e.getSource() == cloneableItem) {
					setCloneable(cloneableItem.isSelected());
				}
			}
		}
	};
	boolean valueIsAdjusting = false;
	LocalizedCheckBoxMenuItem cloneableItem
			= new LocalizedCheckBoxMenuItem("CloneableEditor.CloneableMenu");

	/**
	 * Creates a new CloneableEditor.
	 */
	public CloneableEditor(ApplicationFrame appFrame) {
		super(appFrame);
		cloneableItem.addItemListener(menuListener);
	}

	@Override
	protected Set<? extends Class<? extends Action>> getActionsRequiringUpdate() {
		return Sets.newHashSet(SetCloneableAction.class);
	}

	/**
	 * Sets whether the selected objects are cloneable.
	 */
	public void setCloneable(boolean b) {
		// Text box editing is ended first so the selection is not in the middle of a text edit
		// when the action runs.
		appFrame.setTextBoxEditing(getSelection(), false);
		setCloneable(getDocumentEditor(), b);
	}

	/**
	 * Sets whether the selected objects of the given document are cloneable.
	 */
	public static void setCloneable(DocumentEditor docEditor, boolean b) {
		try {
			SetCloneableAction action
					= new SetCloneableAction(docEditor.getActionManager().newActionContext(), b);
			docEditor.getActionManager().perform(action);
		}
		catch (LockedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds the cloneable item to the given menu.
	 */
	@Override
	public void updateObjectMenu(JMenu menu) {
		// Errors while building the menu are logged and the menu is left without the item, while
		// the finally block still clears the guard flag.
		if (!shouldShow()) return;
		try {
			valueIsAdjusting = true;
			cloneableItem.setSelected(isSelectionCloneable());
			menu.add(cloneableItem);
		}
		catch (Exception e) {
			System.err.println("Error setting up lock menu options...");
			ErrorManager.println(e);
		}
		finally {
			valueIsAdjusting = false;
		}
	}

	@Override
	public void updateEditorLocale(Locale l) {
		cloneableItem.updateLocale(l);
	}

	public boolean acceptsSelection() {
		return acceptsAllInSelection(true);
	}

	/**
	 * Returns true if the tree can be edited using the CloneableEditor.
	 */
	public boolean acceptsObject(DocumentNode obj) {
		return (obj instanceof VisualMember) && obj.isLockable();
	}

	/**
	 * Returns no components, because cloning is handled by the menu bar only.
	 */
	@Override
	public JComponent[][] getComponents() {
		return new JComponent[][]{{}};
	}

	/**
	 * Updates the view.
	 */
	@Override
	public void updateComponents() {
		// Waits until the field initializer has run, since this may be called before construction
		// has finished.
		while (cloneableItem == null) {
			try {
				Thread.sleep(50);
			}
			catch (Exception e) {
				Thread.yield();
			}
		}
		try {
			valueIsAdjusting = true;
			cloneableItem.setSelected(isSelectionCloneable());
		}
		finally {
			valueIsAdjusting = false;
		}
	}

	/**
	 * Returns true if any selected component is cloneable, or if no document
	 * is selected.
	 */
	public static boolean isSelectionCloneable(DocumentManager docManager) {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		// With no document open, this reports true; an empty selection reports false.
		if (docEditor == null) return true;
		Object[] obj = docEditor.getSelectionModel().getSelection();
		if (obj.length == 0) return false;
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof VisualComponent) {
				if (((VisualComponent) obj[i]).isCloneable()) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isSelectionCloneable() {
		return isSelectionCloneable(getDocumentManager());
	}
}
