/*
 * Supplies the Options tab with its editors: each createEditors call returns a new array holding a
 * fresh instance of every editor, all built on the inherited appFrame, and they appear in the
 * order the array lists them.
 */
package com.t4l.ib;

import com.t4l.doc.swing.Inspector;
import com.t4l.editor.CloneableEditor;
import com.t4l.editor.Editor;
import com.t4l.editor.FloodFillEditor;
import com.t4l.editor.MemberTransformEditor;
import com.t4l.editor.NameEditor;
import com.t4l.editor.OrderEditor;
import com.t4l.editor.ProtectedEditor;
import com.t4l.editor.SpellCheckEditor;
import com.t4l.editor.gui.BasicFlipEditor;
import com.t4l.editor.gui.BasicTextStyleEditor;
import com.t4l.ib.editors.IBMergeEditor;
import com.t4l.ib.editors.IBShapesEditor;
import com.t4l.swing.ScrollablePreview;

/**
 * The Options tab of ImageBlender: the editors for the selected objects, in the order shown.
 */
public class ImageBlenderInspector extends Inspector {
	private static final long serialVersionUID = 1L;

	public ImageBlenderInspector(ImageBlenderFrame frame) {
		super(frame);
	}

	@Override
	protected Editor[] createEditors() {
		// Only FloodFillEditor is given workspace modes, here just ImageBlenderPreview.FLOOD_MODE;
		// every other editor is given only the frame.
		return new Editor[] {
				new IBShapesEditor(appFrame),
				new BasicTextStyleEditor(appFrame),
				new SpellCheckEditor(appFrame),
				new MemberTransformEditor(appFrame),
				new BasicFlipEditor(appFrame),
				new OrderEditor(appFrame),
				new IBMergeEditor(appFrame),
				new NameEditor(appFrame),
				new CloneableEditor(appFrame),
				new ProtectedEditor(appFrame),
				new FloodFillEditor(appFrame, new ScrollablePreview.WorkspaceMode[] { ImageBlenderPreview.FLOOD_MODE }) };
	}
}
