/*
 * Lets the paint well pick up fills from the drawing instead of raw screen pixels. A screen point
 * is mapped into the frame's canvas panel, then into the canvas's abstract coordinates. If the
 * component found there is Fillable, its fill is returned. Otherwise the inherited pixel sampling
 * is used.
 */
package com.t4l.doc.swing;

import com.t4l.awt.Fillable;
import com.t4l.swing.PaintWell;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Point;
import java.awt.geom.Point2D;

import javax.swing.SwingUtilities;

public class ApplicationFrameColorWell
extends PaintWell {

	ApplicationFrame frame = null;

	public ApplicationFrameColorWell(ApplicationFrame frame, Color c) {
		super(c);
		this.frame = frame;
	}

	public ApplicationFrameColorWell(ApplicationFrame frame, Color c, boolean clickable) {
		super(c, clickable);
		this.frame = frame;
	}

	public ApplicationFrameColorWell(ApplicationFrame frame, Color c, boolean clickable, int width, int height) {
		super(c, clickable, width, height);
		this.frame = frame;
	}


	@Override
	protected Paint getScreenPixelColor(int x, int y) {
		final VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
		Point p = new Point(x, y);
		// convertPointFromScreen changes p in place, so from here on p holds coordinates relative
		// to the panel, not the screen.
		SwingUtilities.convertPointFromScreen(p, vcp);
		Point2D p2 = new Point2D.Double(p.x, p.y);
		p2 = vcp.transformToAbstract(p2);
		VisualComponent c = vcp.getComponentAtPoint(p2,
												false, 0f, false, false, false, false);
		if (c instanceof Fillable)
			return ((Fillable)c).getFill();
		else {
			return super.getScreenPixelColor(x, y);
		}
	}

}
