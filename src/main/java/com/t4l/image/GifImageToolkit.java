/*
 * Reads and writes GIF by delegating to the shared ImageIOToolkit, so reading returns whatever
 * ImageIO decodes, converted to ARGB.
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
 * Reads and writes GIF images (one frame), through javax.imageio.
 */
public class GifImageToolkit extends ImageToolkit {
	/**
	 * One shared instance; the class has no fields, so one object can serve every caller.
	 */
	public static final GifImageToolkit instance = new GifImageToolkit();

	public String[] getReadableFileTypes() {
		return new String[] { "gif" };
	}

	public String[] getWriteableFileTypes() {
		return new String[] { "gif" };
	}

	public Image createImage(InputStream in, String expectedFileType, TaskDescription taskDescription) throws IOException {
		return ImageIOToolkit.instance.createImage(in, expectedFileType, taskDescription);
	}

	public void writeImage(BufferedImage image, OutputStream out, String fileType, Map<String, Object> settings, TaskDescription taskDescription) throws IOException {
		// The format name is fixed to "gif" whatever fileType says, so a caller passing another
		// type still gets GIF data.
		ImageIOToolkit.instance.writeImage(image, out, "gif", settings, taskDescription);
	}
}
