package com.t4l.visual.swing;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.tree.DocumentNode;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Draws each page of a canvas list as a thumbnail, with one thumbnail component shared by all
 * cells.
 */
@SuppressWarnings("rawtypes")
class ThumbnailRenderer implements ListCellRenderer {

	final VCGList list;

	ThumbnailRenderer(DocumentEditor docEditor, VCGList list) {
		this.list = list;
		// The shared component lives on the list, and this constructor installs it.
		list.rendererComponent = new VisualThumbnailComponent((VisualDocumentEditor) docEditor, list);
	}

	public Component getListCellRendererComponent(JList l, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		// Every cell gets the same component, so all of its state is set on each call, and a
		// returned component is only good until the next call.
		VisualThumbnailComponent c = list.rendererComponent;
		c.selected = isSelected;
		c.focused = cellHasFocus;
		c.setObject((DocumentNode) value);
		return c;
	}
}
