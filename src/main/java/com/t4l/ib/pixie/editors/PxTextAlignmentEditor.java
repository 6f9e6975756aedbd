package com.t4l.ib.pixie.editors;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicTextStyleEditor;

/**
 * Pixie's text style editor: the alignment and style buttons of BasicTextStyleEditor. PixieFrame calls setLeftAlignment, setCenterAlignment and setRightAlignment on it by name.
 */
public class PxTextAlignmentEditor extends BasicTextStyleEditor {

	/**
	 * Adds nothing to BasicTextStyleEditor; the frame is passed through unchanged to it.
	 */
	public PxTextAlignmentEditor(ApplicationFrame appFrame) {
		super(appFrame);
	}
}
