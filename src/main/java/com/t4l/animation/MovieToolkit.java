package com.t4l.animation;

import com.obberex.swing.io.IOLocation;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;

import java.awt.Frame;
import java.io.File;

public interface MovieToolkit {
	/** This method should attempt to generate a FrameImporter from the data source represented by <code>src</code>.<br>
	 * <br>
	 * If this method fails for any reason, including recoverable errors such as an inability to correctly decode the source,
	 * then it should just return null, and log any error messages using System.err.<br>
	 * <br> 
	 * This method can throw an unchecked exception if there is an error is so severe that execution of this method should be
	 * prematurely terminated.  For example, if this method is implemented in a way which is incompatible with the current platform (ie,
	 * attempting to execute Windows specific code on the Mac), then this method should immediately throw some sort of UnsupportedOperationException.<br>
	 * <br>
	 * 
	 * @param src the file to be used as a source
	 * @return the FrameImporter decoded from <code>src</code>, or null if the decode failed for some reason, or if this toolkit cannot
	 * decode animations in the specified file format
	 */
	public FrameImporter getFrameImporter(File src);
	/**
	 * Implementations are expected to throw UserCancelledException when the user cancels, which
	 * MovieUtilities passes straight to the caller instead of trying another toolkit.
	 */
	public IOLocation exportMovie(Animation frameImporter,TaskDescription taskDescription,String fileType,String options, boolean confirm,IOLocation dest,PreferenceManager pm);
	public String[] getWriteableFileTypes();
	public String[] getReadableFileTypes();
	public boolean changeMovieSettings(String fileType,String options,Frame host, Animation frameImporter,PreferenceManager pm);
	public void shutdown();
}
