/*
 * Builds a form of font controls preset from an attribute set and shows it through QDialog with OK
 * and Cancel. On OK it reads every control back into a new SimpleAttributeSet. The text helper
 * supplies each label, taking the localized string from Strings and falling back to the English
 * default. The initial set is only read; the caller decides where to apply the result.
 */
package com.t4l.swing;

import com.obberex.swing.DialogFooter;
import com.obberex.swing.QDialog;
import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * A dialog to choose font attributes: family, size, bold, italic, underline, strike-through,
 * subscript and superscript.
 */
public class FontAttributeSetChooser {
	/**
	 * Returns the fallback when Strings.Get gives null for the key, so a missing translation still
	 * shows a label.
	 */
	static String text(String key, String fallback) {
		String s = Strings.Get(key);
		return s == null ? fallback : s;
	}

	/**
	 * Shows the dialog, starting from the attributes given.
	 * @return the attributes chosen, or null if the dialog was cancelled.
	 */
	public static AttributeSet getAttributeSet(Component owner, AttributeSet initial, String title) {
		// A null initial set becomes an empty one, so the StyleConstants getters return their
		// defaults, such as a size of 12 and no bold.
		AttributeSet a = initial == null ? new SimpleAttributeSet() : initial;
		String[] families = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		JComboBox family = new JComboBox(families);
		// If the stored family is not an installed one, the non-editable combo box ignores it and
		// keeps its first entry selected.
		family.setSelectedItem(StyleConstants.getFontFamily(a));
		// SpinnerNumberModel requires the initial size to lie between 1 and 500; the starting
		// value comes straight from the set, 12 when none is stored.
		JSpinner size = new JSpinner(new SpinnerNumberModel(StyleConstants.getFontSize(a), 1, 500, 1));
		JCheckBox bold = new JCheckBox(text("FontAttributeSetChooser.Bold", "Bold"), StyleConstants.isBold(a));
		JCheckBox italic = new JCheckBox(text("FontAttributeSetChooser.Italic", "Italic"), StyleConstants.isItalic(a));
		JCheckBox underline = new JCheckBox(text("FontAttributeSetChooser.Underline", "Underline"), StyleConstants.isUnderline(a));
		JCheckBox strike = new JCheckBox(text("FontAttributeSetChooser.StrikeThrough", "Strike-through"), StyleConstants.isStrikeThrough(a));
		JCheckBox sub = new JCheckBox(text("FontAttributeSetChooser.Subscript", "Subscript"), StyleConstants.isSubscript(a));
		JCheckBox sup = new JCheckBox(text("FontAttributeSetChooser.Superscript", "Superscript"), StyleConstants.isSuperscript(a));

		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(3, 3, 3, 3);
		panel.add(new JLabel(text("FontAttributeSetChooser.Font", "Font:")), c);
		c.gridx = 1;
		// The family combo spans columns 1 and 2, the same width as the check box pairs below it.
		c.gridwidth = 2;
		panel.add(family, c);
		c.gridx = 0;
		c.gridy++;
		// gridwidth goes back to 1 here; otherwise the size label and spinner would keep spanning
		// two columns.
		c.gridwidth = 1;
		panel.add(new JLabel(text("FontAttributeSetChooser.Size", "Size:")), c);
		c.gridx = 1;
		panel.add(size, c);
		// Each pair fills one row, the first box in column 1 and the second in column 2, so the
		// grid ends five rows deep.
		JCheckBox[][] rows = { { bold, italic }, { underline, strike }, { sub, sup } };
		for (JCheckBox[] row : rows) {
			c.gridy++;
			c.gridx = 1;
			panel.add(row[0], c);
			c.gridx = 2;
			panel.add(row[1], c);
		}

		// The owner frame is the owner itself or its nearest Frame ancestor; it is null when there
		// is neither.
		Frame frame = owner instanceof Frame ? (Frame) owner
				: (Frame) SwingUtilities.getAncestorOfClass(Frame.class, owner);
		int option = QDialog.showDialog(frame, title, QDialog.PLAIN_MESSAGE, panel, new JComponent[0],
				DialogFooter.OK_CANCEL_OPTION, DialogFooter.OK_OPTION, null, null, DialogFooter.ESCAPE_KEY_TRIGGERS_CANCEL);
		// Any choice other than OK, Escape included, returns null and nothing is applied.
		if (option != DialogFooter.OK_OPTION) return null;
		SimpleAttributeSet result = new SimpleAttributeSet();
		// The family is set only when something is selected, which fails when no font families are
		// installed; the size and all six flags are always written, false ones included.
		if (family.getSelectedItem() != null) StyleConstants.setFontFamily(result, (String) family.getSelectedItem());
		StyleConstants.setFontSize(result, ((Number) size.getValue()).intValue());
		StyleConstants.setBold(result, bold.isSelected());
		StyleConstants.setItalic(result, italic.isSelected());
		StyleConstants.setUnderline(result, underline.isSelected());
		StyleConstants.setStrikeThrough(result, strike.isSelected());
		StyleConstants.setSubscript(result, sub.isSelected());
		StyleConstants.setSuperscript(result, sup.isSelected());
		return result;
	}
}
