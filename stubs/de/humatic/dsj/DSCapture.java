// Stand-in for DirectShow for Java (dsj): this machine has no DirectShow; building a graph or querying devices fails.
package de.humatic.dsj;

import java.beans.PropertyChangeListener;

public class DSCapture extends DSFiltergraph {
	/**
	 * This still throws: the implicit super() call runs DSFiltergraph's constructor, which fails,
	 * whereas dsj builds a capture graph here.
	 */
	public DSCapture(int flags, DSFilterInfo video, boolean showPreview, DSFilterInfo audio, PropertyChangeListener listener) {
	}

	/** Fails: without DirectShow there is no device list to query. */
	public static DSFilterInfo[][] queryDevices() {
		throw new IllegalStateException(NO_DIRECTSHOW);
	}

	public void setCaptureFile(String path, DSFilterInfo videoFormat, DSFilterInfo audioFormat, boolean askForSettings) {
	}

	public void record() {
	}

	public boolean isValid() {
		return false;
	}
}
