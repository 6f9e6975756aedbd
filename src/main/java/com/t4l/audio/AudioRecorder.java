package com.t4l.audio;

/** Records sound from an input device into an AudioEntry. */
public interface AudioRecorder
{
	/**
	 * The recording is available from getAudioEntry once stopRecording returns.
	 */
	public void startRecording() throws Exception;

	public void stopRecording() throws Exception;

	public boolean isRecording();

	/** Returns the most recent recording, or null if nothing has been recorded. */
	public AudioEntry getAudioEntry() throws Exception;
}
