package com.t4l.qt;

import com.t4l.animation.FrameImporter;

import java.io.File;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.movies.Movie;

/** Reads the frames of a movie file through QuickTime. */
public class QTFrameImporter implements FrameImporter {
	private final File file;
	private final Movie movie;

	public QTFrameImporter(File file) throws QTException {
		this.file = file;
		if (!QTSession.isInitialized()) QTSession.open();
		movie = Movie.fromFile(OpenMovieFile.asRead(new QTFile(file)));
	}

	public File getFile() {
		return file;
	}

	public Movie getMovie() {
		return movie;
	}
}
