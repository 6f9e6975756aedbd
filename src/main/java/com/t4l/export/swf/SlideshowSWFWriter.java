package com.t4l.export.swf;

import com.obberex.swing.io.IOLocation;
import com.t4l.export.LocationFolderWriterDestination;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;

/**
 * Writes the exported canvases as a Flash slide show into the chosen folder, as its index.swf.
 */
public class SlideshowSWFWriter extends SWFWriter {
	final VisualCanvasSlideShowSettings settings;

	public SlideshowSWFWriter(IOLocation location, VisualCanvasSlideShowSettings settings) {
		// A null filter, so every canvas page goes into the slide show movie.
		super(new LocationFolderWriterDestination(location), null);
		this.settings = settings;
	}
}
