package com.t4l.doc.swing;

import com.t4l.debug.Debugger;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

/**
 * A JScrollPane that can be used to display the results of an editor layout.
 * 
 * <p>
 * When the editing panel debug mask is active, the InspectorScrollPane tints
 * the area below 340 pixels red to mark where editors overhang.
 * 
 */
class InspectorScrollPane extends JScrollPane {
	/** Stubbed serial id number */
	private static final long serialVersionUID = 1L;

	public InspectorScrollPane(JComponent jc) {
		super(jc);
	}

	private void tint(Graphics g) {

		if (!Debugger.getMask(Debugger.Mask.EDITING_PANEL))
			return;

		int w = getWidth();
		int h = getHeight();

		// Tints only when the pane is taller than 340 pixels; the label is drawn only above 370,
		// which leaves room for its text.
		if (h - 340 > 0) {
			Color c = new Color(255, 000, 000, 125);
			g.setColor(c);
			g.fillRect(0, 340, w, h - 340);

			g.setColor(Color.white);
			g.drawLine(0, 340, w, h);
			g.drawLine(0, h, w, 340);

			if (h - 370 > 0) {
				g.setColor(Color.black);
				g.drawString("** EDITOR OVERHANG ZONE **", 10, h - 10);
			}
		}
	}

	public void paint(Graphics g) {
		super.paint(g);
		tint(g);
	}
}
