/*
 * Wraps an Image in a transferable that answers only to the standard image flavor.
 */
package com.t4l.datatransfer;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/** Transfers an image with the standard image flavor. */
public class ImageTransferable141 implements Transferable {
	private final Image image;

	public ImageTransferable141(Image image) {
		this.image = image;
	}

	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { DataFlavor.imageFlavor };
	}

	public boolean isDataFlavorSupported(DataFlavor f) {
		return DataFlavor.imageFlavor.equals(f);
	}

	public Object getTransferData(DataFlavor f) throws UnsupportedFlavorException {
		if (!isDataFlavorSupported(f))
			throw new UnsupportedFlavorException(f);
		// The same Image instance is returned on every call; any other flavor throws
		// UnsupportedFlavorException first.
		return image;
	}
}
