// Stand-in for the 2.x API of the Transform SWF library (com.flagstone.transform FS* classes), which no
// Maven registry serves: keeps the FS* objects and hands encoding and decoding to Transform 3.0.2.
package com.flagstone.transform;

import com.flagstone.transform.sound.StartSound;

/** Starts or stops an event sound. */
public class FSStartSound extends FSMovieObject {
	private final FSSound sound;

	public FSStartSound(FSSound sound) {
		super(15);
		this.sound = sound;
	}

	public FSSound getSound() {
		return sound;
	}

	MovieTag toTag() {
		return new StartSound(sound.toSoundInfo());
	}
}
