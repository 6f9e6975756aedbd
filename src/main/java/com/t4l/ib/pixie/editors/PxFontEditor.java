package com.t4l.ib.pixie.editors;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.FontEditor;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.text.HasText;
import com.t4l.visual.VisualTextBox;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Pixie's font editor: the font family and size of the selected text. PixieFrame calls
 * increaseFontSize and decreaseFontSize on it by name, and toggleUnderline.
 */
public class PxFontEditor extends FontEditor {

	/** The sizes offered, and the steps that increaseFontSize and decreaseFontSize take. */
	private static final Float[] SIZES = new Float[] { 8f, 10f, 12f, 14f, 18f, 24f, 30f, 36f, 48f, 60f, 72f, 96f };

	LocalizedLabel fontLabel = new LocalizedLabel("PxFontEditor.Font");
	JComboBox familyBox = new JComboBox(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
	JComboBox sizeBox = new JComboBox(SIZES);
	/**
	 * Counts the updates made by updateComponents. While it is above 0, the boxes' listeners
	 * ignore the changes those updates cause, so showing the font does not apply it again.
	 */
	int adjusting = 0;

	public PxFontEditor(ApplicationFrame appFrame) {
		super(appFrame);
		// The row fits the inspector's column: the font list is not as wide as the longest font
		// name, and the size field holds a few digits.
		familyBox.setPrototypeDisplayValue("Helvetica");
		sizeBox.setEditable(true);
		((JTextField) sizeBox.getEditor().getEditorComponent()).setColumns(3);
		familyBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (adjusting > 0 || familyBox.getSelectedItem() == null) return;
				setFontFamily(getHasTexts(), familyBox.getSelectedItem().toString(), getEventKey(), false);
			}
		});
		sizeBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (adjusting > 0) return;
				Object item = sizeBox.getSelectedItem();
				try {
					// An edited size arrives as text and a chosen one as a Float. Text that is not
					// a number puts the boxes back to the current font.
					float size = item instanceof Number ? ((Number) item).floatValue() : Float.parseFloat(item.toString().trim());
					setSize(size);
				} catch (NumberFormatException ex) {
					updateComponents();
				}
			}
		});
	}

	/**
	 * A text box being edited with only a caret and no selected range takes the change as its
	 * typing style; otherwise the change applies to the texts.
	 */
	@Override
	protected boolean postEvent(HasText[] texts) {
		for (int i = 0; i < texts.length; i++) {
			if (!(texts[i] instanceof VisualTextBox)) return true;
			VisualTextBox t = (VisualTextBox) texts[i];
			// A selection end of -1 is read as a caret with no range. A text that is not a text
			// box, or a box not being edited, makes the change apply to the texts.
			if (!t.isEditing() || t.getSelection()[1] != -1) return true;
		}
		return false;
	}

	private float getCurrentSize() {
		Font f = getSelectedFont();
		// With no font selected, sizes step from 12.
		return f == null ? 12f : f.getSize2D();
	}

	private void setSize(float size) {
		// Zero and negative sizes are ignored.
		if (size <= 0) return;
		setFontSize(getHasTexts(), getCurrentSize(), size, getEventKey(), false);
		updateComponents();
	}

	/** Steps the selected text up to the next offered size. */
	public void increaseFontSize() {
		float current = getCurrentSize();
		for (int i = 0; i < SIZES.length; i++) {
			// Takes the first offered size above the current one: 13 steps up to 14, and at 96 or
			// more nothing changes.
			if (SIZES[i] > current) {
				setSize(SIZES[i]);
				return;
			}
		}
	}

	/** Steps the selected text down to the next smaller offered size. */
	public void decreaseFontSize() {
		float current = getCurrentSize();
		for (int i = SIZES.length - 1; i >= 0; i--) {
			// Takes the first offered size below the current one: 13 steps down to 12, and at 8 or
			// less nothing changes.
			if (SIZES[i] < current) {
				setSize(SIZES[i]);
				return;
			}
		}
	}

	@Override
	public void updateComponents() {
		Font f = getSelectedFont();
		// With no font, the boxes keep what they last showed.
		if (f == null) return;
		adjusting++;
		try {
			familyBox.setSelectedItem(f.getFamily());
			sizeBox.setSelectedItem(Float.valueOf(f.getSize2D()));
		} finally {
			adjusting--;
		}
	}

	@Override
	public JComponent[][] getComponents() {
		return new JComponent[][] { { fontLabel, familyBox, sizeBox } };
	}
}
