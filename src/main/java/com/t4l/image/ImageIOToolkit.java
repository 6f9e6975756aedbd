/*
 * Reads and writes images through javax.imageio, and is the engine the single-format toolkits here
 * delegate to. Reads are converted to TYPE_INT_ARGB so callers get one pixel layout; writes
 * normalize the type name, flatten alpha for formats without it, pick the first registered writer
 * and, for JPEG, apply the "JPEG Quality" setting.
 */
package com.t4l.image;

import com.t4l.swing.TaskDescription;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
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
 * Reads and writes images with javax.imageio. Settings: "JPEG Quality" (0 to 1) for jpg.
 */
public class ImageIOToolkit extends ImageToolkit {
	public static final ImageIOToolkit instance = new ImageIOToolkit();

	public String[] getReadableFileTypes() {
		return new String[] { "jpg", "jpeg", "png", "bmp", "gif", "wbmp" };
	}

	public String[] getWriteableFileTypes() {
		return new String[] { "jpg", "jpeg", "png", "bmp", "gif" };
	}

	public Image createImage(InputStream in, String expectedFileType, TaskDescription taskDescription) throws IOException {
		// Cancellation is checked once, before decoding starts; ImageIO.read picks its reader from
		// the data itself, so expectedFileType is not consulted.
		if (taskDescription != null) taskDescription.checkCancellation();
		BufferedImage bi = ImageIO.read(in);
		// ImageIO.read gives null when no registered reader recognizes the data, which passes on
		// the null-means-unreadable contract.
		if (bi == null) return null;
		if (bi.getType() != BufferedImage.TYPE_INT_ARGB) {
			BufferedImage argb = ImageUtilities.createBufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB, false);
			Graphics2D g = argb.createGraphics();
			g.drawImage(bi, 0, 0, null);
			g.dispose();
			bi = argb;
		}
		return bi;
	}

	public void writeImage(BufferedImage image, OutputStream out, String fileType, Map settings, TaskDescription taskDescription) throws IOException {
		String type = fileType.toLowerCase();
		// Both spellings map to "jpg" so the JPEG-only branches below match either.
		if (type.equals("jpeg")) type = "jpg";
		boolean opaqueOnly = type.equals("jpg") || type.equals("bmp");
		if (opaqueOnly && image.getColorModel().hasAlpha()) {
			// these formats have no alpha: flatten onto white
			BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = rgb.createGraphics();
			g.setColor(java.awt.Color.white);
			g.fillRect(0, 0, rgb.getWidth(), rgb.getHeight());
			g.drawImage(image, 0, 0, null);
			g.dispose();
			image = rgb;
		}
		Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(type);
		if (!writers.hasNext()) throw new IOException("No writer for \"" + fileType + "\"");
		ImageWriter writer = writers.next();
		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		try {
			writer.setOutput(ios);
			ImageWriteParam param = writer.getDefaultWriteParam();
			if (type.equals("jpg")) {
				param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				// getFloat falls back to .85 for a missing or unparsable value, and the clamp
				// keeps the result in 0..1: "1.5" becomes 1 and "-2" becomes 0.
				param.setCompressionQuality(Math.max(0, Math.min(1, getFloat(settings, "JPEG Quality", .85f))));
			}
			writer.write(null, new IIOImage(image, null, null), param);
		} finally {
			// The writer is released and the stream flushed and closed even when writing throws.
			writer.dispose();
			ios.flush();
			ios.close();
		}
	}
}
