package com.t4l.visual.controls;

import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * Handles the mouse and keys of a canvas panel in marquee mode, where a rectangle dragged over a
 * picture selects part of it.
 */
public interface MarqueeListener extends MouseListener, MouseMotionListener, KeyListener {
	/** Whether part of a picture is selected. */
	public boolean hasSelection();

	/** Drops the selection; returns true if there was one. */
	public boolean unselect();

	/** Whether the next marquee crops the canvas instead of selecting. */
	public void setCropping(boolean b);

	/** Whether pasting in marquee mode pastes into the picture as a floating selection. */
	public void setPasteInMarqueeMode(boolean b);
}
