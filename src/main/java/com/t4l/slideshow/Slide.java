/*
 * A paintable, cacheable slide with audio, plus a hash code and a name.
 */
package com.t4l.slideshow;

import com.t4l.audio.HasAudioEntry;
import com.t4l.awt.Cacheable;
import com.t4l.awt.Paintable;

public interface Slide extends Paintable, Cacheable, HasAudioEntry
{
    long getSlideHashCode();
    String getName();
}
