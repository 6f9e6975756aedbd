/*
 * Reads and writes JPEG through ImageIOToolkit, and offers exportJPEG, a direct file writer with a
 * fixed quality and an optional progressive mode.
 */
package com.t4l.image;

import com.t4l.swing.TaskDescription;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Reads and writes JPEG images.
 */
public class JpegImageToolkit extends ImageToolkit {
	public static final JpegImageToolkit instance = new JpegImageToolkit();

	public String[] getReadableFileTypes() {
		return new String[] { "jpg", "jpeg" };
	}

	public String[] getWriteableFileTypes() {
		return new String[] { "jpg", "jpeg" };
	}

	public Image createImage(InputStream in, String expectedFileType, TaskDescription taskDescription) throws IOException {
		return ImageIOToolkit.instance.createImage(in, expectedFileType, taskDescription);
	}

	public void writeImage(BufferedImage image, OutputStream out, String fileType, Map<String, Object> settings, TaskDescription taskDescription) throws IOException {
		// Writing always uses "jpg", so ImageIOToolkit flattens any alpha onto white and applies
		// the "JPEG Quality" setting, default .85.
		ImageIOToolkit.instance.writeImage(image, out, "jpg", settings, taskDescription);
	}

	/**
	 * Writes the image to a file as a JPEG of quality .85, progressive when asked; transparent
	 * parts become white.
	 */
	public static void exportJPEG(BufferedImage image, File file, boolean progressive) throws IOException {
		// Every image is redrawn onto an opaque white RGB canvas, whether it has alpha or not,
		// since JPEG has no alpha channel; transparent pixels end up white.
		BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = rgb.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, rgb.getWidth(), rgb.getHeight());
		g.drawImage(image, 0, 0, null);
		g.dispose();
		Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpg");
		ImageWriter writer = writers.next();
		// The image output stream for a File writes in place, so deleting first keeps bytes of a
		// longer old file from remaining after the new data.
		if (file.exists()) file.delete();
		ImageOutputStream ios = ImageIO.createImageOutputStream(file);
		try {
			writer.setOutput(ios);
			ImageWriteParam param = writer.getDefaultWriteParam();
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(.85f);
			// MODE_DEFAULT lets the writer encode progressively with its own default scan
			// settings; MODE_DISABLED gives a baseline JPEG.
			param.setProgressiveMode(progressive ? ImageWriteParam.MODE_DEFAULT : ImageWriteParam.MODE_DISABLED);
			writer.write(null, new IIOImage(rgb, null, null), param);
		} finally {
			// The writer is released and the file stream closed even when writing fails.
			writer.dispose();
			ios.close();
		}
	}
}
