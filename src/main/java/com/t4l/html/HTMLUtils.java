package com.t4l.html;

import java.awt.Color;
import java.io.File;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import com.t4l.export.Exportable;
import com.t4l.io.FileResourceWriter;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;

/** Helpers to write and read HTML text. */
public class HTMLUtils {
	public static final String METATAG_TITLE_KEY = "html.meta.title";
	public static final String METATAG_CREATOR_KEY = "html.meta.creator";
	public static final String METATAG_DESCRIPTION_KEY = "html.meta.description";
	public static final String METATAG_KEYWORDS_KEY = "html.meta.keywords";
	/** The family of document keys holding custom meta tags ("html.meta.custom.&lt;name&gt;"). */
	public static final String METATAG_CUSTOM_KEY = "html.meta.custom";
	/** The document key for the name a page is published under. */
	public static final String KEY_PUBLISHNAME = "html.publishname";

	/** Escapes the characters HTML reserves, and characters outside ASCII as numeric entities. */
	public static String encode(String s) {
		// A null string comes back as null, not as an empty string.
		if (s == null)
			return null;
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			default:
				// A surrogate pair becomes one entity for the whole code point, and i++ skips its
				// low half. For example, U+1F600 gives "&#128512;", not two entities. Any other
				// char above 126 (DEL included) is written by its own value.
				if (Character.isHighSurrogate(c) && i + 1 < s.length() && Character.isLowSurrogate(s.charAt(i + 1)))
					sb.append("&#").append(s.codePointAt(i++)).append(';');
				else if (c > 126)
					sb.append("&#").append((int) c).append(';');
				else
					sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Encodes text; each line break becomes a "&lt;br&gt;" when useBreaks is true, else the
	 * given line tag (which starts a new line element, such as a list item).
	 */
	public static String encode(String s, String lineTag, boolean useBreaks) {
		if (s == null)
			return null;
		// The limit -1 keeps trailing empty strings, so a final line break still gives a
		// separator. "\r\n" comes first so that it counts as one break. For example, "a\r\nb\n"
		// gives ["a", "b", ""].
		String[] lines = s.split("\r\n|\r|\n", -1);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			// Separators go only between lines, so n lines get n-1 of them. A null lineTag falls
			// back to "<br>".
			if (i > 0)
				sb.append(useBreaks || lineTag == null ? "<br>\n" : lineTag);
			sb.append(encode(lines[i]));
		}
		return sb.toString();
	}

