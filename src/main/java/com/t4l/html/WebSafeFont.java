/*
 * Describes a fixed set of eleven fonts, each with a display name, a CSS family name and a generic
 * fallback family. The constructor is private, so the constants below are the only instances.
 * getWebSafeFont matches a free-form font name against them by searching the ALL array.
 */
package com.t4l.html;

/** A font that web browsers are expected to have, with its generic CSS family. */
public class WebSafeFont {
	public static final WebSafeFont ARIAL = new WebSafeFont("Arial", "Arial", "sans-serif");
	public static final WebSafeFont ARIAL_BLACK = new WebSafeFont("Arial Black", "Arial Black", "sans-serif");
	public static final WebSafeFont COMIC_SANS = new WebSafeFont("Comic Sans MS", "Comic Sans MS", "cursive");
	public static final WebSafeFont COURIER_NEW = new WebSafeFont("Courier New", "Courier New", "monospace");
	public static final WebSafeFont GEORGIA = new WebSafeFont("Georgia", "Georgia", "serif");
	public static final WebSafeFont IMPACT = new WebSafeFont("Impact", "Impact", "sans-serif");
	public static final WebSafeFont TIMES_NEW_ROMAN = new WebSafeFont("Times New Roman", "Times New Roman", "serif");
	public static final WebSafeFont TREBUCHET = new WebSafeFont("Trebuchet MS", "Trebuchet MS", "sans-serif");
	public static final WebSafeFont VERDANA = new WebSafeFont("Verdana", "Verdana", "sans-serif");
	public static final WebSafeFont HELVETICA = new WebSafeFont("Helvetica", "Helvetica", "sans-serif");
	public static final WebSafeFont TAHOMA = new WebSafeFont("Tahoma", "Tahoma", "sans-serif");

	/**
	 * getWebSafeFont searches only this array, so a constant left out of it can never be found by
	 * name.
	 */
	private static final WebSafeFont[] ALL = { ARIAL, ARIAL_BLACK, COMIC_SANS, COURIER_NEW, GEORGIA, IMPACT,
			TIMES_NEW_ROMAN, TREBUCHET, VERDANA, HELVETICA, TAHOMA };

	private final String fontName;
	private final String fontFamily;
	private final String fontType;

	private WebSafeFont(String fontName, String fontFamily, String fontType) {
		this.fontName = fontName;
		this.fontFamily = fontFamily;
		this.fontType = fontType;
	}

	/** The web-safe font of that name (case ignored; "Arial Bold" finds Arial), or null. */
	public static WebSafeFont getWebSafeFont(String name) {
		if (name == null)
			return null;
		// Trimming and lower-casing make " ARIAL " match the stored "Arial"; the stored names are
		// lower-cased the same way before each comparison.
		String n = name.trim().toLowerCase();
		WebSafeFont best = null;
		for (int i = 0; i < ALL.length; i++) {
			String f = ALL[i].fontName.toLowerCase();
			if (n.equals(f))
				return ALL[i];
			// A prefix counts only when a space follows it, and the longest match wins: "arial
			// black italic" matches both "arial " and "arial black ", and Arial Black is kept.
			// "arialnarrow" matches nothing.
			if (n.startsWith(f + " ") && (best == null || f.length() > best.fontName.length()))
				best = ALL[i];
		}
		// An exact match has already returned above; here the result is the longest prefix match,
		// or null if there was none.
		return best;
	}

	public String getFontName() {
		return fontName;
	}

	public String getFontFamily() {
		return fontFamily;
	}

	/** The generic CSS family: serif, sans-serif, monospace or cursive. */
	public String getFontType() {
		return fontType;
	}

	public String toString() {
		return fontName;
	}
}
