// Stand-in for the 2.x API of the Transform SWF library (com.flagstone.transform FS* classes), which no
// Maven registry serves: keeps the FS* objects and hands encoding and decoding to Transform 3.0.2.
package com.flagstone.transform;

/** A tag that defines a character (image, sound, shape ...) under an identifier. */
public class FSDefineObject extends FSMovieObject {
	private final MovieTag tag;

	/** Wraps a Transform 3 definition, such as an image made by FSImageConstructor. */
	public FSDefineObject(int type, MovieTag tag) {
		super(type);
		this.tag = tag;
	}

	public int getIdentifier() {
		return tag instanceof DefineTag ? ((DefineTag) tag).getIdentifier() : 0;
	}

	MovieTag toTag() {
		return tag;
	}
}
