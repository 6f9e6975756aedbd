package com.t4l.prefs;

import com.t4l.OSTricks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Keeps preferences in a properties file.
 */
public class FilePreferenceHandler implements PreferenceStorageHandler {
	File file;
	boolean hidden;

	/**
	 * @param file the properties file.
	 * @param includeOutput whether to report about this handler; if false it is hidden.
	 */
	public FilePreferenceHandler(File file, boolean includeOutput) {
		this.file = file;
		this.hidden = !includeOutput;
	}

	/**
	 * A file named name in the user's folder for preferences.
	 * @param roaming on Windows, whether the file goes to the roaming (rather than the local) application data.
	 * @param includeOutput whether to report about this handler; if false it is hidden.
	 * @param createFolder whether to create the folder if it is missing.
	 */
	public FilePreferenceHandler(String name, boolean roaming, boolean includeOutput, boolean createFolder) {
		File dir = getPreferencesFolder(roaming);
		// mkdirs also creates missing parents. Without createFolder, the folder is left for save()
		// to create.
		if (createFolder && !dir.exists())
			dir.mkdirs();
		this.file = new File(dir, name);
		this.hidden = !includeOutput;
	}

	/** The folder where this system keeps the user's preference files. */
	public static File getPreferencesFolder(boolean roaming) {
		String home = System.getProperty("user.home");
		if (OSTricks.usingMac)
			return new File(home, "Library/Preferences");
		if (OSTricks.usingWindows) {
			String s = System.getenv(roaming ? "APPDATA" : "LOCALAPPDATA");
			// Without LOCALAPPDATA the roaming folder is used, and without either the home folder.
			if (s == null)
				s = System.getenv("APPDATA");
			return s != null ? new File(s) : new File(home);
		}
		String s = System.getenv("XDG_CONFIG_HOME");
		// An empty XDG_CONFIG_HOME counts as unset.
		return s != null && s.length() > 0 ? new File(s) : new File(home, ".config");
	}

	public Properties load() throws IOException {
		Properties p = new Properties();
		// No file, or a file that does not exist yet, yields empty properties rather than an
		// error.
		if (file == null || !file.exists())
			return p;
		InputStream in = new FileInputStream(file);
		try {
			p.load(in);
		} finally {
			// Closed even when the file cannot be parsed.
			in.close();
		}
		return p;
	}

	public void save(Properties p) throws IOException {
		File dir = file.getAbsoluteFile().getParentFile();
		// Missing folders are created here, which is why canWrite() looks at the nearest existing
		// ancestor.
		if (dir != null && !dir.exists())
			dir.mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			p.store(out, null);
		} finally {
			out.close();
		}
	}

	public boolean canWrite() {
		if (file == null)
			return false;
		if (file.exists())
			return file.canWrite();
		File dir = file.getAbsoluteFile().getParentFile();
		// For a file not yet made, writability is judged by the nearest folder that exists, since
		// save() creates the rest.
		while (dir != null && !dir.exists())
			dir = dir.getParentFile();
		return dir != null && dir.canWrite();
	}

	public boolean isHidden() {
		return hidden;
	}

	public File getFile() {
		return file;
	}

	public boolean supportExternalResources() {
		return true;
	}

	public String toString() {
		return "FilePreferenceHandler[ " + (file == null ? "null" : file.getAbsolutePath()) + " ]";
	}
}
