package com.t4l.io.remote;

import java.util.Comparator;

import com.t4l.io.NaturalStringComparator;

/** A file or folder on a remote site. */
public abstract class RemoteFile {
	/** Sorts folders first, then by name in natural order (descending when asked). */
	public static class RemoteFileComparator implements Comparator<RemoteFile> {
		private final boolean descending;
		private final NaturalStringComparator names = new NaturalStringComparator(false);

		public RemoteFileComparator(boolean descending) {
			this.descending = descending;
		}

		public int compare(RemoteFile a, RemoteFile b) {
			// Folders come before files whatever the direction; descending flips only the name
			// order.
			if (a.isDirectory() != b.isDirectory())
				return a.isDirectory() ? -1 : 1;
			int k = names.compare(a.getName(), b.getName());
			return descending ? -k : k;
		}
	}

	public abstract String getPath();

	public abstract boolean isDirectory();

	public boolean isFile() {
		return !isDirectory();
	}

	/** The size in bytes, or -1 when unknown. */
	public long length() {
		return -1;
	}

	/** The last part of the path. */
	public String getName() {
		String p = getPath();
		if (p == null)
			return null;
		// A trailing slash is dropped, so "/a/b/" gives "b"; "/" is kept and gives "", and a path
		// with no slash gives itself.
		if (p.endsWith("/") && p.length() > 1)
			p = p.substring(0, p.length() - 1);
		return p.substring(p.lastIndexOf('/') + 1);
	}

	/** The path of the folder this one is in, or null at the root. */
	public String getParentPath() {
		String p = getPath();
		if (p == null)
			return null;
		if (p.endsWith("/") && p.length() > 1)
			p = p.substring(0, p.length() - 1);
		int i = p.lastIndexOf('/');
		// "/a" gives "/", "/a/b/" gives "/a", and "/" or a path with no slash gives null.
		if (i < 0 || p.equals("/"))
			return null;
		return i == 0 ? "/" : p.substring(0, i);
	}

	public String toString() {
		return getPath();
	}

	public boolean equals(Object obj) {
		// Equal only for the same class and path; two null paths are equal to each other.
		return obj instanceof RemoteFile && obj.getClass() == getClass() && String.valueOf(getPath()).equals(String.valueOf(((RemoteFile) obj).getPath()));
	}

	public int hashCode() {
		// Hashes the same string equals compares, so equal files hash alike.
		return String.valueOf(getPath()).hashCode();
	}
}
