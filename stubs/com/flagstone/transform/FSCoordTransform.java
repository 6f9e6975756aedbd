// Stand-in for the 2.x API of the Transform SWF library (com.flagstone.transform FS* classes), which no
// Maven registry serves: keeps the FS* objects and hands encoding and decoding to Transform 3.0.2.
package com.flagstone.transform;

import com.flagstone.transform.datatype.CoordTransform;

/**
 * An affine transform as a 3x3 matrix: x' = m[0][0] x + m[0][1] y + m[0][2],
 * y' = m[1][0] x + m[1][1] y + m[1][2]. Translations are in twips.
 */
public class FSCoordTransform {
	private final float[][] matrix;

	/** The identity transform. */
	public FSCoordTransform() {
		this(new float[][] { { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 } });
	}

	public FSCoordTransform(float[][] matrix) {
		this.matrix = new float[3][];
		for (int i = 0; i < 3; i++)
			this.matrix[i] = matrix[i].clone();
	}

	FSCoordTransform(CoordTransform t) {
		this(t.getMatrix());
	}

	public float[][] getMatrix() {
		float[][] m = new float[3][];
		for (int i = 0; i < 3; i++)
			m[i] = matrix[i].clone();
		return m;
	}

	CoordTransform toCoordTransform() {
		return new CoordTransform(matrix[0][0], matrix[1][1], matrix[1][0], matrix[0][1], Math.round(matrix[0][2]),
				Math.round(matrix[1][2]));
	}
}
