package com.t4l.qt;

import com.t4l.animation.FrameImporter;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.movies.Movie;

/** Reads the frames of a movie file through QuickTime. */
public class QTFrameImporter implements FrameImporter {
	private final File file;
	private final Movie movie;

	public QTFrameImporter(File file) throws QTException {
		this.file = file;
		// A QuickTime session must be open before a movie can be read; it is opened only if none
		// is.
		if (!QTSession.isInitialized()) QTSession.open();
		movie = Movie.fromFile(OpenMovieFile.asRead(new QTFile(file)));
	}

	public File getFile() {
		return file;
	}

	public Movie getMovie() {
		return movie;
	}

	/**
	 * The frame shown at the given time in milliseconds, drawn into an offscreen graphics world.
	 * Returns null when QuickTime fails.
	 */
	public BufferedImage getFrame(int millis) {
		try {
			QDRect bounds = movie.getBounds();
			// A 32-bit world, which is the layout QTImage reads.
			QDGraphics gworld = new QDGraphics(32, new QDRect(bounds.getWidth(), bounds.getHeight()));
			movie.setGWorld(gworld, null);
			// Milliseconds to movie time units: at a time scale of 600, 1500 ms gives 900. The
			// long product keeps large times from overflowing int.
			movie.setTimeValue((int) ((long) millis * movie.getTimeScale() / 1000));
			movie.update();
			return new QTImage(new Dimension(bounds.getWidth(), bounds.getHeight()), gworld).getImage();
		} catch (QTException e) {
			e.printStackTrace();
			return null;
		}
	}
}
