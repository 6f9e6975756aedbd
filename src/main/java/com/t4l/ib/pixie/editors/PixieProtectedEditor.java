package com.t4l.ib.pixie.editors;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.ProtectedEditor;

/**
 * Pixie's protected editor: toggles whether the selected objects are protected, as ProtectedEditor does.
 */
public class PixieProtectedEditor extends ProtectedEditor {

	/**
	 * Adds nothing to ProtectedEditor; the frame is passed through unchanged.
	 */
	public PixieProtectedEditor(ApplicationFrame appFrame) {
		super(appFrame);
	}
}
