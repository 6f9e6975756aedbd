package com.obberex.image.jpeg;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Reads the markers at the start of a JPEG file, up to the image data, and keeps the EXIF
 * thumbnail (when asked to). A marker that can't be read is passed to processException and
 * skipped.
 */
public class JPEGMetaData {
	BufferedImage thumbnail;

	public JPEGMetaData(InputStream in, boolean readThumbnail) throws IOException {
		DataInputStream data = new DataInputStream(in);
		// A JPEG file begins with the SOI marker FFD8.
		if (data.readUnsignedShort() != 0xFFD8) throw new IOException("Not a JPEG file.");
		while (true) {
			int marker;
			try {
				// Running out of data between markers ends reading without an error.
				marker = data.readUnsignedShort();
			} catch (EOFException e) {
				return;
			}
			// Every marker begins with an FF byte.
			if ((marker & 0xFF00) != 0xFF00) throw new IOException("Bad JPEG marker: " + Integer.toHexString(marker));
			// start of scan or end of image: the metadata is over
			if (marker == 0xFFDA || marker == 0xFFD9) return;
			// The length counts its own two bytes, so the payload is 2 less: a length of 18 leaves
			// 16 bytes.
			int length = data.readUnsignedShort() - 2;
			// Clamped at 0, so a length below 2 reads an empty block instead of a negative-size
			// array.
			byte[] block = new byte[Math.max(0, length)];
			// A block cut short throws EOFException out of the constructor. Only the marker read
			// above treats the end of data as the end.
			data.readFully(block);
			// Only APP1 blocks are parsed. Once a thumbnail is found, later ones are skipped, and
			// a failure goes to processException while reading continues.
			if (marker == 0xFFE1 && readThumbnail && thumbnail == null) {
				try {
					thumbnail = readExifThumbnail(block);
				} catch (Exception e) {
					processException(e, "APP1");
				}
			}
		}
	}

	/**
	 * Called when a marker can't be read; the default prints the problem.
	 */
	protected void processException(Exception e, String marker) {
		System.err.println("JPEGMetaData: could not read the " + marker + " marker: " + e);
	}

	/**
	 * The thumbnail kept in the EXIF data, or null.
	 */
	public BufferedImage getThumbnail() {
		return thumbnail;
	}

	/**
	 * Finds the thumbnail (IFD1's JPEGInterchangeFormat) in an APP1 block.
	 */
	static BufferedImage readExifThumbnail(byte[] b) throws IOException {
		// Needs "Exif" plus room for a TIFF header (14 bytes), otherwise there is no thumbnail.
		if (b.length < 14 || b[0] != 'E' || b[1] != 'x' || b[2] != 'i' || b[3] != 'f') return null;
		// The TIFF header follows "Exif" and two padding bytes, and every offset counts from it.
		int tiff = 6;
		// "II" means little-endian; anything else is read as big-endian.
		boolean little = b[tiff] == 'I';
		int ifd0 = int32(b, tiff + 4, little);
		int count0 = int16(b, tiff + ifd0, little);
		// Each IFD is a 2-byte count followed by 12-byte entries, and the next IFD's offset comes
		// right after the last entry. Offsets past the block throw, which the caller passes to
		// processException.
		int ifd1 = int32(b, tiff + ifd0 + 2 + count0 * 12, little);
		if (ifd1 == 0) return null;
		int count1 = int16(b, tiff + ifd1, little);
		int offset = -1, length = -1;
		for (int i = 0; i < count1; i++) {
			int e = tiff + ifd1 + 2 + i * 12;
			int tag = int16(b, e, little);
			// Tag 0x0201 holds the thumbnail's offset and 0x0202 its length, each in the entry's
			// value field at byte 8.
			if (tag == 0x0201) offset = int32(b, e + 8, little);
			else if (tag == 0x0202) length = int32(b, e + 8, little);
		}
		// Returns null unless both tags were found and the thumbnail lies within the block.
		if (offset < 0 || length <= 0 || tiff + offset + length > b.length) return null;
		return ImageIO.read(new ByteArrayInputStream(b, tiff + offset, length));
	}

	private static int int16(byte[] b, int i, boolean little) {
		int a = b[i] & 0xff, c = b[i + 1] & 0xff;
		// Bytes 12 34 read as 0x3412 little-endian and 0x1234 big-endian.
		return little ? a | (c << 8) : (a << 8) | c;
	}

	private static int int32(byte[] b, int i, boolean little) {
		// A value with the top bit set comes out negative, which the offset check above rejects.
		return little ? int16(b, i, true) | (int16(b, i + 2, true) << 16) : (int16(b, i, false) << 16) | int16(b, i + 2, false);
	}
}
