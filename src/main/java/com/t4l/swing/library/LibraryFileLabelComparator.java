/*
 * Sorts library entries, given either as ResourceObjects or as LibraryResourceLabels wrapping one,
 * by three keys in turn: weight, then containers before non-containers, then text in natural
 * order. Each static helper first resolves its argument to a ResourceObject through objectOf, and
 * falls back to label data or the plain string when there is none.
 */
package com.t4l.swing.library;

import com.t4l.io.NaturalStringComparator;
import com.t4l.swing.ResourceLabel;

import java.util.Comparator;

/**
 * Orders the labels of a library: by their entries' weights (lower first), then folders before
 * files, then by their text in natural order.
 */
public class LibraryFileLabelComparator implements Comparator<Object> {
	static final NaturalStringComparator names = new NaturalStringComparator();

	public int compare(Object o1, Object o2) {
		int w1 = weight(o1), w2 = weight(o2);
		if (w1 != w2) return w1 < w2 ? -1 : 1;
		boolean c1 = isContainer(o1), c2 = isContainer(o2);
		if (c1 != c2) return c1 ? -1 : 1;
		return names.compare(text(o1), text(o2));
	}

	static ResourceObject objectOf(Object o) {
		if (o instanceof ResourceObject) return (ResourceObject) o;
		if (o instanceof LibraryResourceLabel) return ((LibraryResourceLabel) o).getLibraryObject();
		return null;
	}

	/**
	 * Anything without a ResourceObject weighs -1, so a bare ResourceLabel sorts ahead of every
	 * entry whose weight is 0 or more.
	 */
	static int weight(Object o) {
		ResourceObject ro = objectOf(o);
		return ro == null ? -1 : ro.getWeight();
	}

	static boolean isContainer(Object o) {
		ResourceObject ro = objectOf(o);
		if (ro != null) return ro.isResourceContainer();
		return o instanceof ResourceLabel && ((ResourceLabel) o).isContainer();
	}

	/**
	 * Label text wins over the entry's name, and String.valueOf is the last resort (giving "null"
	 * for null), so the name comparator is never handed a null.
	 */
	static String text(Object o) {
		if (o instanceof ResourceLabel) {
			String s = ((ResourceLabel) o).getText();
			if (s != null) return s;
		}
		ResourceObject ro = objectOf(o);
		if (ro != null && ro.getName() != null) return ro.getName();
		return String.valueOf(o);
	}
}
