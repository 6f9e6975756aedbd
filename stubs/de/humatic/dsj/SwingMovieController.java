// Stand-in for DirectShow for Java (dsj): this machine has no DirectShow; building a graph or querying devices fails.
package de.humatic.dsj;

import java.awt.KeyEventDispatcher;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;

public class SwingMovieController extends JComponent implements KeyEventDispatcher {
	private DSFiltergraph filtergraph;

	public void setFiltergraph(DSFiltergraph graph) {
		filtergraph = graph;
	}

	public boolean getEnabled() {
		return isEnabled();
	}

	public boolean dispatchKeyEvent(KeyEvent e) {
		return false;
	}
}
