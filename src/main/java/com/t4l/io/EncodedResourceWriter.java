package com.t4l.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A ResourceWriter whose data is encoded on demand (an image compressed to PNG ...). When caching
 * is active the encoded bytes are kept in a temp file, so a resource written twice (compared,
 * then saved) is encoded once.
 */
public abstract class EncodedResourceWriter implements ResourceWriter {
	private boolean cachingActive = false;
	private File cache;

	public EncodedResourceWriter() {
	}

	public abstract void encodeResource(OutputStream out) throws IOException;

	public void setCachingActive(boolean b) {
		cachingActive = b;
		// Turning caching off deletes the cached encoding, so the next output encodes afresh.
		if (!b && cache != null) {
			cache.delete();
			cache = null;
		}
	}

	public boolean isCachingActive() {
		return cachingActive;
	}

	/** The suffix of the temp file the encoded data is cached in. */
	public String getSuffix() {
		return "tmp";
	}

	public String getName() {
		return "rsrc";
	}

	public boolean isComparable() {
		// resourceCompare skips writers that are not comparable and runs no encoding for them.
		return false;
	}

	public synchronized void outputResource(OutputStream out) throws IOException {
		if (!isCachingActive()) {
			encodeResource(out);
			return;
		}
		// The cache is rebuilt when its temp file has been deleted, for instance by
		// FileManager.deleteTempFiles().
		if (cache == null || !cache.exists()) {
			File f = FileManager.createTempFile(-1, null, "enc", getSuffix(), true);
			try (OutputStream fout = new FileOutputStream(f)) {
				encodeResource(fout);
			}
			// Set only after encoding has finished, so a failed encoding never becomes the cache.
			cache = f;
		}
		MiscIO.writeFileToOutputStream(cache, out);
	}
}
