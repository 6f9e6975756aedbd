package com.t4l.ib.painttools;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.ib.ImageBlenderEffectsPanel;
import com.t4l.ib.ImageBlenderPreview;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.visual.VisualImage;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * The effects tool: paints the effect chosen on the Effects tab onto the image, under the path of
 * the mouse. The effect is worked out once a stroke, on the pixels the image had when it started.
 */
public class EffectsPainter extends PatchPainter {

	private BufferedImage filtered;

	public EffectsPainter(ApplicationFrame frame) {
		super(frame, ImageBlenderPreview.EFFECTS_MODE);
	}

	@Override
	protected void strokeStarting(MouseEvent e, VisualImage target) {
		filtered = null;
		// With no effect chosen, filtered stays null and the dots paint nothing.
		ImageFilter effect = (ImageFilter) frame.getRootPane().getClientProperty(ImageBlenderEffectsPanel.BRUSH_EFFECT_KEY);
		if (effect == null)
			return;
		// The filter works on a fresh copy, not on the pooled snapshot.
		BufferedImage copy = new BufferedImage(snapshot.getWidth(), snapshot.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = copy.createGraphics();
		g.drawImage(snapshot, 0, 0, null);
		g.dispose();
		// A clone is filtered, so the effect object held by the Effects tab is not the one used.
		filtered = ((ImageFilter) effect.clone()).filter(copy);
	}

	@Override
	public Rectangle2D paintDot(double x, double y, BufferedImage image, double startX, double startY, float pressure) {
		return filtered == null ? null : paste(image, filtered, 0, 0, x, y, 1);
	}
}
