/*
 * A spinner that localizes only its tooltip, from toolTipKey, and commits typed text to the model
 * as soon as it parses. A document listener on the default editor's text field reacts to each edit
 * made while the field has focus and is non-empty. For each such edit it queues a
 * CommitChangeRunnable, which checks that the text parses, commits it and restores the selection
 * when the text is unchanged.
 */
package com.t4l.i18n;

import com.t4l.util.Strings;

import java.text.ParseException;
import java.util.Locale;

import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

public class LocalizedSpinner extends JSpinner implements Localizable {
	private static final long serialVersionUID = 1L;
	String toolTipKey;

	public LocalizedSpinner(String toolTipKey) {
		super();
		this.toolTipKey = toolTipKey;
		init();
	}

	public LocalizedSpinner(SpinnerModel model, String toolTipKey) {
		super(model);
		this.toolTipKey = toolTipKey;
		init();
	}

	private void init() {
		// updateLocale ignores its argument, so null is harmless; the tooltip comes from the
		// static Strings.Get.
		updateLocale(null);
		// The listener is attached only to a DefaultEditor present at construction; an editor set
		// later does not get it.
		if (getEditor() instanceof JSpinner.DefaultEditor) {
			DefaultEditor editor = (JSpinner.DefaultEditor) getEditor();
			editor.getTextField().getDocument().addDocumentListener(docListener);
		}
	}

	DocumentListener docListener = new DocumentListener() {

		public void changedUpdate(DocumentEvent e) {
			Document doc = e.getDocument();
			DefaultEditor editor = (DefaultEditor) getEditor();
			JTextField textField = editor.getTextField();

			// Text changed while the field is unfocused, or emptied, triggers no commit.
			if (doc.getLength() > 0 && textField.hasFocus()) {
				// Runs later because a Swing Document cannot be changed while it is still
				// notifying its listeners, and commitEdit may rewrite the text.
				SwingUtilities.invokeLater(new CommitChangeRunnable(doc));
			}
		}
		
		public void insertUpdate(DocumentEvent e) {
			changedUpdate(e);
		}

		public void removeUpdate(DocumentEvent e) {
			changedUpdate(e);
		}
		
	};
	
	class CommitChangeRunnable implements Runnable {
		Document doc;
		
		public CommitChangeRunnable(Document doc) {
			this.doc = doc;
		}
		
		public void run() {
			if (getEditor() instanceof JSpinner.DefaultEditor) //because the editor may have been swapped out by now
				{
				DefaultEditor editor = (DefaultEditor) getEditor();
				JFormattedTextField tf = editor.getTextField();
				int start = tf.getSelectionStart();
				int end = tf.getSelectionEnd();
				String text = tf.getText();
				try {
					// Text that does not parse yet, such as partial input, makes the commit
					// quietly wait instead of reporting an error.
					tf.getFormatter().stringToValue(text);
				} catch (ParseException e) {
					return;
				}
				
				try {
					commitEdit();
					// commitEdit may reformat the text; once it differs, the old offsets no longer
					// fit, so the selection is left as it is.
					if (tf.getText().equals(text)) {
						// restore the selection only if the text is unchanged
						tf.setSelectionStart(start);
						tf.setSelectionEnd(end);
					}
				} catch (ParseException e) {
					System.err.println("\"" + text + "\" " + start + " " + end);
					e.printStackTrace();
				}
			}
		}
	}
	
	public void updateLocale(Locale l) {
		setToolTipText(Strings.Get(toolTipKey));
		//Just update the tooltip and return
	}
}
