package com.t4l.swing;

import javax.swing.JLabel;

/**
 * A label that shortens text longer than a number of characters with an ellipsis in the middle;
 * the whole text is its tooltip.
 */
public class AbbreviatedLabel extends JLabel {
	private static final long serialVersionUID = 1L;

	final int maxLength;

	public AbbreviatedLabel(int maxLength) {
		this.maxLength = maxLength;
	}

	@Override
	public void setText(String text) {
		if (text != null && maxLength > 3 && text.length() > maxLength) {
			// For example, maxLength 10 keeps 7 characters: the first 3 and the last 4. At 3 or
			// less, text is never shortened.
			int head = (maxLength - 3) / 2;
			int tail = maxLength - 3 - head;
			super.setText(text.substring(0, head) + "..." + text.substring(text.length() - tail));
			setToolTipText(text);
		} else {
			super.setText(text);
			// The tooltip is cleared when the whole text fits.
			setToolTipText(null);
		}
	}
}
