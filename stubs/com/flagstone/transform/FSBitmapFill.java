// Stand-in for the 2.x API of the Transform SWF library (com.flagstone.transform FS* classes), which no
// Maven registry serves: keeps the FS* objects and hands encoding and decoding to Transform 3.0.2.
package com.flagstone.transform;

import com.flagstone.transform.fillstyle.BitmapFill;
import com.flagstone.transform.fillstyle.FillStyle;

/**
 * Fills a shape with an image. The type is the SWF fill type: 64 tiled, 65 clipped, 66 tiled
 * without smoothing, 67 clipped without smoothing. The transform maps the image (one unit per
 * twentieth of its pixel) into the shape.
 */
public class FSBitmapFill extends FSFillStyle {
	private final int type;
	private final int identifier;
	private final FSCoordTransform transform;

	public FSBitmapFill(int type, int identifier, FSCoordTransform transform) {
		this.type = type;
		this.identifier = identifier;
		this.transform = transform;
	}

	public int getType() {
		return type;
	}

	public int getIdentifier() {
		return identifier;
	}

	public FSCoordTransform getTransform() {
		return transform;
	}

	FillStyle toFillStyle() {
		boolean tiled = (type & 1) == 0;
		boolean smoothed = (type & 2) == 0;
		return new BitmapFill(tiled, smoothed, identifier, (transform == null ? new FSCoordTransform() : transform).toCoordTransform());
	}
}
