package com.t4l.ds;

import com.t4l.animation.FrameImporter;

import de.humatic.dsj.DSFiltergraph;

import java.awt.image.BufferedImage;
import java.io.File;

/** Reads the frames of a movie file through DirectShow. */
public class DSFrameImporter implements FrameImporter
{
	private final File file;
	private final DSFiltergraph graph;

	public DSFrameImporter(File file) throws Exception
	{
		this.file = file;
		graph = DSFiltergraph.createDSFiltergraph(file.getAbsolutePath(), 2, null);
		graph.pause();
	}

	public File getFile()
	{
		return file;
	}

	/** The frame shown at the given time in milliseconds. */
	public BufferedImage getFrame(int millis)
	{
		graph.setTimeValue(millis);
		graph.redraw();
		return graph.getImage();
	}

	/** Stops the filter graph and releases it and the open file; frames cannot be read afterwards. */
	public void dispose()
	{
		graph.stop();
		graph.dispose();
	}
}
