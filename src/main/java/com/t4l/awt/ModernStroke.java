/*
 * Outlines a path as if drawn with a flat nib of fixed angle. The path is flattened, and each
 * straight piece is swept by a small parallelogram into a six-sided band; the bands are unioned
 * into one Area. Bands are gathered in a GeneralPath and merged in batches.
 */
package com.t4l.awt;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;

/**
 * A calligraphic stroke: the path is drawn with a flat nib of the given width held at a fixed
 * angle (in radians), so lines are thick or thin depending on their direction.
 */
public class ModernStroke extends StyledStroke {
	private static final long serialVersionUID = 1L;

	public final float angle;

	public ModernStroke(float width, float angle) {
		super(width);
		this.angle = angle;
	}

	public Shape createStrokedShape(Shape s) {
		// With angle 0 and width 4, n is (2,0) and h is (0,.5), so a vertical line comes out 4
		// wide and a horizontal one 1 wide.
		double nx = Math.cos(angle) * width / 2, ny = Math.sin(angle) * width / 2;
		// a hairline keeps lines parallel to the nib visible
		double hx = -Math.sin(angle) * .5, hy = Math.cos(angle) * .5;
		Area area = new Area();
		// Flattening at .5 turns curves into short lines, so each segment is straight.
		PathIterator i = s.getPathIterator(null, .5);
		double[] c = new double[6];
		double startX = 0, startY = 0, lastX = 0, lastY = 0;
		GeneralPath band = new GeneralPath();
		int count = 0;
		while (!i.isDone()) {
			int k = i.currentSegment(c);
			double x, y;
			// A move draws nothing; it only sets where a later close returns to.
			if (k == PathIterator.SEG_MOVETO) {
				startX = lastX = c[0];
				startY = lastY = c[1];
				i.next();
				continue;
			} else if (k == PathIterator.SEG_CLOSE) {
				x = startX;
				y = startY;
			} else {
				x = c[0];
				y = c[1];
			}
			double dn = (x - lastX) * nx + (y - lastY) * ny, dh = (x - lastX) * hx + (y - lastY) * hy;
			// Flipping u and v to face along the segment decides which corners of the
			// parallelogram outline the swept hexagon.
			double sn = dn < 0 ? -1 : 1, sh = dh < 0 ? -1 : 1;
			double ux = sn * nx, uy = sn * ny, vx = sh * hx, vy = sh * hy;
			if (sn != sh) {
				double tx = ux, ty = uy;
				ux = vx;
				uy = vy;
				vx = tx;
				vy = ty;
			}
			band.moveTo(lastX - ux - vx, lastY - uy - vy);
			band.lineTo(lastX + ux - vx, lastY + uy - vy);
			band.lineTo(x + ux - vx, y + uy - vy);
			band.lineTo(x + ux + vx, y + uy + vy);
			band.lineTo(x - ux + vx, y - uy + vy);
			band.lineTo(lastX - ux + vx, lastY - uy + vy);
			band.closePath();
			// Merging every 64 bands calls the costly Area union once per batch rather than once
			// per segment.
			if (++count == 64) {
				area.add(new Area(band));
				band = new GeneralPath();
				count = 0;
			}
			lastX = x;
			lastY = y;
			i.next();
		}
		area.add(new Area(band));
		return area;
	}

	public boolean equals(Object obj) {
		return obj instanceof ModernStroke && ((ModernStroke) obj).width == width && ((ModernStroke) obj).angle == angle;
	}

	public int hashCode() {
		return Float.floatToIntBits(width) + 31 * Float.floatToIntBits(angle);
	}
}
