/*
 * Offers one Object-menu item that converts text into shapes by running a
 * ConvertTextToShapeAction. Its label comes from Strings.Get with a key fixed at construction. Its
 * enabled state is recomputed by isConvertible whenever the object menu is rebuilt and after every
 * action the document manager reports. No inspector components are contributed.
 */
package com.t4l.editor;

import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ConvertTextToShapeAction;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

@Deprecated
public class VisualTextBoxEditor extends Editor {
	JMenuItem convertToShape = new JMenuItem();
	/**
	 * Returns false when there is no document editor or when creating or performing the action
	 * throws; true once perform returns.
	 */
	public boolean convertToShape() {
		try {
			DocumentEditor docEditor = getDocumentEditor();
			if (docEditor == null) return false;
			ConvertTextToShapeAction action = new ConvertTextToShapeAction (docEditor.getActionManager().newActionContext());
			docEditor.getActionManager().perform (action);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Rejects at once when the frame has no visual canvas panel or the panel has no canvas.
	 */
	public boolean acceptsSelection() {
		if (
			appFrame.getVisualCanvasPanel() == null ||
			appFrame.getVisualCanvasPanel().getCanvas() == null
		) return false;
		return acceptsAllInSelection(false);
	}

	/**
	 * Text bubbles are skipped, and a scroll pane is judged by its first child. A text box whose
	 * text is empty or all whitespace, for example " \n", makes the result false; other nodes
	 * never do, and an empty selection gives true.
	 */
	protected boolean isConvertible() {
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor == null) return false;
		DocumentNode[] selection = docEditor.getSelectionModel().getSelection();
		for (int i=0; i<selection.length; i++) {
			if (!VisualMemberUtils.isTextBubble (selection[i])) {
				if (selection[i] instanceof VisualScrollPane) {
					// Overwrites that slot of the array returned by getSelection with the child.
					selection[i] = ((VisualScrollPane) selection[i]).getChildAt(0);
				}
				if (selection[i] instanceof VisualTextBox) {
					String text = ((VisualTextBox) selection[i]).getText();
					boolean substance = false;
					for (int c=0; c<text.length() && !substance; c++) {
						if (!Character.isWhitespace(text.charAt(c))) {
							substance = true;
						}
					}
					if (!substance) return false;
				}
			}
		}
		return true;
	}

	String menuItemKey;
	/**
	 * If isConvertible throws, the item keeps its previous enabled state.
	 */
	protected void updateMenuItemState() {
		try {
			convertToShape.setEnabled (isConvertible());
		} catch (Exception e) {}
	}

	public void updateObjectMenu (JMenu objectMenu) {
		updateMenuItemState();
		objectMenu.add (convertToShape);
	}
	public void updateEditorLocale (java.util.Locale locale) {
		// The label is fetched again through Strings.Get with the stored key.
		convertToShape.setText (Strings.Get (menuItemKey));
	}

	public boolean acceptsObject(DocumentNode obj) {
		return VisualMemberUtils.isTextOrTextBubble (obj);
	}

	public JComponent[][] getComponents() { return new JComponent[][] {{}}; }
	public void updateComponents() { }

	/**
	 * Re-evaluates the menu item after every action, whatever its type.
	 */
	ActionManagerListener actionListener = new ActionManagerListener() {
		public void actionPerformed(ActionManagerEvent e) {
			updateMenuItemState();
		}
	};

	public VisualTextBoxEditor (ApplicationFrame frame) {
		// Uses the default label key for the convert menu item.
		this (frame, "TextBoxEditorConvertToShapeMenu");
	}

	public VisualTextBoxEditor (ApplicationFrame frame, String menuItemKey) {
		super (frame);
		convertToShape.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed (java.awt.event.ActionEvent e) {
				convertToShape();
			}
		});
		this.menuItemKey = menuItemKey;
		getDocumentManager().addActionListener (actionListener);
		convertToShape.setText (Strings.Get (menuItemKey));
	}
}
