/*
 * Reads SVG by handing the stream to SVGRasterizer, and writes an SVG document that wraps the
 * image as a base64 PNG data URI. Reading needs the Batik transcoder class on the class path,
 * checked once into RASTERIZE_OK and again in the constructor.
 */
package com.t4l.image;

import com.t4l.svg.SVGRasterizer;
import com.t4l.swing.TaskDescription;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Base64;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Reads SVG files by rasterizing them (Batik); writes an image as an SVG file holding it as
 * an embedded PNG.
 */
public class SVGImageToolkit extends ImageToolkit {
	static final String RASTERIZER_CLASS = "org.apache.batik.transcoder.image.ImageTranscoder";

	/**
	 * Whether the rasterizer's library is present.
	 */
	public static final boolean RASTERIZE_OK = isRasterizerPresent();

	private static boolean isRasterizerPresent() {
		try {
			// Catching Throwable also counts linkage errors while loading the class as the library
			// being absent.
			Class.forName(RASTERIZER_CLASS);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * @throws ClassNotFoundException when the rasterizer's library is missing.
	 */
	public SVGImageToolkit() throws ClassNotFoundException {
		// Failing here means a toolkit object can only exist when the rasterizer's library can be
		// loaded.
		Class.forName(RASTERIZER_CLASS);
	}

	public String[] getReadableFileTypes() {
		return new String[] { "svg" };
	}

	public String[] getWriteableFileTypes() {
		return new String[] { "svg" };
	}

	public Image createImage(InputStream in, String expectedFileType, TaskDescription taskDescription) throws IOException {
		try {
			return new SVGRasterizer(in).getImage();
		} catch (IOException e) {
			// IOExceptions pass through unchanged; any other exception is wrapped so callers see
			// only IOException.
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	public void writeImage(BufferedImage image, OutputStream out, String fileType, Map<String, Object> settings, TaskDescription taskDescription) throws IOException {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		int w = image.getWidth(), h = image.getHeight();
		Writer writer = new OutputStreamWriter(out, "UTF-8");
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		writer.write("<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" version=\"1.1\" width=\""
				+ w + "\" height=\"" + h + "\" viewBox=\"0 0 " + w + " " + h + "\">\n");
		writer.write("<image x=\"0\" y=\"0\" width=\"" + w + "\" height=\"" + h + "\" xlink:href=\"data:image/png;base64,"
				+ Base64.getEncoder().encodeToString(png.toByteArray()) + "\"/>\n");
		writer.write("</svg>\n");
		// Flushing rather than closing sends the buffered text to out while leaving out open for
		// the caller.
		writer.flush();
	}
}
