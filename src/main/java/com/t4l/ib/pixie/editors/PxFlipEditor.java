package com.t4l.ib.pixie.editors;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicFlipEditor;

/**
 * Pixie's flip editor: flips the selected objects horizontally or vertically, as BasicFlipEditor does.
 */
public class PxFlipEditor extends BasicFlipEditor {

	/**
	 * Adds nothing to BasicFlipEditor; the frame is passed through unchanged.
	 */
	public PxFlipEditor(ApplicationFrame appFrame) {
		super(appFrame);
	}
}
