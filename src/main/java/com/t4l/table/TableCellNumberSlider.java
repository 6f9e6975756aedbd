/*
 * Maps a float range from min to max onto slider positions 0 to STEPS (100), with one slider
 * drawing cells and another editing them. toSlider turns cell values into positions, and
 * getCellEditorValue turns the editor's position back into a Float. The change listener commits
 * the edit once the slider is released, but only while the table is editing, so value changes made
 * when no edit is open commit nothing.
 */
package com.t4l.table;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Shows and edits a table cell's Float, between a minimum and a maximum, as a slider. The value
 * is taken when the slider is let go.
 */
public class TableCellNumberSlider extends AbstractCellEditor implements TableCellEditor, TableCellRenderer {
	private static final long serialVersionUID = 1L;

	static final int STEPS = 100;

	final JTable table;
	final float min, max;
	final JSlider renderer = new JSlider(0, STEPS);
	final JSlider editor = new JSlider(0, STEPS);
	boolean enabled = true;

	public TableCellNumberSlider(JTable table, Float min, Float max) {
		this.table = table;
		this.min = min.floatValue();
		this.max = max.floatValue();
		renderer.setOpaque(false);
		editor.setOpaque(false);
		editor.addChangeListener(e -> {
			if (!editor.getValueIsAdjusting() && table.isEditing()) stopCellEditing();
		});
	}

	int toSlider(Object value) {
		float f = value instanceof Number ? ((Number) value).floatValue() : min;
		if (max == min) return 0;
		// Example: with min 0 and max 2, the value 0.5 maps to 0.5 / 2 * 100 = 25. A non-number is
		// treated as min and maps to 0. An empty range returns 0 early, avoiding a division by
		// zero.
		return Math.round((f - min) / (max - min) * STEPS);
	}

	/** Changes the value shown by the cell being edited. */
	public void setEditingValue(Float f) {
		editor.setValue(toSlider(f));
	}

	public void setEnabled(boolean b) {
		enabled = b;
		renderer.setEnabled(b);
		editor.setEnabled(b);
	}

	public Object getCellEditorValue() {
		// The reverse mapping: position 25 gives 0 + 2 * 25 / 100 = 0.5. Only 101 values can come
		// back, so 0.513 is stored as position 26 and returns as 0.52.
		return Float.valueOf(min + (max - min) * editor.getValue() / STEPS);
	}

	public Component getTableCellEditorComponent(JTable t, Object value, boolean isSelected, int row, int column) {
		editor.setValue(toSlider(value));
		return editor;
	}

	public Component getTableCellRendererComponent(JTable t, Object value, boolean isSelected, boolean hasFocus, int row,
			int column) {
		renderer.setValue(toSlider(value));
		return renderer;
	}
}
