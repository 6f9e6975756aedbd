package com.t4l.awt;

import java.awt.Color;

/** Something that shows a grid of a measured size. */
public interface Grid {
	/**
	 * The spacing between grid lines, in the dimension's own unit.
	 */
	public MeasuredDimension2D getGridSize();

	public void setGridSize(MeasuredDimension2D d);

	/**
	 * Visibility is separate from isGridPermanent.
	 */
	public boolean isGridVisible();

	public void setGridVisible(boolean b);

	/** Whether the grid is also painted when the contents are rendered (e.g. exported). */
	public boolean isGridPermanent();

	public void setGridPermanent(boolean b);

	public Color getGridColor();

	public void setGridColor(Color c);
}
