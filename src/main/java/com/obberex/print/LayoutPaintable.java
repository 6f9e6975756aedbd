/*
 * Paints one sheet by drawing tiles[i] into cells[i] for each index present in both arrays. Each
 * tile is scaled evenly to fit its cell and centered there. A cell with a negative width or height
 * mirrors its tile.
 */
package com.obberex.print;

import com.obberex.awt.Paintable;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * One sheet of a PrintLayout: each tile scaled into its cell (flipped when the cell's width
 * or height is negative).
 */
public class LayoutPaintable implements Paintable {
	final int width, height;
	final Paintable[] tiles;
	final Rectangle2D[] cells;

	public LayoutPaintable(int width, int height, Paintable[] tiles, Rectangle2D[] cells) {
		this.width = width;
		this.height = height;
		this.tiles = tiles;
		this.cells = cells;
	}

	public int getWidth() { return width; }
	public int getHeight() { return height; }

	public Object[] getPaintables() {
		return tiles;
	}

	public Rectangle2D[] getCells() {
		return cells;
	}

	public void paint(Graphics2D g) {
		for (int i = 0; i < tiles.length && i < cells.length; i++) {
			Paintable t = tiles[i];
			// Skipping null and empty tiles also avoids dividing by a zero size.
			if (t == null || t.getWidth() <= 0 || t.getHeight() <= 0) continue;
			Rectangle2D c = cells[i];
			// fit the tile in the cell keeping its proportions, centered
			double s = Math.min(Math.abs(c.getWidth()) / t.getWidth(), Math.abs(c.getHeight()) / t.getHeight());
			// Carrying the cell's sign mirrors the tile. A 100x100 tile in a cell -200 wide and
			// 100 high gives s = 1 and tw = -100, so x = 50 left of the cell's right edge, and the
			// tile is drawn leftward, centered.
			double tw = t.getWidth() * s * Math.signum(c.getWidth()), th = t.getHeight() * s * Math.signum(c.getHeight());
			double x = c.getX() + (c.getWidth() - tw) / 2, y = c.getY() + (c.getHeight() - th) / 2;
			// Each tile gets its own graphics copy, so its transform and clip do not carry over to
			// the next tile.
			Graphics2D g2 = (Graphics2D) g.create();
			AffineTransform tx = AffineTransform.getTranslateInstance(x, y);
			tx.scale(tw / t.getWidth(), th / t.getHeight());
			g2.transform(tx);
			// The clip is in the tile's own units, so it cannot paint outside its scaled box.
			g2.clipRect(0, 0, t.getWidth(), t.getHeight());
			t.paint(g2);
			g2.dispose();
		}
	}
}
