package com.t4l.ib;

import com.t4l.action.ActionManager;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.visual.VisualCanvas;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The layers of the picture being edited: a table of the members of its canvas, topmost first,
 * that follows the frame from one open picture to another.
 */
public class ImageBlenderLayersPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	final ImageBlenderFrame frame;
	private VisualCanvas shownCanvas;
	private VectorTablePanel table;

	/** Draws the rows again after each edit, so names and previews that changed show. */
	private final ActionManagerListener repaintRows = new ActionManagerListener() {
		public void actionPerformed(ActionManagerEvent e) {
			// Read into a local once, so the null test and the repaint see the same panel even if
			// updateCanvas replaces it.
			VectorTablePanel t = table;
			if (t != null)
				t.getTable().repaint();
		}
	};

	public ImageBlenderLayersPanel(ImageBlenderFrame frame) {
		super(new BorderLayout());
		this.frame = frame;
		setOpaque(false);
		frame.getDocumentManager().addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				updateCanvas();
			}
		});
		updateCanvas();
	}

	/** Shows the members of the frame's current canvas, if that changed. */
	public void updateCanvas() {
		VisualCanvas canvas = frame.getCanvas();
		// For the same canvas, the table and the listener stay as they are.
		if (canvas == shownCanvas)
			return;
		shownCanvas = canvas;
		ActionManager manager = frame.getActionManager();
		if (manager != null) {
			// Removing first keeps repaintRows on a manager only once, even when that manager was
			// already seen.
			manager.removeActionListener(repaintRows);
			manager.addActionListener(repaintRows);
		}
		if (table != null)
			remove(table);
		// With no canvas, the panel stays empty.
		table = canvas == null ? null : new VectorTablePanel(frame, canvas.getWatchableVectorView());
		if (table != null)
			add(table, BorderLayout.CENTER);
		revalidate();
		repaint();
	}
}
