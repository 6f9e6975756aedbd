/*
 * Wraps one allocated FreeTTS Voice. start speaks the current text on a daemon thread, and stop,
 * pause and a later start act on that voice's audio player while the thread is alive. Changing the
 * voice or disposing stops speech and deallocates the old voice. If no voice is found, voice stays
 * null, the getters answer 0 or null and start does nothing.
 */
package com.t4l.audio.tts;

import com.sun.speech.freetts.Voice;
import com.sun.speech.freetts.VoiceManager;

/**
 * Speaks through FreeTTS. Uses the "kevin16" voice from the FreeTTS jar when there is one,
 * else the first voice FreeTTS lists. Speech runs on a background thread.
 */
public class FreeTTSTalker implements TalkerInterface {
	private static final String VOICES_PROPERTY = "freetts.voices";
	private static final String KEVIN_DIRECTORY = "com.sun.speech.freetts.en.us.cmu_us_kal.KevinVoiceDirectory";
	private static final String DEFAULT_VOICE = "kevin16";

	private Voice voice;
	private String text;
	private Thread speaker;
	private boolean paused = false;

	public FreeTTSTalker() {
		// Points FreeTTS at the Kevin voice directory unless a voice list was already set.
		if (System.getProperty(VOICES_PROPERTY) == null) {
			System.setProperty(VOICES_PROPERTY, KEVIN_DIRECTORY);
		}
		setVoice(DEFAULT_VOICE);
		if (voice == null) {
			String[] names = getVoices();
			if (names.length > 0) setVoice(names[0]);
		}
	}

	public synchronized void dispose() {
		stop();
		if (voice != null) {
			voice.deallocate();
			voice = null;
		}
	}

	/** Speaks the current text from the beginning, stopping anything still being spoken. */
	public synchronized void start() {
		if (voice == null || text == null) return;
		// A paused speech whose thread is still running is resumed where it stopped instead of
		// started again.
		if (paused && speaker != null && speaker.isAlive()) {
			paused = false;
			voice.getAudioPlayer().resume();
			return;
		}
		stop();
		final Voice v = voice;
		final String s = text;
		speaker = new Thread("FreeTTSTalker") {
			public void run() {
				v.speak(s);
			}
		};
		// A daemon thread does not keep the program running while speech is under way.
		speaker.setDaemon(true);
		speaker.start();
	}

	public synchronized void stop() {
		if (voice != null && speaker != null && speaker.isAlive()) {
			if (voice.getAudioPlayer() != null) {
				// resume comes before cancel, so a player left paused by pause() is running again
				// when it is cancelled.
				voice.getAudioPlayer().resume();
				voice.getAudioPlayer().cancel();
			}
		}
		speaker = null;
		paused = false;
	}

	public synchronized void pause() {
		if (voice != null && voice.getAudioPlayer() != null && speaker != null && speaker.isAlive()) {
			voice.getAudioPlayer().pause();
			paused = true;
		}
	}

	public float getPitch() {
		return voice == null ? 0 : voice.getPitch();
	}

	public void setPitch(float pitch) {
		if (voice != null) voice.setPitch(pitch);
	}

	public float getRate() {
		return voice == null ? 0 : voice.getRate();
	}

	public void setRate(float rate) {
		if (voice != null) voice.setRate(rate);
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getVoice() {
		return voice == null ? null : voice.getName();
	}

	/** Switches to the named voice; an unknown name keeps the current voice. */
	public synchronized void setVoice(String name) {
		Voice v = VoiceManager.getInstance().getVoice(name);
		if (v == null) return;
		// The new voice is allocated before the old one is stopped and released, so speech on the
		// old voice ends before that voice is deallocated.
		v.allocate();
		if (voice != null) {
			stop();
			voice.deallocate();
		}
		voice = v;
	}

	public float getVolume() {
		return voice == null ? 0 : voice.getVolume();
	}

	public void setVolume(float volume) {
		if (voice != null) voice.setVolume(volume);
	}

	public String[] getVoices() {
		Voice[] voices = VoiceManager.getInstance().getVoices();
		String[] names = new String[voices.length];
		for (int i = 0; i < voices.length; i++) names[i] = voices[i].getName();
		return names;
	}
}
