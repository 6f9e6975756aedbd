package com.t4l.audio;

import com.t4l.OSTricks;
import com.t4l.ds.DSMiddleMan;
import com.t4l.ds.SimpleDSAudioPlayer;
import com.t4l.io.UnsupportedFileException;
import com.t4l.qt.QTMiddleMan;
import com.t4l.util.Strings;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This class defines (but doesn't implement) a template for a simple audio player.  It is
 * meant to be subclassed by individual implementations to provide simple audio playback for
 * music and sound effects.
 */
public abstract class SimpleAudioPlayer
{

	/**
	 * Attempts to construct an appropriate audio player for the file.  First attempts
	 * DirectShow, then QuickTime, then MIDI, then JLayer.  If none of them accepts the
	 * file, an {@link UnsupportedFileException} is thrown.
	 * <p>The supported audio formats depend upon the native libraries installed on the
	 * system and thus can't be known in advance.
	 * @param file File to be played
	 * @return a valid player 
	 */
	public static SimpleAudioPlayer getAudioPlayer(File file) throws Throwable
	{
		// Tried in order DirectShow, QuickTime, MIDI, JLayer; each step runs only while no player
		// exists, so the first backend that loads the file wins.
		SimpleAudioPlayer ap = null;
		Throwable loadException = null;

		if (ap == null && DSMiddleMan.isDSJavaWorking() && SimpleDSAudioPlayer.supportsFile(file))
		{
			try
			{
				ap = new SimpleDSAudioPlayer(file); // may throw exception if file can't be loaded.
			}
			catch (Exception e)
			{
				// The first failure is kept so that, if every backend fails, the caller sees why
				// DirectShow rejected the file.
				loadException = e;
			}
		}

		if (ap == null && QTMiddleMan.isQTJavaWorking() && SimpleQTAudioPlayer.supportsFile(file))
		{
			try
			{
				ap = new SimpleQTAudioPlayer(file); // may throw exception if file can't be loaded.
				// A later success clears an earlier failure; otherwise the exception check below
				// would throw even though a player was built.
				loadException = null;
			}
			catch (Exception e)
			{
				// Only the first failure is recorded; later ones never overwrite it.
				if (loadException == null)
				{
					loadException = e;
				}
			}
		}

		if (ap == null && SimpleMIDIAudioPlayer.supportsFile(file))
		{
			try
			{
				ap = new SimpleMIDIAudioPlayer(file); // may throw exception if file can't be loaded.
				loadException = null;
			}
			catch (Exception e)
			{
				if (loadException == null)
				{
					loadException = e;
				}
			}
		}
		
		if (ap == null)
		{
			try
			{
				// JLayer is looked up reflectively, so a missing class or any failure here is
				// swallowed and the earlier exception, if any, is kept.
				Class basicPlayer = Class.forName("com.t4l.audio.SimpleJLayerAudioPlayer");
				Method m = basicPlayer.getMethod("supportsFile", new Class[] {
					File.class
				});
				boolean exists = ((Boolean) m.invoke(null, new Object[] {
					file
				})).booleanValue();
				if (exists)
				{
					ap = new SimpleJLayerAudioPlayer(file);
					loadException = null;
				}
			}
			catch (Throwable t)
			{

			}
		}

		// now if nobody wanted the file, report it as unsupported.
		if (ap == null)
		{
			// This replaces any stored load exception, so when no player was built the caller
			// always gets an UnsupportedFileException, not the backend's own error.
			loadException = new UnsupportedFileException(Strings.Get("ApplicationFrame.UnsupportedFileMessage") + file + "\"");
		}

		if (loadException != null)
		{
			throw loadException;
		}

		return ap;
	}

	/**
	 * Returns a FilenameFilter that accepts only files supported by this class.  If
	 * the user doesn't have the necessary libraries for a supported file type, it
	 * may accept a file that it can't provide support for.
	 */
	public static FilenameFilter getFileFilter()
	{
		return new SimpleAudioPlayerFileFilter();
	}

	/** Returns true if and only if the given file can be loaded by this class. */
	public static boolean supportsFile(File file)
	{
		// Null, directories, missing and unreadable files are rejected before any backend is
		// asked.
		if (file == null || file.isDirectory() || !file.exists() || !file.canRead())
		{
			return false;
		}

		// try javalayer first.
		try
		{
			Class basicPlayer = Class.forName("com.t4l.audio.SimpleJLayerAudioPlayer");
			Method m = basicPlayer.getMethod("supportsFile", new Class[] {
				File.class
			});
			boolean exists = ((Boolean) m.invoke(null, new Object[] {
				file
			})).booleanValue();
			if (exists)
			{
				return true;
			}
		}
		catch (Throwable t)
		{

		}

		// DirectShow is consulted only on Windows, and unlike getAudioPlayer its library is not
		// checked, so this may accept files getAudioPlayer cannot open.
		if (OSTricks.usingWindows)
			if (SimpleDSAudioPlayer.supportsFile(file))
			{
				return true;
			}
		if (QTMiddleMan.isQTJavaWorking() && SimpleQTAudioPlayer.supportsFile(file))
		{
			return true;
		}

		if (SimpleMIDIAudioPlayer.supportsFile(file))
		{
			return true;
		}

		return false;
	}

	/**
	 * Listeners are kept in insertion order; addChangeListener skips duplicates, so each listener
	 * fires at most once per event.
	 */
	Vector<ChangeListener> listeners = new Vector();
	protected File file;

	public void addChangeListener(ChangeListener cl)
	{
		if (!listeners.contains(cl))
		{
			listeners.add(cl);
		}
	}

	public void removeChangeListener(ChangeListener cl)
	{
		listeners.remove(cl);
	}

	public void removeAllChangeListeners()
	{
		listeners.clear();
	}

	public void fireChangeListeners()
	{
		ChangeEvent evt = new ChangeEvent(this);
		// Listeners run on the caller's thread, which for play() is the playback thread started by
		// start().
		for (int i = 0; i < listeners.size(); i++)
		{
			listeners.get(i).stateChanged(evt);
		}
	}

	/** Sets the new file to play.  Does not start playback. */
	public void setFile(File file) throws Exception
	{
		this.file = file;
	}

	public File getFile()
	{
		return file;
	}

	/** Initiates playback in a separate thread. */
	public void start() throws Exception
	{
		// Fails early here so the thread name below can use the file name.
		if (file == null)
		{
			throw new NullPointerException();
		}

		Thread thread = new Thread("Playing \"" + file.getName() + "\"")
		{
			public void run()
			{
				try
				{
					play();
				}
				catch (Exception e)
				{
					// Playback errors stay on the background thread and only print; start() itself
					// returns as soon as the thread is launched.
					e.printStackTrace();
				}
			}
		};

		thread.start();
	}

	/** This method should be synchronous--it should be blocking until the media is complete. */
	abstract public void play() throws Exception;

	/** Stops playback... blocks until it is actually stopped. */
	abstract public void stop() throws Exception;

	abstract public boolean isPlaying();

	abstract public void dispose() throws Exception;

	abstract public float getVolume();

	abstract public void setVolume(float volume);

}
