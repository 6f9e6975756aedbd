/*
 * Passes both constructors straight to the superclass of the same name and adds no behavior.
 */
package com.t4l.plaf.mac;

import javax.swing.AbstractButton;

/** The Mac's square bevel button. */
public class SquareButtonUI extends com.obberex.plaf.SquareButtonUI {
	public SquareButtonUI() {
	}

	public SquareButtonUI(AbstractButton b, boolean paintFocus, boolean filled) {
		super(b, paintFocus, filled);
	}
}
