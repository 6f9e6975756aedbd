/*
 * Shows the hint as a child label of the text component, positioned by hand because the field's
 * layout is set to null. Document, focus and resize listeners each call update, which fits the
 * label inside the field's insets and shows it only while the document is empty and the field
 * lacks focus.
 */
package com.obberex.swing;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * A gray hint shown inside an empty text field that does not have the keyboard focus.
 */
public class TextFieldPrompt extends JLabel {
	private static final long serialVersionUID = 1L;

	final JTextComponent field;

	public TextFieldPrompt(JTextComponent field, String text) {
		super(text);
		this.field = field;
		setForeground(new Color(0x909090));
		setFont(field.getFont().deriveFont(java.awt.Font.ITALIC));
		// With no layout manager on the field, only update's setBounds places the label.
		field.setLayout(null);
		field.add(this);
		field.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				update();
			}

			public void removeUpdate(DocumentEvent e) {
				update();
			}

			public void changedUpdate(DocumentEvent e) {
				update();
			}
		});
		field.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				update();
			}

			@Override
			public void focusLost(FocusEvent e) {
				update();
			}
		});
		field.addComponentListener(new java.awt.event.ComponentAdapter() {
			@Override
			public void componentResized(java.awt.event.ComponentEvent e) {
				update();
			}
		});
		update();
	}

	void update() {
		// Guards calls made before the constructor assigns field, such as a setText from the
		// JLabel constructor.
		if (field == null) return;
		Insets i = field.getInsets();
		// Starts 2 pixels past the left inset. For insets of 3 on each side and a width of 100,
		// the label is at x 5 and is 92 wide. The max keeps it at 0 while the field is still
		// unsized.
		setBounds(i.left + 2, i.top, Math.max(0, field.getWidth() - i.left - i.right - 2),
				Math.max(0, field.getHeight() - i.top - i.bottom));
		setVisible(field.getDocument().getLength() == 0 && !field.hasFocus());
		// The label paints inside the field, so the field is repainted after a change in
		// visibility.
		field.repaint();
	}

	@Override
	public void setText(String s) {
		super.setText(s);
		update();
	}
}
