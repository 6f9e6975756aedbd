package com.t4l.audio;

import java.io.File;
import java.io.FilenameFilter;

/** Accepts the files SimpleAudioPlayer can play. */
public class SimpleAudioPlayerFileFilter implements FilenameFilter
{
	public boolean accept(File dir, String name)
	{
		// dir and name are joined so the check sees the full path.
		return SimpleAudioPlayer.supportsFile(new File(dir, name));
	}
}
