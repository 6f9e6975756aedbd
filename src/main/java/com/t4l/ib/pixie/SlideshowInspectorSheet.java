/*
 * A set of slide-show settings editors (duration, transition, audio, rotation and slide) shown as
 * a sheet in an inspector. The sheet is offered while the host frame is in slide-show mode, or
 * whenever it sits in an inspector other than the host's own. The inner rotate editor replaces the
 * inherited rotation: it collects the selected canvases and passes them to the main image editor's
 * transform.
 */
package com.t4l.ib.pixie;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.EditorInspectorSheet;
import com.t4l.doc.swing.Inspector;
import com.t4l.editor.Editor;
import com.t4l.ib.pixie.editors.PxMainImageEditor;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.slideshow.editor.SlideShowAudioEditor;
import com.t4l.slideshow.editor.SlideShowDurationEditor;
import com.t4l.slideshow.editor.SlideShowRotateEditor;
import com.t4l.slideshow.editor.SlideShowSlideEditor;
import com.t4l.slideshow.editor.SlideShowTransitionEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;

/**
 * Allows configuration of the settings used to render the specified visual
 * canvas while in slide-show mode.
 */
public class SlideshowInspectorSheet extends EditorInspectorSheet {
	/**
	 * The editors in display order, built once in the constructor and passed to setEditors.
	 */
	Editor[] editors;
	final PixieFrame host;

	public SlideshowInspectorSheet(PixieFrame pixieFrame) {
		// Uses the host frame's own inspector with null settings.
		this(pixieFrame, pixieFrame.inspector, null);
	}

	public SlideshowInspectorSheet(PixieFrame pixieFrame, Inspector inspector, VisualCanvasSlideShowSettings settings) {
		super(inspector);
		host = pixieFrame;
		editors = new Editor[] {
				new SlideShowDurationEditor(pixieFrame, inspector, settings),
				new SlideShowTransitionEditor(pixieFrame, inspector, settings),
				new SlideShowAudioEditor(pixieFrame, inspector, settings),
				new PxSlideShowRotateEditor(pixieFrame),
				new SlideShowSlideEditor(pixieFrame) };
		setEditors(editors);
	}

	@Override
	public String getName() {
		return "slideshow.inspector";
	}

	@Override
	public boolean shouldShow() {
		// In the host's own inspector the sheet appears only during a slide show. In any other
		// inspector it always appears.
		return host.isInSlideShow()
				|| inspector != host.inspector;
	}

	class PxSlideShowRotateEditor extends SlideShowRotateEditor {
		public PxSlideShowRotateEditor(ApplicationFrame frame) {
			super(frame);
		}


		@Override
		public void rotate(float degrees, boolean replacingTransform,
				Object eventKey) {
			// Only the sign of degrees chooses the type: -90 gives 2, while 0 or 90 gives 3.
			int type = 2;
			if (degrees >= 0) {
				type = 3;
			}
			
			DocumentEditor docEditor = getDocumentEditor();
			SelectionModel selectionModel = docEditor.getSelectionModel();
			DocumentNode[] selection = selectionModel.getSelection();
			// Two passes over the selection: the first counts the canvases so the array has
			// exactly that size, and the second fills it.
			int ctr = 0;
			for (DocumentNode node: selection) {
				if (node instanceof VisualCanvas) {
					ctr++;
				}
			}
			VisualCanvas[] canvases = new VisualCanvas[ctr];
			ctr = 0;
			for (DocumentNode node: selection) {
				if (node instanceof VisualCanvas) {
					canvases[ctr++] = (VisualCanvas) node;
				}
			}
			// Passes both the filtered canvases and the full selection on to the transform.
			PxMainImageEditor.transformCanvas(type, canvases, appFrame,
					docEditor, true, selection);
		}
	}
}
