package com.t4l.doc.swing;

import java.util.Locale;

import javax.swing.JMenu;
import javax.swing.JPanel;

/**
 * One of the sheets an Inspector can show.
 */
public interface InspectorSheet {
	/** The panel shown when this sheet is the inspector's current sheet. */
	public JPanel getContents();

	/**
	 * EditorSubpanel appends its identity hash to the title key, to tell apart sheets with the
	 * same title.
	 */
	public String getName();

	/** Adds this sheet's commands to the inspector's menu. */
	public void populateMenu(JMenu menu);

	/** Whether the inspector should show this sheet now. */
	public boolean shouldShow();

	public void updateLocale(Locale l);
}
