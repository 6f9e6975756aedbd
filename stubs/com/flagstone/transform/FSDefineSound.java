// Stand-in for the 2.x API of the Transform SWF library (com.flagstone.transform FS* classes), which no
// Maven registry serves: keeps the FS* objects and hands encoding and decoding to Transform 3.0.2.
package com.flagstone.transform;

import com.flagstone.transform.sound.DefineSound;

/** An event sound definition. */
public class FSDefineSound extends FSDefineObject {
	public FSDefineSound(DefineSound sound) {
		super(14, sound);
	}
}
