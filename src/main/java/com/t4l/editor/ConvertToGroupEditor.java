package com.t4l.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedButton;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JComponent;

/**
 * Converts the selected text boxes and text bubbles into shapes and clip-art groups, from an
 * inspector button as well as the object menu item of VisualTextBoxEditor. Both are labelled
 * with the given key.
 */
@SuppressWarnings("deprecation")
public class ConvertToGroupEditor extends VisualTextBoxEditor {

	LocalizedButton convertButton;

	public ConvertToGroupEditor(ApplicationFrame frame, String menuItemKey) {
		super(frame, menuItemKey);
		convertButton = new LocalizedButton(menuItemKey);
		convertButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				convertToShape();
			}
		});
	}

	protected void updateMenuItemState() {
		super.updateMenuItemState();
		// convertButton is still null when this is reached from the superclass constructor, before
		// this class's fields are set. The button follows the enabled state of the convertToShape
		// action.
		if (convertButton != null) convertButton.setEnabled(convertToShape.isEnabled());
	}

	public JComponent[][] getComponents() {
		// A single row holding only the button.
		return new JComponent[][] { { convertButton } };
	}

	public void updateComponents() {
		updateMenuItemState();
	}

	public void updateEditorLocale(Locale locale) {
		super.updateEditorLocale(locale);
		convertButton.updateLocale(locale);
	}
}
