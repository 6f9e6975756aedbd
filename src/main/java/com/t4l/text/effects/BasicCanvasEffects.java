package com.t4l.text.effects;

import com.t4l.visual.VisualCanvas;
import com.welvovo.animation2d.Animation2D;
import com.welvovo.animation2d.unary.PanAndZoomAnimation2D;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * The built-in page effect "Pan and Zoom": the view moves from one rectangle of the page to
 * another. Its data is a Rectangle2D[] {start, end} in page coordinates; without data it moves
 * from the left 80% of the page to the right 80%.
 */
public class BasicCanvasEffects extends BasicObjectEffects implements CanvasAnimationRenderer {
	public static final String PAN_AND_ZOOM = "Pan and Zoom";

	public String[] getNames() {
		return new String[] { PAN_AND_ZOOM };
	}

	public String[] getOptions(String effectName) {
		return new String[0];
	}

	public boolean canRender(VisualCanvas target) {
		return target != null;
	}

	public boolean canRenderFlash(String effectName) {
		return PAN_AND_ZOOM.equals(effectName);
	}

	/** The start and end view rectangles of the effect on the canvas. */
	protected static Rectangle2D[] getRectangles(VisualCanvas c, Object data) {
		// Data of another type, or with fewer than two rectangles, falls back to the default pan.
		if (data instanceof Rectangle2D[] && ((Rectangle2D[]) data).length >= 2)
			return (Rectangle2D[]) data;
		// For example, a 1000x500 page pans from (0, 50, 800, 400) to (200, 50, 800, 400).
		double w = c.getWidth(), h = c.getHeight();
		return new Rectangle2D[] { new Rectangle2D.Double(0, h * .1, w * .8, h * .8),
				new Rectangle2D.Double(w * .2, h * .1, w * .8, h * .8) };
	}

	public void paintAnimation(Graphics2D g, VisualCanvas animatedCanvas, String effectName, String options,
			Object data, float progress) {
		Rectangle2D[] r = getRectangles(animatedCanvas, data);
		// Progress outside 0 to 1 holds the start or end rectangle.
		double f = Math.max(0, Math.min(1, progress));
		double x = r[0].getX() + (r[1].getX() - r[0].getX()) * f;
		double y = r[0].getY() + (r[1].getY() - r[0].getY()) * f;
		double w = r[0].getWidth() + (r[1].getWidth() - r[0].getWidth()) * f;
		double h = r[0].getHeight() + (r[1].getHeight() - r[0].getHeight()) * f;
		// The transform goes on a copy, so the caller's graphics keep theirs.
		Graphics2D g2 = (Graphics2D) g.create();
		// A zero or negative size would divide by zero, so the canvas is then painted
		// untransformed.
		if (w > 0 && h > 0) {
			// The rectangle's corner is moved to the origin and then scaled, so the rectangle
			// fills the canvas.
			AffineTransform t = AffineTransform.getScaleInstance(animatedCanvas.getWidth() / w,
					animatedCanvas.getHeight() / h);
			t.translate(-x, -y);
			g2.transform(t);
		}
		animatedCanvas.paint(g2, true);
		g2.dispose();
	}

	public Animation2D getAnimation2D(VisualCanvas canvas, Animation2D animation, String effectName, String options,
			Object data) {
		Rectangle2D[] r = getRectangles(canvas, data);
		return new PanAndZoomAnimation2D(animation, r[0], r[1]);
	}
}
