/*
 * Gives the inherited rotation a row made of a label and two icon buttons. One listener sends each
 * button's click to the inherited rotateClockwise or rotateCounterClockwise. updateComponents
 * enables both buttons from acceptsSelection, and getComponents returns the label and button panel
 * as a single row.
 */
package com.t4l.ib.pixie.editors;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.RotatableEditor;
import com.t4l.editor.gui.BasicRotatableEditor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.image.ImageUtilities;
import com.t4l.util.Strings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

/**
 * Pixie's rotate editor: the rotation of RotatableEditor, with a row of icon buttons that turn the
 * selected objects clockwise and counterclockwise.
 */
public class PxRotatableEditor extends RotatableEditor {

	LocalizedLabel rotateLabel = new LocalizedLabel(Strings.getDefaultStrings(), "PxFlipRotateEditor.Rotate");
	LocalizedButton counterClockwiseButton = new LocalizedButton(ImageUtilities.getIcon(BasicRotatableEditor.class
			.getResource("resources/rotate_counterclockwise.png")));
	LocalizedButton clockwiseButton = new LocalizedButton(ImageUtilities.getIcon(BasicRotatableEditor.class
			.getResource("resources/rotate_clockwise.png")));
	/**
	 * Field initializers run in textual order, so this must follow the two button fields or
	 * createPanel would get nulls.
	 */
	JComponent buttons = createPanel(counterClockwiseButton, clockwiseButton);

	public PxRotatableEditor(ApplicationFrame appFrame) {
		super(appFrame);
		clockwiseButton.setToolTipText(new LocalizedString.Basic("ROTATE_CLOCKWISE_TIP"));
		counterClockwiseButton.setToolTipText(new LocalizedString.Basic("ROTATE_COUNTERCLOCKWISE_TIP"));
		ActionListener listener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The shared listener tells the buttons apart by the event source.
				if (e.getSource() == clockwiseButton) rotateClockwise();
				else if (e.getSource() == counterClockwiseButton) rotateCounterClockwise();
			}
		};
		clockwiseButton.addActionListener(listener);
		counterClockwiseButton.addActionListener(listener);
	}

	@Override
	public void updateComponents() {
		// Both buttons follow the same test, so neither is enabled when the selection can't be
		// rotated.
		boolean enabled = acceptsSelection();
		clockwiseButton.setEnabled(enabled);
		counterClockwiseButton.setEnabled(enabled);
	}

	@Override
	public JComponent[][] getComponents() {
		return new JComponent[][] { { rotateLabel, buttons } };
	}
}
