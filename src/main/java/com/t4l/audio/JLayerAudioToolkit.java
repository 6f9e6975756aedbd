/*
 * Plays and measures MP3 files through JLayer; every other file gets null, false or an exception,
 * so that another AudioToolkit can take it. Duration is the sum of the frame headers' lengths.
 * playClip builds a plan with AudioUtilities and runs a PlaybackThread. Its startPlayback starts a
 * FramePlayer thread for the requested interval and stores it in the shared playing table under
 * its file, which is how stop and shutdown reach it and close it.
 */
package com.t4l.audio;

import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;

import java.awt.Shape;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JFrame;
import javax.swing.event.ChangeListener;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;
import javazoom.jl.player.JavaSoundAudioDevice;
import javazoom.jl.player.advanced.AdvancedPlayer;

/**
 * An AudioToolkit for MP3 files through JLayer: an MP3's natural duration is the sum of its frames' lengths, and it
 * plays, whole or a part of it, through JLayer's player on a Java Sound line, at its normal speed. Other files are
 * left to the other toolkits.
 */
public class JLayerAudioToolkit implements AudioToolkit
{
	/** The MP3 playing for each file (File to FramePlayer). */
	private static Hashtable playing = new Hashtable();

	/**
	 * True only for a non-null file whose suffix is mp3 in any letter case; the playing and
	 * measuring methods check this first.
	 */
	static boolean isMP3(File file)
	{
		return file != null && "mp3".equalsIgnoreCase(MiscIO.getSuffix(file));
	}

	public String[] getReadableFileTypes()
	{
		return new String[] { "mp3" };
	}

	public AudioEntry createAudioEntry(File file, String name) throws Exception
	{
		if (!isMP3(file))
			return null;
		return new AudioEntry(0.0, file, name);
	}

	public String getDataType(AudioEntry audio)
	{
		return isMP3(audio.getFile()) ? "sound" : null;
	}

	public double getNaturalDuration(AudioEntry audio) throws Exception
	{
		if (!isMP3(audio.getFile()))
			throw new UnsupportedOperationException();
		Bitstream in = new Bitstream(new BufferedInputStream(new FileInputStream(audio.getFile())));
		try
		{
			double ms = 0;
			// readFrame returns null when the stream has no more frames, and closeFrame after each
			// header lets the next readFrame move past this frame. For example, 1000 frames of 26
			// ms sum to 26000 ms, which is returned as 26.0 seconds.
			for (Header h = in.readFrame(); h != null; h = in.readFrame())
			{
				ms += h.ms_per_frame();
				in.closeFrame();
			}
			return ms / 1000;
		}
		finally
		{
			in.close();
		}
	}

	/** The length of one frame of an MP3 file in milliseconds; all frames of a file have the same. */
	static float getFrameLength(File file) throws Exception
	{
		Bitstream in = new Bitstream(new BufferedInputStream(new FileInputStream(file)));
		try
		{
			// Only the first frame is read, so the result holds for the whole file only when every
			// frame has the same length.
			Header h = in.readFrame();
			if (h == null)
				throw new UnsupportedEncodingException("\"" + file.getName() + "\" has no MP3 frames.");
			return h.ms_per_frame();
		}
		finally
		{
			in.close();
		}
	}

	/** Plays the frames of an MP3 between two times, on its own thread. */
	static class FramePlayer extends Thread
	{
		final AdvancedPlayer player;
		final JavaSoundAudioDevice device = new JavaSoundAudioDevice();
		final int firstFrame;
		final int lastFrame;
		volatile boolean finished = false;

		FramePlayer(File file, double startTime, double endTime) throws Exception
		{
			super("Playing \"" + file.getName() + "\"");
			float frameLength = getFrameLength(file);
			// Converts seconds to frame indices: with 25 ms frames, a start of 1.0 s gives frame
			// 40, and an end of 2.01 s gives 80.4, rounded up to 81 so the last partial frame
			// still plays.
			firstFrame = (int) Math.round(startTime * 1000 / frameLength);
			lastFrame = (int) Math.ceil(endTime * 1000 / frameLength);
			player = new AdvancedPlayer(new BufferedInputStream(new FileInputStream(file)), device);
		}

		public void run()
		{
			try
			{
				player.play(firstFrame, lastFrame);
			}
			catch (Exception e)
			{
				ErrorManager.println(e);
			}
			finally
			{
				// finished is set even when playing failed, so getProgress then reports 1.
				finished = true;
				player.close();
			}
		}

		/** Seconds played so far. */
		double getTimePlayed()
		{
			// The device reports its position in milliseconds, hence the division.
			return device.getPosition() / 1000.0;
		}
	}

