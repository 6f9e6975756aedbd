// Stand-in for the 2.x API of the Transform SWF library (com.flagstone.transform FS* classes), which no
// Maven registry serves: keeps the FS* objects and hands encoding and decoding to Transform 3.0.2.
package com.flagstone.transform;

import com.flagstone.transform.fillstyle.FillStyle;

/** How a shape is filled. */
abstract class FSFillStyle {
	abstract FillStyle toFillStyle();
}
