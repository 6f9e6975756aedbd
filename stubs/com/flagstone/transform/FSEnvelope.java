// Stand-in for the 2.x API of the Transform SWF library (com.flagstone.transform FS* classes), which no
// Maven registry serves: keeps the FS* objects and hands encoding and decoding to Transform 3.0.2.
package com.flagstone.transform;

/** One level of a sound envelope: at the sample mark, the left and right volumes (0 to 32768). */
public class FSEnvelope {
	private final int mark, left, right;

	public FSEnvelope(int mark, int left, int right) {
		this.mark = mark;
		this.left = left;
		this.right = right;
	}

	public int getMark() {
		return mark;
	}

	public int getLeft() {
		return left;
	}

	public int getRight() {
		return right;
	}
}