	public boolean playClip(final AudioEntry audio, long systemStartingTime, double startTime, double intervalStart,
		double intervalStop, float playbackRate, boolean doLooping, ChangeListener listener) throws Exception
	{
		if (!isMP3(audio.getFile()))
			return false;
		final File file = audio.getFile();
		AudioUtilities.AudioPlaybackPlan plan = AudioUtilities.makeAudioPlaybackPlan(audio, systemStartingTime,
			startTime, intervalStart, intervalStop, playbackRate, doLooping);

		Thread playback = new AudioUtilities.PlaybackThread(plan, file, listener)
		{
			FramePlayer player;
			double length;

			public void startPlayback(double intervalStartTime, double intervalEndTime) throws Exception
			{
				// length lets getProgress turn seconds played into a fraction: 3 s played of a 12
				// s interval gives 0.25.
				length = intervalEndTime - intervalStartTime;
				player = new FramePlayer(file, intervalStartTime, intervalEndTime);
				// Registering the player lets stop(audio) find it and close it; a newer clip for
				// the same file replaces this entry.
				playing.put(file, player);
				player.start();
			}

			public double getProgress() throws Exception
			{
				if (player.finished)
					return 1;
				return player.getTimePlayed() / length;
			}

			public Object getProgressSource() throws Exception
			{
				return audio;
			}

			public void stopPlayback() throws Exception
			{
				if (player == null)
					return;
				// The two-argument remove drops the entry only if it still maps to this player, so
				// a newer player for the same file stays registered.
				playing.remove(file, player);
				player.player.close();
			}
		};
		playback.start();
		return true;
	}

	public boolean play(final AudioEntry audio, boolean blocking, final long startTime, final double duration)
		throws Exception
	{
		if (!isMP3(audio.getFile()))
			return false;

		final Exception[] error = new Exception[1];
		Runnable r = new Runnable()
		{
			public void run()
			{
				long startedWaitingTime = System.currentTimeMillis();
				// The entry's start time in seconds plus startTime in milliseconds gives the
				// wall-clock moment to begin.
				long shouldStartTime = (long) (audio.getStartTime() * 1000 + startTime);
				while (System.currentTimeMillis() < shouldStartTime)
				{
					try
					{
						// If the clock passes the target between the loop test and this call, the
						// argument is negative and sleep throws; the catch yields and the loop
						// tests again.
						Thread.sleep(shouldStartTime - System.currentTimeMillis());
					}
					catch (Exception e)
					{
						Thread.yield();
					}
				}

				// stopped while waiting
				if (startedWaitingTime < AudioUtilities.stopLastCalledAt(audio))
					return;

				// How late playback begins, scaled by the rate below so the clip starts where it
				// would be by now: 0.5 s late at rate 2 starts 1.0 s in.
				double offsetSeconds = (System.currentTimeMillis() - shouldStartTime) / 1000.0;
				try
				{
					float rate = audio.getRate();
					playClip(audio, shouldStartTime, offsetSeconds * rate, 0, duration * rate, rate, true, null);
				}
				catch (Exception e)
				{
					ErrorManager.println(e);
					error[0] = e;
				}
			}
		};

		// When blocking, the wait runs on the caller's thread and a failure is rethrown; otherwise
		// failures are only logged.
		if (blocking)
		{
			r.run();
			if (error[0] != null)
				throw error[0];
		}
		else
		{
			new Thread(r).start();
		}
		return true;
	}

	public boolean stop(AudioEntry audio) throws Exception
	{
		// Returns false when no player is registered for this file.
		FramePlayer player = (FramePlayer) playing.remove(audio.getFile());
		if (player == null)
			return false;
		player.player.close();
		return true;
	}

	public void shutdown()
	{
		Enumeration e = playing.elements();
		while (e.hasMoreElements())
			((FramePlayer) e.nextElement()).player.close();
		playing.clear();
	}

	/** MP3 files play straight from their file, so there is nothing to load ahead. */
	public boolean queueClip(AudioEntry audio)
	{
		return isMP3(audio.getFile());
	}

	public void clearQueue()
	{
	}

	public Shape getWaveform(AudioEntry audio)
	{
		return null;
	}

	/**
	 * The editing methods and record throw instead of returning false.
	 */
	public boolean copyClip(AudioEntry audio, double startTime, double duration)
	{
		throw new UnsupportedOperationException("copyClip() is not supported.");
	}

	public boolean cutClip(AudioEntry audio, double startTime, double duration)
	{
		throw new UnsupportedOperationException("cutClip() is not supported.");
	}

	public boolean pasteClip(AudioEntry audio, double insertionPoint)
	{
		throw new UnsupportedOperationException("pasteClip() is not supported.");
	}

	public boolean deleteClip(AudioEntry audio, double startTime, double duration) throws Exception
	{
		throw new UnsupportedOperationException("deleteClip() is not supported.");
	}

	public AudioEntry record(JFrame parentFrame) throws UnsupportedOperationException, UnsupportedEncodingException
	{
		throw new UnsupportedOperationException("record() is not supported.");
	}
}
