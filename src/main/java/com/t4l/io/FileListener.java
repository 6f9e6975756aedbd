package com.t4l.io;

import java.io.File;

/** Hears about files that appear, disappear or change in a FileMonitor's folders. */
public interface FileListener {
	/**
	 * Called from the monitor's thread, once per check, with every file added since the last
	 * check.
	 */
	public void filesAdded(File[] files);

	public void filesRemoved(File[] files);

	public void filesModified(File[] files);
}
