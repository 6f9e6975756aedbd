package com.t4l.ib.painttools;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.ib.ImageBlenderPreview;
import com.t4l.swing.ScrollablePreview;
import com.t4l.util.PaintObservable;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Random;

/**
 * The airbrush: sprays specks of the current paint around the path of the mouse, thickest in the
 * middle.
 */
public class AirbrushPainter extends PathPainter {

	/** The radius of the spray, in image pixels. */
	private static final int RADIUS = 16;
	/** The specks sprayed at each dot. */
	private static final int SPECKS = 40;

	private final Random random = new Random();

	public AirbrushPainter(ApplicationFrame frame) {
		super(frame, new ScrollablePreview.WorkspaceMode[] { ImageBlenderPreview.AIRBRUSH_MODE });
	}

	@Override
	public double getSpacing() {
		// A dot every half radius, 8 pixels, so each spray overlaps the ones beside it.
		return RADIUS / 2.0;
	}

	@Override
	public Rectangle2D paintDot(double x, double y, BufferedImage image, double startX, double startY, float pressure) {
		Graphics2D g = image.createGraphics();
		g.setPaint(PaintObservable.get(frame).getPaint());
		for (int i = 0; i < SPECKS; i++) {
			double angle = 2 * Math.PI * random.nextDouble();
			// The distance is uniform, not the area, so specks crowd the middle: half land within
			// 8 pixels, which is a quarter of the disc.
			double distance = RADIUS * random.nextDouble();
			g.fillRect((int) Math.floor(x + distance * Math.cos(angle)), (int) Math.floor(y + distance * Math.sin(angle)), 1, 1);
		}
		g.dispose();
		// Covers the whole disc; the extra pixel holds specks floored onto the right and bottom
		// edges.
		return new Rectangle2D.Double(x - RADIUS, y - RADIUS, 2 * RADIUS + 1, 2 * RADIUS + 1);
	}
}
