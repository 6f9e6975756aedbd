package com.obberex.plaf;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.plaf.ButtonUI;

/**
 * Joins the buttons of a container into one row of segments sharing a button UI.
 */
public class ButtonCluster {
	/**
	 * Gives every button in the container the UI, and marks them as the first, middle and last
	 * segments of one cluster.
	 * @param standardizeSizes whether every button gets the size of the largest one.
	 */
	public static void install(Container container, ButtonUI ui, boolean standardizeSizes) {
		List<AbstractButton> buttons = new ArrayList<AbstractButton>();
		// Only direct children that are buttons count, in the container's order.
		for (Component c : container.getComponents()) {
			if (c instanceof AbstractButton) buttons.add((AbstractButton) c);
		}
		for (int a = 0; a < buttons.size(); a++) {
			AbstractButton b = buttons.get(a);
			b.setUI(ui);
			String pos;
			// A lone button is "only", so it stays rounded on both sides.
			if (buttons.size() == 1) {
				pos = "only";
			} else if (a == 0) {
				pos = "first";
			} else if (a == buttons.size() - 1) {
				pos = "last";
			} else {
				pos = "middle";
			}
			// FilledButtonUI reads this to decide which sides to round and join.
			b.putClientProperty(FilledButtonUI.SEGMENT_POSITION, pos);
		}
		if (standardizeSizes) {
			int w = 0, h = 0;
			for (AbstractButton b : buttons) {
				// Sizes are read after setUI so they reflect the new UI.
				Dimension d = b.getPreferredSize();
				w = Math.max(w, d.width);
				h = Math.max(h, d.height);
			}
			for (AbstractButton b : buttons) {
				b.setPreferredSize(new Dimension(w, h));
				// The minimum is set too, so layouts don't squeeze a button below the shared size.
				b.setMinimumSize(new Dimension(w, h));
			}
		}
		// Lays the container out again with the new UIs and sizes.
		container.revalidate();
	}
}
