package com.t4l.visual.controls;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * Turns the system's input methods on for the canvas only while a text box is being edited, so
 * composition windows do not appear while other members are worked on.
 */
public class VisualInputMethodControls extends VisualComponentControls {

	public VisualInputMethodControls(VisualCanvasPanel vcp, DocumentEditor docEditor) {
		super(vcp, docEditor);
		// The input method state follows every selection change.
		vcp.getSelectionModel().addChangeListener(new SelectionListener() {
			public void selectionChanged(SelectionModel source, DocumentNode[] oldSelection,
					DocumentNode[] newSelection) {
				update();
			}
		});
		// Set once here so the state is right before the first selection change.
		update();
	}

	/** Whether the leading selection is a text box (or a scroll pane holding one) being edited. */
	private boolean isEditingText() {
		DocumentNode node = vcp.getSelectionModel().getLeadingSelection();
		// Only the scroll pane's first child is looked at.
		if (node instanceof VisualScrollPane && node.getChildCount() > 0)
			node = node.getChildAt(0);
		return node instanceof VisualTextBox && ((VisualTextBox) node).isEditing();
	}

	void update() {
		vcp.getContentPanel().enableInputMethods(isEditingText());
	}

	public boolean contains(VisualComponent c, Point2D p) {
		return false;
	}

	/**
	 * Editing can start or stop without a selection change, so the state is checked again on every
	 * event, consumed or not.
	 */
	public void eventWasConsumed(AWTEvent e) {
		update();
	}

	public boolean paint(Graphics2D g, VisualComponent c, AffineTransform screenTransform,
			AffineTransform abstractTransform) {
		return false;
	}

	/** Brings the input method state up to date; the event is left for the other controls. */
	public boolean processEvent(AWTEvent e, VisualMember m, Point2D p, AffineTransform screenTransform,
			AffineTransform abstractTransform) {
		update();
		return false;
	}
}
