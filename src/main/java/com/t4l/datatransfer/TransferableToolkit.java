package com.t4l.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.Set;

/** Turns objects into Transferables for the clipboard and drag and drop, and back. */
public interface TransferableToolkit {
	/**
	 * @param preferredTypes the ClipboardManager types wanted (TYPE_IMAGE ...).
	 * @return the object, or null when this toolkit cannot read the transferable as those types.
	 */
	public Object decodeTransferable(Transferable t, String[] preferredTypes) throws Exception;

	/** The names of the classes this toolkit can read from these flavors. */
	public Set getSupportingClassNames(DataFlavor[] flavors);

	/** A transferable for the object, or null when this toolkit does not handle it. */
	public Transferable encodeTransferable(Object obj);
}
