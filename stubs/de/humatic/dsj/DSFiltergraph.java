// Stand-in for DirectShow for Java (dsj): this machine has no DirectShow; building a graph or querying devices fails.
package de.humatic.dsj;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;

public class DSFiltergraph {
	static final String NO_DIRECTSHOW = "DirectShow is not available on this machine";

	protected DSFiltergraph() {
		throw new IllegalStateException(NO_DIRECTSHOW);
	}

	/**
	 * Always throws in this stub, unlike dsj, which builds a filter graph for the given media
	 * file.
	 */
	public static DSFiltergraph createDSFiltergraph(String path, int flags, PropertyChangeListener listener) {
		throw new IllegalStateException(NO_DIRECTSHOW);
	}

	public int getDuration() {
		return 0;
	}

	public int getTime() {
		return 0;
	}

	public void setTimeValue(int millis) {
	}

	public void setRate(float rate) {
	}

	public void play() {
	}

	public void pause() {
	}

	public void stop() {
	}

	public void dispose() {
	}

	public void redraw() {
	}

	public Dimension getDisplaySize() {
		return new Dimension(0, 0);
	}

	public BufferedImage getImage() {
		return null;
	}
}
