/*
 * Moves Java objects within the program: any Serializable that is not a String is encoded as a
 * JavaObjectTransferable, and decoding returns the data of the first flavor whose MIME type starts
 * with the JVM-local object type.
 */
package com.t4l.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.Serializable;
import java.util.Set;
import java.util.TreeSet;

/** Java objects within this program, as the objects themselves. */
public class SerializedTransferableToolkit extends AbstractTransferableToolkit {
	public Object decodeTransferable(Transferable t, String[] preferredTypes) throws Exception {
		if (!supportsPreferredType(preferredTypes, ClipboardManager.TYPE_JAVA_OBJECT))
			return null;
		DataFlavor[] flavors = t.getTransferDataFlavors();
		for (int i = 0; i < flavors.length; i++) {
			// The first matching flavor wins, so when several local objects are offered only one
			// is returned.
			if (flavors[i] != null && flavors[i].getMimeType().startsWith(DataFlavor.javaJVMLocalObjectMimeType))
				return t.getTransferData(flavors[i]);
		}
		return null;
	}

	public Set getSupportingClassNames(DataFlavor[] flavors) {
		Set set = new TreeSet();
		for (int i = 0; i < flavors.length; i++) {
			if (flavors[i] != null && flavors[i].getMimeType().startsWith(DataFlavor.javaJVMLocalObjectMimeType))
				set.add(flavors[i].getRepresentationClass().getName());
		}
		return set;
	}

	public Transferable encodeTransferable(Object obj) {
		// Strings are refused here even though they are Serializable; JavaClipboardToolkit encodes
		// them.
		if (obj instanceof Serializable && !(obj instanceof String))
			return new JavaObjectTransferable(obj);
		return null;
	}
}
