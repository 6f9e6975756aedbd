package com.t4l.datatransfer;

/** The common part of the toolkits. */
public abstract class AbstractTransferableToolkit implements TransferableToolkit {
	/** Whether the type is wanted: listed, or TYPE_ALL listed, or no types given. */
	protected static boolean supportsPreferredType(String[] preferredTypes, String type) {
		// A null array accepts every type, but an empty array accepts none.
		if (preferredTypes == null)
			return true;
		for (int i = 0; i < preferredTypes.length; i++) {
			// Null entries are skipped. Matching ignores case.
			if (preferredTypes[i] == null)
				continue;
			if (preferredTypes[i].equalsIgnoreCase(type) || preferredTypes[i].equalsIgnoreCase(ClipboardManager.TYPE_ALL))
				return true;
		}
		return false;
	}
}
