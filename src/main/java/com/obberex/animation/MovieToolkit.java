package com.obberex.animation;

import com.obberex.FileListener;
import com.t4l.animation.Animation;
import com.t4l.swing.TaskDescription;

import java.awt.Frame;
import java.io.File;

/**
 * A platform movie library that can read, write and capture movies.
 */
public interface MovieToolkit {
	/**
	 * Readable and writeable types are separate lists, so a type may be readable without being
	 * writeable.
	 */
	public String[] getReadableFileTypes();

	public String[] getWriteableFileTypes();

	/**
	 * The importer fills its buffer in the order FrameImporter lays out.
	 */
	public FrameImporter getFrameImporter();

	/** Shows the settings of a movie type; returns whether the settings were obtained. */
	public boolean changeMovieSettings(String type, String settings, Frame host, Animation animation);

	/** Captures a movie and tells <code>listener</code> of the file made. */
	public void captureMovie(Frame frame, int width, int height, FileListener listener);

	/** Writes the animation as a movie; returns null on success, or an error message. */
	public String exportMovie(Animation animation, TaskDescription taskDescription, String fileTypeString, String settings, boolean promptSettings, File destFile);

	/**
	 * Ends use of the platform library behind this toolkit.
	 */
	public void shutdown();
}
