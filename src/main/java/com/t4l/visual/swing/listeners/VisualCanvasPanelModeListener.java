package com.t4l.visual.swing.listeners;

import com.t4l.swing.ScrollablePreview;
import com.t4l.visual.swing.VisualCanvasPanel;

/**
 * An interface for classes that need to know about the {@link ScrollablePreview.WorkspaceMode} of active {@link VisualCanvasPanel}s.
 * 
 */
public interface VisualCanvasPanelModeListener
{
	/**
	 * @return  The {@link VisualCanvasPanel} of interest.
	 */
	public VisualCanvasPanel getVisualCanvasPanel();

	/**
	 * @return  The mode of the {@link VisualCanvasPanel} that the listener is listening for.
	 */
	public ScrollablePreview.WorkspaceMode getMode();

}
