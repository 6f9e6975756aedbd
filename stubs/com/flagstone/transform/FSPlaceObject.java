// Stand-in for the 2.x API of the Transform SWF library (com.flagstone.transform FS* classes), which no
// Maven registry serves: keeps the FS* objects and hands encoding and decoding to Transform 3.0.2.
package com.flagstone.transform;

/** Places a character on a layer (the first version of the tag, found in decoded movies). */
public class FSPlaceObject extends FSMovieObject {
	private final Place place;

	FSPlaceObject(Place place) {
		super(4);
		this.place = place;
	}

	public int getIdentifier() {
		return place.getIdentifier();
	}

	public int getLayer() {
		return place.getLayer();
	}

	/** The coordinate transform, or null if there is none. */
	public FSCoordTransform getTransform() {
		return place.getTransform() == null ? null : new FSCoordTransform(place.getTransform());
	}

	MovieTag toTag() {
		return place;
	}
}
