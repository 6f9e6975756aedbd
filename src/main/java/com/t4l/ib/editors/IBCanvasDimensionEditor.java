package com.t4l.ib.editors;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicCanvasDimensionEditor;

/**
 * ImageBlender's image size dialog: the canvas size editor of BasicCanvasDimensionEditor, shown
 * by the frame's Size command through showDialog.
 */
public class IBCanvasDimensionEditor extends BasicCanvasDimensionEditor {

	/**
	 * Passes the frame on; this class adds nothing to the base editor.
	 */
	public IBCanvasDimensionEditor(ApplicationFrame appFrame) {
		super(appFrame);
	}
}
