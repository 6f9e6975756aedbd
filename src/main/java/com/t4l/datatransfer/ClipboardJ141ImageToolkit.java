/*
 * Moves images between the program and the clipboard through the standard image flavor. Decoding
 * works only on Windows, and only when the caller's preferred types allow an image. Encoding wraps
 * an Image in ImageTransferable141, except on a Mac running Java older than 1.5, where it returns
 * null.
 */
package com.t4l.datatransfer;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.image.ImageUtilities;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.util.Set;
import java.util.TreeSet;

public class ClipboardJ141ImageToolkit extends AbstractTransferableToolkit {
	public ClipboardJ141ImageToolkit() {
		// Touch imageFlavor so it is initialized up front
		DataFlavor test = DataFlavor.imageFlavor;
	}

	@Override
	public Object decodeTransferable(Transferable t, String[] preferredType) throws Exception {
		if (!supportsPreferredType(preferredType, "image")) return null;

		if (OSTricks.usingWindows) {
			DataFlavor[] flavors = t.getTransferDataFlavors();

			for (int i = 0; i < flavors.length; i++) {
				if (flavors[i].equals(DataFlavor.imageFlavor)) {
					Image image = (Image) t.getTransferData(DataFlavor.imageFlavor);

					// createBufferedImage can return the very object it was given. In that case
					// the pixels are drawn into a new ARGB image of the same size, so the caller
					// gets its own image rather than the clipboard's instance.
					BufferedImage buffered = ImageUtilities.createBufferedImage(image);
					// The clipboard image is already buffered; draw it into a new image
					if (buffered == image) {
						BufferedImage copy = new BufferedImage(buffered.getWidth(), buffered.getHeight(),
								BufferedImage.TYPE_INT_ARGB);
						Graphics2D g2 = copy.createGraphics();
						g2.drawImage(buffered, 0, 0, null);
						g2.dispose();
						buffered = copy;
					}
					return buffered;
				}
			}
		}

		return null;
	}

	@Override
	public Set getSupportingClassNames(DataFlavor[] flavors) {
		// Always returns an empty set, whatever flavors are passed.
		return new TreeSet();
	}

	@Override
	public Transferable encodeTransferable(Object obj) {
		if (OSTricks.usingMac && !(SystemConfiguration.getJavaVersion() >= 1.5)) return null;

		if (obj instanceof Image) {
			return new ImageTransferable141((Image) obj);
		}
		return null;
	}
}
