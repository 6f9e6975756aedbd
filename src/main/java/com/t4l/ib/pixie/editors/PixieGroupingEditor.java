/*
 * Adds Group and Ungroup items to the object menu, each enabled by the current selection. Grouping
 * needs at least two selected visual members that are not canvases. Ungrouping needs at least one
 * selected group. Either item performs its action through the document editor's action manager.
 */
package com.t4l.ib.pixie.editors;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.GroupAction;
import com.t4l.visual.action.UngroupAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JMenu;

/**
 * Groups the selected objects into one, or breaks the selected groups apart.
 */
public class PixieGroupingEditor extends Editor {

	LocalizedMenuItem groupItem = new LocalizedMenuItem("PixieGroupingEditor.Group");
	LocalizedMenuItem ungroupItem = new LocalizedMenuItem("PixieGroupingEditor.Ungroup");

	/**
	 * One listener serves both items and tells them apart by the event's source.
	 */
	ActionListener menuListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == groupItem) group();
			else if (e.getSource() == ungroupItem) ungroup();
		}
	};

	public PixieGroupingEditor(ApplicationFrame appFrame) {
		super(appFrame);
		groupItem.addActionListener(menuListener);
		ungroupItem.addActionListener(menuListener);
	}

	/**
	 * Canvases are left out, so selecting a canvas and one image counts as 1 and keeps grouping
	 * off.
	 */
	private int countMembers() {
		int count = 0;
		for (DocumentNode n : getSelection())
			if (n instanceof VisualMember && !(n instanceof VisualCanvas)) count++;
		return count;
	}

	private boolean hasGroup() {
		for (DocumentNode n : getSelection())
			if (n instanceof VisualGroup) return true;
		return false;
	}

	/** Puts the selected objects into one new group. */
	public void group() {
		// The same rule as the item's enabled state, checked again because group() is public.
		if (countMembers() < 2) return;
		DocumentEditor docEditor = getDocumentEditor();
		try {
			docEditor.getActionManager().perform(new GroupAction(docEditor.getActionManager().newActionContext()));
		} catch (LockedException e) {
			// A LockedException from perform is printed and otherwise swallowed.
			e.printStackTrace();
		}
	}

	/** Breaks the selected groups into their members. */
	public void ungroup() {
		if (!hasGroup()) return;
		DocumentEditor docEditor = getDocumentEditor();
		try {
			docEditor.getActionManager().perform(
					new UngroupAction(docEditor.getActionManager().newActionContext(), getSelection()));
		} catch (LockedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void updateObjectMenu(JMenu menu) {
		// Refreshes the enabled states first, so the menu matches the selection when it opens.
		updateComponents();
		menu.add(groupItem);
		menu.add(ungroupItem);
	}

	@Override
	public boolean acceptsSelection() {
		return acceptsLeafNodesInSelection(true);
	}

	@Override
	public boolean acceptsObject(DocumentNode o) {
		return o instanceof VisualMember && !(o instanceof VisualCanvas);
	}

	@Override
	public void updateComponents() {
		groupItem.setEnabled(countMembers() > 1);
		ungroupItem.setEnabled(hasGroup());
	}

	@Override
	public JComponent[][] getComponents() {
		// No inspector components; this editor works only through the object menu.
		return new JComponent[0][];
	}
}
