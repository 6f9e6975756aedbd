package com.obberex.plaf;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Moves the keyboard focus with the arrow keys: right and down to the next component, left and
 * up to the previous one.
 */
public class FocusArrowListener extends KeyAdapter {
	@Override
	public void keyPressed(KeyEvent e) {
		// Events another listener already consumed are left alone.
		if (e.isConsumed() || !(e.getSource() instanceof Component)) return;
		Component c = (Component) e.getSource();
		switch (e.getKeyCode()) {
		case KeyEvent.VK_RIGHT:
		case KeyEvent.VK_DOWN:
			c.transferFocus();
			// Consumed so the arrow key isn't handled again elsewhere.
			e.consume();
			break;
		case KeyEvent.VK_LEFT:
		case KeyEvent.VK_UP:
			c.transferFocusBackward();
			e.consume();
			break;
		default:
			break;
		}
	}
}
