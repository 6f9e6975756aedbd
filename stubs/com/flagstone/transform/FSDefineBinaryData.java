// Stand-in for the 2.x API of the Transform SWF library (com.flagstone.transform FS* classes), which no
// Maven registry serves: keeps the FS* objects and hands encoding and decoding to Transform 3.0.2.
package com.flagstone.transform;

/** A block of binary data stored in the movie (tag 87). */
public class FSDefineBinaryData extends FSDefineObject {
	private final DefineData data;

	FSDefineBinaryData(DefineData data) {
		super(87, data);
		this.data = data;
	}

	public byte[] getData() {
		return data.getData();
	}
}
