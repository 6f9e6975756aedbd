/*
 * Shows, for the list cell under the mouse, the tooltip that the cell renderer component sets for
 * that item, falling back to the item's toString(), and nothing when the mouse is not over a cell.
 */
package com.t4l.swing;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * A JList whose tooltip is the tooltip of the cell renderer under the mouse.
 */
public class TooltippedJList extends JList {
	private static final long serialVersionUID = 1L;

	public TooltippedJList() {
		super();
		// A non-null tooltip registers the list with Swing's tooltip manager, which then asks
		// getToolTipText(MouseEvent) for each position.
		setToolTipText("");
	}

	@Override
	public String getToolTipText(MouseEvent e) {
		int index = locationToIndex(e.getPoint());
		// locationToIndex returns the nearest row even in empty space below the last one, so the
		// cell bounds must contain the point.
		if (index < 0 || !getCellBounds(index, index).contains(e.getPoint())) return null;
		ListCellRenderer r = getCellRenderer();
		Component c = r.getListCellRendererComponent(this, getModel().getElementAt(index), index,
				isSelectedIndex(index), false);
		if (c instanceof JComponent) {
			String s = ((JComponent) c).getToolTipText();
			if (s != null) return s;
		}
		Object value = getModel().getElementAt(index);
		return value == null ? null : value.toString();
	}
}
