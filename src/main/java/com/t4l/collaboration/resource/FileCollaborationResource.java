/*
 * Offers a file as a collaboration resource. getResource wraps it in a new SerializableFile on
 * every call, and the persistent and universal flags are reported exactly as given to the
 * constructor.
 */
package com.t4l.collaboration.resource;

import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.io.SerializableFile;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

public final class FileCollaborationResource implements CollaborationResourceGenerator {
	private final boolean persistent;
	private final File file;
	private final boolean universal;

	public FileCollaborationResource(File file, boolean persistent, boolean universal) {
		this(file, persistent, universal, false);
	}

	public FileCollaborationResource(File file, boolean persistent, boolean universal, boolean copy) {
		this.persistent = persistent;
		this.universal = universal;

		// With copy set, the resource points at a fresh temp copy rather than the given file. If
		// the copy fails, whether by an IOException or by a false result, the constructor throws a
		// RuntimeException.
		if (copy) {
			File newFile = null;
			try {
				File tmp = FileManager.createTempFile();
				if (MiscIO.copyFile(file, tmp)) {
					newFile = tmp;
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			if (newFile == null) throw new RuntimeException("Unable to copy temp file for collaboration");
			file = newFile;
		}

		this.file = file;
	}

	@Override
	public Serializable getResource() throws Exception {
		return new SerializableFile(file, true);
	}

	@Override
	public boolean isPersistent() {
		return persistent;
	}

	@Override
	public boolean isUniversal() {
		return universal;
	}
}
