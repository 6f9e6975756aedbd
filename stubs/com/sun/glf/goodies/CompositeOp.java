// Stand-in for the Java 2D "goodies" of the GLF graphics library (not served by any Maven registry): a small working replacement that hands the work to java.awt.
package com.sun.glf.goodies;

import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorModel;

/** Two image operations applied one after the other: first, then second. */
public class CompositeOp implements BufferedImageOp {
	private final BufferedImageOp first, second;

	public CompositeOp(BufferedImageOp first, BufferedImageOp second) {
		this.first = first;
		this.second = second;
	}

	public BufferedImage filter(BufferedImage src, BufferedImage dest) {
		BufferedImage middle = first.filter(src, null);
		return second.filter(middle, dest);
	}

	public Rectangle2D getBounds2D(BufferedImage src) {
		return second.getBounds2D(first.createCompatibleDestImage(src, null));
	}

	public BufferedImage createCompatibleDestImage(BufferedImage src, ColorModel destCM) {
		return second.createCompatibleDestImage(first.createCompatibleDestImage(src, null), destCM);
	}

	public Point2D getPoint2D(Point2D srcPt, Point2D dstPt) {
		return second.getPoint2D(first.getPoint2D(srcPt, null), dstPt);
	}

	public RenderingHints getRenderingHints() {
		return first.getRenderingHints();
	}
}
