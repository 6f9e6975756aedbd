package com.t4l.animation;

import com.t4l.audio.AudioTrack;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

/**
 * Reads the frames of a movie one after the other.
 */
public abstract class FrameIterator {
	public abstract AudioTrack[] getAudioTracks();

	public abstract Dimension getSize();

	/**
	 * The BufferedImage type of the frames.
	 */
	public abstract int getImageType();

	/**
	 * Check this before each nextFrame call.
	 */
	public abstract boolean hasNext();

	/**
	 * Reads the next frame into dest when it fits (else into a new image) and returns it.
	 */
	public abstract BufferedImage nextFrame(BufferedImage dest);

	/**
	 * The length of frame i, in units of the time scale.
	 */
	public abstract int getFrameLength(int i);

	/**
	 * Units per second.
	 */
	public abstract int getTimeScale();

	public abstract int getFrameRate();

	/**
	 * Releases what the iterator holds; it must not be used afterwards.
	 */
	public abstract void dispose();
}
