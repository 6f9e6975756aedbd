package com.t4l.animation;

import java.awt.image.BufferedImage;
import java.io.File;

/**
 * Reads single frames of a movie file by time.
 */
public interface FrameImporter {
	/**
	 * The movie file that the frames are read from.
	 */
	public File getFile();

	/**
	 * The frame shown at the given time in milliseconds.
	 */
	public BufferedImage getFrame(int millis);
}
