package com.t4l.obj.animation;

import com.t4l.doc.SelectionModel;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.controls.VisualPathControls;
import com.t4l.visual.swing.VisualCanvasPanel;

import javax.swing.Timer;

/**
 * Runs the object animations of a canvas. All animations tick with the one master clock,
 * which runs 30 times a second and fires to whoever listens.
 */
public class ObjectAnimationMgr {
	public static final int DEFAULT_FPS = 30;

	/**
	 * The clock object animations listen to; it keeps running.
	 */
	public static final Timer sm_masterAnimClock = createClock(DEFAULT_FPS);

	private static Timer createClock(int fps) {
		// 1000 / 30 is 33 ms by integer division, so the clock really ticks about 30.3 times a
		// second. An fps of 0 would throw here.
		Timer t = new Timer(1000 / fps, null);
		// Coalescing merges ticks that pile up while the event thread is busy, so a slow listener
		// gets one late tick instead of a burst.
		t.setCoalesce(true);
		t.start();
		return t;
	}

	VisualCanvas canvas;
	int fps = DEFAULT_FPS;
	VisualCanvasPanel canvasPanel;
	VisualPathControls pathControls;
	SelectionModel selectionModel;

	/**
	 * A manager not (yet) tied to a canvas panel.
	 */
	public ObjectAnimationMgr() {
	}

	/**
	 * @param fps the frames per second the canvas's animations are shown at
	 */
	public ObjectAnimationMgr(VisualCanvas canvas, int fps, VisualCanvasPanel canvasPanel, VisualPathControls pathControls, SelectionModel selectionModel) {
		this.canvas = canvas;
		this.fps = fps;
		this.canvasPanel = canvasPanel;
		this.pathControls = pathControls;
		this.selectionModel = selectionModel;
	}

	/**
	 * Every manager hands out the same static clock.
	 */
	public Timer getMasterAnimClock() {
		return sm_masterAnimClock;
	}
}
