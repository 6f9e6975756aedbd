package com.t4l.io;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Watches folders (polling every few seconds in a daemon thread) and tells its listeners which
 * files were added, removed or modified.
 */
public class FileMonitor {
	/**
	 * A Vector, so listeners can be added from other threads while check() copies the list.
	 */
	private final Vector<FileListener> listeners = new Vector<FileListener>();
	private final Map<File, FileFilter> directories = new HashMap<File, FileFilter>();
	private final Map<File, Long> known = new HashMap<File, Long>();
	private Thread thread;
	private long interval = 5000;

	public void addFileListener(FileListener l) {
		if (!listeners.contains(l))
			listeners.add(l);
	}

	public void removeFileListener(FileListener l) {
		listeners.remove(l);
	}

	/** Starts watching a folder (files accepted by the filter, or all files when it is null). */
	public synchronized void addDirectory(File dir, FileFilter filter) {
		directories.put(dir, filter);
		if (thread == null) {
			// One thread serves all folders. It starts with the first folder added and runs until
			// interrupted.
			thread = new Thread("File Monitor") {
				public void run() {
					while (true) {
						check();
						try {
							Thread.sleep(interval);
						} catch (InterruptedException e) {
							return;
						}
					}
				}
			};
			// Daemon, so it does not keep the program alive.
			thread.setDaemon(true);
			thread.start();
		}
	}

	/** Compares the watched folders with what was seen before, and tells the listeners. */
	protected void check() {
		Vector<File> added = new Vector<File>();
		Vector<File> removed = new Vector<File>();
		Vector<File> modified = new Vector<File>();
		// The folders are compared under the lock, and the listeners are told outside it, so a
		// listener can call back into the monitor.
		synchronized (this) {
			Map<File, Long> now = new HashMap<File, Long>();
			for (Map.Entry<File, FileFilter> e : directories.entrySet()) {
				File[] list = e.getValue() == null ? e.getKey().listFiles() : e.getKey().listFiles(e.getValue());
				// listFiles returns null for a missing or unreadable folder. Such a folder counts
				// as empty, so its files are reported removed.
				for (int i = 0; list != null && i < list.length; i++)
					now.put(list[i], list[i].lastModified());
			}
			// On the first check every existing file is reported added.
			for (Map.Entry<File, Long> e : now.entrySet()) {
				Long old = known.get(e.getKey());
				if (old == null)
					added.add(e.getKey());
				else if (!old.equals(e.getValue()))
					modified.add(e.getKey());
			}
			for (File f : known.keySet()) {
				if (!now.containsKey(f))
					removed.add(f);
			}
			known.clear();
			known.putAll(now);
		}
		// Copied, so a listener may remove itself while being notified.
		FileListener[] l = listeners.toArray(new FileListener[listeners.size()]);
		for (int i = 0; i < l.length; i++) {
			if (added.size() > 0)
				l[i].filesAdded(added.toArray(new File[added.size()]));
			if (removed.size() > 0)
				l[i].filesRemoved(removed.toArray(new File[removed.size()]));
			if (modified.size() > 0)
				l[i].filesModified(modified.toArray(new File[modified.size()]));
		}
	}
}
