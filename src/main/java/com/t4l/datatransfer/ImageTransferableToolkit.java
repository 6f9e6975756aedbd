/*
 * Decodes the standard image flavor when images are among the preferred types, encodes any Image
 * through ImageTransferable141, and turns an ostype MIME type into its four-character file type.
 */
package com.t4l.datatransfer;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.Set;
import java.util.TreeSet;

/** Images through the standard image flavor. */
public class ImageTransferableToolkit extends AbstractTransferableToolkit {
	/**
	 * The four-letter Mac file type a MIME type names ("application/x-mac-ostype-" and eight hex
	 * digits), or "????".
	 */
	public static String getMacFileType(String mimeType) {
		String key = "x-mac-ostype-";
		int i = mimeType == null ? -1 : mimeType.indexOf(key);
		if (i < 0)
			return "????";
		// Only the first eight characters after the key are read; anything beyond them is ignored.
		String hex = mimeType.substring(i + key.length());
		if (hex.length() < 8)
			return "????";
		try {
			StringBuffer sb = new StringBuffer();
			for (int j = 0; j < 8; j += 2)
				sb.append((char) Integer.parseInt(hex.substring(j, j + 2), 16));
			return sb.toString();
		} catch (NumberFormatException e) {
			// A pair that is not valid hex gives "????", as do a missing key and fewer than eight
			// characters.
			return "????";
		}
	}

	public Object decodeTransferable(Transferable t, String[] preferredTypes) throws Exception {
		if (!supportsPreferredType(preferredTypes, ClipboardManager.TYPE_IMAGE))
			return null;
		if (t.isDataFlavorSupported(DataFlavor.imageFlavor))
			return t.getTransferData(DataFlavor.imageFlavor);
		return null;
	}

	public Set getSupportingClassNames(DataFlavor[] flavors) {
		Set set = new TreeSet();
		for (int i = 0; i < flavors.length; i++)
			if (DataFlavor.imageFlavor.equals(flavors[i]))
				set.add(Image.class.getName());
		return set;
	}

	public Transferable encodeTransferable(Object obj) {
		if (obj instanceof Image)
			return new ImageTransferable141((Image) obj);
		return null;
	}
}
