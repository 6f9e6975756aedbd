package com.t4l.ds;

import com.t4l.audio.SimpleAudioPlayer;
import com.t4l.io.MiscIO;

import de.humatic.dsj.DSFiltergraph;

import java.io.File;
import java.io.FileNotFoundException;

/** Plays a sound file through DirectShow. */
public class SimpleDSAudioPlayer extends SimpleAudioPlayer
{
	private static final String[] SUPPORTED_TYPES = { "wav", "wave", "mp3", "mpg3", "wma", "au", "aif", "aiff", "mid", "midi" };

	DSFiltergraph graph;
	float volume = 1.0f;
	/**
	 * Volatile so a change made on one thread is seen by a thread waiting in play().
	 */
	volatile boolean started = false;

	public SimpleDSAudioPlayer(File file) throws Exception
	{
		setFile(file);
	}

	public static boolean supportsFile(File file)
	{
		// The type must equal one of the entries exactly. Any other type, including a null one, is
		// unsupported.
		String type = MiscIO.getFileType(file, true);
		for (int i = 0; i < SUPPORTED_TYPES.length; i++)
		{
			if (SUPPORTED_TYPES[i].equals(type))
				return true;
		}
		return false;
	}

	/** Sets the new file to play. Does not start playback. */
	public void setFile(File file) throws Exception
	{
		if (!file.exists())
			throw new FileNotFoundException(file.getAbsolutePath());
		super.setFile(file);
		// The old graph is stopped and disposed before the new one is made. Errors while doing so
		// are ignored, so the new graph is still built.
		if (graph != null)
		{
			try
			{
				stop();
				dispose();
			}
			catch (Exception e)
			{
				// the old graph is dropped either way
			}
		}
		// Reset so isPlaying stays false until play() is called on the new graph.
		started = false;
		graph = DSFiltergraph.createDSFiltergraph(file.getAbsolutePath(), 2, null);
		graph.pause();
	}

	/** Plays from the start and returns when playback reaches the end or is stopped. */
	public void play() throws Exception
	{
		graph.setTimeValue(0);
		started = true;
		graph.play();
		fireChangeListeners();
		// Blocks the calling thread, checking every 50 ms.
		while (isPlaying())
		{
			Thread.sleep(50);
		}
		fireChangeListeners();
	}

	public void stop() throws Exception
	{
		graph.stop();
		// Moving the time to the end makes isPlaying false, which ends the wait loop in play().
		graph.setTimeValue(graph.getDuration());
		fireChangeListeners();
	}

	public boolean isPlaying()
	{
		if (graph == null || !started)
			return false;
		return graph.getTime() < graph.getDuration();
	}

	public void dispose() throws Exception
	{
		graph.dispose();
		graph = null;
	}

	public float getVolume()
	{
		return volume;
	}

	/** The volume is kept and reported; DirectShow playback here runs at the system volume. */
	public void setVolume(float volume)
	{
		this.volume = volume;
	}
}
