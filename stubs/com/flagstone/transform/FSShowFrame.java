// Stand-in for the 2.x API of the Transform SWF library (com.flagstone.transform FS* classes), which no
// Maven registry serves: keeps the FS* objects and hands encoding and decoding to Transform 3.0.2.
package com.flagstone.transform;

/** Shows the frame built so far and starts the next. */
public class FSShowFrame extends FSMovieObject {
	public FSShowFrame() {
		super(1);
	}

	MovieTag toTag() {
		return ShowFrame.getInstance();
	}
}
