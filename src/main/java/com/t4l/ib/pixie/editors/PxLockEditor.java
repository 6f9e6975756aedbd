package com.t4l.ib.pixie.editors;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.LockEditor;

/**
 * Pixie's lock editor: locks and unlocks the selected objects, as LockEditor does.
 */
public class PxLockEditor extends LockEditor {

	/**
	 * Adds nothing to LockEditor; the frame is passed through unchanged.
	 */
	public PxLockEditor(ApplicationFrame appFrame) {
		super(appFrame);
	}
}
