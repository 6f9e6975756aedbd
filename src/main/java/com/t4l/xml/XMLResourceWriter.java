package com.t4l.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;

/**
 * Writes an XMLSerializable object (the text format) as a resource. The lock is held by the
 * caller and released when the writing ends.
 */
class XMLResourceWriter implements ResourceWriter {
	XMLSerializable xml;
	ResourceManager rm;
	Lock lock;
	private boolean ownLock;

	public XMLResourceWriter(XMLSerializable t, ResourceManager resourceManager, Lock domTreeLock) {
		// Without a caller's lock, a private lock is made and taken here. A caller's lock must
		// already be held; it is only released here.
		if (domTreeLock == null) {
			domTreeLock = new ReentrantLock();
			ownLock = true;
		}
		lock = domTreeLock;
		xml = t;
		rm = resourceManager;
	}

	public boolean isComparable() {
		return false;
	}

	public void outputResource(OutputStream out) throws IOException {
		if (ownLock)
			lock.lock();
		try {
			PrintStream ps = new PrintStream(out, false, "UTF-8");
			// The object writes its own header (XMLDocumentWrapper does); a second
			// declaration would make the entry unreadable.
			xml.outputXML(ps, "", rm);
			ps.flush();
			// PrintStream hides IO errors, so checkError is the only way to learn that writing
			// failed.
			if (ps.checkError())
				throw new IOException("The document could not be written.");
		} finally {
			// Releases one hold in either case, so a caller's lock is unlocked once by this call.
			lock.unlock();
		}
	}
}
