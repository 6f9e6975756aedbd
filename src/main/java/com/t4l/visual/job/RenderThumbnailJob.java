package com.t4l.visual.job;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.image.ImageFactory;
import com.t4l.job.Job;
import com.t4l.job.JobManager;
import com.t4l.visual.VisualCanvas;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

/**
 * Renders the thumbnail of a canvas in the background, then repaints the frame so lists showing
 * the canvas pick it up. At most one such job is waiting for a canvas at any time.
 */
public class RenderThumbnailJob extends Job {

	/** The jobs queued and not yet finished, by canvas. */
	private static final Map<VisualCanvas, RenderThumbnailJob> pending = new HashMap<VisualCanvas, RenderThumbnailJob>();

	final ApplicationFrame frame;
	final VisualCanvas canvas;
	final float tick;
	final BufferedImage dest;
	final Dimension size;
	final ImageFactory imageFactory;

	RenderThumbnailJob(ApplicationFrame frame, VisualCanvas canvas, float tick, int priority, BufferedImage dest,
			Dimension size, ImageFactory imageFactory) {
		this.frame = frame;
		this.canvas = canvas;
		this.tick = tick;
		this.dest = dest;
		this.size = size;
		this.imageFactory = imageFactory;
		setPriority(priority);
	}

	/**
	 * Queues a job rendering the canvas's thumbnail on the background job manager, unless one is
	 * already waiting for that canvas.
	 * 
	 * @param size the thumbnail size, or null for the canvas's own thumbnail size.
	 */
	public static void guaranteeJobFor(ApplicationFrame frame, VisualCanvas canvas, float tick, int priority,
			BufferedImage dest, Dimension size, ImageFactory imageFactory) {
		RenderThumbnailJob job;
		// All access to pending is guarded by locking the map itself.
		synchronized (pending) {
			if (pending.containsKey(canvas))
				return;
			job = new RenderThumbnailJob(frame, canvas, tick, priority, dest, size, imageFactory);
			// A call made while a job is already waiting is dropped, even with another tick, dest
			// or size; the first job's arguments are used.
			pending.put(canvas, job);
		}
		// The job is queued outside the lock so the job manager never runs while pending is held.
		JobManager.background.addJob(job);
	}

	public VisualCanvas getCanvas() {
		return canvas;
	}

	public void run() {
		try {
			// The canvas stays in pending while it renders, so requests made during rendering are
			// dropped too.
			canvas.getThumbnail(tick, dest, size, false, imageFactory);
		} finally {
			// The entry is removed in finally so a failed render does not block later requests.
			// The frame is repainted even after a failure.
			synchronized (pending) {
				pending.remove(canvas);
			}
			if (frame != null)
				frame.repaint();
		}
	}
}
