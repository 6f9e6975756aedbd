package com.t4l.audio.tts;

/** A text to speech engine: set the text, then start speaking it. */
public interface TalkerInterface {
	public void dispose();
	public void start();
	public void stop();
	public void pause();
	public float getPitch();
	public void setPitch(float pitch);
	public float getRate();
	public void setRate(float rate);
	public String getText();
	public void setText(String text);
	/** The voice in use, or null if the engine has none. */
	public String getVoice();
	public void setVoice(String voice);
	public float getVolume();
	public void setVolume(float volume);
	/**
	 * These are names that may be passed to setVoice.
	 */
	public String[] getVoices();
}
