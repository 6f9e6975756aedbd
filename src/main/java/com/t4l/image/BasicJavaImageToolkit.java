/*
 * Reads JPEG, PNG and GIF data through the AWT toolkit and cannot write anything. A read buffers
 * the whole stream, checks for cancellation, decodes with the default Toolkit and hands the result
 * to ImageLoader, which waits for the pixels.
 */
package com.t4l.image;

import com.t4l.swing.TaskDescription;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Reads images with the AWT toolkit; writes nothing.
 */
public class BasicJavaImageToolkit extends ImageToolkit {

	public String[] getReadableFileTypes() {
		return new String[] { "jpg", "jpeg", "png", "gif" };
	}

	public String[] getWriteableFileTypes() {
		return new String[0];
	}

	public Image createImage(InputStream in, String expectedFileType, TaskDescription taskDescription) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) bytes.write(buffer, 0, n);
		if (taskDescription != null) taskDescription.checkCancellation();
		Image image = Toolkit.getDefaultToolkit().createImage(bytes.toByteArray());
		try {
			return ImageLoader.createImage(image);
		} catch (InterruptedException e) {
			throw new IOException(e);
		} catch (RuntimeException e) {
			return null;
		}
	}

	public void writeImage(BufferedImage image, OutputStream out, String fileType, Map<String, Object> settings, TaskDescription taskDescription) throws IOException {
		throw new IOException("This toolkit writes no images.");
	}
}
