package com.t4l.swing.timeline;

/**
 * A timeline track whose children can be moved and resized.
 */
public interface MutableTimelineTrack extends TimelineTrack {
	/**
	 * Moves and resizes a child.
	 * @return false if the child cannot be placed there.
	 */
	public boolean setTime(int index, double startTime, double duration);
}
