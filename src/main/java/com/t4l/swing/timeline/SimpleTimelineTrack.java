/*
 * A track whose single child is held in two fields; the child count is fixed at 1 and the getters
 * ignore the index.
 */
package com.t4l.swing.timeline;

/**
 * A timeline track with one child that starts at 0 and lasts a given duration.
 */
public class SimpleTimelineTrack implements MutableTimelineTrack {
	double startTime = 0;
	double duration = 0;

	public SimpleTimelineTrack() {
	}

	public SimpleTimelineTrack(double duration) {
		this.duration = duration;
	}

	public double getDuration() {
		return duration;
	}

	public void setDuration(double d) {
		duration = d;
	}

	public int getChildCount() {
		return 1;
	}

	public double getStartTimeOfChild(int index) {
		return startTime;
	}

	public double getDurationOfChild(int index) {
		return duration;
	}

	public boolean setTime(int index, double newStartTime, double newDuration) {
		// Any index other than 0, or a negative duration, returns false and leaves both fields
		// unchanged; a zero duration is accepted.
		if (index != 0 || newDuration < 0) return false;
		startTime = newStartTime;
		duration = newDuration;
		return true;
	}
}
