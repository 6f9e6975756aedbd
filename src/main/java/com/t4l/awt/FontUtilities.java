package com.t4l.awt;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.JComboBox;

/** Font lists and helpers for text boxes. */
public class FontUtilities {
	/**
	 * Filled on first use and kept, so fonts installed later are not listed.
	 */
	private static String[] allFonts;

	private static final Font DEFAULT_FONT = new Font("SansSerif", Font.PLAIN, 24);

	/** The font new text boxes use when no preference says otherwise. */
	public static Font defaultFont() {
		return DEFAULT_FONT;
	}

	/** The family names of every installed font, sorted. */
	public static synchronized String[] getAllFonts() {
		if (allFonts == null) {
			String[] s = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames(Locale.getDefault());
			// Sorting ignores case, so names differing only in case sit together.
			Arrays.sort(s, String.CASE_INSENSITIVE_ORDER);
			allFonts = s;
		}
		// A copy, so callers can't reorder or change the cached array.
		return allFonts.clone();
	}

	/** Whether a font family of that name is installed. */
	public static boolean isInstalled(String name) {
		String[] s = getAllFonts();
		for (int a = 0; a < s.length; a++) {
			if (s[a].equalsIgnoreCase(name))
				return true;
		}
		return false;
	}

	/**
	 * The name to use for a stored font name: the installed family with that name (ignoring
	 * case), or the default font's family if there is none.
	 */
	public static String translateFontName(String name) {
		// Null and "Default" in any case both mean the default font.
		if (name == null || name.equalsIgnoreCase("Default"))
			return DEFAULT_FONT.getFamily();
		String[] s = getAllFonts();
		for (int a = 0; a < s.length; a++) {
			// Returns the installed spelling, so a stored "arial" comes back in the family's own
			// case.
			if (s[a].equalsIgnoreCase(name))
				return s[a];
		}
		return DEFAULT_FONT.getFamily();
	}

	/**
	 * Fills the combo box with the installed fonts: the recently used ones first, then all of
	 * them. The selection is the given name, or else the default font.
	 * @param selected the font to select, or null.
	 * @param extra names to list before the installed fonts (may be null).
	 */
	public static void initFonts(JComboBox comboBox, String selected, String[] extra) {
		comboBox.removeAllItems();
		if (extra != null) {
			for (int a = 0; a < extra.length; a++)
				comboBox.addItem(extra[a]);
		}
		String[] recent = FontList.recentFontList.getFonts();
		for (int a = 0; a < recent.length; a++) {
			// Recent names no longer installed are left out; installed ones are listed twice, here
			// and in the full list.
			if (isInstalled(recent[a]))
				comboBox.addItem(recent[a]);
		}
		String[] s = getAllFonts();
		for (int a = 0; a < s.length; a++)
			comboBox.addItem(s[a]);
		// A null or unknown name asks for the default family.
		comboBox.setSelectedItem(translateFontName(selected));
	}

	/**
	 * The character to draw for c in the font. Symbol fonts keep their glyphs in the private use
	 * area (U+F000 to U+F0FF); a character the font lacks there is moved into it.
	 */
	public static char shiftChar(Font font, char c) {
		// Only characters 0x20 to 0xFF move, and only when the font lacks c but has c + 0xF000;
		// e.g. 'A' (0x41) becomes U+F041.
		if (c < 0x100 && c >= 0x20 && !font.canDisplay(c) && font.canDisplay((char) (c + 0xF000)))
			return (char) (c + 0xF000);
		return c;
	}

	/** shiftChar applied to every character. */
	public static String shiftString(Font font, String s) {
		if (font == null || s == null)
			return s;
		char[] c = s.toCharArray();
		for (int a = 0; a < c.length; a++)
			c[a] = shiftChar(font, c[a]);
		return new String(c);
	}
}
