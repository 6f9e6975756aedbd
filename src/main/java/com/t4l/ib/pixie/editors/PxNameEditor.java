package com.t4l.ib.pixie.editors;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.NameEditor;

/**
 * Pixie's name editor: names the selected objects, as NameEditor does.
 */
public class PxNameEditor extends NameEditor {

	/**
	 * Adds nothing to NameEditor; the frame is passed through unchanged.
	 */
	public PxNameEditor(ApplicationFrame appFrame) {
		super(appFrame);
	}
}
