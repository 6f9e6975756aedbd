package com.t4l.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

/**
 * The table of strings the programs show. One properties table is read from the
 * classpath (RESOURCE_PATH); a key that the table lacks gives null.
 * Values with arguments mark their places as {0}, {1}, ...
 */
public class Strings {
	/** Where the table is read from, on the classpath. */
	public static final String RESOURCE_PATH = "/com/t4l/util/resources/Strings.properties";

	/** The locale the JVM started with, before the user chose another. */
	public static final Locale DEFAULT_JVM_LOCALE = Locale.getDefault();

	/**
	 * Has no initializer on purpose. DEFAULT's initializer sets it while the class loads, and an
	 * initializer placed after DEFAULT would reset it to null.
	 */
	private static Strings defaultStrings;

	/** The shared table. */
	public static final Strings DEFAULT = getDefaultStrings();

	private final Properties table = new Properties();
	/**
	 * Only recorded; lookups never consult it.
	 */
	private Locale locale = Locale.getDefault();

	public Strings(String resourcePath) {
		InputStream in = Strings.class.getResourceAsStream(resourcePath);
		// A missing table leaves this one empty, so every get returns null instead of failing.
		if (in == null) {
			System.err.println("Strings: table not found: " + resourcePath);
			return;
		}
		try {
			try {
				// Read as UTF-8, whereas Properties.load(InputStream) would read ISO 8859-1.
				table.load(new java.io.InputStreamReader(in, "UTF-8"));
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static synchronized Strings getDefaultStrings() {
		if (defaultStrings == null)
			defaultStrings = new Strings(RESOURCE_PATH);
		return defaultStrings;
	}

	/** Returns the text for key, or null if the table has none. */
	public String get(String key) {
		if (key == null)
			return null;
		return table.getProperty(key);
	}

	/** Returns the text for key with the arguments put in its {n} places, or null. */
	public String get(String key, Object... args) {
		String s = get(key);
		// With no arguments, placeholders such as {0} are left exactly as written.
		if (s == null || args == null || args.length == 0)
			return s;
		for (int i = 0; i < args.length; i++)
			s = s.replace("{" + i + "}", String.valueOf(args[i]));
		return s;
	}

	public String getString(String key) {
		return get(key);
	}

	public Locale getLocale() {
		return locale;
	}

	/** Records the locale; the one table serves every locale. */
	public void setLocale(Locale l) {
		// A null locale is ignored and the current one is kept.
		if (l == null)
			return;
		locale = l;
	}

	public static String Get(String key) {
		return getDefaultStrings().get(key);
	}

	public static String Get(String key, Object... args) {
		return getDefaultStrings().get(key, args);
	}

	public static Locale GetLocale() {
		return getDefaultStrings().getLocale();
	}

	public static void updateLocale(Locale l) {
		getDefaultStrings().setLocale(l);
	}

	/** The name to show for a file: the table's entry for its name, else the name without its extension. */
	public static String GetLocalizedFilename(File file) {
		String name = file.getName();
		String s = Get(name);
		if (s != null)
			return s;
		int i = name.lastIndexOf('.');
		// The check i > 0 keeps names that begin with a dot, such as ".profile", whole.
		// "notes.txt" gives the entry for "notes", or else "notes" itself.
		if (i > 0) {
			String base = name.substring(0, i);
			s = Get(base);
			return s != null ? s : base;
		}
		return name;
	}

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
