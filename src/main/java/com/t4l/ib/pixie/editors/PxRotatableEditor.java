package com.t4l.ib.pixie.editors;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.RotatableEditor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.util.Strings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

/**
 * Pixie's rotate editor: the rotation of RotatableEditor, with a row of buttons that turn the
 * selected objects clockwise and counterclockwise.
 */
public class PxRotatableEditor extends RotatableEditor {

	LocalizedLabel rotateLabel = new LocalizedLabel(Strings.getDefaultStrings(), "PxFlipRotateEditor.Rotate");
	LocalizedButton counterClockwiseButton = new LocalizedButton("RotateCounterClockwise");
	LocalizedButton clockwiseButton = new LocalizedButton("RotateClockwise");
	JComponent buttons = createPanel(counterClockwiseButton, clockwiseButton);

	public PxRotatableEditor(ApplicationFrame appFrame) {
		super(appFrame);
		ActionListener listener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() == clockwiseButton) rotateClockwise();
				else if (e.getSource() == counterClockwiseButton) rotateCounterClockwise();
			}
		};
		clockwiseButton.addActionListener(listener);
		counterClockwiseButton.addActionListener(listener);
	}

	@Override
	public void updateComponents() {
		boolean enabled = acceptsSelection();
		clockwiseButton.setEnabled(enabled);
		counterClockwiseButton.setEnabled(enabled);
	}

	@Override
	public JComponent[][] getComponents() {
		return new JComponent[][] { { rotateLabel, buttons } };
	}
}
