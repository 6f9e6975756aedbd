/*
 * Offers a label and two icon buttons that turn the selected canvases through the superclass's
 * rotate methods, with one shared listener telling the buttons apart by event source. The buttons
 * are enabled only while the superclass reports the selection as accepted, which rests on
 * acceptsObject.
 */
package com.t4l.slideshow.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.RotatableEditor;
import com.t4l.editor.gui.BasicRotatableEditor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.image.ImageUtilities;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

/**
 * Turns the selected slides a quarter turn either way.
 */
public class SlideShowRotateEditor extends RotatableEditor {

	/**
	 * Both icons are looked up relative to BasicRotatableEditor's package, not this class's.
	 */
	ImageIcon clockwiseIcon = ImageUtilities.getIcon(BasicRotatableEditor.class
			.getResource("resources/rotate_clockwise.png"));
	ImageIcon counterClockwiseIcon = ImageUtilities.getIcon(BasicRotatableEditor.class
			.getResource("resources/rotate_counterclockwise.png"));
	LocalizedLabel rotateLabel = new LocalizedLabel("ROTATE_LABEL");
	LocalizedButton clockwise = new LocalizedButton(clockwiseIcon);
	LocalizedButton counterClockwise = new LocalizedButton(counterClockwiseIcon);

	/**
	 * One listener serves both buttons; events from any other source are ignored.
	 */
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == clockwise)
				rotateClockwise();
			else if (e.getSource() == counterClockwise)
				rotateCounterClockwise();
		}
	};

	public SlideShowRotateEditor(ApplicationFrame frame) {
		// The same NINETY_INCREMENTS value is passed for both step arguments.
		super(frame, NINETY_INCREMENTS, NINETY_INCREMENTS);
		clockwise.setToolTipText(new LocalizedString.Basic("ROTATE_CLOCKWISE_TIP"));
		counterClockwise.setToolTipText(new LocalizedString.Basic("ROTATE_COUNTERCLOCKWISE_TIP"));
		// Not opaque, so the panel behind shows through the buttons.
		clockwise.setOpaque(false);
		counterClockwise.setOpaque(false);
		clockwise.addActionListener(actionListener);
		counterClockwise.addActionListener(actionListener);
	}

	/** Slides are pages, so the editor works on canvases. */
	public boolean acceptsObject(DocumentNode obj) {
		// A node that is not a VisualCanvas, or a locked canvas, is refused.
		return obj instanceof VisualCanvas && !((VisualCanvas) obj).isLocked();
	}

	public JComponent[][] getComponents() {
		// The counter-clockwise button is placed before the clockwise one.
		return new JComponent[][] { { rotateLabel, createPanel(counterClockwise, clockwise) } };
	}

	public void updateComponents() {
		boolean enabled = acceptsSelection();
		clockwise.setEnabled(enabled);
		counterClockwise.setEnabled(enabled);
	}
}
