package com.t4l.ib.pixie.editors;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.AbstractColorObservableEditor;
import com.t4l.ib.ImageBlenderPreview;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;

/**
 * The paint color of Pixie's painting tools: shown while a tool that paints in color is in use,
 * whatever is selected. PixieFrame's color shortcuts call setPaint on it.
 */
public class PxColorObservableEditor extends AbstractColorObservableEditor {

	/**
	 * The color is offered only in these four painting modes; any mode not listed, such as
	 * stamping, does not show it.
	 */
	public PxColorObservableEditor(ApplicationFrame frame) {
		super(frame, new ScrollablePreview.WorkspaceMode[] {
				ImageBlenderPreview.BRUSH_MODE,
				ImageBlenderPreview.AIRBRUSH_MODE,
				ImageBlenderPreview.FLOOD_MODE,
				ImageBlenderPreview.SHAPES_MODE });
	}

	/** The painting modes paint with no selection, so any selection will do. */
	@Override
	public boolean acceptsSelection() {
		return true;
	}

	@Override
	public boolean acceptsObject(DocumentNode obj) {
		// Every object is accepted, so no selection hides the color.
		return true;
	}
}
