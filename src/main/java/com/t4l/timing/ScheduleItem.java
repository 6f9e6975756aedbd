package com.t4l.timing;

/**
 * Something a Playback starts at a set time after the page begins.
 */
public interface ScheduleItem {
	/**
	 * Starts the item.
	 * @param startTime how many milliseconds late it starts (0 when on time).
	 */
	public void start(Playback playback, long startTime);

	/** Called when the playback is paused or resumed (see Playback.isPaused()) after the item started. */
	public void pause(Playback playback);

	/** Stops the item for good: the page is over or the playback is disposed. */
	public void flush(Playback playback);
}
