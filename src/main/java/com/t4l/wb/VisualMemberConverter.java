package com.t4l.wb;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Turns files of kinds the image readers do not claim into pictures.
 */
public class VisualMemberConverter {
	/** The picture in file, or null if it cannot be read as one. */
	public static BufferedImage getBufferedImage(File file) {
		if (file == null || !file.isFile())
			return null;
		try {
			// ImageIO.read gives null when no reader claims the file, so an unreadable format and
			// an I/O error both give null.
			return ImageIO.read(file);
		} catch (IOException e) {
			return null;
		}
	}
}
