// Stand-in for the 2.x API of the Transform SWF library (com.flagstone.transform FS* classes), which no
// Maven registry serves: keeps the FS* objects and hands encoding and decoding to Transform 3.0.2.
package com.flagstone.transform;

/** Removes whatever is on a layer. */
public class FSRemoveObject2 extends FSMovieObject {
	private final int layer;

	public FSRemoveObject2(int layer) {
		super(28);
		this.layer = layer;
	}

	public int getLayer() {
		return layer;
	}

	MovieTag toTag() {
		return new Remove2(layer);
	}
}