	/**
	 * Decodes %xx escapes and character entities (&amp;amp; &amp;#nn; ...). A '+' becomes a space
	 * only when plusIsSpace is true.
	 */
	public static String decode(String s, boolean plusIsSpace) {
		if (s == null)
			return null;
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		StringBuffer sb = new StringBuffer();
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			// A '%' is an escape only when two hex digits follow it; otherwise it is kept as it
			// is.
			if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
				// Consecutive escapes are gathered as bytes and decoded together as UTF-8, so
				// "%C3%A9" gives the single character "é".
				bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 3;
				continue;
			}
			// The pending bytes are flushed before any other character, so the text stays in
			// order.
			if (bytes.size() > 0) {
				sb.append(new String(bytes.toByteArray(), java.nio.charset.StandardCharsets.UTF_8));
				bytes.reset();
			}
			if (c == '+' && plusIsSpace) {
				sb.append(' ');
				i++;
			} else if (c == '&') {
				int semi = s.indexOf(';', i);
				// An entity counts only if its ';' comes within 9 characters of the '&', so the
				// name is at most 8 characters. Otherwise the '&' is kept literally.
				String entity = semi > i && semi - i < 10 ? s.substring(i + 1, semi) : null;
				String r = entity == null ? null : decodeEntity(entity);
				if (r != null) {
					sb.append(r);
					i = semi + 1;
				} else {
					sb.append(c);
					i++;
				}
			} else {
				sb.append(c);
				i++;
			}
		}
		// Escapes at the very end of the string are still decoded here.
		if (bytes.size() > 0)
			sb.append(new String(bytes.toByteArray(), java.nio.charset.StandardCharsets.UTF_8));
		return sb.toString();
	}

	private static boolean isHex(char c) {
		return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
	}

	/**
	 * Returns null for an unknown name or an unparsable number, and decode then keeps the '&' as
	 * text.
	 */
	private static String decodeEntity(String e) {
		if (e.equals("amp")) return "&";
		if (e.equals("lt")) return "<";
		if (e.equals("gt")) return ">";
		if (e.equals("quot")) return "\"";
		if (e.equals("apos")) return "'";
		if (e.equals("nbsp")) return "\u00a0";
		try {
			if (e.startsWith("#x") || e.startsWith("#X"))
				return String.valueOf((char) Integer.parseInt(e.substring(2), 16));
			if (e.startsWith("#"))
				return String.valueOf((char) Integer.parseInt(e.substring(1)));
		} catch (NumberFormatException ex) {
		}
		return null;
	}

	/** The text of HTML: tags removed, entities decoded, breaks and paragraphs as line breaks. */
	public static String HTMLtoText(String html) {
		// The head is dropped first so that title and style text never shows. (?s) lets it span
		// lines.
		String s = html.replaceAll("(?is)<head.*?</head>", "");
		// Breaks must become line breaks before the general tag strip below, or they would be
		// lost.
		s = s.replaceAll("(?i)<br\\s*/?>|</p>|</div>|</li>", "\n");
		s = s.replaceAll("<[^>]*>", "");
		// Decoding comes last, so a decoded "&lt;" is never stripped as a tag.
		s = s.replaceAll("[ \t]*\n[ \t]*", "\n").trim();
		return decode(s, false);
	}

	public static String formatDouble(double d) {
		return formatDouble(d, false);
	}

	/** A number for CSS: at most 2 decimals, or 4 when precise. */
	public static String formatDouble(double d, boolean precise) {
		// US symbols keep the decimal point a '.', as CSS needs, in any locale. For example,
		// 1.23456 gives "1.23", or "1.2346" when precise; 3.0 gives "3".
		DecimalFormat f = new DecimalFormat(precise ? "0.####" : "0.##", DecimalFormatSymbols.getInstance(Locale.US));
		return f.format(d);
	}

	/** The file name of the page an exported object is written to. */
	public static String getPreferredHTMLName(Exportable e) {
		String name = e.getName();
		// A blank name falls back to "page".
		if (name == null || name.trim().length() == 0)
			name = "page";
		name = MiscIO.normalize(name.trim(), true);
		// The node's ID is appended to the normalized name, before ".html".
		if (e instanceof DocumentNode)
			name = name + "_" + ((DocumentNode) e).getID();
		return name + ".html";
	}

	/**
	 * The opening anchor tag for a link from the given page, or null when the link leads nowhere.
	 * Linked files are added to the resource manager.
	 */
	public static String formatLinking(Hyperlink link, VisualCanvas current, ResourceManager rm) {
		if (link == null)
			return null;
		String target = link.getTarget();
		// The target attribute is written only when a target is set.
		String targetAttr = (target == null || target.length() == 0) ? "" : " target=\"" + encode(target) + "\"";
		int type = link.getType();
		String href = null;
		if (type == Hyperlink.TYPE_NONE) {
			return null;
		} else if (type == Hyperlink.TYPE_URL) {
			href = Links.formatHyperlink(String.valueOf(link.getObject()));
		} else if (type == Hyperlink.TYPE_MAILTO) {
			String s = String.valueOf(link.getObject());
			// The "mailto:" prefix is added only when missing, never doubled.
			href = s.startsWith("mailto:") ? s : "mailto:" + s;
		} else if (type == Hyperlink.TYPE_JAVASCRIPT) {
			href = String.valueOf(link.getObject());
		} else if (type == Hyperlink.TYPE_FILE) {
			Object obj = link.getObject();
			File f = obj instanceof File ? (File) obj : null;
			// The path of a file: URL keeps %xx escapes such as %20, so it is decoded before use
			// as a file name.
			if (f == null && obj instanceof URL && "file".equals(((URL) obj).getProtocol()))
				f = new File(decode(((URL) obj).getPath(), false));
			// An existing file is added as a resource, and the link uses the name the manager
			// returns. Otherwise the object's text is used as the address.
			if (f != null && f.exists() && rm != null)
				href = rm.addUniqueResource(f.getName(), new FileResourceWriter(f));
			else if (obj != null)
				href = obj.toString();
		} else if (current != null) {
			// Any other link type is resolved against the current page; without a current page it
			// gives no link.
			Object resolved = link.getResolvedObject(current);
			if (resolved instanceof Exportable)
				href = getPreferredHTMLName((Exportable) resolved);
		}
		if (href == null)
			return null;
		// The href is encoded because it sits inside a quoted attribute.
		return "<a href=\"" + encode(href) + "\"" + targetAttr + ">";
	}

	/** The tag that plays text to speech with the given player resource. */
	public static String getTTSObject(String sourceName, String tts, boolean autoStart) {
		// Both values go into quoted attributes, hence the encoding.
		String src = encode(sourceName);
		String text = encode(tts);
		return "<object classid=\"clsid:166B1BCA-3F9C-11CF-8075-444553540000\" width=\"1\" height=\"1\">"
				+ "<param name=\"src\" value=\"" + src + "\">"
				+ "<param name=\"sw1\" value=\"" + text + "\">"
				+ "<param name=\"autostart\" value=\"" + autoStart + "\">"
				+ "<embed src=\"" + src + "\" sw1=\"" + text + "\" autostart=\"" + autoStart + "\" width=\"1\" height=\"1\" type=\"application/x-director\">"
				+ "</embed></object>";
	}

	/**
	 * A color for a link state made from the link color: state 0 (active) is lighter, 2 (visited)
	 * darker, any other state the color itself.
	 */
	public static Color autoColorLink(Color c, int state) {
		// A null color is taken as blue.
		if (c == null)
			c = Color.blue;
		// Each channel moves halfway to 255 with integer division; for example, 0 becomes 127.
		// Alpha is kept.
		if (state == 0)
			return new Color(c.getRed() + (255 - c.getRed()) / 2, c.getGreen() + (255 - c.getGreen()) / 2, c.getBlue() + (255 - c.getBlue()) / 2, c.getAlpha());
		// Each channel is scaled to two thirds; for example, 255 becomes 170.
		if (state == 2)
			return new Color(c.getRed() * 2 / 3, c.getGreen() * 2 / 3, c.getBlue() * 2 / 3, c.getAlpha());
		return c;
	}
}
