/*
 * Offers one byte array under a single flavor of the given MIME type and hands out a fresh
 * ByteArrayInputStream on each request.
 */
package com.t4l.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;

/** Transfers bytes of a given MIME type (as an InputStream). */
public class ByteArrayTransferable implements Transferable {
	private final byte[] bytes;
	private final DataFlavor flavor;

	public ByteArrayTransferable(byte[] bytes, String mimeType) {
		this.bytes = bytes;
		DataFlavor f;
		try {
			// The class parameter makes readers receive an InputStream; if this string cannot be
			// parsed, the fallback passes mimeType only as the flavor's presentable name.
			f = new DataFlavor(mimeType + ";class=java.io.InputStream");
		} catch (Exception e) {
			f = new DataFlavor(java.io.InputStream.class, mimeType);
		}
		flavor = f;
	}

	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { flavor };
	}

	public boolean isDataFlavorSupported(DataFlavor f) {
		return flavor.equals(f);
	}

	public Object getTransferData(DataFlavor f) throws UnsupportedFlavorException {
		if (!isDataFlavorSupported(f))
			throw new UnsupportedFlavorException(f);
		// A new stream per call, so every reader starts at the first byte.
		return new ByteArrayInputStream(bytes);
	}
}
