package com.t4l.ib.editors;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.FlattenToImageAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenu;

/**
 * Merges the selected layer with the layers linked to it (the links the layers table sets) into
 * one picture layer. The editor keeps itself in the document editor under KEY_MERGE_EDITOR, so
 * the layers table can update its menu item when a link changes.
 */
public class IBMergeEditor extends Editor {

	public static final String KEY_MERGE_EDITOR = "IBMergeEditor";

	final LocalizedMenuItem mergeItem = new LocalizedMenuItem("IBMergeEditor.MergeLinkedLayers");

	public IBMergeEditor(ApplicationFrame appFrame) {
		super(appFrame);
		mergeItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				merge();
			}
		});
	}

	/** The selected layer and the layers of its page linked to it; empty if none are linked. */
	private VisualMember[] getLinkedLayers() {
		DocumentNode lead = getLeadingSelection();
		// The page is a VisualMember too, but it is never merged; acceptsObject keeps the same
		// rule.
		if (!(lead instanceof VisualMember) || lead instanceof VisualCanvas)
			return new VisualMember[0];
		VisualMember selected = (VisualMember) lead;
		VisualCanvas canvas = selected.getCanvas();
		if (canvas == null)
			return new VisualMember[0];
		List<VisualMember> linked = new ArrayList<VisualMember>();
		for (VisualMember m : canvas.getMembers()) {
			// A link counts in either direction. Only layers linked straight to the selected one
			// are taken, not layers linked through another.
			if (m != selected && (m.isSoftlinkedTo(selected) || selected.isSoftlinkedTo(m)))
				linked.add(m);
		}
		if (linked.isEmpty())
			return new VisualMember[0];
		// The selected layer goes first, and only once another layer is linked, so a nonempty
		// result always holds two or more layers.
		linked.add(0, selected);
		return linked.toArray(new VisualMember[linked.size()]);
	}

	/** Enables the menu item when the selected layer has linked layers. */
	public void updateMenuItem() {
		mergeItem.setEnabled(getLinkedLayers().length > 1);
	}

	/** Replaces the selected layer and its linked layers with one picture of them. */
	public void merge() {
		VisualMember[] layers = getLinkedLayers();
		if (layers.length < 2)
			return;
		DocumentEditor docEditor = getDocumentEditor();
		try {
			docEditor.getActionManager().perform(new FlattenToImageAction(docEditor.getActionManager().newActionContext(), layers));
		} catch (LockedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void updateObjectMenu(JMenu menu) {
		updateMenuItem();
		menu.add(mergeItem);
	}

	@Override
	public boolean acceptsSelection() {
		return acceptsLeadingSelection();
	}

	@Override
	public boolean acceptsObject(DocumentNode o) {
		return o instanceof VisualMember && !(o instanceof VisualCanvas);
	}

	/** Keeps this editor in the current document editor, and its menu item up to date. */
	@Override
	public void updateComponents() {
		DocumentEditor docEditor = getDocumentEditor();
		// With no document editor yet, nothing is stored, but the menu item is still updated.
		if (docEditor != null)
			docEditor.set(KEY_MERGE_EDITOR, this);
		updateMenuItem();
	}

	@Override
	public JComponent[][] getComponents() {
		// No panel of its own: the editor works only through its Object menu item.
		return new JComponent[0][];
	}
}
