/*
 * Walks a folder tree depth-first, using pending as a stack. nextFile removes the first entry and,
 * if it is a folder, pushes its children, so each folder comes right before its contents.
 */
package com.obberex.io;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;

/** Walks every file below a folder (the folder itself excluded), folders before their contents. */
public class FileTreeIterator implements Iterator<File> {
	private final LinkedList<File> pending = new LinkedList<File>();

	public FileTreeIterator(File root) {
		addChildren(root);
	}

	private void addChildren(File dir) {
		File[] list = dir.listFiles();
		if (list == null)
			return;
		// Pushing in reverse keeps the listFiles order at the front.
		for (int i = list.length - 1; i >= 0; i--)
			pending.addFirst(list[i]);
	}

	public boolean hasNext() {
		return !pending.isEmpty();
	}

	public File nextFile() {
		if (pending.isEmpty())
			throw new NoSuchElementException();
		File f = pending.removeFirst();
		if (f.isDirectory())
			addChildren(f);
		return f;
	}

	public File next() {
		return nextFile();
	}
}
