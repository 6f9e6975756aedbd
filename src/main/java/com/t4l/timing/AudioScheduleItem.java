package com.t4l.timing;

import com.t4l.audio.AudioEntry;

/**
 * Plays a sound when it is started; pausing the playback stops it, resuming plays
 * on from where it was.
 */
public class AudioScheduleItem implements ScheduleItem {
	final AudioEntry audio;
	/** When the sound began, by the playback's clock. */
	long startedAt;

	public AudioScheduleItem(AudioEntry audio) {
		this.audio = audio;
	}

	public AudioEntry getAudioEntry() {
		return audio;
	}

	public void start(Playback playback, long startTime) {
		// Backdated by the lateness, so playback.getTime() - startedAt is always the position in
		// the sound.
		startedAt = playback.getTime() - startTime;
		if (startTime <= 0) {
			audio.play(false, -1);
		} else {
			playFrom(startTime);
		}
	}

	/** Plays from the given number of milliseconds into the sound, if it is not over. */
	private void playFrom(long millis) {
		double seconds = millis / 1000.0;
		// A sound that is over and not looping plays nothing.
		if (!audio.isLooping() && seconds >= audio.getDuration())
			return;
		double natural = audio.getNaturalDuration();
		// Media position is elapsed time times rate. For example, 3 s late at rate 2 is 6 s in,
		// and a looping 4 s sound starts at 2 s.
		double offset = seconds * audio.getRate();
		if (audio.isLooping() && natural > 0)
			offset = offset % natural;
		audio.playClip(-1, offset, natural, audio.getRate(),
				audio.isLooping(), null);
	}

	public void pause(Playback playback) {
		// Called after the state changed: true means the playback has just paused.
		if (playback.isPaused()) {
			audio.stop();
		} else {
			playFrom(playback.getTime() - startedAt);
		}
	}

	public void flush(Playback playback) {
		audio.stop();
	}
}
