package com.obberex.animation;

import java.util.List;

/**
 * Reads the frames of a movie into a buffer that a consumer drains while the import runs.
 */
public interface FrameImporter {
	/**
	 * Adds to <code>buffer</code>, in this order: the frame size (a <code>Dimension</code>), the time
	 * scale (an <code>Integer</code>), the frame count (an <code>Integer</code>), the list of audio
	 * tracks, then one <code>{image, duration}</code> array per frame.
	 * 
	 * @param parentPath the path of the movie file, possibly starting with "file:".
	 */
	public void importFrames(List buffer, String parentPath) throws Exception;
}
