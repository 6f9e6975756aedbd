package com.t4l.image;

import com.t4l.swing.TaskDescription;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Reads and writes images of some file types. A toolkit needs only implement reading from a
 * stream; the other ways of reading go through it.
 */
public abstract class ImageToolkit {

	/**
	 * File suffixes (lower case, no dot) this toolkit reads.
	 */
	public abstract String[] getReadableFileTypes();

	/**
	 * File suffixes (lower case, no dot) this toolkit writes.
	 */
	public abstract String[] getWriteableFileTypes();

	/**
	 * Reads an image; null when this toolkit can't read the data.
	 */
	public abstract Image createImage(InputStream in, String expectedFileType, TaskDescription taskDescription) throws IOException;

	/**
	 * Settings keys depend on the toolkit; taskDescription may be null.
	 */
	public abstract void writeImage(BufferedImage image, OutputStream out, String fileType, Map<String, Object> settings, TaskDescription taskDescription) throws IOException;

	public Image createImage(byte[] array, int offset, int length, String expectedFileType, TaskDescription taskDescription) throws IOException {
		return createImage(new ByteArrayInputStream(array, offset, length), expectedFileType, taskDescription);
	}

	public Image createImage(byte[] data, String expectedFileType, TaskDescription taskDescription) throws IOException {
		// data must not be null.
		return createImage(data, 0, data.length, expectedFileType, taskDescription);
	}

	/**
	 * The file's suffix is the expected type.
	 */
	public Image createImage(File f, TaskDescription taskDescription) throws IOException {
		String name = f.getName();
		int i = name.lastIndexOf('.');
		// A name with no dot gives "" as the expected type. Only the last suffix counts,
		// lower-cased: "Photo.JPG" gives "jpg", "a.tar.gz" gives "gz".
		String type = i < 0 ? "" : name.substring(i + 1).toLowerCase();
		InputStream in = new FileInputStream(f);
		try {
			return createImage(in, type, taskDescription);
		} finally {
			// The file stream is closed even when reading throws. The stream overload itself
			// closes nothing.
			in.close();
		}
	}

	public Image createImage(String fileName, TaskDescription taskDescription) throws IOException {
		return createImage(new File(fileName), taskDescription);
	}

	public void writeImage(BufferedImage image, OutputStream out, String fileType, Map<String, Object> settings) throws IOException {
		// Without a task description, nothing checks for cancellation.
		writeImage(image, out, fileType, settings, null);
	}

	/**
	 * A boolean setting: a Boolean, or a String reading "true"; the default when missing.
	 */
	public static boolean getBoolean(Map<String, Object> settings, String key, boolean defaultValue) {
		if (settings == null) return defaultValue;
		Object v = settings.get(key);
		if (v instanceof Boolean) return ((Boolean) v).booleanValue();
		// Any other object goes by its string: only "true", in any case, is true, so "yes" or "1"
		// is false.
		if (v != null) return Boolean.valueOf(v.toString()).booleanValue();
		return defaultValue;
	}

	/**
	 * A number setting: a Number, or a String holding one; the default when missing.
	 */
	public static float getFloat(Map<String, Object> settings, String key, float defaultValue) {
		if (settings == null) return defaultValue;
		Object v = settings.get(key);
		if (v instanceof Number) return ((Number) v).floatValue();
		if (v != null) {
			try {
				// "0.7" gives .7f; a string that isn't a number, such as "high", falls back to the
				// default.
				return Float.parseFloat(v.toString());
			} catch (NumberFormatException e) {
			}
		}
		return defaultValue;
	}
}
