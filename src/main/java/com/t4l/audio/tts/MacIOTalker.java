package com.t4l.audio.tts;

/**
 * Talker for the Mac OS speech engine. That engine is not present on this machine either, so this
 * talker answers as WinJNITalker does: getVoice() answers null and Talker falls back to FreeTTS.
 */
public class MacIOTalker extends WinJNITalker {
}
