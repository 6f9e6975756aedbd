package com.t4l.io;

import java.io.IOException;
import java.io.OutputStream;

/** Writes one resource (an image, a sound, a sub-document ...) when a ResourceManager asks for it. */
public interface ResourceWriter {
	/**
	 * May be called more than once: TempFileResourceManager writes once to compare and again to
	 * store.
	 */
	public void outputResource(OutputStream out) throws IOException;

	/** Whether the output can be compared with other resources to store identical ones once. */
	public boolean isComparable();
}
