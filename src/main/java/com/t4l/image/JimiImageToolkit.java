/*
 * Reads and writes by passing every call straight to ImageIOToolkit. Reading therefore accepts any
 * format ImageIO recognizes, not just BMP, and writing passes fileType through unchanged, so any
 * type ImageIOToolkit has a writer for succeeds and others fail with an IOException.
 */
package com.t4l.image;

import com.t4l.swing.TaskDescription;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Reads BMP images and writes the types javax.imageio knows (others fail with an IOException).
 */
public class JimiImageToolkit extends ImageToolkit {
	/**
	 * One shared instance; the class holds no state of its own.
	 */
	public static final JimiImageToolkit instance = new JimiImageToolkit();

	public String[] getReadableFileTypes() {
		return new String[] { "bmp" };
	}

	public String[] getWriteableFileTypes() {
		return new String[] { "bmp" };
	}

	public Image createImage(InputStream in, String expectedFileType, TaskDescription taskDescription) throws IOException {
		return ImageIOToolkit.instance.createImage(in, expectedFileType, taskDescription);
	}

	public void writeImage(BufferedImage image, OutputStream out, String fileType, Map<String, Object> settings, TaskDescription taskDescription) throws IOException {
		ImageIOToolkit.instance.writeImage(image, out, fileType, settings, taskDescription);
	}
}
