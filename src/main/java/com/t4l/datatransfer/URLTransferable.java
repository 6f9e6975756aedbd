/*
 * Offers an array of ExtendedURLs under three flavors: a JVM-local flavor that returns a copy of
 * the array, a text/uri-list string and a plain string. Both text forms join each URL's toString
 * and differ only in line separator. The constructor's MIME type is only kept for getMimeType.
 */
package com.t4l.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

import com.t4l.net.ExtendedURL;

/**
 * Transfers URLs: as the ExtendedURL array within this program, as a URI list and as text (one
 * URL a line).
 */
public class URLTransferable implements Transferable {
	public static final DataFlavor EXTENDED_URL_FLAVOR = createLocalFlavor();
	/**
	 * If the uri-list flavor cannot be built it falls back to stringFlavor, and then both text
	 * requests produce the CRLF form.
	 */
	private static final DataFlavor URI_LIST_FLAVOR = createFlavor("text/uri-list;class=java.lang.String");

	private static DataFlavor createLocalFlavor() {
		try {
			return new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=\"" + ExtendedURL[].class.getName() + "\"");
		} catch (ClassNotFoundException e) {
			return new DataFlavor(ExtendedURL[].class, "URLs");
		}
	}

	private static DataFlavor createFlavor(String mime) {
		try {
			return new DataFlavor(mime);
		} catch (ClassNotFoundException e) {
			return DataFlavor.stringFlavor;
		}
	}

	private final ExtendedURL[] urls;
	private final String mimeType;

	/** @param mimeType the type of the data the URLs point to, or null. */
	public URLTransferable(ExtendedURL[] urls, String mimeType) {
		// The array is copied here and again on each read, so changes to the caller's or a
		// reader's array leave the stored URLs alone; a null array throws NullPointerException.
		this.urls = urls.clone();
		this.mimeType = mimeType;
	}

	public String getMimeType() {
		return mimeType;
	}

	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { EXTENDED_URL_FLAVOR, URI_LIST_FLAVOR, DataFlavor.stringFlavor };
	}

	public boolean isDataFlavorSupported(DataFlavor f) {
		DataFlavor[] a = getTransferDataFlavors();
		for (int i = 0; i < a.length; i++)
			if (a[i].equals(f))
				return true;
		return false;
	}

	public Object getTransferData(DataFlavor f) throws UnsupportedFlavorException {
		if (EXTENDED_URL_FLAVOR.equals(f))
			return urls.clone();
		if (URI_LIST_FLAVOR.equals(f) || DataFlavor.stringFlavor.equals(f)) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < urls.length; i++) {
				if (i > 0)
					sb.append(URI_LIST_FLAVOR.equals(f) ? "\r\n" : "\n");
				sb.append(urls[i].toString());
			}
			return sb.toString();
		}
		throw new UnsupportedFlavorException(f);
	}
}
