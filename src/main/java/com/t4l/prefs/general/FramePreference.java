package com.t4l.prefs.general;

import java.awt.Color;

/**
 * Settings of frames (the borders drawn around pictures).
 */
public class FramePreference {
	/** The background color of a frame when none is stored under "Frames.frameBackgroundColor". */
	public static final Color BACKGROUND_COLOR_DEFAULT = Color.white;
}
