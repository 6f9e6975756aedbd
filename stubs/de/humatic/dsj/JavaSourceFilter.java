// Stand-in for DirectShow for Java (dsj): this machine has no DirectShow; building a graph or querying devices fails.
package de.humatic.dsj;

import java.awt.Graphics2D;

public class JavaSourceFilter {
	JavaSourceFilter() {
		throw new IllegalStateException(DSFiltergraph.NO_DIRECTSHOW);
	}

	public Graphics2D getDrawingSurface() {
		return null;
	}
}
