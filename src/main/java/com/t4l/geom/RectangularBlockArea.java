package com.t4l.geom;

import java.awt.Rectangle;
import java.awt.geom.Area;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/** An area made of a list of rectangular blocks (which may overlap). */
public class RectangularBlockArea implements Iterable<Rectangle>, Serializable {
	private static final long serialVersionUID = 1L;

	private final List<Rectangle> blocks = new ArrayList<Rectangle>();

	public RectangularBlockArea(Rectangle r) {
		// Null and empty rectangles are dropped, so every block has positive size; each is copied,
		// so later changes to the argument don't reach the area.
		if (r != null && !r.isEmpty())
			blocks.add(new Rectangle(r));
	}

	public RectangularBlockArea(Collection<Rectangle> rects) {
		for (Rectangle r : rects) {
			if (r != null && !r.isEmpty())
				blocks.add(new Rectangle(r));
		}
	}

	/** The blocks clipped to r; blocks outside r are left out. */
	public RectangularBlockArea createIntersection(Rectangle r) {
		List<Rectangle> list = new ArrayList<Rectangle>();
		for (Rectangle b : blocks) {
			// A block that misses r gives an empty intersection, which is dropped.
			Rectangle i = b.intersection(r);
			if (!i.isEmpty())
				list.add(i);
		}
		return new RectangularBlockArea(list);
	}

	/** Whether any block of this area overlaps any block of the other. */
	public boolean intersects(RectangularBlockArea other) {
		for (Rectangle a : blocks) {
			for (Rectangle b : other.blocks) {
				if (a.intersects(b))
					return true;
			}
		}
		return false;
	}

	/** The smallest rectangle covering every block (empty if there are none). */
	public Rectangle getBounds() {
		Rectangle sum = null;
		for (Rectangle b : blocks) {
			if (sum == null)
				sum = new Rectangle(b);
			else
				sum.add(b);
		}
		return sum == null ? new Rectangle() : sum;
	}

	public Area asArea() {
		Area a = new Area();
		for (Rectangle b : blocks)
			a.add(new Area(b));
		return a;
	}

	public Iterator<Rectangle> iterator() {
		// Hands out the stored rectangles themselves: changing one changes the area, and remove
		// takes a block out.
		return blocks.iterator();
	}

	public String toString() {
		return "RectangularBlockArea" + blocks;
	}
}
