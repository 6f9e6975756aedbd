package com.t4l.animation;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

/**
 * Video capture through the operating system's capture framework. This build has no binding
 * to it, so setup reports the capture as unavailable and the caller moves on to its other
 * choices.
 */
public class LinuxVideoCapture extends AbstractVideoCapture {

	static final String UNAVAILABLE = "Video capture on Linux needs a video device (Video4Linux), and this machine has none.";

	boolean previewing = false;

	/**
	 * Returns the error for every size, so callers always treat capture as unavailable.
	 */
	public String getSetupError(Dimension targetSize) {
		return UNAVAILABLE;
	}

	public void dispose() {
		previewing = false;
	}

	/**
	 * No frames come in, so there is no image.
	 */
	public BufferedImage getPlaythroughImage() {
		return null;
	}

	/**
	 * Fails with the setup message, so previewing never starts.
	 */
	public void startPreviewing() throws Exception {
		throw new Exception(UNAVAILABLE);
	}

	public void stopPreviewing() throws Exception {
		// Stopping never fails, even when previewing never started.
		previewing = false;
	}
}
