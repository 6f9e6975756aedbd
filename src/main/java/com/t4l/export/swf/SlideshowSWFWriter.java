package com.t4l.export.swf;

import com.obberex.swing.io.IOLocation;
import com.t4l.export.Exportable;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.swing.TaskDescription;
import com.t4l.visual.VisualCanvas;

import java.net.URL;

/**
 * Writes the exported canvases as a Flash slide show straight to one file.
 */
public class SlideshowSWFWriter extends SWFWriter {
	final IOLocation location;
	final VisualCanvasSlideShowSettings settings;

	public SlideshowSWFWriter(IOLocation location, VisualCanvasSlideShowSettings settings) {
		this.location = location;
		this.settings = settings;
	}

	public boolean write(VisualCanvas background, VisualCanvas foreground, Exportable[] pages, TaskDescription taskDescription) throws Exception {
		writing = true;
		try {
			writeMovie(location, pages, taskDescription);
			return true;
		} finally {
			writing = false;
		}
	}

	public URL getIndexURL() {
		return location.getURL();
	}
}
