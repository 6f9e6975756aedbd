package com.t4l.audio;

/** Something that may carry a sound, such as a page or a slide. */
public interface HasAudioEntry
{
	/** Returns the sound attached to this object, or null if there is none. */
	public AudioEntry getAudioEntry();
}
