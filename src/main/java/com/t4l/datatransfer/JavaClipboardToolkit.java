/*
 * Reads the standard string flavor as a String when plain text is among the preferred types, and
 * writes any String as a StringSelection.
 */
package com.t4l.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.util.Set;
import java.util.TreeSet;

/** Plain text, through the standard string flavor. */
public class JavaClipboardToolkit extends AbstractTransferableToolkit {
	public Object decodeTransferable(Transferable t, String[] preferredTypes) throws Exception {
		if (!supportsPreferredType(preferredTypes, ClipboardManager.TYPE_PLAIN_TEXT))
			return null;
		if (!t.isDataFlavorSupported(DataFlavor.stringFlavor))
			return null;
		String s = (String) t.getTransferData(DataFlavor.stringFlavor);
		// An empty string counts as no data, so the caller gets null just as when the flavor is
		// missing.
		return (s == null || s.length() == 0) ? null : s;
	}

	public Set getSupportingClassNames(DataFlavor[] flavors) {
		Set set = new TreeSet();
		for (int i = 0; i < flavors.length; i++)
			if (DataFlavor.stringFlavor.equals(flavors[i]))
				set.add(String.class.getName());
		return set;
	}

	public Transferable encodeTransferable(Object obj) {
		if (obj instanceof String)
			return new StringSelection((String) obj);
		return null;
	}
}
