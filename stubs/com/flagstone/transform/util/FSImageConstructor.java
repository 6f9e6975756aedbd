// Stand-in for the 2.x API of the Transform SWF library (com.flagstone.transform FS* classes), which no
// Maven registry serves: keeps the FS* objects and hands encoding and decoding to Transform 3.0.2.
package com.flagstone.transform.util;

import com.flagstone.transform.FSDefineObject;
import com.flagstone.transform.util.image.ImageFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;

/** Turns a JPEG, PNG or BMP image into an image definition for a movie. */
public class FSImageConstructor {
	private final ImageFactory factory = new ImageFactory();

	/** Reads the encoded image; the format is found from the data. */
	public FSImageConstructor(byte[] imageData) throws IOException, DataFormatException {
		// Transform 3 finds the format only when reading a file.
		File temp = File.createTempFile("image", ".img");
		try {
			FileOutputStream out = new FileOutputStream(temp);
			try {
				out.write(imageData);
			} finally {
				out.close();
			}
			factory.read(temp);
		} finally {
			temp.delete();
		}
	}

	public int getWidth() {
		return factory.getDecoder().getWidth();
	}

	public int getHeight() {
		return factory.getDecoder().getHeight();
	}

	/** The image definition, with the given character identifier. */
	public FSDefineObject defineImage(int identifier) {
		return new FSDefineObject(0, factory.defineImage(identifier));
	}
}
