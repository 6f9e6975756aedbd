/*
 * Implements the audio toolkit on the Java Sound API; the editing and interval-playback operations
 * throw UnsupportedOperationException. Playback takes a SimpleAudioPlayer that queueClip cached
 * for the entry, or builds one from the entry's file. It optionally waits until a target
 * wall-clock time, then starts it. Started players go into the shared playingTable by file so stop
 * can find them. stop also stamps the time in stopLastTable, so a play still waiting for its start
 * time sees the newer stamp and gives up. Durations come from the MIDI sequence length or from the
 * sampled frame count.
 */
package com.t4l.audio;

import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;
import com.t4l.window.WindowManager;

import java.awt.Shape;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.event.ChangeListener;

/**
 * A JavaAudioToolkit: audio toolkit representing the Java sampled audio API interface.
 */
public class JavaAudioToolkit implements AudioToolkit
{
	/**
	 * copyClip, cutClip, deleteClip, pasteClip and playClip all throw rather than returning false,
	 * so callers must catch UnsupportedOperationException.
	 */
	public boolean copyClip(AudioEntry audio, double startTime, double duration)
	{
		throw new UnsupportedOperationException("copyClip() is not supported.");
	}

	public boolean cutClip(AudioEntry audio, double startTime, double duration)
	{
		throw new UnsupportedOperationException("cutClip() is not supported.");
	}

	public boolean deleteClip(AudioEntry audio, double startTime, double duration) throws Exception
	{
		throw new UnsupportedOperationException("deleteClip() is not supported.");
	}

	public boolean pasteClip(AudioEntry audio, double insertionPoint)
	{
		throw new UnsupportedOperationException("pasteClip() is not supported.");
	}

	public boolean playClip(AudioEntry audio, long systemStartTime, double startTime, double intervalStart,
	  double intervalStop, float playbackRate, boolean doLooping, ChangeListener listener) throws Exception
	{
		throw new UnsupportedOperationException("playClip() is not supported.");
	}

	public Shape getWaveform(AudioEntry e)
	{
		return null;
	}

	public String getDataType(AudioEntry audio)
	{
		return "sound";
	}

	public void shutdown()
	{
	}

	/**
	 * The entry is built straight from the file, and only its name is set afterwards.
	 */
	public AudioEntry createAudioEntry(File file, String name) throws Exception
	{
		String suffix = MiscIO.getSuffix(file);
		if (suffix == null)
			suffix = "";
		suffix = suffix.toLowerCase();

		if (suffix.equals("wave"))
			suffix = "wav";
		if (suffix.equals("aiff"))
			suffix = "aif";
			
		AudioEntry e = new AudioEntry(file);

		e.setName(name);
		return e;
	}

	/** Return natural duration of this audio in sec. */
	public double getNaturalDuration(AudioEntry audio) throws Exception
	{
		File file = audio.getFile();
		String type = MiscIO.getSuffix(file);
		if (type == null)
			type = "";

		// The suffix test ignores case, so "MID" and "Midi" both take the MIDI path; every other
		// suffix is read as sampled audio.
		if (type.equalsIgnoreCase("mid") || type.equalsIgnoreCase("midi"))
		{
			Sequence sequence = MidiSystem.getSequence(file);
			long mslength = sequence.getMicrosecondLength();

			// Microseconds to seconds: a 2,500,000 µs sequence gives 2.5.
			return mslength / 1000000.0;
		}
		else
		{
			AudioInputStream in = AudioSystem.getAudioInputStream(audio.getFile());
			// Frames divided by frames per second: 441000 frames at 44100 frames/s gives 10.0
			// seconds.
			double time = in.getFrameLength();
			time /= in.getFormat().getFrameRate();

			return time;
		}
	}

	/** Return an array of strings defining the audio formats we can read. */
	public String[] getReadableFileTypes()
	{
		// Both spellings of each extension are listed, so a file ending in "wave" or "aiff" is
		// accepted too.
		List types = new ArrayList();

		types.add("wav");
		types.add("wave");
		types.add("aif");
		types.add("aiff");

		return (String[])types.toArray(new String[types.size()]);
	}

	/**
	 * Static, so it is shared by every toolkit instance; it maps a file to the player last started
	 * for it, and only stop reads it.
	 */
	static Hashtable playingTable = new Hashtable();
	
