/*
 * Plays audio through a JLayer BasicPlayer for the file types in a fixed list. The constructor
 * opens the file on the player and registers a listener. play() sets the playing flag and notifies
 * change listeners before starting the player. The listener clears the flag and notifies again
 * when the player reports that it stopped or reached the end of the media.
 */
package com.t4l.audio;

import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Vector;

import javazoom.jlgui.basicplayer.BasicController;
import javazoom.jlgui.basicplayer.BasicPlayer;
import javazoom.jlgui.basicplayer.BasicPlayerEvent;
import javazoom.jlgui.basicplayer.BasicPlayerException;
import javazoom.jlgui.basicplayer.BasicPlayerListener;

public class SimpleJLayerAudioPlayer extends SimpleAudioPlayer
{

	/**
	 * Built lazily on the first supportsFile call and shared by every instance.
	 */
	static Vector supportedTypes;

	public static boolean supportsFile(File file)
	{
		if (supportedTypes == null)
		{
			supportedTypes = new Vector();
			String[] readableTypes =
			{
				"wav", "au", "mp3", "ogg", "aiff", "flac"
			};

			for (int i = 0; i < readableTypes.length; i++)
			{
				supportedTypes.add(readableTypes[i]);
			}
		}
		String type = MiscIO.getFileType(file, true);
		// Vector.contains compares with equals, so the type must exactly match one of the
		// lowercase entries.
		return supportedTypes.contains(type);
	}

	BasicPlayer player;

	public SimpleJLayerAudioPlayer(File file)
	{
		// Must exist before setFile runs, because the overriding setFile opens the file on this
		// player.
		player = new BasicPlayer();
		try
		{
			setFile(file);
		}
		catch (Exception e)
		{
			ErrorManager.println(e);
			// Open failures are logged and rethrown unchecked, so construction fails instead of
			// returning a player with no file open.
			throw new IllegalArgumentException(e.getLocalizedMessage());
		}

		player.addBasicPlayerListener(new BasicPlayerListener()
		{
			public void opened(Object stream, Map properties)
			{}

			public void progress(int bytesread, long microseconds, byte[] pcmdata, Map properties)
			{}

			public void setController(BasicController controller)
			{}

			public void stateUpdated(BasicPlayerEvent event)
			{
				// playback stopped or reached the end of the media
				if (event.getCode() == BasicPlayerEvent.STOPPED
						|| event.getCode() == BasicPlayerEvent.EOM)
				{
					playing = false;
					fireChangeListeners();
				}
			}
		});

	}

	/** Sets the new file to play.  Does not start playback. */
	public void setFile(File file) throws Exception
	{
		super.setFile(file);
		player.open(file);
	}

	public void dispose() throws Exception
	{
		stop();
		// stop() returns early on a null player, so calling dispose a second time does nothing
		// further.
		player = null;
	}

	public float getVolume()
	{
		return 1.0f;
	}

	private boolean playing = false;

	public boolean isPlaying()
	{
		return playing;
	}

	public void setVolume(float volume)
	{
		try
		{
			player.setGain(volume);
		}
		catch (BasicPlayerException e)
		{
			e.printStackTrace();
		}
	}

	public void stop() throws Exception
	{
		if (player == null)
		{
			return;
		}
		player.stop();
	}

	public void play() throws IOException
	{

		try
		{
			playing = true;
			fireChangeListeners();
			player.play();
		}
		catch (Exception e)
		{
			// Wraps any failure from the player in an IOException that keeps the original as its
			// cause, after clearing the playing flag so listeners see playback as ended.
			IOException e2 = new IOException();
			e2.initCause(e);
			playing = false;
			fireChangeListeners();
			throw e2;
		}
	}
}
