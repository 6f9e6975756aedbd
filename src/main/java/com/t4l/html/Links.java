package com.t4l.html;

import java.awt.Component;

import javax.swing.JOptionPane;

/** Helpers for the links of documents (web addresses, javascript alerts). */
public class Links {
	/** The document key for whether text links take the link colors. */
	public static final String HYPERLINK_COLOR_STATES = "hyperlink.color.states";

	/** A web address with its protocol: "http://" is added when none is given. */
	public static String formatHyperlink(String s) {
		if (s == null)
			return null;
		s = s.trim();
		if (s.indexOf("://") < 0 && !s.startsWith("mailto:") && !s.startsWith("javascript:"))
			s = "http://" + s;
		return s;
	}

	/** The address to open when a link is played back. */
	public static String formatPlaybackLink(String s, Component c) {
		return formatHyperlink(s);
	}

	/** Plays back a "javascript:alert('...')" link as a message dialog. */
	public static void playbackJavascriptLink(String s, Component parent) {
		int i = s.indexOf("alert(");
		// A link without "alert(" shows nothing.
		if (i < 0)
			return;
		String msg = s.substring(i + "alert(".length());
		// The last ')' is taken, so parentheses inside the message survive.
		int end = msg.lastIndexOf(')');
		if (end >= 0)
			msg = msg.substring(0, end);
		msg = msg.trim();
		// One leading and one trailing quote are removed.
		if (msg.length() >= 2 && (msg.startsWith("'") || msg.startsWith("\"")))
			msg = msg.substring(1, msg.length() - 1);
		// The \n, \' and \" escapes are undone.
		msg = msg.replace("\\n", "\n").replace("\\'", "'").replace("\\\"", "\"");
		JOptionPane.showMessageDialog(parent, msg);
	}
}
