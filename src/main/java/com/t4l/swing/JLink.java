/*
 * Shows its text underlined through HTML while keeping the plain text for getText. On a mouse
 * click it passes its link location, which starts as the text, to the desktop browser.
 */
package com.t4l.swing;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.JLabel;

/**
 * An underlined blue label that opens its link location in the web browser when clicked.
 */
public class JLink extends JLabel {
	private static final long serialVersionUID = 1L;

	String linkLocation;
	String plainText;

	public JLink(String text) {
		super();
		setForeground(Color.blue);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		setText(text);
		linkLocation = text;
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				openLink();
			}
		});
	}

	@Override
	public void setText(String text) {
		plainText = text;
		// & is escaped before < so the ampersand of &lt; is not escaped again; "a<b" becomes
		// <u>a&lt;b</u>.
		super.setText(text == null ? null : "<html><u>" + text.replace("&", "&amp;").replace("<", "&lt;") + "</u></html>");
	}

	@Override
	public String getText() {
		// Returns the unwrapped text, without the HTML markup.
		return plainText;
	}

	/** The address opened when the link is clicked. */
	public void setLinkLocation(String s) {
		linkLocation = s;
	}

	public String getLinkLocation() {
		return linkLocation;
	}

	void openLink() {
		// Does nothing without a location or where Desktop is unsupported; an invalid URI or a
		// browse failure is only printed.
		if (linkLocation == null || !Desktop.isDesktopSupported()) return;
		try {
			Desktop.getDesktop().browse(new URI(linkLocation));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
