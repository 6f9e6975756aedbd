// Stand-in for the 2.x API of the Transform SWF library (com.flagstone.transform FS* classes), which no
// Maven registry serves: keeps the FS* objects and hands encoding and decoding to Transform 3.0.2.
package com.flagstone.transform;

/** One tag of a movie. */
public abstract class FSMovieObject {
	private final int type;

	protected FSMovieObject(int type) {
		this.type = type;
	}

	/** The SWF tag type, for example 1 for ShowFrame. */
	public int getType() {
		return type;
	}

	/** The same tag as a Transform 3 object. */
	abstract MovieTag toTag();

	/** The FS* object for a decoded Transform 3 tag. */
	static FSMovieObject fromTag(MovieTag tag) {
		if (tag instanceof ShowFrame) return new FSShowFrame();
		if (tag instanceof Place) return new FSPlaceObject((Place) tag);
		if (tag instanceof Place2) return new FSPlaceObject2((Place2) tag);
		if (tag instanceof Remove2) return new FSRemoveObject2(((Remove2) tag).getLayer());
		if (tag instanceof DefineData) return new FSDefineBinaryData((DefineData) tag);
		// Other definitions decode here as a plain FSDefineObject of type 0, so getObjectsOfType
		// cannot find them; Transform 2 decodes each into its own typed class.
		if (tag instanceof DefineTag) return new FSDefineObject(0, tag);
		return new FSTagObject(tag);
	}
}
