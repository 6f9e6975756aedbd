// Stand-in for the 2.x API of the Transform SWF library (com.flagstone.transform FS* classes), which no
// Maven registry serves: keeps the FS* objects and hands encoding and decoding to Transform 3.0.2.
package com.flagstone.transform.util;

import com.flagstone.transform.FSDefineSound;
import com.flagstone.transform.sound.DefineSound;
import com.flagstone.transform.util.sound.SoundFactory;

import java.io.File;
import java.io.IOException;
import java.util.zip.DataFormatException;

/** Turns a WAV or MP3 file (chosen by its name) into an event sound definition for a movie. */
public class FSSoundConstructor {
	private final DefineSound sound;

	public FSSoundConstructor(String path) throws IOException, DataFormatException {
		SoundFactory factory = new SoundFactory();
		factory.read(new File(path));
		// Transform 3 takes identifiers from 1 to 65535; defineSound gives the copy the movie's own.
		sound = factory.defineSound(1);
	}

	/** The SWF sound format code: 0 native PCM, 1 ADPCM, 2 MP3, 3 PCM, 6 Nellymoser ... */
	public int getFormat() {
		return sound.getFormat().getValue();
	}

	public int getSampleRate() {
		return sound.getRate();
	}

	/** Bytes per sample. */
	public int getSampleSize() {
		return sound.getSampleSize();
	}

	public int getSamplesPerChannel() {
		return sound.getSampleCount();
	}

	/** The sound definition, with the given character identifier. */
	public FSDefineSound defineSound(int identifier) {
		DefineSound copy = new DefineSound(sound);
		copy.setIdentifier(identifier);
		return new FSDefineSound(copy);
	}
}
