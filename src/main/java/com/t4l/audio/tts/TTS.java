package com.t4l.audio.tts;

import com.t4l.error.ErrorManager;

/**
 * The program's one speaking voice. The Talker is made the first time text is given or speech
 * is started; if text to speech cannot start here, the failure is logged once and later calls
 * do nothing.
 */
public class TTS {
	private static Talker talker;
	private static boolean failed = false;

	private static synchronized Talker getTalker() {
		if (talker == null && !failed) {
			try {
				talker = new Talker();
			} catch (Throwable t) {
				failed = true;
				ErrorManager.println(t);
			}
		}
		return talker;
	}

	public static synchronized void setText(String text) {
		Talker t = getTalker();
		if (t != null) t.setText(text);
	}

	public static synchronized void start() {
		Talker t = getTalker();
		if (t != null) t.start();
	}

	/** Stops any speech; does not start the engine if it was never used. */
	public static synchronized void stop() {
		// The field is read directly so that stop never creates the talker.
		if (talker != null) talker.stop();
	}
}
