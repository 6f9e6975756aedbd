package com.t4l.ib.pixie.editors;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.OrderEditor;

/**
 * Pixie's order editor: moves the selected objects forward and back, as OrderEditor does.
 */
public class PxOrderEditor extends OrderEditor {

	/**
	 * Adds nothing to OrderEditor; the frame is passed through unchanged.
	 */
	public PxOrderEditor(ApplicationFrame appFrame) {
		super(appFrame);
	}
}
