// Stand-in for the 2.x API of the Transform SWF library (com.flagstone.transform FS* classes), which no
// Maven registry serves: keeps the FS* objects and hands encoding and decoding to Transform 3.0.2.
package com.flagstone.transform;

/** Places a new character on a layer, with an optional coordinate and color transform. */
public class FSPlaceObject2 extends FSMovieObject {
	private final int identifier;
	private final int layer;
	private FSCoordTransform transform;
	private FSColorTransform colorTransform;
	private final Place2 decoded;

	public FSPlaceObject2(int identifier, int layer, FSCoordTransform transform) {
		super(26);
		this.identifier = identifier;
		this.layer = layer;
		this.transform = transform;
		this.decoded = null;
	}

	/** Places the character at (x, y), in twips. */
	public FSPlaceObject2(int identifier, int layer, int x, int y) {
		this(identifier, layer, new FSCoordTransform(new float[][] { { 1, 0, x }, { 0, 1, y }, { 0, 0, 1 } }));
	}

	FSPlaceObject2(Place2 place) {
		super(26);
		this.identifier = place.getIdentifier();
		this.layer = place.getLayer();
		this.transform = place.getTransform() == null ? null : new FSCoordTransform(place.getTransform());
		this.colorTransform = place.getColorTransform() == null ? null : new FSColorTransform(place.getColorTransform());
		this.decoded = place;
	}

	public int getIdentifier() {
		return identifier;
	}

	public int getLayer() {
		return layer;
	}

	public FSCoordTransform getTransform() {
		return transform;
	}

	public void setTransform(FSCoordTransform transform) {
		this.transform = transform;
	}

	/** The color transform, or null if there is none. */
	public FSColorTransform getColorTransform() {
		return colorTransform;
	}

	public void setColorTransform(FSColorTransform colorTransform) {
		this.colorTransform = colorTransform;
	}

	MovieTag toTag() {
		Place2 p = decoded != null ? new Place2(decoded) : new Place2().setType(PlaceType.NEW).setIdentifier(identifier);
		p.setLayer(layer);
		p.setTransform(transform == null ? null : transform.toCoordTransform());
		p.setColorTransform(colorTransform == null ? null : colorTransform.toColorTransform());
		return p;
	}
}
