package com.t4l.swing.library;

import java.io.File;

/**
 * Stands for an iPhoto album as a (not existing) file named after the album, so it can be shown
 * like a folder.
 */
public class IPhotoAlbumFile extends File {
	private static final long serialVersionUID = 1L;

	final IPhotoLibraryObject album;

	public IPhotoAlbumFile(IPhotoLibraryObject album) {
		// The path is the album name, relative to the working directory.
		super(album.getName());
		this.album = album;
	}

	public IPhotoLibraryObject getAlbum() {
		return album;
	}

	@Override
	public boolean isDirectory() {
		// Always true, so the album is treated as a folder. If no such path exists, listing it
		// yields no files.
		return true;
	}
}
