package com.t4l.slideshow;

import com.t4l.audio.AudioEntry;
import com.t4l.awt.Paintable;
import com.t4l.visual.VisualCanvas;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.io.File;

/**
 * Shows a paintable at the size of a slide show: scaled to fit inside the show's bounds, keeping
 * its proportions, and centred in them.
 */
public class CenteredPaintable implements Paintable {

	/** The paintable shown. */
	final Paintable p;

	Dimension bounds;

	public CenteredPaintable(Paintable p, Dimension bounds) {
		this.p = p;
		this.bounds = bounds;
	}

	public void setBounds(Dimension bounds) {
		this.bounds = bounds;
	}

	/**
	 * The size reported is the show's bounds, not the paintable's.
	 */
	public int getWidth() {
		return bounds.width;
	}

	public int getHeight() {
		return bounds.height;
	}

	/** The narration of the page shown, or null. */
	public File getAudioFile() {
		if (p instanceof VisualCanvas) {
			AudioEntry entry = ((VisualCanvas) p).getAudioEntry();
			if (entry != null)
				return entry.getFile();
		}
		return null;
	}

	public void paint(Graphics g0, boolean topleft) {
		int w = p.getWidth();
		int h = p.getHeight();
		// An empty paintable draws nothing, which also avoids dividing by zero.
		if (w <= 0 || h <= 0)
			return;
		// 800x600 in 1024x768 scales by 1.28 with no margin. 400x600 scales by 1.28 and is shifted
		// (1024 - 512) / 2 = 256 to the right.
		double scale = Math.min((double) bounds.width / w, (double) bounds.height / h);
		// Work happens on a copy, so the translate and scale don't reach the caller's graphics.
		Graphics2D g = (Graphics2D) g0.create();
		try {
			g.translate((bounds.width - w * scale) / 2, (bounds.height - h * scale) / 2);
			g.scale(scale, scale);
			p.paint(g, true);
		} finally {
			g.dispose();
		}
	}
}
