package com.t4l.swing.library;

import java.io.File;

/**
 * Stands for an iTunes playlist as a (not existing) file named after the playlist, so it can be
 * shown like a folder.
 */
public class TrackListFile extends File {
	private static final long serialVersionUID = 1L;

	final ITunesLibraryObject playlist;

	public TrackListFile(ITunesLibraryObject playlist) {
		// The path is only the playlist's name, a relative path that names no real file.
		super(playlist.getName());
		this.playlist = playlist;
	}

	public ITunesLibraryObject getPlaylist() {
		return playlist;
	}

	/**
	 * Always a directory, so the playlist is listed and opened like a folder.
	 */
	@Override
	public boolean isDirectory() {
		return true;
	}
}
