// Stand-in for the 2.x API of the Transform SWF library (com.flagstone.transform FS* classes), which no
// Maven registry serves: keeps the FS* objects and hands encoding and decoding to Transform 3.0.2.
package com.flagstone.transform;

/** A decoded tag this API has no class of its own for; it is written back unchanged. */
final class FSTagObject extends FSMovieObject {
	private final MovieTag tag;

	FSTagObject(MovieTag tag) {
		super(0);
		this.tag = tag;
	}

	MovieTag toTag() {
		return tag;
	}
}
