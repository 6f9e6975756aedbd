package com.t4l.swing;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * A toolbar button that always shows its text, with the action's icon shrunk to a small swatch.
 */
public class ToolbarWidget extends ToolbarButton {
	private static final long serialVersionUID = 1L;

	public ToolbarWidget(AbstractAction action, int iconWidth, int iconHeight) {
		super(action, 2, true, false, false);
		Icon icon = getActionIcon(action);
		if (icon != null) {
			largeIcon = new ScaledIcon(icon, iconWidth, iconHeight);
			setIcon(largeIcon);
		}
		setHorizontalTextPosition(RIGHT);
		setVerticalTextPosition(CENTER);
	}

	@Override
	public void setText(String s) {
		label = s;
		super.setText(s);
	}
}
