package com.t4l.prefs.options;

import javax.swing.ToolTipManager;

/**
 * Whether tooltips are shown; on by default. Saving applies the choice at once.
 */
public class TooltipsActiveOption extends BooleanOption {
	public static final String KEY = "tooltips.active";
	private static final String LABEL_KEY = "prefsTooltipsActiveLabel";
	private static final String TOOLTIP_KEY = "prefsTooltipsActiveTip";
	private static final boolean DEFAULT_VALUE = true;

	public TooltipsActiveOption() {
		super(KEY, LABEL_KEY, TOOLTIP_KEY, DEFAULT_VALUE);
	}

	public boolean save() {
		super.save();
		// The shared ToolTipManager governs every Swing tooltip, so the choice takes effect as
		// soon as it is saved.
		ToolTipManager.sharedInstance().setEnabled(checkBox.isSelected());
		return true;
	}
}
