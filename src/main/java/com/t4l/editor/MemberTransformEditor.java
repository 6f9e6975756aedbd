/*
 * Holds one menu item that performs a SetTransformAction on the whole current selection through
 * the document's action manager. updateComponents enables that item only while at least one
 * selected visual member reports non-rectangular bounds. The editor judges a selection by its
 * leading member, which must be a VisualMember, and adds no panel components and no object-menu
 * entries.
 */
package com.t4l.editor;

import com.google.common.collect.Sets;
import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.SetTransformAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

@Deprecated
public class MemberTransformEditor extends Editor {
	JMenuItem menuItem;

	/**
	 * The action is built from the full selection, not just the leading member; a LockedException
	 * from perform is caught and the click then changes nothing.
	 */
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			DocumentEditor docEditor = getDocumentEditor();
			DocumentNode[] selection = selectionModel.getSelection();
			try {
				SetTransformAction action = new SetTransformAction(docEditor, selection);
				docEditor.getActionManager().perform(action);
			} catch (LockedException ex) {
			}
		}
	};

	public MemberTransformEditor(ApplicationFrame appFrame) {
		super(appFrame);
		menuItem = new JMenuItem(Strings.Get("MemberTransformEditor.RemoveRotationSkewing"));
		menuItem.addActionListener(actionListener);
	}

	/**
	 * The editor is refreshed after a SetTransformAction runs, so the item's enabled state tracks
	 * the changed bounds.
	 */
	@Override
	protected Set<? extends Class<? extends Action>> getActionsRequiringUpdate() {
		return Sets.newHashSet(SetTransformAction.class);
	}

	@Override
	public void updateObjectMenu(JMenu objectMenu) {
	}

	@Override
	public boolean acceptsSelection() {
		return acceptsLeadingSelection();
	}

	@Override
	public boolean acceptsObject(DocumentNode obj) {
		if (obj instanceof VisualMember)
			return true;
		else
			return false;
	}

	@Override
	public void updateComponents() {
		boolean enable = false;
		Object[] obj = selectionModel.getSelection();

		// Entries that are not VisualMembers are skipped, so an empty selection, or one where
		// every member has rectangular bounds, leaves the item disabled.
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof VisualMember) {
				VisualMember m = (VisualMember) obj[i];

				if (!m.hasRectangularBounds()) {
					enable = true;
				}
			}
		}

		menuItem.setEnabled(enable);
	}

	@Override
	public JComponent[][] getComponents() {
		return new JComponent[][] { new JComponent[] {} };
	}
}
