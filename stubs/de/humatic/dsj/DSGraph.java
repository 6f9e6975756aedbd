// Stand-in for DirectShow for Java (dsj): this machine has no DirectShow; building a graph or querying devices fails.
package de.humatic.dsj;

import java.beans.PropertyChangeListener;

public class DSGraph extends DSFiltergraph {
	/**
	 * This still throws, through the implicit super() call to DSFiltergraph.
	 */
	protected DSGraph() {
	}

	public static JavaSourceGraph createJavaSourceGraph(int flags, int type, int width, int height, float fps, String path,
			DSFilterInfo format, boolean encode, PropertyChangeListener listener) {
		throw new IllegalStateException(NO_DIRECTSHOW);
	}

	public void addFilterToGraph(DSFilterInfo info) {
	}
}
