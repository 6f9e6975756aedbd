package com.t4l.swing.timeline;

/**
 * A row of a timeline: children placed in time, each with a start time and a duration (in
 * seconds).
 */
public interface TimelineTrack {
	/**
	 * Children are numbered from 0 to getChildCount() - 1 in the getters below.
	 */
	public int getChildCount();

	public double getStartTimeOfChild(int index);

	public double getDurationOfChild(int index);
}
