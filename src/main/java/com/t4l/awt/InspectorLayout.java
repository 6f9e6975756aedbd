package com.t4l.awt;

import com.t4l.i18n.LocalizedString;

import javax.swing.JComponent;
import javax.swing.JSeparator;

/** Lays out the rows of controls of an inspector. */
public interface InspectorLayout {
	/** Adds an empty row. */
	public void addGap();

	/**
	 * Adds a row holding one component.
	 * @param anchor SwingConstants.CENTER, LEFT or RIGHT.
	 * @param stretch whether the component fills the width of the row.
	 */
	public void addRow(JComponent j, int anchor, boolean stretch);

	/** Adds a row with a label on the left and a control on the right. */
	public void addRow(JComponent controlLabel, JComponent control, boolean stretch);

	/** Adds a row with a label, a control and a component after the control. */
	public void addRow(JComponent controlLabel, JComponent control, boolean stretch, JComponent trailing);

	/** Adds a header row. */
	public void addLabel(LocalizedString text);

	/**
	 * Adds a row holding a horizontal separator across the layout and returns that separator, so
	 * the caller can change it later.
	 */
	public JSeparator addSeparator();

	/** Removes every row. */
	public void clear();
}
