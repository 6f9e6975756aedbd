package com.t4l.doc.swing;

import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;

/**
 * Makes the header labels that title the sections of an inspector or panel.
 */
public interface HeaderLabelFactory {
	/**
	 * EditorSubpanel puts the returned label in the top row of its sheet.
	 */
	public LocalizedLabel createHeader(LocalizedString text);
}
