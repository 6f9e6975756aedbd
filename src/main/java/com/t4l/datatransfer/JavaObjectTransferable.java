/*
 * Hands one object to readers in this program under a JVM-local flavor tied to the object's class;
 * readers get the object itself.
 */
package com.t4l.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/** Transfers a Java object within this program (as the object itself). */
public class JavaObjectTransferable implements Transferable {
	private final Object obj;
	private final DataFlavor flavor;

	public JavaObjectTransferable(Object obj) {
		this.obj = obj;
		DataFlavor f;
		try {
			// The class is resolved through the object's own class loader; a null obj throws
			// NullPointerException here, since getClass is called on it.
			f = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=\"" + obj.getClass().getName() + "\"", null,
					obj.getClass().getClassLoader());
		} catch (Exception e) {
			// If the local flavor cannot be built, the fallback builds a flavor from the class
			// itself, with the class name as presentable name.
			f = new DataFlavor(obj.getClass(), obj.getClass().getName());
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
		return obj;
	}
}
