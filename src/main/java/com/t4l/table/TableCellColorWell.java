/*
 * Serves as both renderer and editor for Color cells, with a separate Swatch for each, so drawing
 * other cells never changes the swatch being edited. The renderer swatch is reused for every cell
 * and takes that cell's colour just before it is returned. A click on the editor swatch opens a
 * modal JColorChooser. Choosing a colour commits it through stopCellEditing, which reads it back
 * via getCellEditorValue; dismissing the chooser cancels the edit.
 */
package com.t4l.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractCellEditor;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a table cell's Color as a swatch; clicking the swatch of the cell being edited opens a
 * color chooser, and the color chosen becomes the cell's value.
 */
public class TableCellColorWell extends AbstractCellEditor implements TableCellEditor, TableCellRenderer {
	private static final long serialVersionUID = 1L;

	static final int WELL_WIDTH = 30;

	class Swatch extends JComponent {
		private static final long serialVersionUID = 1L;
		Color color = Color.white;

		@Override
		protected void paintComponent(Graphics g) {
			// The margin is filled with the table's background, then the colour is inset by 3 and
			// 2 pixels. The outline is one pixel smaller so its stroke lands on the filled area: a
			// 30 x 16 cell gets a 24 x 12 fill and a 23 x 11 outline.
			g.setColor(table.getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(color);
			g.fillRect(3, 2, getWidth() - 6, getHeight() - 4);
			g.setColor(Color.gray);
			g.drawRect(3, 2, getWidth() - 7, getHeight() - 5);
		}
	}

	final JTable table;
	final Swatch renderer = new Swatch();
	final Swatch editor = new Swatch();

	public TableCellColorWell(JTable table) {
		this.table = table;
		editor.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// showDialog returns null when the chooser is dismissed, which is what selects the
				// cancel branch.
				Color c = JColorChooser.showDialog(editor, null, editor.color);
				if (c != null) {
					editor.color = c;
					stopCellEditing();
				} else {
					cancelCellEditing();
				}
			}
		});
	}

	public int getPreferredWidth() {
		return WELL_WIDTH;
	}

	/** Changes the color shown by the cell being edited. */
	public void setEditingColor(Color c) {
		editor.color = c;
		editor.repaint();
	}

	public Object getCellEditorValue() {
		return editor.color;
	}

	public Component getTableCellEditorComponent(JTable t, Object value, boolean isSelected, int row, int column) {
		// A value that isn't a Color leaves the swatch's previous colour in place (white at
		// first).
		if (value instanceof Color) editor.color = (Color) value;
		return editor;
	}

	public Component getTableCellRendererComponent(JTable t, Object value, boolean isSelected, boolean hasFocus, int row,
			int column) {
		if (value instanceof Color) renderer.color = (Color) value;
		return renderer;
	}
}
