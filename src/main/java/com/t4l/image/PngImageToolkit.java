/*
 * Reads and writes PNG through ImageIOToolkit, plus exportPNG, a shortcut that writes with no
 * settings and can close the stream afterwards.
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
 * Reads and writes PNG images.
 */
public class PngImageToolkit extends ImageToolkit {
	public static final PngImageToolkit instance = new PngImageToolkit();

	public String[] getReadableFileTypes() {
		return new String[] { "png" };
	}

	public String[] getWriteableFileTypes() {
		return new String[] { "png" };
	}

	public Image createImage(InputStream in, String expectedFileType, TaskDescription taskDescription) throws IOException {
		return ImageIOToolkit.instance.createImage(in, expectedFileType, taskDescription);
	}

	public void writeImage(BufferedImage image, OutputStream out, String fileType, Map<String, Object> settings, TaskDescription taskDescription) throws IOException {
		// The type is fixed to "png"; ImageIOToolkit reads settings only for JPEG, so settings
		// have no effect here.
		ImageIOToolkit.instance.writeImage(image, out, "png", settings, taskDescription);
	}

	/**
	 * Writes the image as PNG; closes the stream when asked.
	 */
	public static void exportPNG(BufferedImage image, OutputStream out, boolean close) throws IOException {
		try {
			instance.writeImage(image, out, "png", null, null);
		} finally {
			// Runs in finally so the stream is closed when asked even if writing threw; the write
			// error still propagates.
			if (close) out.close();
		}
	}
}
