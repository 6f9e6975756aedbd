package com.t4l.awt;

import java.util.ArrayList;

/** A short list of font names, most recent first, without repeats. */
public class FontList {
	/** The fonts the user chose most recently. */
	public static final FontList recentFontList = new FontList(5);

	private final int max;

	private final ArrayList<String> names = new ArrayList<String>();

	public FontList(int max) {
		this.max = max;
	}

	/** Puts the name at the front, dropping the oldest name when the list is full. */
	public synchronized void add(String name) {
		// Removing first keeps names unique: adding a name again moves it to the front.
		names.remove(name);
		names.add(0, name);
		// Trims from the end, so the oldest names are dropped first.
		while (names.size() > max)
			names.remove(names.size() - 1);
	}

	public synchronized String[] getFonts() {
		return names.toArray(new String[names.size()]);
	}
}
