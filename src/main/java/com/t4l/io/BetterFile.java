package com.t4l.io;

import java.io.File;
import java.net.URI;

/**
 * A File whose path may be given in a more forgiving form: surrounding quotes are removed and a
 * "file:" URL is turned into its path.
 */
public class BetterFile extends File {
	private static final long serialVersionUID = 1L;

	public BetterFile(String path) {
		super(clean(path));
	}

	public BetterFile(File parent, String child) {
		// The child path is not cleaned, only the parent string.
		super(parent, child);
	}

	public BetterFile(String parent, String child) {
		super(clean(parent), child);
	}

	/** The file as a BetterFile (the same object when it is one), or null. */
	public static BetterFile getBetterFile(File f) {
		if (f == null || f instanceof BetterFile)
			return (BetterFile) f;
		return new BetterFile(f.getPath());
	}

	/**
	 * Whether the file exists; with verify, also whether it can really be reached (a folder can
	 * be listed, a file read), which fails for paths on volumes that went away.
	 */
	public boolean exists(boolean verify) {
		if (!exists())
			return false;
		if (!verify)
			return true;
		// list() gives null for a folder that can't be read.
		return isDirectory() ? list() != null : canRead();
	}

	private static String clean(String s) {
		if (s == null)
			return null;
		s = s.trim();
		// Only one pair of quotes is removed. The length check keeps a lone quote as it is.
		if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\""))
			s = s.substring(1, s.length() - 1);
		if (s.startsWith("file:")) {
			try {
				// "file:/tmp/a.png" gives "/tmp/a.png". A URI that File rejects, such as the
				// opaque "file:a.png", falls back to cutting the prefix, giving "a.png".
				return new File(new URI(s)).getPath();
			} catch (Exception e) {
				return s.substring("file:".length());
			}
		}
		return s;
	}
}
