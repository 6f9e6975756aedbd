/*
 * Compares the String.valueOf forms of two objects, lowercased unless caseSensitive, walking both
 * at once: single characters compare by char value, and digit runs met at the same place compare
 * as numbers.
 */
package com.t4l.io;

import java.util.Comparator;

/**
 * Compares the strings of objects in natural order: runs of digits compare by their value, so
 * "file2" comes before "file10".
 */
public class NaturalStringComparator implements Comparator<Object> {
	private final boolean caseSensitive;

	public NaturalStringComparator() {
		this(false);
	}

	public NaturalStringComparator(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

	public int compare(Object o1, Object o2) {
		String a = String.valueOf(o1);
		String b = String.valueOf(o2);
		if (!caseSensitive) {
			a = a.toLowerCase();
			b = b.toLowerCase();
		}
		int i = 0, j = 0;
		while (i < a.length() && j < b.length()) {
			char c = a.charAt(i);
			char d = b.charAt(j);
			if (Character.isDigit(c) && Character.isDigit(d)) {
				int si = i, sj = j;
				while (i < a.length() && Character.isDigit(a.charAt(i)))
					i++;
				while (j < b.length() && Character.isDigit(b.charAt(j)))
					j++;
				// Leading zeros go but one digit stays: "007" becomes "7", "000" becomes "0".
				String n1 = a.substring(si, i).replaceFirst("^0+(?=.)", "");
				String n2 = b.substring(sj, j).replaceFirst("^0+(?=.)", "");
				// A shorter run is a smaller number: "2" against "10" gives 1 - 2 = -1; runs of
				// equal length compare digit by digit, and equal values let the walk go on.
				if (n1.length() != n2.length())
					return n1.length() - n2.length();
				int k = n1.compareTo(n2);
				if (k != 0)
					return k;
			} else {
				if (c != d)
					return c - d;
				i++;
				j++;
			}
		}
		// When one string runs out, the one with fewer characters left sorts first.
		return (a.length() - i) - (b.length() - j);
	}
}
