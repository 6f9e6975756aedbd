/*
 * Plays audio through a QuickTime Movie. setFile checks that the file exists, disposes any earlier
 * movie and opens the new one. play() rewinds, starts the movie, applies the stored volume and
 * then polls the rate until it drops to zero, firing change listeners at the start and at the end.
 * stop() halts the movie and jumps to its end. Volume is kept in a field so it survives changes of
 * file and is reapplied on each play.
 */
package com.t4l.audio;

import com.t4l.io.MiscIO;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Vector;

import quicktime.app.time.TaskAllMovies;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.movies.Movie;

public class SimpleQTAudioPlayer extends SimpleAudioPlayer
{

	Movie movie;
	float volume = 1.0f;
	static Vector supportedTypes;

	public SimpleQTAudioPlayer(File file) throws Exception
	{
		setFile(file);
	}

	public static boolean supportsFile(File file)
	{
		// Filled on the first call and shared by every instance; lookups must match a lowercase
		// entry exactly.
		if (supportedTypes == null)
		{
			supportedTypes = new Vector();
			String[] readableTypes =
			{
				"wav", "aif", "aiff", "mov", "moov", "au", "mp3", "mpg3", "wave", "aifc", "midi", "mid", "mp4", "mpg4",
				"m4a", "m4p"
			};

			for (int i = 0; i < readableTypes.length; i++)
			{
				supportedTypes.add(readableTypes[i]);
			}
		}

		String type = MiscIO.getFileType(file, true);
		return supportedTypes.contains(type);
	}

	/** Sets the new file to play.  Does not start playback. */
	public void setFile(File file) throws Exception
	{
		// Checked before super.setFile, so a missing file leaves the current file and movie
		// unchanged.
		if (!file.exists())
		{
			System.err.println(file.getAbsolutePath());
			throw new FileNotFoundException();
		}

		super.setFile(file);

		try
		{
			if (movie != null)
			{
				// Errors while releasing the previous movie are ignored so the new file still
				// opens.
				stop();
				dispose();
			}
		}
		catch (Exception e)
		{

		}

		QTFile f = new QTFile(file);
		OpenMovieFile omf = OpenMovieFile.asRead(f);
		movie = Movie.fromFile(omf);
		TaskAllMovies.addMovieAndStart();
	}

	public void play() throws Exception
	{
		movie.goToBeginning();
		movie.start();
		movie.setVolume(volume);

		fireChangeListeners();
		try
		{
			// A rate of zero means the movie has stopped, either at its end or through stop(),
			// which ends this blocking loop.
			while (movie.getRate() != 0)
			{
				try
				{
					Thread.sleep(50);
				}
				catch (Exception e)
				{
					// An interrupted sleep only yields and keeps polling, so interruption does not
					// end play().
					Thread.yield();
				}
			}
			fireChangeListeners();
		}
		catch (Exception e)
		{

		}
	}

	public void stop() throws Exception
	{
		movie.stop();
		// Leaving the movie at its end, instead of paused midway, lets the next play() start over
		// from its beginning.
		movie.goToEnd();
		fireChangeListeners();
	}

	public boolean isPlaying()
	{
		if (movie == null)
		{
			return false;
		}

		try
		{
			return movie.getRate() != 0;
		}
		catch (Throwable t)
		{
			// Any QuickTime error while reading the rate is reported as not playing.
			return false;
		}
	}

	public void dispose() throws Exception
	{
		movie.disposeQTObject();
		movie = null;
	}

	public float getVolume()
	{
		return volume;
	}

	public void setVolume(float volume)
	{
		if (this.volume == volume)
		{
			return;
		}

		// Stored even when no movie is loaded, so play() applies it later.
		this.volume = volume;
		if (movie != null)
		{
			try
			{
				movie.setVolume(volume);
			}
			catch (Throwable e)
			{

			}
		}
	}

}
