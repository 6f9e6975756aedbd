package com.t4l.editor;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.raster.paint.FloodFiller;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.util.PaintObservable;
import com.t4l.visual.VisualImage;

import java.awt.Paint;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Holds the settings of the flood fill tool: its tolerance, set with a slider, and the current
 * paint. The editor puts itself in each document editor under KEY, where the tool finds it.
 */
public class FloodFillEditor extends Editor {

	/** The key the editor is stored under in each document editor. */
	public static final String KEY = "FloodFillEditor";

	LocalizedLabel toleranceLabel = new LocalizedLabel("FloodFillEditor.Tolerance");
	/**
	 * The range 0 to 100, starting at 50, matches a tolerance of 0.5. A slider value of 35 gives a
	 * tolerance of 0.35.
	 */
	JSlider toleranceSlider = new JSlider(0, 100, 50);
	float tolerance = 0.5f;

	public FloodFillEditor(ApplicationFrame appFrame, ScrollablePreview.WorkspaceMode[] modes) {
		super(appFrame, null, modes);
		toleranceSlider.setOpaque(false);
		toleranceSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				tolerance = toleranceSlider.getValue() / 100f;
			}
		});
		// Registers again on every manager change, so a newly selected document editor also finds
		// this editor.
		getDocumentManager().addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				register();
			}
		});
		register();
	}

	/** Puts this editor in the selected document editor, if there is one. */
	protected void register() {
		DocumentEditor docEditor = getDocumentEditor();
		// Stored only when it is not there already, so repeated calls do not set it again.
		if (docEditor != null && docEditor.get(KEY, null) != this) docEditor.set(KEY, this);
	}

	/** The tolerance, from 0 to 1. */
	public float getTolerance() {
		return tolerance;
	}

	/**
	 * Returns a new filler that fills with the frame's current paint at the current tolerance.
	 */
	public FloodFiller createFiller() {
		// The paint is read when the filler is made, so each filler takes the frame's paint at
		// that moment.
		Paint paint = PaintObservable.get(appFrame).getPaint();
		return new FloodFiller(paint, tolerance);
	}

	public boolean acceptsSelection() {
		// Accepted whenever there is a canvas, whatever is selected.
		return getVisualCanvas() != null;
	}

	public boolean acceptsObject(DocumentNode obj) {
		return obj instanceof VisualImage;
	}

	public JComponent[][] getComponents() {
		return new JComponent[][] { { toleranceLabel, toleranceSlider } };
	}

	public void updateComponents() {
		register();
		// Rounding turns 0.5 into 50. The slider's listener then writes the same value back, since
		// the tolerance always came from a slider value divided by 100.
		toleranceSlider.setValue(Math.round(tolerance * 100));
	}
}
