/*
 * Edits the default font name, font size and alignment for text boxes, stored in the roaming
 * preferences under textbox.font.default, textbox.fontsize.default and textbox.alignment.default.
 * The constructor builds a three-row grid of labels and controls, with the alignment buttons in a
 * button group so only one stays selected. load copies the stored values into the controls and
 * matches the font name against the combo box items. save writes the controls back and caches the
 * alignment code, which getPreferredAlignment returns. Throughout, the alignment codes are 0 for
 * left, 1 for center and 2 for right.
 */
package com.t4l.prefs.general;

import com.t4l.awt.FontUtilities;
import com.t4l.plaf.FontCellRenderer;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.LabeledSlider;
import com.t4l.swing.Toolbar;
import com.t4l.swing.ToolbarButton;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class TextBoxPreference extends Preference {

	static Strings strings = Strings.getDefaultStrings();

	public TextBoxPreference() {
		super(strings.get("TextBoxPreference.Title"), PreferenceGroup.TEXT_GROUP);

		fontComboBox.setToolTipText(strings.get("TextBoxPreference.FontLabelTooltip"));
		fontSizeSlider.setToolTipText(strings.get("TextBoxPreference.SizeLabelTooltip"));

		int inset = 1;

		leftAlignButton = new ToolbarButton("prefs/general/resources/leftalign.png", "TextBoxEditorLeftAlign", inset, false, true);
		rightAlignButton = new ToolbarButton("prefs/general/resources/rightalign.png", "TextBoxEditorRightAlign", inset, false, true);
		centerAlignButton = new ToolbarButton("prefs/general/resources/centeralign.png", "TextBoxEditorCenterAlign", inset, false, true);
		// The button group makes the three alignment buttons mutually exclusive; the toolbar shows
		// them in left, center, right order.
		bg.add(leftAlignButton);
		bg.add(rightAlignButton);
		bg.add(centerAlignButton);
		toolbar = new Toolbar();
		toolbar.add(leftAlignButton);
		toolbar.add(centerAlignButton);
		toolbar.add(rightAlignButton);

		FontUtilities.initFonts(fontComboBox, null, null);
		fontComboBox.setRenderer(new FontCellRenderer(fontComboBox));

		fontSizeSlider.setPrefix("");
		fontSizeSlider.setSuffix("pt");

		panel = new JPanel(new GridBagLayout());

      Insets normalInset = new Insets(3, 3, 3, 3);
		GridBagConstraints c = new GridBagConstraints();
      c.anchor = GridBagConstraints.NORTHWEST;
		c.insets = normalInset;
		c.gridx = 0;
		c.gridy = 0;
		// weightx 1.0 stays set for every cell, so spare width is shared between the label column
		// and the control column.
		c.weightx = 1.0;
		c.weighty = 0;




      c.insets = normalInset;
		c.gridwidth = 1;
		// Column 0 holds right-aligned labels and column 1 holds left-aligned controls; the rows
		// are font, size and alignment.
		c.anchor = GridBagConstraints.EAST;
      c.gridwidth = 1;
		panel.add(fontLabel, c);
		c.gridx++;
      c.insets = normalInset;
      c.anchor = GridBagConstraints.WEST;
      c.fill = GridBagConstraints.HORIZONTAL;
      panel.add(fontComboBox, c);
		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 1;
      c.fill = GridBagConstraints.NONE;
      c.anchor = GridBagConstraints.EAST;
      panel.add(fontSizeLabel, c);
		c.gridx++;
      c.insets = normalInset;
      c.anchor = GridBagConstraints.WEST;
      c.fill = GridBagConstraints.HORIZONTAL;
      panel.add(fontSizeSlider, c);
      c.fill = GridBagConstraints.NONE;
      c.anchor = GridBagConstraints.EAST;
      c.gridy++;
		c.gridx = 0;
      c.insets = normalInset;
      panel.add(alignmentLabel, c);
		c.gridx++;
      c.insets = normalInset;
      c.anchor = GridBagConstraints.WEST;
      panel.add(toolbar, c);
		c.weighty = 1.0;
		c.gridy++;
		// This filler sits in column 1, row 3, with weighty 1.0, so it takes the spare height and
		// keeps the three rows at the top.
		panel.add(new JPanel(), c);

	}

	public JPanel getPanel() {
		return panel;
	}

	public void load() throws Exception {
      String name = PreferenceManager.roaming.getString("textbox.font.default", FontUtilities.defaultFont().getName());
		boolean hit = false;
      // alignment: 0 = left, 1 = center, 2 = right
      alignment = PreferenceManager.roaming.getInt("textbox.alignment.default", 0);

      // A stored code other than 0, 1 or 2 selects no button here and leaves the group as it was.
      if (alignment == 0)
         leftAlignButton.setSelected(true);
      else if (alignment == 2)
         rightAlignButton.setSelected(true);
      else if (alignment == 1)
         centerAlignButton.setSelected(true);

		// The first pass looks for a case-insensitive exact match; setting a to the item count
		// ends the loop at the first hit.
		for (int a = 0; a < fontComboBox.getItemCount(); a++) {
         String s = fontComboBox.getItemAt(a).toString();
         if (s.equalsIgnoreCase(name)) {
            hit = true;
            fontComboBox.setSelectedIndex(a);
            a = fontComboBox.getItemCount();
          }
      }
      // no exact match: retry with ever shorter prefixes of the name
      int fontTries = Math.max(Math.min(6, name.length() - 2), 1);
		// For Arial Black (11 characters), fontTries is min(6, 9) = 6, so the prefixes tried run
		// from Arial Black down to Arial followed by a space. strip reduces that last prefix to
		// arial, which matches the first item starting with it. A two-character name still gets
		// one try and an empty name gets none. With no hit, the selection stays unchanged.
		for (int tries = 0; !hit && tries < fontTries && name.length() > 0; tries++) {
         for (int a = 0; a < fontComboBox.getItemCount(); a++) {
            String s = fontComboBox.getItemAt(a).toString();
            // Both sides go through strip, so case and spaces are ignored, and the first item
            // whose stripped name starts with the stripped prefix wins.
            if (strip(s).startsWith(strip(name))) {
               hit = true;
               fontComboBox.setSelectedIndex(a);
               a = fontComboBox.getItemCount();
            }
         }
         name = name.substring(0, name.length() - 1);
      }
      // With no stored size, the default font's own size is loaded into the slider.
      fontSizeSlider.setFloatValue(PreferenceManager.roaming.getFloat("textbox.fontsize.default", FontUtilities.defaultFont().getSize2D()));
   }

	/**
	 * Lowercases each character and drops whitespace; for example, Times New Roman becomes
	 * timesnewroman.
	 */
	private String strip(String s)
   {
		StringBuffer sb = new StringBuffer();
		for (int a = 0; a < s.length(); a++) {
         char c = s.charAt(a);
         c = Character.toLowerCase(c);
         if (!Character.isWhitespace(c))
            sb.append(c);
      }
		return sb.toString();
	}

	public boolean isDirty() {
      // Uses getFontName and a 24pt default here while load uses getName and the font's own size,
      // so an unset preference can read as changed.
      String pf = PreferenceManager.roaming.getString("textbox.font.default", FontUtilities.defaultFont().getFontName());
		String f = fontComboBox.getSelectedItem().toString();
      float ps = PreferenceManager.roaming.getFloat("textbox.fontsize.default", 24.0f);
		float s = fontSizeSlider.getFloatValue();
      int pa = PreferenceManager.roaming.getInt("textbox.alignment.default", 0);
      // Reads the alignment in the same button order as save and falls back to the cached code
      // when no button is selected.
      int al = leftAlignButton.isSelected() ? 0 : rightAlignButton.isSelected() ? 2 : centerAlignButton.isSelected() ? 1 : alignment;
      // Font names are compared exactly and case-sensitively, and sizes by exact float equality.
      return !pf.equals(f) || ps!=s || pa!=al;
   }

	public boolean save() throws Exception {
		// The font is stored as the selected item's text, which is the same form that load
		// compares against.
		String font = fontComboBox.getSelectedItem().toString();
      PreferenceManager.roaming.setString("textbox.font.default", font);
      PreferenceManager.roaming.setFloat("textbox.fontsize.default", fontSizeSlider.getFloatValue());

      // When no button is selected, the previous alignment code is written again. Updating the
      // field also changes what getPreferredAlignment returns.
      if (leftAlignButton.isSelected())
         alignment = 0;
      else if (rightAlignButton.isSelected())
         alignment = 2;
      else if (centerAlignButton.isSelected())
         alignment = 1;

      PreferenceManager.roaming.setInt("textbox.alignment.default",alignment);

		return true;
	}

   /**
    * Returns the code cached from storage at construction, load or save, not the current button
    * state.
    */
   public int getPreferredAlignment() {
      return alignment;
   }

	public void updatePreferenceLocale(Locale l) {
		strings.setLocale(l);
		// Assigns the inherited name field so the title follows the new locale.
		name = strings.get("TextBoxPreference.Title");
		fontLabel.setText(strings.get("TextBoxPreference.FontLabel") + ":");
		fontSizeLabel.setText(strings.get("TextBoxPreference.SizeLabel") + ":");
      alignmentLabel.setText(strings.get("TextBoxPreference.alignmentLabel") + ":");
		leftAlignButton.setToolTipText(strings.get("TextBoxEditorLeftAlignTip"));
      rightAlignButton.setToolTipText(strings.get("TextBoxEditorRightAlignTip"));
      centerAlignButton.setToolTipText(strings.get("TextBoxEditorCenterAlignTip"));
      fontComboBox.setToolTipText(strings.get("TextBoxPreference.FontLabelTooltip"));
		fontSizeSlider.setToolTipText(strings.get("TextBoxPreference.SizeLabelTooltip"));
	}

	/**
	 * Replaces the 8 to 150 range the slider was created with.
	 */
	public void setFontSliderRange(float min, float max) {
		fontSizeSlider.setFloatMinimum(min);
		fontSizeSlider.setFloatMaximum(max);
	}

	JLabel fontLabel = new JLabel(strings.get("TextBoxPreference.FontLabel") + ":");
	JLabel fontSizeLabel = new JLabel(strings.get("TextBoxPreference.SizeLabel") + ":");

	JComboBox fontComboBox = new JComboBox();
	LabeledSlider fontSizeSlider = new LabeledSlider(8.0f, 150.0f, false);
	JPanel panel;

   ToolbarButton leftAlignButton;
   ToolbarButton rightAlignButton;
   ToolbarButton centerAlignButton;
   Toolbar toolbar;
   ButtonGroup bg = new ButtonGroup();
   JLabel alignmentLabel = new JLabel(strings.get("TextBoxPreference.alignmentLabel") + ":");
   /**
    * The alignment is read from storage when the object is built, so PreferenceManager.roaming
    * must already be set up before construction.
    */
   int alignment = PreferenceManager.roaming.getInt("textbox.alignment.default", 0);

}
