package com.t4l.awt;

/** What the mouse wheel does over a preview. */
public class PreviewMouseWheelListener {
	/**
	 * What the wheel does over a preview; only these two behaviours are defined.
	 */
	public static enum Behavior {
		/** The wheel scrolls the view. */
		SCROLL,
		/** The wheel zooms in and out. */
		ZOOM
	}
}
