/*
 * Turns a list of exported pages into one Flash movie named index.swf inside a folder destination.
 * write opens the destination, creates its folder, passes the movie location to writeMovie and
 * then records the movie as the index resource, closing the destination even when writing fails.
 * writeMovie runs the pages through the filter and keeps only canvases. It then feeds each
 * canvas's generated animations, in page order, to one FSExporter sized to the first canvas.
 */
package com.t4l.export.swf;

import com.obberex.swing.io.IOLocation;
import com.t4l.export.AbstractExportWriter;
import com.t4l.export.Exportable;
import com.t4l.export.ExportableFilter;
import com.t4l.export.FolderWriterDestination;
import com.t4l.export.html.HTMLResourceManager;
import com.t4l.io.ResourceManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;
import com.t4l.text.effects.BricAnimationGenerator;
import com.t4l.visual.VisualCanvas;
import com.welvovo.animation2d.handler.swf.FSExporter;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the exported canvases as one Flash movie, each canvas as the 2D animations
 * BricAnimationGenerator makes of it, one after the other.
 */
public class SWFWriter extends AbstractExportWriter {
	public static final String MOVIE_NAME = "index.swf";

	FolderWriterDestination destination;

	/**
	 * The filter may be null; writeMovie then takes every page as it is.
	 */
	public SWFWriter(FolderWriterDestination destination, ExportableFilter filter) {
		this.destination = destination;
		setFilter(filter);
	}

	public boolean write(VisualCanvas background, VisualCanvas foreground, Exportable[] pages, TaskDescription taskDescription) throws Exception {
		destination.open();
		try {
			destination.mkdir();
			writeMovie(destination.getChildLocation(MOVIE_NAME), pages, taskDescription);
			// This line is skipped when writeMovie throws, so a failed write records no index
			// name.
			destination.setIndexResourceName(MOVIE_NAME);
		} finally {
			destination.close();
		}
		return true;
	}

	/**
	 * Writes the canvases among the pages (left through the filter) to the location.
	 */
	protected void writeMovie(IOLocation location, Exportable[] pages, TaskDescription taskDescription) throws Exception {
		List<VisualCanvas> canvases = new ArrayList<VisualCanvas>();
		for (int i = 0; i < pages.length; i++) {
			Exportable e = getFilter() == null ? pages[i] : getFilter().filterExportable(pages[i]);
			if (e instanceof VisualCanvas) canvases.add((VisualCanvas) e);
		}
		// Fails before anything is written when no page survives the filter as a canvas, because
		// the movie's size comes from the first canvas.
		if (canvases.isEmpty()) throw new IllegalArgumentException("There is no page to write.");
		VisualCanvas first = canvases.get(0);
		// One frame rate for the whole movie, from the roaming preferences, 24 when unset.
		int fps = PreferenceManager.roaming.getInt("Frames.transitionRate", 24);
		FSExporter exporter = new FSExporter(location, fps, first.getWidth(), first.getHeight());
		if (taskDescription != null) {
			taskDescription.setIndeterminate(false);
			// Progress counts canvases: with three canvases the maximum is 3, and setProgress
			// gives 0, 1, 2 before each one.
			taskDescription.setMaximum(canvases.size());
		}
		for (int i = 0; i < canvases.size(); i++) {
			if (taskDescription != null) {
				taskDescription.checkCancellation();
				taskDescription.setProgress(i);
			}
			BricAnimationGenerator.BricAnimation2DInstance[] instances = BricAnimationGenerator.generateBricAnimation2DList(canvases.get(i));
			for (int j = 0; j < instances.length; j++) {
				// Each instance supplies its pictures either as files or as in-memory images, set
				// on the exporter just before the animation that uses them.
				if (instances[j].useFiles()) exporter.setImageFiles(instances[j].getFiles());
				else exporter.setImages(instances[j].getImages());
				exporter.addAnimation(instances[j].getAnimation2D(), instances[j].getDuration());
				// Each instance is disposed once the exporter has taken its animation and
				// duration.
				instances[j].dispose();
			}
		}
		// Ends the movie only after every canvas has been added.
		exporter.finish();
	}

	/**
	 * Whether there is a folder to write to.
	 */
	public boolean isWriting() {
		return destination.isInitialized();
	}

	/**
	 * Everything goes into the movie, so there are no resource files.
	 */
	protected void flushResources() throws Exception {
	}

	public URL getIndexURL() {
		return destination.getIndexURL();
	}

	protected ResourceManager createResourceManager() {
		return new HTMLResourceManager();
	}
}
