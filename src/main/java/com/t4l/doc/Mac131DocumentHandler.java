package com.t4l.doc;

/**
 * The handler for the old system API for open-file events. That API is not present in this
 * runtime, so the constructor always fails and callers go on without it.
 */
class Mac131DocumentHandler {
	Mac131DocumentHandler(DocumentOpener opener) {
		// This always throws, so construction never succeeds and callers must catch it.
		throw new UnsupportedOperationException("The old open-file API is not available.");
	}
}
