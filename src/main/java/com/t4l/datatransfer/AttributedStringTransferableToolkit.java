/*
 * Turns an AttributedString into a transferable, and reads a non-empty string flavor back as an
 * AttributedString with no attributes when the preferred types allow styled text.
 */
package com.t4l.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.text.AttributedString;
import java.util.Set;
import java.util.TreeSet;

/** Styled text: written with AttributedStringTransferable; read back as plain text when asked. */
public class AttributedStringTransferableToolkit extends AbstractTransferableToolkit {
	public Object decodeTransferable(Transferable t, String[] preferredTypes) throws Exception {
		if (!supportsPreferredType(preferredTypes, ClipboardManager.TYPE_STYLED_TEXT))
			return null;
		if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
			String s = (String) t.getTransferData(DataFlavor.stringFlavor);
			// A null or empty string yields null rather than an empty AttributedString; only the
			// string flavor is read, so the result never carries attributes.
			if (s != null && s.length() > 0)
				return new AttributedString(s);
		}
		return null;
	}

	public Set getSupportingClassNames(DataFlavor[] flavors) {
		Set set = new TreeSet();
		// The TreeSet holds a single entry however many flavors equal stringFlavor.
		for (int i = 0; i < flavors.length; i++)
			if (DataFlavor.stringFlavor.equals(flavors[i]))
				set.add(AttributedString.class.getName());
		return set;
	}

	public Transferable encodeTransferable(Object obj) {
		if (obj instanceof AttributedString)
			return new AttributedStringTransferable((AttributedString) obj);
		return null;
	}
}
