package com.t4l.swing;

import com.obberex.swing.DialogFooter;
import com.obberex.swing.QDialog;

import java.awt.Frame;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * A modal dialog asking for one line of text. It is shown when made; then getReturnVal() is 1 if
 * OK was pressed, 0 if cancelled and -1 if the dialog was closed.
 */
public class CustomInputDialog {
	final JTextField field;
	int returnVal = -1;

	public CustomInputDialog(Frame owner, String title, String message, String initialValue) {
		field = new JTextField(initialValue == null ? "" : initialValue, 24);
		// The initial text is selected, so typing replaces it.
		field.selectAll();
		DialogFooter footer = DialogFooter.createDialogFooter(new JComponent[0], DialogFooter.OK_CANCEL_OPTION,
				DialogFooter.OK_OPTION, DialogFooter.ESCAPE_KEY_TRIGGERS_CANCEL);
		QDialog d = new QDialog(owner, title, null, QDialog.createContentPanel(null, message, field, false), footer,
				true);
		d.pack();
		d.setLocationRelativeTo(owner);
		// The dialog is modal, so this blocks until it is closed; the result is read afterwards.
		d.setVisible(true);
		d.dispose();
		// Any other option leaves returnVal at -1.
		int option = footer.getLastSelectedOption();
		if (option == DialogFooter.OK_OPTION) {
			returnVal = 1;
		} else if (option == DialogFooter.CANCEL_OPTION) {
			returnVal = 0;
		}
	}

	/** 1 for OK, 0 for cancel, -1 if the dialog was closed another way. */
	public int getReturnVal() {
		return returnVal;
	}

	/** The text entered, or null if OK was not pressed. */
	public String getText() {
		// Null tells "not OK" apart from an empty entry.
		return returnVal == 1 ? field.getText() : null;
	}
}
