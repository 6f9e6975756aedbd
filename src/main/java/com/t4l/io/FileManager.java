package com.t4l.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Vector;

/**
 * Creates and tracks the program's temp files. The paths of the temp files are written to a log
 * file in the temp folder, so files left behind by a session that did not end normally are
 * deleted the next time the program initializes this class.
 */
public class FileManager {
	private static File tempDirectory;
	private static File logFile;
	private static PrintStream log;
	private static final Vector<File> tempFiles = new Vector<File>();
	private static long counter = 0;

	/** @param name the name of the log of temp files ("tmp.log" is added when it has no suffix). */
	public static synchronized void initialize(String name) {
		if (name == null)
			name = "tmp.log";
		// A name without a dot gives a log "app tmp.log" and a folder "app tmp" for the name
		// "app".
		if (name.indexOf('.') < 0)
			name = name + " tmp.log";
		String dirName = MiscIO.makeValidFileName(MiscIO.getFileNameWithoutSuffix(name)).trim();
		File base = new File(System.getProperty("java.io.tmpdir"));
		tempDirectory = new File(base, dirName);
		tempDirectory.mkdirs();
		logFile = new File(base, MiscIO.makeValidFileName(name));
		// Must run before the log is reopened below, because reopening empties the list left by
		// the last session.
		deleteLoggedFiles();
		try {
			if (log != null)
				log.close();
			// Autoflush, so each path reaches disk at once, even if the program is then killed.
			log = new PrintStream(new FileOutputStream(logFile, false), true, "UTF-8");
		} catch (IOException e) {
			log = null;
			e.printStackTrace();
		}
	}

	/** Deletes the files named in the log of an earlier session. */
	private static void deleteLoggedFiles() {
		if (logFile == null || !logFile.exists())
			return;
		try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(logFile), "UTF-8"))) {
			String s;
			while ((s = r.readLine()) != null) {
				s = s.trim();
				if (s.length() > 0)
					new File(s).delete();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static synchronized File getTempDirectory() {
		return tempDirectory;
	}

	public static File createTempFile() throws IOException {
		return createTempFile(-1, null, "tmp", "tmp", true);
	}

	/**
	 * Creates an empty temp file.
	 * @param id when not -1, the file's name is made from it, so the same id gives the same file.
	 * @param dir the folder to use, or null for the temp folder.
	 * @param prefix the start of the name.
	 * @param suffix the suffix, with or without its dot (may be null).
	 * @param deleteOnExit whether the file is deleted when the program ends.
	 */
	public static synchronized File createTempFile(long id, File dir, String prefix, String suffix, boolean deleteOnExit) throws IOException {
		// Initialized on first use with the default log name.
		if (tempDirectory == null)
			initialize("tmp.log");
		if (dir == null)
			dir = tempDirectory;
		dir.mkdirs();
		if (prefix == null || prefix.length() == 0)
			prefix = "tmp";
		prefix = MiscIO.makeValidFileName(prefix);
		if (suffix == null || suffix.length() == 0)
			suffix = "";
		else if (!suffix.startsWith("."))
			suffix = "." + suffix;
		File f;
		if (id != -1) {
			// The same id always gives the same name, prefix_<id in hex>: id 255 with prefix
			// "rsrc" and suffix "png" gives "rsrc_ff.png". An existing file is reused.
			f = new File(dir, prefix + "_" + Long.toString(id, 16) + suffix);
			if (!f.exists())
				f.createNewFile();
		} else {
			// createNewFile fails when the name is taken, so the counter rises until a free name
			// is created.
			do {
				counter++;
				f = new File(dir, prefix + "_" + Long.toString(System.currentTimeMillis(), 36) + "_" + counter + suffix);
			} while (!f.createNewFile());
		}
		// Each file is logged once, even when an id brings it back.
		if (!tempFiles.contains(f)) {
			tempFiles.add(f);
			if (log != null)
				log.println(f.getAbsolutePath());
		}
		if (deleteOnExit)
			f.deleteOnExit();
		return f;
	}

	/** Whether the file lies in the temp folder. */
	public static synchronized boolean isTempFile(File f) {
		if (f == null)
			return false;
		if (tempFiles.contains(f))
			return true;
		if (tempDirectory == null)
			return false;
		File p = f.getAbsoluteFile().getParentFile();
		// Walks up through every ancestor, so files in subfolders of the temp folder count too.
		while (p != null) {
			if (p.equals(tempDirectory.getAbsoluteFile()))
				return true;
			p = p.getParentFile();
		}
		return false;
	}

	/** Deletes every temp file made in this session. */
	public static synchronized void deleteTempFiles() {
		for (int i = 0; i < tempFiles.size(); i++) {
			tempFiles.get(i).delete();
		}
		tempFiles.clear();
		if (logFile != null) {
			try {
				if (log != null)
					log.close();
				// The log is emptied, because every file it listed has just been deleted.
				log = new PrintStream(new FileOutputStream(logFile, false), true, "UTF-8");
			} catch (IOException e) {
				log = null;
			}
		}
	}
}
