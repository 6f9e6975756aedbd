package com.t4l.export;

import com.t4l.visual.VisualTextBox;

/**
 * Leaves the student name text boxes out of an export.
 */
public class HideStudentNameFilter implements ExportableFilter {
	public Exportable filterExportable(Exportable component) {
		// Returning null drops the component; every other component passes unchanged.
		return VisualTextBox.isNameTextBox(component) ? null : component;
	}
}
