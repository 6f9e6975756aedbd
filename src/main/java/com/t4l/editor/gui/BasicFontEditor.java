/*
 * Pushes the family and size chosen in two combo boxes to the selected text through the inherited
 * setFontFamily and setFontSize, and reads the selected font back into the boxes in
 * updateComponents. The isAdjusting counter, raised while the boxes are filled from code, keeps
 * the shared listener from echoing those values back as changes. The constructor flags decide
 * which of the two rows getComponents returns.
 */
package com.t4l.editor.gui;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.FontEditor;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.text.HasText;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;

/**
 * Sets the font family and the font size of the selected text.
 */
public class BasicFontEditor extends FontEditor {

	/** The sizes offered in the size box. */
	protected static final Float[] SIZES = new Float[] { 8f, 9f, 10f, 11f, 12f, 14f, 16f, 18f, 20f, 24f, 28f, 32f, 36f, 48f, 60f, 72f, 96f };

	protected final boolean showingFamily;
	protected final boolean showingSize;
	LocalizedLabel fontLabel = new LocalizedLabel("fontEditorFontLabel");
	LocalizedLabel sizeLabel = new LocalizedLabel("fontEditorSizeLabel");
	JComboBox familyBox = new JComboBox(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
	/**
	 * Holds Float items so that setSelectedItem with Float.valueOf in updateComponents matches an
	 * entry by equals, e.g. 12f selects the 12 entry.
	 */
	JComboBox sizeBox = new JComboBox(SIZES);
	/** Nonzero while the boxes are updated from the selection, so no change is made. */
	int isAdjusting = 0;

	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (isAdjusting > 0) return;
			if (e.getSource() == familyBox) {
				Object item = familyBox.getSelectedItem();
				if (item != null) setFontFamily(getHasTexts(), item.toString(), getEventKey(), false);
			} else if (e.getSource() == sizeBox) {
				Object item = sizeBox.getSelectedItem();
				try {
					// A typed size arrives as a String and is parsed, so "13.5" becomes 13.5; text
					// that does not parse makes updateComponents restore the selection's size.
					float size = item instanceof Number ? ((Number) item).floatValue() : Float.parseFloat(item.toString().trim());
					if (size > 0) {
						Font f = getSelectedFont();
						// The selected font's current size is passed as the old size, or the new
						// size itself when no font is selected.
						setFontSize(getHasTexts(), f == null ? size : f.getSize2D(), size, getEventKey(), false);
					}
				} catch (NumberFormatException ex) {
					updateComponents();
				}
			}
		}
	};

	/**
	 * @param showingFamily whether the font family row is shown.
	 * @param showingSize whether the font size row is shown.
	 */
	public BasicFontEditor(ApplicationFrame appFrame, boolean showingFamily, boolean showingSize) {
		super(appFrame);
		this.showingFamily = showingFamily;
		this.showingSize = showingSize;
		// Editable so that sizes missing from SIZES can be typed in.
		sizeBox.setEditable(true);
		familyBox.addActionListener(actionListener);
		sizeBox.addActionListener(actionListener);
	}

	public void updateComponents() {
		updateSettings();
		Font f = getSelectedFont();
		boolean enabled = f != null;
		familyBox.setEnabled(enabled);
		sizeBox.setEnabled(enabled);
		// With no selected font the boxes are disabled and keep their previous values.
		if (f == null) return;
		isAdjusting++;
		try {
			familyBox.setSelectedItem(f.getFamily());
			sizeBox.setSelectedItem(Float.valueOf(f.getSize2D()));
		} finally {
			isAdjusting--;
		}
	}

	public JComponent[][] getComponents() {
		List<JComponent[]> rows = new ArrayList<JComponent[]>();
		if (showingFamily) rows.add(new JComponent[] { fontLabel, familyBox });
		if (showingSize) rows.add(new JComponent[] { sizeLabel, sizeBox });
		return rows.toArray(new JComponent[rows.size()][]);
	}

	/**
	 * A text box being edited with only a caret takes the change as its typing style; anything
	 * else takes the change directly.
	 */
	protected boolean postEvent(HasText[] array) {
		// The array is changed in place: scroll panes and text bubbles are replaced by the text
		// they hold, and the caller then sees those replacements.
		for (int i = 0; i < array.length; i++) {
			if (array[i] instanceof VisualScrollPane &&
					((VisualScrollPane) array[i]).getChildAt(0) instanceof HasText) {
				array[i] = (HasText) ((VisualScrollPane) array[i]).getChildAt(0);
			}
			if (VisualMemberUtils.isTextBubble(array[i])) {
				array[i] = VisualMemberUtils.getTextBox((VisualMember) array[i]);
			}
			// A group returns true at once, leaving the later entries unreplaced.
			if (array[i] instanceof VisualGroup) {
				return true;
			} else if (array[i] instanceof VisualTextBox) {
				VisualTextBox t = (VisualTextBox) array[i];
				if (!t.isEditing() || t.getSelection()[1] != -1)
					return true;
			}
		}
		// Reached when no entry is a group or a text box outside caret-only editing, e.g. a single
		// text box being typed into with no range selected.
		return false;
	}
}
