package com.t4l.doc.swing;

import com.t4l.tree.DocumentNode;

import java.awt.Point;

import javax.swing.JPopupMenu;

/**
 * The panel where the pages of a document are edited, which other views ask for the commands of
 * a page's context menu.
 */
public interface EditingPanel {
	/** Adds the commands that apply to the node, clicked at the point, to the menu. */
	public void updateContextMenu(JPopupMenu menu, DocumentNode node, Point p);
}
