package com.t4l.swing;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A button that stands for an image (its "src" client property holds the image's address),
 * shown as the image's icon over its name.
 */
public class ImageButton extends JButton {
	private static final long serialVersionUID = 1L;

	public ImageButton(Icon icon, String name, String src) {
		super(name, icon);
		// The address is kept as the "src" client property, to be read back with
		// getClientProperty("src").
		putClientProperty("src", src);
		setVerticalTextPosition(BOTTOM);
		setHorizontalTextPosition(CENTER);
	}
}
