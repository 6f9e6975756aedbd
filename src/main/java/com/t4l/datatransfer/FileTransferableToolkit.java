/*
 * Reads and writes file lists through the standard file list flavor. Decoding answers two
 * preferred types: general files, which returns every file, and image files, which returns the
 * list only when each file passes the program's image file filter. Encoding takes one File or a
 * File array and wraps it in an anonymous transferable that answers only to the file list flavor.
 */
package com.t4l.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import com.t4l.Tech4Learning;

/** Lists of files, through the standard file list flavor: decoded as a List of Files. */
public class FileTransferableToolkit extends AbstractTransferableToolkit {
	public Object decodeTransferable(Transferable t, String[] preferredTypes) throws Exception {
		boolean files = supportsPreferredType(preferredTypes, ClipboardManager.TYPE_FILES);
		boolean imageFiles = supportsPreferredType(preferredTypes, ClipboardManager.TYPE_IMAGE_FILES);
		if (!files && !imageFiles)
			return null;
		if (!t.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
			return null;
		List list = (List) t.getTransferData(DataFlavor.javaFileListFlavor);
		File[] array = (File[]) list.toArray(new File[list.size()]);
		// When general files are wanted the filter is skipped, even if image files are wanted too.
		if (files)
			return Arrays.asList(array);
		// A single non-image file rejects the whole list; an empty list passes the loop and comes
		// back empty.
		for (int i = 0; i < array.length; i++) {
			if (!Tech4Learning.getGraphicImageFileFilter().accept(array[i].getParentFile(), array[i].getName()))
				return null;
		}
		return Arrays.asList(array);
	}

	public Set getSupportingClassNames(DataFlavor[] flavors) {
		Set set = new TreeSet();
		for (int i = 0; i < flavors.length; i++)
			if (DataFlavor.javaFileListFlavor.equals(flavors[i]))
				set.add(List.class.getName());
		return set;
	}

	public Transferable encodeTransferable(Object obj) {
		final File[] files;
		if (obj instanceof File)
			files = new File[] { (File) obj };
		else if (obj instanceof File[])
			files = (File[]) obj;
		else
			return null;
		return new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { DataFlavor.javaFileListFlavor };
			}

			public boolean isDataFlavorSupported(DataFlavor f) {
				return DataFlavor.javaFileListFlavor.equals(f);
			}

			public Object getTransferData(DataFlavor f) throws UnsupportedFlavorException {
				if (!isDataFlavorSupported(f))
					throw new UnsupportedFlavorException(f);
				return Arrays.asList(files);
			}
		};
	}
}
