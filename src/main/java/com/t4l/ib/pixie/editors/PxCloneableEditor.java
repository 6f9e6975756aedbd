package com.t4l.ib.pixie.editors;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.CloneableEditor;

/**
 * Pixie's cloneable editor: toggles whether the selected objects are cloneable, as CloneableEditor does.
 */
public class PxCloneableEditor extends CloneableEditor {

	/**
	 * Adds nothing to CloneableEditor; the frame is passed through unchanged.
	 */
	public PxCloneableEditor(ApplicationFrame appFrame) {
		super(appFrame);
	}
}
