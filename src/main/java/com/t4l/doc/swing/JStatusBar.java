package com.t4l.doc.swing;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * The strip along the bottom of a frame that holds status components, set off from the content
 * above it by a line.
 */
public class JStatusBar extends JPanel {

	private static final long serialVersionUID = 1L;

	public JStatusBar() {
		super(new BorderLayout());
		// A one-pixel gray line on the top edge only, inside it 2 pixels of padding above and
		// below and 6 at each side.
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.gray),
				BorderFactory.createEmptyBorder(2, 6, 2, 6)));
	}
}
