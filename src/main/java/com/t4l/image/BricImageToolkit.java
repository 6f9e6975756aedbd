/*
 * Decodes image data from byte arrays, files or streams into TYPE_INT_ARGB BufferedImages by way
 * of pixel iterators. BMP input goes through BmpDecoderIterator. Other readable types are loaded
 * by the AWT default toolkit and wrapped in a GenericImageSinglePassIterator. Every decoding path
 * ends in read, which may scale down to ImageUtilities.maximumSize, converts to int ARGB when
 * needed and checks the task for cancellation before and after building. No writeable types are
 * listed, and writeImage always throws.
 */
package com.t4l.image;

import com.obberex.image.bmp.BmpDecoderIterator;
import com.obberex.image.pixel.BufferedImageIterator;
import com.obberex.image.pixel.GenericImageSinglePassIterator;
import com.obberex.image.pixel.IntARGBConverter;
import com.obberex.image.pixel.PixelIterator;
import com.obberex.image.pixel.Scaling;
import com.obberex.image.pixel.ScalingIterator;
import com.t4l.io.MiscIO;
import com.t4l.swing.TaskDescription;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class BricImageToolkit extends ImageToolkit {

	public Image createImage(byte[] array, int offset, int length, String expectedFileType, TaskDescription taskDescription)
			throws IOException {
		// An unsupported type gives null instead of an exception, before any cancellation check or
		// decoding.
		if (!ImageUtilities.supportsReadingFileType(this, expectedFileType)) {
			return null;
		}
		if (taskDescription != null) {
			taskDescription.checkCancellation();
		}

		if ("bmp".equalsIgnoreCase(expectedFileType)) {
			ByteArrayInputStream in = new ByteArrayInputStream(array, offset, length);
			PixelIterator iter = BmpDecoderIterator.get(in);
			return read(iter, taskDescription);
		} else {
			Image image = Toolkit.getDefaultToolkit().createImage(array, offset, length);
			PixelIterator iter = GenericImageSinglePassIterator.get(image, BufferedImage.TYPE_INT_ARGB);
			return read(iter, taskDescription);
		}
	}

	/**
	 * Scaling happens only when the proportional size is smaller than the source in both width and
	 * height. If either side comes back unchanged, the iterator is used at full size.
	 */
	protected BufferedImage read(PixelIterator iter, TaskDescription taskDescription) {
		if (taskDescription != null) {
			taskDescription.checkCancellation();
		}

		Dimension maxSize = ImageUtilities.maximumSize;
		java.awt.Dimension scaledSize = Scaling.scaleDimensionsProportionally(new Dimension(iter.getWidth(), iter.getHeight()),
				maxSize);
		if (scaledSize.width < iter.getWidth() && scaledSize.height < iter.getHeight())
			iter = ScalingIterator.get(iter, scaledSize.width, scaledSize.height);
		// This test follows scaling, so the converter wraps whichever iterator is current and
		// BufferedImageIterator.create always receives int ARGB pixels.
		if (iter.getType() != BufferedImage.TYPE_INT_ARGB) {
			iter = new IntARGBConverter(iter);
		}
		BufferedImage image = BufferedImageIterator.create(iter, null);

		if (taskDescription != null) {
			taskDescription.checkCancellation();
		}

		return image;
	}

	public Image createImage(byte[] datas, String expectedFileExtension, TaskDescription taskDescription)
			throws java.io.IOException {
		// Covers the whole array, from index 0 to datas.length.
		return createImage(datas, 0, datas.length, expectedFileExtension, taskDescription);
	}

	public Image createImage(File f, TaskDescription taskDescription) throws IOException {
		String type = MiscIO.getSuffix(f);
		if (!ImageUtilities.supportsReadingFileType(this, type)) {
			return null;
		}

		if (taskDescription != null) {
			taskDescription.checkCancellation();
		}

		if ("bmp".equalsIgnoreCase(type)) {
			// The stream is closed in finally even when decoding throws. Errors from close are
			// swallowed so they cannot hide the decode result or exception.
			FileInputStream in = null;
			try {
				in = new FileInputStream(f);
				PixelIterator iter = BmpDecoderIterator.get(in);
				return read(iter, taskDescription);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
					}
				}
			}
		} else {
			// Non-BMP files are handed to the default toolkit by absolute path rather than through
			// a stream.
			Image image = Toolkit.getDefaultToolkit().createImage(f.getAbsolutePath());
			PixelIterator iter = GenericImageSinglePassIterator.get(image, BufferedImage.TYPE_INT_ARGB);
			return read(iter, taskDescription);
		}
	}

	public Image createImage(String fileName, TaskDescription taskDescription) throws IOException {
		return createImage(new java.io.File(fileName), taskDescription);
	}

	/**
	 * Only BMP streams are decoded here, and every other type returns null. Unlike the array and
	 * file paths, there is no supported-type check, and the stream is left open for the caller to
	 * close.
	 */
	public Image createImage(InputStream in, String expectedFileType, TaskDescription taskDescription) throws IOException {
		if ("bmp".equalsIgnoreCase(expectedFileType)) {
			PixelIterator iter = BmpDecoderIterator.get(in);
			return read(iter, taskDescription);
		} else {
			return null;
		}
	}

	public String[] getReadableFileTypes() {
		// These suffixes are compared case-insensitively against "bmp" above. Any other listed
		// type takes the toolkit path.
		return new String[] { "jpg", "jpeg", "png", "bmp" };
	}

	public String[] getWriteableFileTypes() {
		return new String[0];
	}

	public void writeImage(BufferedImage image, OutputStream out, String type, java.util.Map<String, Object> settings,
			TaskDescription taskDescription) throws IOException {
		throw new UnsupportedOperationException();
	}
}
