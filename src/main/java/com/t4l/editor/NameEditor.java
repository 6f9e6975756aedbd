/*
 * Lets the user rename the leading selected visual component through a text dialog opened from an
 * object-menu item. changeName locks every selected node under a random transaction ID and shows
 * the leading component's current name as the dialog default. On confirmation it performs one
 * SetNameAction over the whole selection, and a finally block releases the locks whatever the
 * outcome. The dialog message and title come from Strings at construction and again in
 * updateEditorLocale, so values set through the setters last only until the next locale update.
 */
package com.t4l.editor;

import com.google.common.collect.Sets;
import com.t4l.UserCancelledException;
import com.t4l.action.Action;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.swing.CustomInputDialog;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.action.ChangeOrderAction;
import com.t4l.util.Strings;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.action.SetNameAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JMenu;

public class NameEditor extends Editor {

	/**
	 * These are kept in fields rather than looked up on each call, so setDialogMessage and
	 * setDialogTitle can replace them.
	 */
	String DIALOG_MSG = Strings.Get("NameEditor.EditNameDialogLabel");
	String DIALOG_TITLE = Strings.Get("NameEditor.EditNameDialogTitle");
	String editMemberMenu = Strings.Get("NameEditor.EditNameMenu");
	LocalizedMenuItem editTag;

	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			if (src == editTag) {
				changeName();
			}
		}
	};

	/**
	 * Returns early when nothing is selected, when the locks cannot be acquired, when the leading
	 * selection is not a VisualComponent, or when the dialog text is null; every return after
	 * locking still passes through the finally that releases the locks.
	 */
	public void changeName() {
		DocumentEditor docEditor = getDocumentEditor();
		DocumentNode[] objs = selectionModel.getSelection();
		if (objs.length < 1)
			return;

		// The same random ID and lock collection must be passed to both acquireLocks and
		// releaseLocks to pair the two calls.
		long transactionID = new Random().nextLong();

		Collection<? extends DocumentNodeLock.LockProperties> locks = DocumentNodeLock.lockProperties(objs);
		boolean locksAcquired = getDocumentEditor().getActionManager().acquireLocks(transactionID, locks);
		if (!locksAcquired)
			return;

		try {
			Object lead = selectionModel.getLeadingSelection();
			if (!(lead instanceof VisualComponent))
				return;

			String oldValue = ((VisualComponent) lead).getName();
			String msg = DIALOG_MSG;
			String title = DIALOG_TITLE;
			CustomInputDialog nameEditorDialog = new CustomInputDialog(docEditor.getRootFrame(), title, msg, oldValue);

			Object newValue = nameEditorDialog.getText();

			// Return values -1 and 0 end the edit by throwing UserCancelledException out of this
			// method, and the finally block releases the locks before it propagates.
			if (nameEditorDialog.getReturnVal() == -1 || nameEditorDialog.getReturnVal() == 0)
				throw new UserCancelledException();

			if (newValue == null)
				return;

			try {
				// The current time is used as the action's key; any exception from building or
				// performing the action is printed and not rethrown.
				Long key = new Long(System.currentTimeMillis());
				SetNameAction action = new SetNameAction(docEditor.getActionManager().newActionContext(), objs, newValue.toString(), key);
				docEditor.getActionManager().perform(action);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} finally {
			getDocumentEditor().getActionManager().releaseLocks(transactionID, locks);
		}
	}

	public NameEditor(ApplicationFrame appFrame) {
		super(appFrame);
		editTag = getEditMenuItem();
		editTag.addActionListener(actionListener);
	}
	
	@Override
	protected Set<? extends Class<? extends Action>> getActionsRequiringUpdate() {
		return Sets.newHashSet(ChangeOrderAction.class);
	}

	/**
	 * The constructor attaches the listener to whatever item this returns, so a subclass can
	 * override it to supply a different item.
	 */
	protected LocalizedMenuItem getEditMenuItem() {
		return makeMenuItem(null, null, true, "NameEditor.EditNameMenu");
	}

	@Override
	public boolean acceptsSelection() {
		return acceptsLeadingSelection();
	}

	@Override
	public boolean acceptsObject(DocumentNode obj) {
		if (obj instanceof VisualComponent)
			return true;
		else
			return false;
	}

	@Override
	public JComponent[][] getComponents() {
		return new JComponent[][] { new JComponent[] {} };
	}

	@Override
	public void updateComponents() {

	}

	/**
	 * A separator is added only when the menu already holds items, so the rename entry never
	 * starts an empty menu with a separator.
	 */
	@Override
	public void updateObjectMenu(JMenu objectMenu) {
		if (objectMenu.getItemCount() > 0) {
			objectMenu.addSeparator();
		}

		objectMenu.add(editTag);
	}

	@Override
	public void updateEditorLocale(Locale l) {
		editTag.updateLocale(l);
		DIALOG_MSG = Strings.Get("NameEditor.EditNameDialogLabel");
		DIALOG_TITLE = Strings.Get("NameEditor.EditNameDialogTitle");
	}

	public String getDialogMessage() {
		return DIALOG_MSG;
	}

	public void setDialogMessage(String dialog_msg) {
		DIALOG_MSG = dialog_msg;
	}

	public String getDialogTitle() {
		return DIALOG_TITLE;
	}

	public void setDialogTitle(String dialog_title) {
		DIALOG_TITLE = dialog_title;
	}

	public String getMenuString() {
		return editMemberMenu;
	}

	/**
	 * editTag is null until the constructor assigns it, so an earlier call only stores the string.
	 */
	public void setMenuString(String editMemberMenu) {
		this.editMemberMenu = editMemberMenu;
		if (editTag != null)
			editTag.setText(editMemberMenu);
	}

}
