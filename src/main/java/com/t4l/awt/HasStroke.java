package com.t4l.awt;

import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;

/** An object with an outline drawn by a stroke and paint. */
public interface HasStroke {
	public Stroke getStroke();

	public void setStroke(Stroke stroke);

	public Paint getStrokePaint();

	public void setStrokePaint(Paint paint);

	public boolean isStrokeActive();

	public void setStrokeActive(boolean b);

	/** The outline after stroking, or null if there is none. */
	public Shape getStrokedShape();
}
