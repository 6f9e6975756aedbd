package com.t4l.ib.painttools;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.ib.ImageBlenderFrame;
import com.t4l.ib.ImageBlenderPreview;
import com.t4l.util.PaintObservable;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * The gradient tool: fills the image with a gradient that runs from the current color, where the
 * mouse is pressed, to the next color of the swatches, where it is released.
 */
public class GradientPainter extends DragPainter {

	public GradientPainter(ApplicationFrame frame) {
		super(frame, ImageBlenderPreview.GRADIENT_MODE);
	}

	/** The swatch after the one that holds the color, or white when there are no swatches. */
	private Color getEndColor(Color start) {
		Color[] swatches = frame instanceof ImageBlenderFrame ? ((ImageBlenderFrame) frame).getColors() : null;
		if (swatches == null || swatches.length == 0)
			return Color.white;
		for (int i = 0; i < swatches.length; i++) {
			// Matched with equals. After the last swatch comes the first again; a color that is no
			// swatch runs to the first.
			if (start.equals(swatches[i]))
				return swatches[(i + 1) % swatches.length];
		}
		return swatches[0];
	}

	@Override
	protected Rectangle2D paintFigure(Graphics2D g, BufferedImage image, Point2D start, Point2D end) {
		// A drag shorter than a pixel paints nothing, so a plain click leaves the image as it was.
		if (start.distance(end) < 1)
			return null;
		Paint p = PaintObservable.get(frame).getPaint();
		// A paint that is not a color starts the gradient from black.
		Color c1 = p instanceof Color ? (Color) p : Color.black;
		g.setPaint(new GradientPaint(start, c1, end, getEndColor(c1)));
		// The gradient fills the whole image, so the whole image is the area painted.
		Rectangle2D r = new Rectangle2D.Double(0, 0, image.getWidth(), image.getHeight());
		g.fill(r);
		return r;
	}
}
