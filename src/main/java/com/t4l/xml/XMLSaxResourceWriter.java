package com.t4l.xml;

import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

class XMLSaxResourceWriter implements ResourceWriter {

	XMLSaxSerializable xml;
	ResourceManager rm;
	Lock lock;
	private boolean ownLock;

	/**
	 * Falls back to a fresh lock when none is given, so the finally block always has something to
	 * unlock.
	 */
	public XMLSaxResourceWriter(XMLSaxSerializable t, ResourceManager resourceManager, Lock domTreeLock) {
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
			OutputStreamWriter osw = new OutputStreamWriter(out, "UTF-8");
			XMLStreamWriter writer = StaxFactory.getStreamWriter(osw, "UTF-8");
			xml.outputXML(writer, rm);
			writer.flush();
			osw.flush();
		} catch (XMLStreamException e) {
			// Wraps the stream error as the cause of an IOException, to fit the ResourceWriter
			// signature.
			IOException e2 = new IOException();
			e2.initCause(e);
			throw e2;
		} finally {
			// Unless it is the fallback lock, this unlocks a lock that this method never acquired, so
			// the caller must hold it before calling; otherwise ReentrantLock throws
			// IllegalMonitorStateException.
			lock.unlock();
		}
	}
}
