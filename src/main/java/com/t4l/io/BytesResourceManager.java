/*
 * Keeps each resource's bytes in memory under a unique name, in insertion order. Each add runs the
 * writer into a byte array first. A comparable writer whose bytes match a stored entry gets that
 * entry's name back, and a clashing name gets a numbered one. getTable writes each entry to a temp
 * file once; that cache is transient, so it is rebuilt after deserialization.
 */
package com.t4l.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps each resource's bytes in memory, so they travel with the serialized object (to another
 * machine). getTable() writes them to temp files.
 */
public class BytesResourceManager implements ReadableResourceManager {
	private static final long serialVersionUID = 1L;
	/**
	 * Shared by all instances; the constructor increments it under the class lock, so concurrent
	 * constructions never get the same id.
	 */
	private static long idCtr = 0;

	private final long id;
	private final LinkedHashMap<String, byte[]> bytes = new LinkedHashMap<String, byte[]>();
	private transient HashMap<String, File> files;

	public BytesResourceManager() {
		synchronized (BytesResourceManager.class) {
			id = idCtr++;
		}
	}

	public long getID() {
		return id;
	}

	public String addUniqueResource(String name, ResourceWriter writer) {
		return addUniqueResource(name, writer, 2);
	}

	/**
	 * The writer is encoded before any check, and a null writer stores an empty array. Matching
	 * compares the new bytes against every stored entry in turn.
	 */
	public synchronized String addUniqueResource(String name, ResourceWriter writer, int priority) {
		byte[] b = write(writer);
		if (writer != null && writer.isComparable()) {
			for (Map.Entry<String, byte[]> e : bytes.entrySet()) {
				if (java.util.Arrays.equals(e.getValue(), b))
					return e.getKey();
			}
		}
		if (bytes.containsKey(name)) {
			String root = MiscIO.getFileNameWithoutSuffix(name);
			String suffix = MiscIO.getSuffix(name);
			suffix = suffix.length() > 0 ? "." + suffix : "";
			int ctr = 2;
			// For example, with "photo.png" and "photo 2.png" taken, the loop settles on "photo
			// 3.png".
			while (bytes.containsKey(root + " " + ctr + suffix))
				ctr++;
			name = root + " " + ctr + suffix;
		}
		bytes.put(name, b);
		return name;
	}

	public synchronized String addResource(String name, ResourceWriter writer) {
		// An existing name keeps its first bytes, and the writer is not run at all.
		if (!bytes.containsKey(name))
			bytes.put(name, write(writer));
		return name;
	}

	public synchronized String resourceCompare(String name, ResourceWriter writer) {
		if (writer == null || !writer.isComparable())
			return null;
		byte[] b = write(writer);
		for (Map.Entry<String, byte[]> e : bytes.entrySet()) {
			if (java.util.Arrays.equals(e.getValue(), b))
				return e.getKey();
		}
		return null;
	}

	private static byte[] write(ResourceWriter writer) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (writer != null) {
			try {
				writer.outputResource(out);
			} catch (IOException e) {
				// Wrapped unchecked, so an encoding failure reaches callers of the add methods as
				// a RuntimeException.
				throw new RuntimeException(e);
			}
		}
		return out.toByteArray();
	}

	public synchronized Map<String, File> getTable() throws IOException {
		if (files == null)
			files = new HashMap<String, File>();
		for (Map.Entry<String, byte[]> e : bytes.entrySet()) {
			// Entries already written are skipped, so repeated calls reuse the same temp files;
			// the returned map is a copy of the cache.
			if (files.containsKey(e.getKey()))
				continue;
			File f = FileManager.createTempFile(-1, null, "rsrc", MiscIO.getSuffix(e.getKey()), true);
			MiscIO.writeBytesToFile(f, e.getValue());
			files.put(e.getKey(), f);
		}
		return new HashMap<String, File>(files);
	}
}
