/*
 * Renames a DocumentNode from a table cell after a double click. getTableCellEditorComponent
 * remembers the node and puts its name in the text field. stopCellEditing compares the typed text
 * with that name, and only if it differs does it rename the node through the frame's
 * ActionManager, or directly when there is none.
 */
package com.t4l.plaf.table;

import com.t4l.action.ActionManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.action.SetNameAction;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * Edits the name of the document node in a table cell; the new name is set with an undoable
 * action of the frame's document.
 */
public class NameCellEditor extends DefaultCellEditor {
	private static final long serialVersionUID = 1L;

	final ApplicationFrame frame;
	DocumentNode node;

	public NameCellEditor(ApplicationFrame frame) {
		super(new JTextField());
		this.frame = frame;
		setClickCountToStart(2);
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		// Values that are not nodes are edited as plain text and node stays null, so
		// stopCellEditing renames nothing.
		node = value instanceof DocumentNode ? (DocumentNode) value : null;
		return super.getTableCellEditorComponent(table, node == null ? value : node.getName(), isSelected, row, column);
	}

	@Override
	public boolean stopCellEditing() {
		String name = ((JTextField) getComponent()).getText();
		if (node != null && name != null && !name.equals(node.getName())) {
			ActionManager am = frame.getActionManager();
			try {
				if (am != null) {
					am.perform(new SetNameAction(am.newActionContext(), new DocumentNode[] { node }, name));
				} else {
					node.setName(name);
				}
			} catch (Exception e) {
				// A failed rename is only printed, and editing still ends normally.
				e.printStackTrace();
			}
		}
		return super.stopCellEditing();
	}

	@Override
	public Object getCellEditorValue() {
		// The node itself is handed back instead of the text, so the table gets the node object
		// when editing stops.
		return node != null ? node : super.getCellEditorValue();
	}
}
