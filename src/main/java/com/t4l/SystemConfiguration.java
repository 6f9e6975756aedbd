package com.t4l;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Facts about the machine the program runs on: the Java version, the user's
 * standard folders, and the default preferences an administrator can give in
 * the file DEFAULTS_FILE_NAME in the program's folder.
 */
public class SystemConfiguration {
	/** Name of the optional file of default preferences in the program's folder. */
	public static final String DEFAULTS_FILE_NAME = "defaults.ini";

	/** The user's home folder. */
	public static final String home = System.getProperty("user.home");
	/**
	 * Null when the folder does not exist. Static fields are computed once at class load, so a
	 * folder made later is not seen.
	 */
	public static final String desktop = folder("Desktop");
	/** The user's documents folder, or the home folder when there is none. */
	public static final String mydocuments = folder("Documents") != null ? folder("Documents") : home;
	public static final String mymusic = folder("Music");
	public static final String mypictures = folder("Pictures");
	public static final String myvideos = folder("Videos");
	/** The folder of recently used documents (Windows only). */
	public static final String myrecentdocuments = folder("AppData" + File.separator + "Roaming" + File.separator
			+ "Microsoft" + File.separator + "Windows" + File.separator + "Recent");
	/** The folder of the user's preference files that travel with the user. */
	public static final String roamingPreferencesFolder = com.t4l.prefs.FilePreferenceHandler.getPreferencesFolder(true)
			.getAbsolutePath();
	/** The user's activities folder, inside the documents folder; it may not exist yet. */
	public static final String myactivities = mydocuments == null ? null
			: mydocuments + File.separator + "My Activities";
	/** The shared media folder that ships beside the program. */
	public static final String mediaDirectory = new File(System.getProperty("user.dir"), "Media").getAbsolutePath();

	private static Properties defaults;

	/** The path of the named folder in the user's home, or null if it does not exist. */
	private static String folder(String name) {
		File f = new File(getUserHomePath(), name);
		return f.isDirectory() ? f.getAbsolutePath() : null;
	}

	/** The Java version as a number: 1.4, 1.5, ... for old versions, 9, 11, 17 ... for newer ones. */
	public static float getJavaVersion() {
		// "1.8" gives 1.8 and "17" gives 17.0, so versions from both schemes compare in order. An
		// unparsable value gives 1.0.
		String s = System.getProperty("java.specification.version", "1.0");
		try {
			return Float.parseFloat(s);
		} catch (NumberFormatException e) {
			return 1.0f;
		}
	}

	/** The full version of Java, like "17.0.9". */
	public static String getJavaVersionString() {
		return System.getProperty("java.version");
	}

	/**
	 * The folder the running program was loaded from (the folder of its jar, or its
	 * classes folder), or null if unknown.
	 * @param appName the program's name, used only in messages.
	 */
	public static String getRuntimeApplicationPath(String appName) {
		try {
			// Any failure is caught and gives null, such as a missing code source or a location
			// that is not a file URI.
			java.net.URL url = SystemConfiguration.class.getProtectionDomain().getCodeSource().getLocation();
			File f = new File(url.toURI());
			// A jar gives its folder. A classes folder is used as it is.
			if (f.isFile())
				f = f.getParentFile();
			return f.getAbsolutePath();
		} catch (Exception e) {
			System.err.println("The folder of " + appName + " could not be found: " + e);
			return null;
		}
	}

	/** Writes the default preferences given in DEFAULTS_FILE_NAME (if any) to out. */
	public static void makeDefaultProperties(java.io.PrintStream out) {
		Properties p = getDefaults();
		// Nothing is written, not even the heading, when there are no defaults.
		if (p.isEmpty())
			return;
		out.println("Default preferences (" + DEFAULTS_FILE_NAME + "):");
		Enumeration<Object> e = p.keys();
		while (e.hasMoreElements()) {
			// Keys loaded by Properties.load are Strings, so the cast holds.
			String key = (String) e.nextElement();
			out.println("  " + key + " = " + p.getProperty(key));
		}
	}

	public static String getUserHomePath() {
		return System.getProperty("user.home");
	}

	public static String getUserName() {
		return System.getProperty("user.name");
	}

	public static String getTempDirectoryPath() {
		return System.getProperty("java.io.tmpdir");
	}

	public static String getJavaClassPath() {
		return System.getProperty("java.class.path");
	}

	public static String getFileSeparator() {
		return System.getProperty("file.separator");
	}

	public static String getLineSeparator() {
		return System.getProperty("line.separator");
	}

	/** The shared media folder, ending with a file separator. */
	public static String getT4LMediaFolder() {
		// The trailing separator lets a file name be appended directly.
		return mediaDirectory + File.separator;
	}

	/**
	 * The path of an installed application, or null if it is not installed.
	 * Only the Mac's Applications folder is searched; version -1 means any version.
	 */
	public static String getApplicationPath(String appName, int version) {
		// Other systems always give null.
		if (!OSTricks.usingMac)
			return null;
		// For "Editor" and version 3, this looks for "/Applications/Editor 3.app", then
		// "/Applications/Editor 3/Editor 3.app".
		String name = version == -1 ? appName : appName + " " + version;
		File f = new File("/Applications", name + ".app");
		if (f.exists())
			return f.getAbsolutePath();
		f = new File("/Applications/" + name, name + ".app");
		if (f.exists())
			return f.getAbsolutePath();
		return null;
	}

	private static synchronized Properties getDefaults() {
		// Loaded once, on first use. A missing or unreadable file leaves the defaults empty and is
		// not read again.
		if (defaults == null) {
			defaults = new Properties();
			File f = new File(System.getProperty("user.dir"), DEFAULTS_FILE_NAME);
			if (f.isFile()) {
				try {
					InputStream in = new FileInputStream(f);
					// The inner finally closes the stream even when load fails. The outer catch
					// covers both opening and loading.
					try {
						defaults.load(in);
					} finally {
						in.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return defaults;
	}

	/** The default value of a preference, or null if none is given. */
	public static String getDefaultProperty(String key) {
		return getDefaults().getProperty(key);
	}

	/** The default preferences whose keys start with keyPrefix, or null if there are none. */
	public static Properties getDefaultFamily(String keyPrefix) {
		// Null rather than an empty set when nothing matches, so callers must check.
		Properties p = null;
		Enumeration<Object> e = getDefaults().keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			// The match is case-sensitive. An empty prefix takes every default.
			if (key.startsWith(keyPrefix)) {
				if (p == null)
					p = new Properties();
				p.setProperty(key, getDefaults().getProperty(key));
			}
		}
		return p;
	}
}
