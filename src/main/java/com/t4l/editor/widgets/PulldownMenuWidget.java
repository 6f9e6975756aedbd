/*
 * Wraps a Swing combo box and an optional label as a widget that places itself in a GridBagLayout,
 * either in the caller's panel through addToPanel or in a new panel from getPanel. The combo box's
 * own ItemListener forwards each ItemEvent to every listener registered here. Font, selection and
 * visibility calls go straight to the combo box, and visibility is also applied to the label.
 */
package com.t4l.editor.widgets;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

public class PulldownMenuWidget implements Widgets {
	static public int INT_SLIDER = 0;
	static public int FLOAT_SLIDER = 1;
	/**
	 * Listeners are held untyped, but fireListener casts each one to ItemListener.
	 */
	Vector listeners = new Vector();

	int type;
	String label;
	String items[];
	JLabel jlabel;
	JComboBox comboBox;

	public PulldownMenuWidget(String label, String items[]) {
		this.label = label;
		// A null item array becomes an empty one, so the combo box is built with no entries.
		if (items == null) items = new String[0];
		this.items = items;
		jlabel = new JLabel(label);
		comboBox = new JComboBox(items);

		// JComboBox reports the old choice as deselected and the new one as selected, so one
		// change of choice usually reaches listeners twice.
		comboBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				fireListener(e);
			}
		});
	}

	@Override
    public void addToPanel(JPanel panel, GridBagConstraints c, int orientation) {
		// GridBagConstraints.clone also copies the insets object, so the left inset changed below
		// can be undone from this snapshot.
		GridBagConstraints cln = (GridBagConstraints)c.clone();
		// Moves the caller's cursor one cell along the chosen axis. For example, getPanel passes
		// (0,0) with VERTICAL, which becomes column 0, row 1.
		if (orientation == SwingConstants.HORIZONTAL) {
			c.gridx++;
			c.gridy = 0;
		} else {
			c.gridx = 0;
			c.gridy++;
		}

		//Panel LABEL
		c.fill = GridBagConstraints.NONE;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.weightx = 0;
		c.weighty = 0;
		c.anchor = GridBagConstraints.WEST;

		// With a label, the combo box goes in the next column, takes the spare width and sits 6
		// pixels right of the label.
		if (label != null) {
			panel.add(jlabel, c);

			//Panel COMBO BOX
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets.left = 6;
			c.weightx = 1;
			c.gridx++;

			panel.add(comboBox, c);
		} else {
			//Panel COMBO BOX
			c.anchor = GridBagConstraints.CENTER;
			// Without a label, the combo box spans the two columns that a labelled row uses.
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridheight = 1;
			c.gridwidth = 2;
			c.ipadx = 0;
			c.ipady = 0;
			c.weightx = 1;
			c.weighty = 0;

			panel.add(comboBox, c);
		}

		// Restores the layout fields changed above but leaves gridx and gridy advanced, so the
		// next widget added with these constraints lands after this one.
		c.insets = cln.insets;
		c.fill = cln.fill;
		c.gridwidth = cln.gridwidth;
		c.gridheight = cln.gridheight;
		c.weightx = cln.weightx;
		c.weighty = cln.weighty;
		c.anchor = cln.anchor;
		cln = null;
	}

	@Override
    public JPanel getPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.weighty = 0;
		c.gridwidth = 1;
		c.gridheight = 1;
		addToPanel(panel, c, SwingConstants.VERTICAL);
		return panel;
	}

	public Object getSelectedItem() {
		return comboBox.getSelectedItem();
	}

	public void setSelectedItem(Object o) {
		comboBox.setSelectedItem(o);
	}

	@Override
    public void addListener(Object listener) {
		listeners.add(listener);
	}

	@Override
    public void removeListener(Object listener) {
		if (listeners == null) return;
		listeners.remove(listener);
	}

	@Override
    public void fireListener(Object event) {
		if (listeners == null) return;
		// Both the listener and the event are cast, so a listener of any other type throws
		// ClassCastException.
		for(int i = 0; i < listeners.size(); i++) {
			((ItemListener)listeners.elementAt(i)).itemStateChanged((ItemEvent)event);
		}
	}

	@Override
    public void setVisible(boolean b) {
		jlabel.setVisible(b);
		comboBox.setVisible(b);
	}

	@Override
    public void setListFontSize(float s) {
		// deriveFont(float) keeps the family and style and changes only the point size.
		comboBox.setFont(comboBox.getFont().deriveFont(s));
	}

	//  The following class is used to render each item in the list.

	class ComboBoxRenderer extends JLabel implements ListCellRenderer {
		private Font uhOhFont;

		public ComboBoxRenderer() {
			setOpaque(true);
			setHorizontalAlignment(CENTER);
			setVerticalAlignment(CENTER);
		}

		/*
		 * Colours the label according to the selection state and returns it.
		 */
		@Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			//The value is expected to be an Integer.
			((Integer)value).intValue();

			if (isSelected) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			} else {
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}

			return this;
		}

		//Set the font and text when no image was found.
		protected void setUhOhText(String uhOhText, Font normalFont) {
			// The italic font is derived from the first font passed in and reused on later calls.
			if (uhOhFont == null) { //lazily create this font
				uhOhFont = normalFont.deriveFont(Font.ITALIC);
			}
			setFont(uhOhFont);
			setText(uhOhText);
		}
	}

	public JComboBox getComboBox() {
		return comboBox;
	}

	@Override
    public Font getFont() {
		return comboBox.getFont();
	}

	@Override
    public void setFont(Font font) {
		comboBox.setFont(font);
	}

	@Override
    public void setSelectedIndex(int i) {
		comboBox.setSelectedIndex(i);
	}
}
