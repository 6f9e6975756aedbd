// Stand-in for DirectShow for Java (dsj): this machine has no DirectShow; building a graph or querying devices fails.
package de.humatic.dsj;

import java.awt.Graphics2D;

public class JavaSourceGraph extends DSGraph {
	private JavaSourceGraph() {
	}

	public float getFrameRate() {
		return 0;
	}

	public Graphics2D getDrawingSurface() {
		return null;
	}

	public JavaSourceFilter insertJavaSourceFilter(int width, int height, float fps, int type) {
		return new JavaSourceFilter();
	}

	public void submitFrame() {
	}

	public void step(int frames) {
	}
}
