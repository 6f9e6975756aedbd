// Stand-in for the 2.x API of the Transform SWF library (com.flagstone.transform FS* classes), which no
// Maven registry serves: keeps the FS* objects and hands encoding and decoding to Transform 3.0.2.
package com.flagstone.transform;

import com.flagstone.transform.coder.SWFDecoder;
import com.flagstone.transform.sound.Envelope;
import com.flagstone.transform.sound.SoundInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * How an event sound is played. Mode 1 starts the sound, 2 stops it and 0 continues it (it does
 * not start again while playing). The optional envelope levels set the volume.
 */
public class FSSound {
	private final int identifier;
	private final int mode;
	private ArrayList envelopes = new ArrayList();

	public FSSound(int identifier, int mode) {
		this.identifier = identifier;
		this.mode = mode;
	}

	public int getIdentifier() {
		return identifier;
	}

	public int getMode() {
		return mode;
	}

	public ArrayList getEnvelopes() {
		return envelopes;
	}

	/** A list of FSEnvelope levels. */
	public void setEnvelopes(ArrayList envelopes) {
		this.envelopes = envelopes;
	}

	SoundInfo toSoundInfo() {
		SoundInfo.Mode m = mode == 2 ? SoundInfo.Mode.STOP : mode == 1 ? SoundInfo.Mode.START : SoundInfo.Mode.CONTINUE;
		Envelope envelope = null;
		if (envelopes != null && !envelopes.isEmpty()) {
			envelope = emptyEnvelope();
			for (int i = 0; i < envelopes.size(); i++) {
				FSEnvelope e = (FSEnvelope) envelopes.get(i);
				envelope.add(new Envelope.Level(e.getMark(), Math.min(e.getLeft(), 32768), Math.min(e.getRight(), 32768)));
			}
		}
		return new SoundInfo(identifier, m, 0, envelope);
	}

	/** Transform 3 makes envelopes only by decoding: an encoded envelope with no levels is one zero byte. */
	private static Envelope emptyEnvelope() {
		try {
			return new Envelope(new SWFDecoder(new ByteArrayInputStream(new byte[] { 0 })));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
