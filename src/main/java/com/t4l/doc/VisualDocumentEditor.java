package com.t4l.doc;

import com.t4l.visual.VisualComponent;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.io.IOException;

/**
 * A document editor whose document is made of visual pages.
 */
public interface VisualDocumentEditor extends DocumentEditor {
	/** The components that make up a page. */
	public VisualComponent[] getPage(int index);

	public int getPageCount();

	public int getPageWidth();

	public int getPageWidth(int pageIndex);

	public int getPageHeight();

	public int getPageHeight(int pageIndex);

	public String getPageName(int index);

	/** The page indexes the component appears on. */
	public int[] getPageIndexForComponent(VisualComponent vc);

	/**
	 * TabbedDocumentPanel shows this panel for the selected document. A null here falls back to
	 * the empty workspace panel.
	 */
	public VisualCanvasPanel getVisualCanvasPanel();

	public void setVisualCanvasPanel(VisualCanvasPanel vcp);

	public void revert() throws IOException;

	public boolean canRevert();
}
