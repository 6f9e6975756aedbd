/*
 * Records by opening a TargetDataLine in the format chosen from the preference, while a writer
 * thread copies the line into a temporary WAV file until the line is stopped. A non-null line
 * means recording is under way. stopRecording stops and closes the line, waits for the writer and
 * rethrows any error the writer met, so getAudioEntry hands out only a finished file.
 */
package com.t4l.audio;

import com.t4l.io.FileManager;
import com.t4l.prefs.PreferenceManager;

import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.TargetDataLine;

/**
 * Records from the default sound input through Java Sound into a temporary WAV file. The
 * quality comes from the "sound.recording" preference (medium if unset).
 */
public class JavaAudioRecorder implements AudioRecorder
{
	private TargetDataLine line;
	private Thread writer;
	private File file;
	private Exception writeError;

	public synchronized void startRecording() throws Exception
	{
		if (isRecording())
			return;
		String quality = PreferenceManager.roaming.getString("sound.recording", AudioUtilities.VALUE_QUALITY_MED);
		AudioFormat format = MiscJavaAudio.getFormat(quality);
		line = AudioSystem.getTargetDataLine(format);
		line.open(format);
		file = FileManager.createTempFile(-1, null, "recording", "wav", true);
		writeError = null;
		final AudioInputStream in = new AudioInputStream(line);
		final File target = file;
		line.start();
		writer = new Thread("JavaAudioRecorder")
		{
			public void run()
			{
				try
				{
					// Returns when the line is stopped and closed.
					AudioSystem.write(in, AudioFileFormat.Type.WAVE, target);
				}
				catch (Exception e)
				{
					// stopRecording reads this only after join, which makes the write visible to
					// that thread.
					writeError = e;
				}
			}
		};
		writer.start();
	}

	public synchronized void stopRecording() throws Exception
	{
		if (line == null)
			return;
		line.stop();
		line.close();
		line = null;
		writer.join();
		writer = null;
		if (writeError != null)
			throw writeError;
	}

	public synchronized boolean isRecording()
	{
		return line != null;
	}

	public synchronized AudioEntry getAudioEntry() throws Exception
	{
		// While recording, the file is still being written, so null is returned.
		if (file == null || isRecording())
			return null;
		return new AudioEntry(file);
	}
}
