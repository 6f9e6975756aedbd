package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.action.FlipAction;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.controls.VisualTransformControls;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;

/**
 * Flips the accepted selected objects horizontally or vertically around their combined bounds,
 * and offers the two flips in the object menu and, optionally, the contextual menu.
 */
public abstract class FlippableEditor extends Editor {

	protected LocalizedMenuItem horizontalItem = new LocalizedMenuItem("FlipHorizontal");
	protected LocalizedMenuItem verticalItem = new LocalizedMenuItem("FlipVertical");
	protected final boolean showingContextualItems;

	/**
	 * One listener serves both items, told apart by the event source.
	 */
	ActionListener menuListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == horizontalItem) {
				flipHorizontal();
			} else if (e.getSource() == verticalItem) {
				flipVertical();
			}
		}
	};

	/**
	 * @param showingContextualItems whether the flip items are added to the contextual menu.
	 */
	public FlippableEditor(ApplicationFrame appFrame, boolean showingContextualItems) {
		super(appFrame);
		this.showingContextualItems = showingContextualItems;
		horizontalItem.addActionListener(menuListener);
		verticalItem.addActionListener(menuListener);
	}

	public void flipHorizontal() {
		flip(true);
	}

	public void flipVertical() {
		flip(false);
	}

	/**
	 * Lets the document's transform controls handle the flip first; otherwise flips the accepted
	 * root objects of the selection with one undoable action.
	 */
	protected void flip(boolean horizontal) {
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor == null) return;
		VisualTransformControls[] vtc = VisualComponentControls.get(docEditor, VisualTransformControls.class);
		// Each transform control gets the first chance. The first one that returns true has
		// handled the flip, and the selection is not flipped. A null array means there are no
		// controls.
		for (int i = 0; vtc != null && i < vtc.length; i++) {
			if (horizontal ? vtc[i].flipHorizontal() : vtc[i].flipVertical()) return;
		}
		DocumentNode[] nodes = getFlippableNodes();
		// Nothing happens when no root object of the selection is accepted.
		if (nodes.length == 0) return;
		try {
			// One action covers every node, so a single undo reverts the whole flip.
			FlipAction action = new FlipAction(docEditor.getActionManager().newActionContext(), nodes, horizontal);
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			e.printStackTrace();
		}
	}

	/** The root objects of the selection that this editor accepts. */
	protected DocumentNode[] getFlippableNodes() {
		DocumentNode[] selection = DocumentNodeUtils.filterRootObjects(getSelection());
		List<DocumentNode> list = new ArrayList<DocumentNode>();
		for (int i = 0; i < selection.length; i++) {
			if (acceptsObject(selection[i])) list.add(selection[i]);
		}
		return list.toArray(new DocumentNode[list.size()]);
	}

	public boolean acceptsSelection() {
		return acceptsAllInSelection(true);
	}

	/** Whether a separator goes before the flip items in the contextual menu. */
	public boolean isIncludingContextualMenuSeparator() {
		return true;
	}

	public void updateObjectMenu(JMenu menu) {
		if (!shouldShow()) return;
		if (menu.getItemCount() > 0) menu.addSeparator();
		// Both items are enabled here, since shouldShow has already passed; updateComponents can
		// disable them again.
		horizontalItem.setEnabled(true);
		verticalItem.setEnabled(true);
		menu.add(horizontalItem);
		menu.add(verticalItem);
	}

	public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p) {
		if (!showingContextualItems) return;
		// Enabled only for an unlocked clicked object. A click on empty space shows the items
		// disabled.
		boolean enabled = clickedObject != null && !clickedObject.isLocked();
		horizontalItem.setEnabled(enabled);
		verticalItem.setEnabled(enabled);
		// Subclasses can return false to leave out the separator. It is also left out when the
		// menu is still empty.
		if (isIncludingContextualMenuSeparator() && menu.getComponentCount() > 0) menu.addSeparator();
		// These are the same items the object menu uses. A Swing component has one parent, so
		// adding them here takes them out of any menu that held them before.
		menu.add(horizontalItem);
		menu.add(verticalItem);
	}

	public void updateComponents() {
		boolean enabled = acceptsSelection();
		horizontalItem.setEnabled(enabled);
		verticalItem.setEnabled(enabled);
	}

	public void updateEditorLocale(Locale l) {
		super.updateEditorLocale(l);
		horizontalItem.updateLocale(l);
		verticalItem.updateLocale(l);
	}
}
