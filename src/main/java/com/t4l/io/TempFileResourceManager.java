/*
 * Writes each added resource at once to its own temp file and keeps a name-to-file table;
 * identical comparable resources are stored once and clashing names get a numbered suffix. The
 * table is read and changed only under the instance lock.
 */
package com.t4l.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/** Writes each resource at once to a temp file; serializes the paths of those files. */
public class TempFileResourceManager implements ReadableResourceManager {
	private static final long serialVersionUID = 1L;
	private static long idCtr = 0;

	private final long id;
	private final HashMap<String, File> table = new HashMap<String, File>();

	public TempFileResourceManager() {
		synchronized (TempFileResourceManager.class) {
			// The class lock keeps two instances from taking the same number of the shared
			// counter.
			id = idCtr++;
		}
	}

	public long getID() {
		return id;
	}

	/**
	 * Tries " 2", " 3" ... before the suffix until the name is free: with root "pic", suffix
	 * "png", and "pic.png" and "pic 2.png" taken, this returns "pic 3.png".
	 */
	private String uniqueName(String name) {
		if (!table.containsKey(name))
			return name;
		String root = MiscIO.getFileNameWithoutSuffix(name);
		String suffix = MiscIO.getSuffix(name);
		suffix = suffix.length() > 0 ? "." + suffix : "";
		int ctr = 2;
		while (table.containsKey(root + " " + ctr + suffix))
			ctr++;
		return root + " " + ctr + suffix;
	}

	public String addUniqueResource(String name, ResourceWriter writer) {
		return addUniqueResource(name, writer, 2);
	}

	public synchronized String addUniqueResource(String name, ResourceWriter writer, int priority) {
		// An identical stored resource is reused under its existing name, so nothing new is
		// written.
		String same = resourceCompare(name, writer);
		if (same != null)
			return same;
		name = uniqueName(name);
		store(name, writer);
		return name;
	}

	public synchronized String addResource(String name, ResourceWriter writer) {
		// A taken name keeps its first resource; the name is returned either way.
		if (!table.containsKey(name))
			store(name, writer);
		return name;
	}

	private void store(String name, ResourceWriter writer) {
		try {
			File f = FileManager.createTempFile(-1, null, "rsrc", MiscIO.getSuffix(name), true);
			// A null writer still gets an empty temp file entered in the table.
			if (writer != null) {
				try (OutputStream out = new FileOutputStream(f)) {
					writer.outputResource(out);
				}
			}
			table.put(name, f);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Compares the new resource's bytes with the stored files of the same length. */
	public synchronized String resourceCompare(String name, ResourceWriter writer) {
		if (writer == null || !writer.isComparable())
			return null;
		try {
			// The resource is written into a CRCFakeOutputStream for its size and checksum; stored
			// files match by length first, then CRC, and an IOException gives null.
			CRCFakeOutputStream out = new CRCFakeOutputStream();
			writer.outputResource(out);
			out.close();
			for (Map.Entry<String, File> e : table.entrySet()) {
				File f = e.getValue();
				if (f.length() == out.size() && MiscIO.getCRC(f) == out.getChecksum())
					return e.getKey();
			}
		} catch (IOException e) {
		}
		return null;
	}

	public synchronized Map<String, File> getTable() throws IOException {
		return new HashMap<String, File>(table);
	}
}
