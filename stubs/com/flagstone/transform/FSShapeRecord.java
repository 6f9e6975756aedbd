// Stand-in for the 2.x API of the Transform SWF library (com.flagstone.transform FS* classes), which no
// Maven registry serves: keeps the FS* objects and hands encoding and decoding to Transform 3.0.2.
package com.flagstone.transform;

import com.flagstone.transform.shape.ShapeRecord;

/** One record of a shape's outline. */
abstract class FSShapeRecord {
	abstract ShapeRecord toRecord();
}