	/** Play the given audio, either in the calling thread or in a new thread. */
	public boolean play(AudioEntry audio, boolean blocking, long startTime, double duration)
	  throws Exception
	{
		SimpleAudioPlayer sap = null;
		
		try
		{
			// A player cached by queueClip for this exact entry is used first, and a new one is
			// built from the file only when none is cached.
			sap = (SimpleAudioPlayer)soundQueue.get(audio);
			
			if (sap == null)
				sap = SimpleAudioPlayer.getAudioPlayer(audio.getFile());
		}
		catch(Throwable e)
		{
			// Any Throwable, including errors, is rethrown as a checked Exception.
			throw new Exception(e);
		}
		
		if (sap == null)
			return false;

		final SimpleAudioPlayer player = sap;
		final Exception[] error = new Exception[1];

		Runnable runnable = new Runnable()
			{
				public void run()
				{
					long startedWaitingTime = System.currentTimeMillis();
					// Target start in system milliseconds: an entry start of 1.5 with startTime
					// 10000 gives 11500.
					long shouldStartTime = (long)(audio.getStartTime() * 1000 + startTime);

					while(System.currentTimeMillis() < shouldStartTime)
					{
						try
						{
							// Sleeping is repeated in a loop because an interrupted or early
							// wake-up leaves time remaining.
							Thread.sleep(shouldStartTime - System.currentTimeMillis());
						}
						catch(Exception e)
						{
							Thread.yield();
						}
					}

					// A stop stamped after waiting began cancels this play. Never-stopped files
					// report 0, so they always pass.
					if (startedWaitingTime < stopLastCalledAt(audio))
					{
						//We have been stopped, and we should not play this audio entry.
						return;
					}

					long offset = System.currentTimeMillis() - shouldStartTime;

					try
					{
						player.start();
						// Registered only after start succeeds, so stop finds only players that
						// actually started.
						playingTable.put(audio.getFile(), player);
					}
					catch(Exception e)
					{
						ErrorManager.println(e);
						error[0] = e;
					}
				}
			};
		
		// Blocking runs the wait and start on the caller's thread and rethrows a start failure.
		// Non-blocking returns true at once, and a later failure is only logged.
		if (blocking)
		{
			runnable.run();

			if (error[0] != null)
				throw error[0];
		}
		else
		{
			Thread playThread = new Thread(runnable);

			playThread.start();
		}

		return true;
	}

	/**
	 * Record audio displays a recording control panel, and lets the user record some audio.
	 *
	 * This implementation of record() displays a recording control panel.
	 */
	public AudioEntry record(JFrame host) throws UnsupportedOperationException, UnsupportedEncodingException
	{
		JavaAudioApp cp = new JavaAudioApp();
		// The dialog is modal, so show blocks until the recording panel's dialog is closed.
		JDialog jd = new JDialog(host, true);
		jd.setContentPane(cp);
		jd.pack();
		WindowManager.centerWindow(jd);
		jd.show();
		
		try
		{
			// Checked exceptions other than the two declared are wrapped in a RuntimeException
			// that keeps the original as its cause.
			return createAudioEntry(cp.file, "Recorded Audio");
		}
		catch (UnsupportedOperationException e)
		{
			throw e;
		}
		catch (UnsupportedEncodingException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			RuntimeException runtime = new RuntimeException();

			runtime.initCause(e);
			throw runtime;
		}
	}

	private static Hashtable stopLastTable = new Hashtable();

	public static long stopLastCalledAt(AudioEntry e)
	{
		Long l = (Long)stopLastTable.get(e.getFile());

		if (l == null)
			return 0;
		else
			return l.longValue();
	}

	public static long stopLastCalledAt(File f)
	{
		Long l = (Long)stopLastTable.get(f);

		if (l == null)
			return 0;
		else
			return l.longValue();
	}

	/**
	 * Stop playing the given audio.
	 */
	public boolean stop(AudioEntry audio) throws Exception
	{
		// The timestamp is stored even when nothing is playing, so a play still waiting for its
		// start time is cancelled.
		if (audio == null)
			return false;

		long t = System.currentTimeMillis();

		stopLastTable.put(audio.getFile(), new Long(t));

		// Returns false when the file has no started player, though pending plays were still
		// cancelled above.
		SimpleAudioPlayer sap = (SimpleAudioPlayer)playingTable.get(audio.getFile());
		if (sap == null)
			return false;

		sap.stop();
		
		return true;
	}

	/**
	 * Per-instance cache keyed by the AudioEntry object rather than its file; clearQueue empties
	 * it, and play only reads it.
	 */
	private final Hashtable soundQueue = new Hashtable();

	public void clearQueue()
	{
		soundQueue.clear();
	}

	public boolean queueClip(AudioEntry audio)
	{
		try
		{
			SimpleAudioPlayer player = SimpleAudioPlayer.getAudioPlayer(audio.getFile());

			if (player == null)
				return false;

			// A failure to build a player, or a null player, leaves the cache unchanged and
			// returns false.
			soundQueue.put(audio, player);
		}
		catch(Throwable e)
		{
			return false;
		}
		
		return true;
	}
}
