/*
 * Combines several editors by passing each call to all of them in array order. The boolean queries
 * are true as soon as any one member's is, and the update calls reach every member.
 */
package com.t4l.editor;

import com.t4l.tree.DocumentNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JComponent;

/**
 * Shows several editors as one: it is shown when any of them is, and its rows are the rows of
 * those of its editors that accept the selection, in order.
 */
public class CompoundObjectEditor extends Editor {

	final Editor[] editors;

	public CompoundObjectEditor(Editor... editors) {
		// The frame comes from the first editor, so at least one editor is required; an empty
		// array fails here.
		super(editors[0].appFrame);
		// Cloned so that later changes to the caller's array do not alter this editor.
		this.editors = editors.clone();
	}

	public Editor[] getEditors() {
		return editors.clone();
	}

	public boolean shouldShow() {
		for (int i = 0; i < editors.length; i++) {
			if (editors[i].shouldShow())
				return true;
		}
		return false;
	}

	public boolean acceptsSelection() {
		for (int i = 0; i < editors.length; i++) {
			if (editors[i].acceptsSelection())
				return true;
		}
		return false;
	}

	public boolean acceptsObject(DocumentNode o) {
		for (int i = 0; i < editors.length; i++) {
			if (editors[i].acceptsObject(o))
				return true;
		}
		return false;
	}

	public void updateComponents() {
		for (int i = 0; i < editors.length; i++)
			editors[i].updateComponents();
	}

	public JComponent[][] getComponents() {
		List<JComponent[]> rows = new ArrayList<JComponent[]>();
		for (int i = 0; i < editors.length; i++) {
			// Filters on shouldShow, not acceptsSelection. For example, if A is shown and gives 2
			// rows and B is hidden and gives 1, the result is A's 2 rows.
			if (!editors[i].shouldShow())
				continue;
			JComponent[][] c = editors[i].getComponents();
			if (c == null)
				continue;
			for (int j = 0; j < c.length; j++)
				rows.add(c[j]);
		}
		return rows.toArray(new JComponent[rows.size()][]);
	}

	public void updateEditorLocale(Locale l) {
		for (int i = 0; i < editors.length; i++)
			editors[i].updateEditorLocale(l);
	}
}
