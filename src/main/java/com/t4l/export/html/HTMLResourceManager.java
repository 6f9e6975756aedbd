/*
 * Chooses the exported file name of each resource and records its writer in resourceTable. Names
 * are stripped to ASCII letters, digits and dots, lowercased and given a folder prefix chosen by
 * suffix. addUniqueResource numbers names that are already taken and, unless comparison is off,
 * returns the earlier name when a resource's bytes have the same size and checksum as one already
 * seen. addResource instead returns an existing entry of the same name.
 */
package com.t4l.export.html;

import com.t4l.export.AbstractExportWriter;
import com.t4l.io.CRCFakeOutputStream;
import com.t4l.io.EncodedResourceWriter;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;

import java.util.Hashtable;

public class HTMLResourceManager implements ResourceManager {
	TaskDescription taskDescription;
	Hashtable resourceTable;
	Hashtable sizeTable;
	Hashtable bytesTable;
	Hashtable byteDumpTable;
	/**
	 * Maps a lowercased suffix to a folder prefix; "*" is the fallback for suffixes with no entry
	 * of their own.
	 */
	Hashtable typeFilterTable = new Hashtable();
	/**
	 * Content comparison stays on unless the three-argument constructor turns it off.
	 */
	boolean compareResources = true;

	public void addTypeFilter(String type, String dir) {
		typeFilterTable.put(type, dir);
	}

	public void clearTypeFilter() {
		typeFilterTable.clear();
	}

	/**
	 * A name already starting with its folder prefix is returned unchanged and unstripped;
	 * otherwise the stripped, lowercased form gets the prefix, so "My Photo.PNG" becomes
	 * "images/myphoto.png". With no matching entry and no "*" entry the name is returned as given.
	 */
	public String filterName(String name) {
		String resourceName = stripResourceName(name);
		String suffix = MiscIO.getSuffix(name).toLowerCase();
		if (typeFilterTable.containsKey(suffix)) {
			String dir = (String) typeFilterTable.get(suffix);
			if (!name.startsWith(dir))
				name = dir + resourceName;
		} else if (typeFilterTable.containsKey("*")) {
			String dir = (String) typeFilterTable.get("*");
			if (!name.startsWith(dir))
				name = dir + resourceName;
		}
		return name;
	}

	public HTMLResourceManager() {
		resourceTable = new Hashtable();
		sizeTable = new Hashtable();
		bytesTable = new Hashtable();
		byteDumpTable = new Hashtable();
	}

	public HTMLResourceManager(TaskDescription taskDescription) {
		this();
		this.taskDescription = taskDescription;
	}

	public HTMLResourceManager(TaskDescription taskDescription,
			boolean compareResources) {
		this();
		this.taskDescription = taskDescription;
		this.compareResources = compareResources;
	}

	public Hashtable getResourceTable() {
		return resourceTable;
	}

	private static long idCtr = 0;
	/**
	 * Each instance takes the static counter's current value at construction, and the counter is
	 * then incremented.
	 */
	private final long myID = idCtr++;

	public long getID() {
		return myID;
	}

	/**
	 * The priority is ignored.
	 */
	@Override
	public String addUniqueResource(String resourceName, ResourceWriter writer,
			int priority) {
		return addUniqueResource(resourceName, writer);
	}

	/**
	 * Tries counters from 2 upward until a free name appears: if "images/a.png" is taken,
	 * "images/a2.png" is tried next, then "images/a3.png".
	 */
	public String addUniqueResource(String resourceName, ResourceWriter writer) {
		resourceName = filterName(resourceName);
		String name = resourceName;
		int ctr = 2;
		while (resourceTable.containsKey(name)) {
			String suffix = MiscIO.getSuffix(resourceName);

			String fname = MiscIO.getFileNameWithoutSuffix(resourceName);

			name = filterName(fname + ctr + "." + suffix);
			ctr++;
		}

		// A matching earlier resource's name is returned and nothing is stored under the new name.
		String comparedName = resourceCompare(name, writer);
		if (comparedName != null)
			return comparedName;

		// Hashtable rejects null values, so a missing writer is stored as the shared placeholder.
		if (writer != null)
			resourceTable.put(name, writer);
		else
			resourceTable.put(name, AbstractExportWriter.placeHolder);
		return name;
	}

	public static String stripResourceName(String name) {
		return stripResourceName(name, true);
	}

	/**
	 * Keeps only ASCII letters, digits and dots, so "my file.JPG" gives "myfile.jpg"; a result
	 * beginning with a dot, such as ".png", gets "Untitled" in front.
	 */
	public static String stripResourceName(String name, boolean toLower) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0'
					&& c <= '9' || c == '.')
				sb.append(c);
		}
		if (sb.indexOf(".") == 0)
			sb.insert(0, "Untitled");
		if (toLower)
			return sb.toString().toLowerCase();
		else
			return sb.toString();
	}

	/**
	 * No numbering and no comparison: an existing entry keeps its first writer, and its name is
	 * returned.
	 */
	public String addResource(String resourceName, ResourceWriter writer) {
		resourceName = filterName(resourceName);
		if (resourceTable.containsKey(resourceName))
			return resourceName;

		if (writer != null)
			resourceTable.put(resourceName, writer);
		else
			resourceTable.put(resourceName, AbstractExportWriter.placeHolder);
		return resourceName;
	}

	/**
	 * sizeTable maps output size to an inner table from CRC checksum to the first name recorded
	 * with that content. A match returns that name; otherwise the name is recorded and null
	 * returned. Any exception also gives null, with nothing recorded.
	 */
	public String resourceCompare(String name, ResourceWriter writer) {
		if (!compareResources) {
			return null;
		}

		if (writer == null || !writer.isComparable()) {
			return null;
		}

		if (writer instanceof EncodedResourceWriter) {
			((EncodedResourceWriter) writer).setCachingActive(true);
		}

		try {
			if (taskDescription != null)
				taskDescription.setNote(Strings.Get("HTMLWriter.ComparingResources") + ": " + name);
			// The writer's whole output is run through this stream only to obtain its size and
			// checksum.
			CRCFakeOutputStream out = new CRCFakeOutputStream();
			writer.outputResource(out);
			out.close();
			int size = out.size();
			Object key = new Integer(size);
			Hashtable innerTable = (Hashtable) sizeTable.get(key);
			// The first resource of a given size starts a new inner table and can match nothing.
			if (innerTable == null) {
				innerTable = new Hashtable();
				innerTable.put(new Long(out.getChecksum()), name);
				sizeTable.put(key, innerTable);
				return null;
			}
			key = new Long(out.getChecksum());
			String v = (String) innerTable.get(key);
			if (v != null)
				return v;
			innerTable.put(key, name);
			return null;
		} catch (Exception e) {
			return null;
		}
	}
}
