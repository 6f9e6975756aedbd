package com.t4l.audio.tts;

/**
 * Talker for the Windows speech engine (through JNI), and the base of the other absent engines. That engine is not present
 * on this machine, so this talker has no voice:
 * getVoice() answers null and Talker falls back to FreeTTS. Settings are kept; nothing is spoken.
 */
public class WinJNITalker implements TalkerInterface {
	private String text;
	private float pitch = 1, rate = 1, volume = 1;

	/**
	 * Only the text is dropped; pitch, rate and volume keep their values.
	 */
	public void dispose() {
		text = null;
	}

	public void start() {
		// no engine: nothing to speak with
	}

	public void stop() {
		// no engine: nothing is speaking
	}

	public void pause() {
		// no engine: nothing is speaking
	}

	public float getPitch() {
		return pitch;
	}

	public void setPitch(float pitch) {
		this.pitch = pitch;
	}

	public float getRate() {
		return rate;
	}

	public void setRate(float rate) {
		this.rate = rate;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Always null, so Talker treats this engine as absent and falls back to FreeTTS.
	 */
	public String getVoice() {
		return null;
	}

	public void setVoice(String voice) {
		// no voices to choose from
	}

	public float getVolume() {
		return volume;
	}

	public void setVolume(float volume) {
		this.volume = volume;
	}

	/**
	 * An empty array, never null, so callers can loop over it without a check.
	 */
	public String[] getVoices() {
		return new String[0];
	}
}
