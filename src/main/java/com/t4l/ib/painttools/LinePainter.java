package com.t4l.ib.painttools;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.PaintObservable;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * The line tool: a straight line in the current paint, as wide as the brush, from where the mouse
 * is pressed to where it is released.
 */
public class LinePainter extends DragPainter {

	public LinePainter(ApplicationFrame frame) {
		super(frame, VisualCanvasPanel.LINE_MODE);
	}

	@Override
	protected Rectangle2D paintFigure(Graphics2D g, BufferedImage image, Point2D start, Point2D end) {
		// Shorter than a pixel paints nothing, so a click leaves no dot.
		if (start.distance(end) < 1)
			return null;
		// At least 3 pixels wide whatever the brush size says; 3 is also the default.
		float width = Math.max(3, PreferenceManager.roaming.getFloat(BrushPainter.brush_size, 3));
		Shape line = new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
				.createStrokedShape(new Line2D.Double(start, end));
		g.setPaint(PaintObservable.get(frame).getPaint());
		g.fill(line);
		// The bounds of the stroked shape, round caps included.
		return line.getBounds2D();
	}
}
