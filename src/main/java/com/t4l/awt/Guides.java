package com.t4l.awt;

import com.t4l.math.UnitConversion;

import java.awt.geom.Dimension2D;
import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * The guide lines of a canvas and its snapping settings. A horizontal guide is placed from the
 * horizontal ruler and holds an x coordinate; a vertical guide holds a y coordinate. Points can
 * snap to the guides and to the grid.
 */
public class Guides implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	/**
	 * Kept in the order added; the same value may be added twice.
	 */
	protected ArrayList<Double> horizontal = new ArrayList<Double>();

	protected ArrayList<Double> vertical = new ArrayList<Double>();

	/**
	 * Guides start visible, unlocked and snapping; grid snapping starts off.
	 */
	protected boolean visible = true, locked = false, guideSnap = true, gridSnap = false;

	/** The grid spacing in pixels, or null if there is no grid. */
	protected Dimension2D grid;

	public Guides() {
	}

	public Guides(Guides g) {
		assign(g);
	}

	/** Makes this a copy of g. */
	public void assign(Guides g) {
		// New lists, so guides added to or removed from the copy leave g unchanged.
		horizontal = new ArrayList<Double>(g.horizontal);
		vertical = new ArrayList<Double>(g.vertical);
		visible = g.visible;
		locked = g.locked;
		guideSnap = g.guideSnap;
		gridSnap = g.gridSnap;
		// The grid is cloned because a Dimension2D can be changed in place.
		grid = g.grid == null ? null : (Dimension2D) g.grid.clone();
	}

	/**
	 * Copies through the copy constructor, so the copy never shares the guide lists.
	 */
	public Object clone() {
		return new Guides(this);
	}

	/** Removes every guide. */
	public void clear() {
		// Only the guides go; visibility, locking, snap settings and the grid stay.
		horizontal.clear();
		vertical.clear();
	}

	public void addHorizontalGuide(double x) {
		horizontal.add(x);
	}

	public void addVerticalGuide(double y) {
		vertical.add(y);
	}

	public int getHorizontalGuideCount() {
		return horizontal.size();
	}

	public int getVerticalGuideCount() {
		return vertical.size();
	}

	public int getGuidesCount() {
		return horizontal.size() + vertical.size();
	}

	public double getHorizontalGuide(int i) {
		return horizontal.get(i);
	}

	public double getVerticalGuide(int i) {
		return vertical.get(i);
	}

	public void removeHorizontalGuide(int i) {
		horizontal.remove(i);
	}

	public void removeVerticalGuide(int i) {
		vertical.remove(i);
	}

	/** The smallest horizontal guide, or -1 if there is none. */
	public double getMinHorizontalGuide() {
		return extreme(horizontal, true);
	}

	/**
	 * Largest value, or -1 if there is none, which is also what a guide at -1 gives.
	 */
	public double getMaxHorizontalGuide() {
		return extreme(horizontal, false);
	}

	public double getMinVerticalGuide() {
		return extreme(vertical, true);
	}

	public double getMaxVerticalGuide() {
		return extreme(vertical, false);
	}

	private static double extreme(ArrayList<Double> list, boolean min) {
		// An empty list gives -1 for both the minimum and the maximum.
		if (list.size() == 0)
			return -1;
		// Starting from the first element makes the result always one of the guides.
		double d = list.get(0);
		for (double v : list)
			d = min ? Math.min(d, v) : Math.max(d, v);
		return d;
	}

	public boolean areVisible() {
		return visible;
	}

	public void setVisible(boolean b) {
		visible = b;
	}

	public boolean areLocked() {
		return locked;
	}

	public void setLocked(boolean b) {
		locked = b;
	}

	public boolean isGuideSnapOn() {
		return guideSnap;
	}

	public void setGuideSnapOn(boolean b) {
		guideSnap = b;
	}

	public boolean isGridSnapOn() {
		return gridSnap;
	}

	public void setGridSnapOn(boolean b) {
		gridSnap = b;
	}

	/** Sets the grid from its measured size (null for no grid), at a resolution in pixels per inch. */
	public void setGrid(MeasuredDimension2D size, double resolution) {
		if (size == null) {
			grid = null;
			return;
		}
		// Converted on a copy so the caller's size keeps its unit.
		MeasuredDimension2D d = (MeasuredDimension2D) size.clone();
		d.setUnits(UnitConversion.Unit.PIXELS, resolution);
		grid = d;
	}

	/** The grid spacing in pixels, or null. */
	public Dimension2D getGrid() {
		return grid;
	}

	/**
	 * Moves p onto the nearest guide (when guide snapping is on and guides are visible) or grid
	 * line (when grid snapping is on) that is within the given distance, separately for x and y.
	 */
	public void adjustPoint(Point2D p, float precision) {
		double x = p.getX(), y = p.getY();
		// Distances to the guides chosen so far; MAX_VALUE means no guide is within reach.
		double bestX = Double.MAX_VALUE, bestY = Double.MAX_VALUE;
		double newX = x, newY = y;
		// Hidden guides never pull points, even with guide snapping on.
		if (guideSnap && visible) {
			for (double g : horizontal) {
				if (Math.abs(g - x) <= precision && Math.abs(g - x) < bestX) {
					bestX = Math.abs(g - x);
					newX = g;
				}
			}
			for (double g : vertical) {
				if (Math.abs(g - y) <= precision && Math.abs(g - y) < bestY) {
					bestY = Math.abs(g - y);
					newY = g;
				}
			}
		}
		// A zero or negative grid spacing would divide by zero or mislead, so such grids are
		// skipped.
		if (gridSnap && grid != null && grid.getWidth() > 0 && grid.getHeight() > 0) {
			// The nearest grid line; e.g. width 10 and x 23 give round(2.3) * 10 = 20.
			double gx = Math.round(x / grid.getWidth()) * grid.getWidth();
			double gy = Math.round(y / grid.getHeight()) * grid.getHeight();
			// The grid wins only when strictly closer than the guide found above, so on a tie the
			// guide is kept.
			if (Math.abs(gx - x) <= precision && Math.abs(gx - x) < bestX)
				newX = gx;
			if (Math.abs(gy - y) <= precision && Math.abs(gy - y) < bestY)
				newY = gy;
		}
		p.setLocation(newX, newY);
	}
}
