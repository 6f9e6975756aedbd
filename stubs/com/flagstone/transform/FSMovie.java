// Stand-in for the 2.x API of the Transform SWF library (com.flagstone.transform FS* classes), which no
// Maven registry serves: keeps the FS* objects and hands encoding and decoding to Transform 3.0.2.
package com.flagstone.transform;

import com.t4l.error.ErrorHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;

/**
 * A Flash movie: frame size (in twips), frame rate and the list of FSMovieObject tags. Movies
 * are written and read by Transform 3.
 */
public class FSMovie {
	/** The SWF version written. */
	private static final int VERSION = 7;

	private FSBounds frameSize;
	private float frameRate;
	private final ArrayList objects = new ArrayList();
	private int identifier = 0;

	public FSMovie() {
	}

	/**
	 * Reads a movie file. A failure is passed to the handler (if any) with this movie as the
	 * source; the movie then holds whatever was read.
	 */
	public FSMovie(String path, ErrorHandler handler) {
		try {
			Movie movie = new Movie();
			movie.decodeFromFile(new File(path));
			for (MovieTag tag : movie.getObjects()) {
				if (tag instanceof MovieHeader) {
					MovieHeader header = (MovieHeader) tag;
					frameSize = new FSBounds(header.getFrameSize());
					frameRate = header.getFrameRate();
				} else {
					FSMovieObject obj = FSMovieObject.fromTag(tag);
					objects.add(obj);
					if (obj instanceof FSDefineObject) identifier = Math.max(identifier, ((FSDefineObject) obj).getIdentifier());
				}
			}
		} catch (Exception e) {
			if (handler == null || !handler.handleThrowable(this, e)) throw new IllegalArgumentException("Could not read " + path, e);
		}
	}

	public FSBounds getFrameSize() {
		return frameSize;
	}

	public void setFrameSize(FSBounds frameSize) {
		this.frameSize = frameSize;
	}

	public float getFrameRate() {
		return frameRate;
	}

	public void setFrameRate(float frameRate) {
		this.frameRate = frameRate;
	}

	/** The movie's tags; changes to the list change the movie. */
	public ArrayList getObjects() {
		return objects;
	}

	/** The tags of the given SWF type, in order. */
	public ArrayList getObjectsOfType(int type) {
		ArrayList list = new ArrayList();
		for (int i = 0; i < objects.size(); i++) {
			FSMovieObject obj = (FSMovieObject) objects.get(i);
			if (obj.getType() == type) list.add(obj);
		}
		return list;
	}

	public void add(FSMovieObject obj) {
		objects.add(obj);
	}

	/** A character identifier not used before in this movie: 1, 2, 3 ... */
	public int newIdentifier() {
		return ++identifier;
	}

	/** Encodes the movie and writes it to the file. */
	public void encodeToFile(String path) throws IOException, DataFormatException {
		Movie movie = new Movie();
		MovieHeader header = new MovieHeader();
		// This stub always writes version 7, uncompressed, even for a movie read from a file;
		// Transform 2 keeps the version read.
		header.setVersion(VERSION);
		header.setCompressed(false);
		header.setFrameSize((frameSize == null ? new FSBounds(0, 0, 0, 0) : frameSize).toBounds());
		header.setFrameRate(frameRate);
		int frames = 0;
		List<MovieTag> tags = new ArrayList<MovieTag>();
		for (int i = 0; i < objects.size(); i++) {
			FSMovieObject obj = (FSMovieObject) objects.get(i);
			if (obj instanceof FSShowFrame) frames++;
			tags.add(obj.toTag());
		}
		header.setFrameCount(frames);
		movie.add(header);
		for (MovieTag tag : tags)
			movie.add(tag);
		movie.encodeToFile(new File(path));
	}
}
