/*
 * Holds the settings of a tiled print layout and turns them into sheets. getCellLayout splits a
 * tile count into sheets of rows x columns cells. createPaintables pairs each sheet's cells with
 * its tiles as a LayoutPaintable, and createPrintable wraps those sheets for printing. The getters
 * and constructors clone insets, format and flip pattern, and changes through the setters fire
 * property changes to registered listeners.
 */
package com.obberex.print;

import com.obberex.awt.Paintable;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Map;

/**
 * Lays tiles out in a grid of rows x columns on each sheet, inside the margins and with
 * padding between cells. The flip pattern (looped over the cells) turns cells over: 0 none,
 * 1 both ways (upside down), 2 horizontally, 3 vertically. Sizes are in points (1/72 inch).
 * Changes are reported to property change listeners under the names of the setters' values.
 */
public class PrintLayout {
	public static final String ROWS = "rows", COLUMNS = "columns", INSETS = "insets", PADDING = "padding",
			FLIP_PATTERN = "flipPattern", ORIENTATION = "orientation";

	/**
	 * By default, one cell per sheet with half-inch (36-point) margins on every side.
	 */
	int rows = 1, columns = 1;
	PageFormat format = new PageFormat();
	Insets insets = new Insets(36, 36, 36, 36);
	int innerPadding = 0;
	/**
	 * Kept non-empty by the constructors and setFlipPattern, since getCellLayout indexes it modulo
	 * its length.
	 */
	int[] flipPattern = { 0 };
	boolean headerActive = false, footerActive = false;
	final Map<String, Object> properties = new HashMap<String, Object>();
	final PropertyChangeSupport listeners = new PropertyChangeSupport(this);

	public PrintLayout() {
	}

	public PrintLayout(int rows, int columns, PageFormat format) {
		this.rows = rows;
		this.columns = columns;
		// Cloned so later orientation changes do not touch the caller's PageFormat; null keeps the
		// default format.
		if (format != null) this.format = (PageFormat) format.clone();
	}

	public PrintLayout(int rows, int columns, PageFormat format, Insets margins, int padding, int[] flipPattern) {
		this(rows, columns, format);
		if (margins != null) this.insets = (Insets) margins.clone();
		this.innerPadding = padding;
		// A null or empty pattern keeps the default {0}, meaning no flipping.
		if (flipPattern != null && flipPattern.length > 0) this.flipPattern = flipPattern.clone();
	}

	public PrintLayout(PrintLayout copy) {
		// Goes through the cloning constructor, so the copy shares no insets, format or pattern.
		// Property values themselves are shared.
		this(copy.rows, copy.columns, copy.format, copy.insets, copy.innerPadding, copy.flipPattern);
		headerActive = copy.headerActive;
		footerActive = copy.footerActive;
		properties.putAll(copy.properties);
	}

	public int getRows() { return rows; }
	public int getColumns() { return columns; }
	/**
	 * Insets and the flip pattern are handed out as clones, so outside changes never bypass the
	 * change events.
	 */
	public Insets getInsets() { return (Insets) insets.clone(); }
	public int getInnerPadding() { return innerPadding; }
	public int[] getFlipPattern() { return flipPattern.clone(); }
	public int getOrientation() { return format.getOrientation(); }
	public boolean isHeaderActive() { return headerActive; }
	public boolean isFooterActive() { return footerActive; }

	public void setRows(int rows) {
		int old = this.rows;
		// Clamped to at least 1. PropertyChangeSupport sends no event when the old and new values
		// are equal.
		this.rows = Math.max(1, rows);
		listeners.firePropertyChange(ROWS, old, this.rows);
	}

	public void setColumns(int columns) {
		int old = this.columns;
		this.columns = Math.max(1, columns);
		listeners.firePropertyChange(COLUMNS, old, this.columns);
	}

	public void setInsets(Insets insets) {
		Insets old = this.insets;
		// A null argument throws when clone is called.
		this.insets = (Insets) insets.clone();
		listeners.firePropertyChange(INSETS, old, this.insets);
	}

	public void setInnerPadding(int padding) {
		int old = innerPadding;
		innerPadding = padding;
		listeners.firePropertyChange(PADDING, old, padding);
	}

	public void setFlipPattern(int[] pattern) {
		int[] old = flipPattern;
		// A null or empty pattern becomes {0} rather than an empty array.
		flipPattern = pattern == null || pattern.length == 0 ? new int[] { 0 } : pattern.clone();
		listeners.firePropertyChange(FLIP_PATTERN, old, flipPattern);
	}

	/**
	 * PageFormat.PORTRAIT, LANDSCAPE or REVERSE_LANDSCAPE.
	 */
	public void setOrientation(int orientation) {
		int old = format.getOrientation();
		// Changes the stored format, which every later createPageFormat copies.
		format.setOrientation(orientation);
		listeners.firePropertyChange(ORIENTATION, old, orientation);
	}

	public void setProperty(String key, Object value) {
		// put returns the previous value, or null for a new key, which serves as the event's old
		// value.
		Object old = properties.put(key, value);
		listeners.firePropertyChange(key, old, value);
	}

	public Object getProperty(String key) {
		return properties.get(key);
	}

	public void addPropertyChangeListener(PropertyChangeListener l) {
		listeners.addPropertyChangeListener(l);
	}

	public void removePropertyChangeListener(PropertyChangeListener l) {
		listeners.removePropertyChangeListener(l);
	}

	/**
	 * A copy of the page format, in the layout's orientation.
	 */
	public PageFormat createPageFormat() {
		return (PageFormat) format.clone();
	}

	/**
	 * The cells for the given number of tiles: rval[sheet][cell], in page coordinates. A
	 * flipped cell has a negative width and/or height, its origin on the opposite edge.
	 */
	public Rectangle2D[][] getCellLayout(int cellCount) {
		PageFormat fmt = createPageFormat();
		int perPage = rows * columns;
		// Rounds up: 7 tiles at 2x2 give (7 + 3) / 4 = 2 sheets, the second holding 3 cells.
		int pages = (cellCount + perPage - 1) / perPage;
		// Example: a 612-point-wide portrait page with 36-point margins, 2 columns and 12 points
		// of padding gives (612 - 72 - 12) / 2 = 264.
		double cellWidth = (fmt.getWidth() - insets.left - insets.right - innerPadding * (columns - 1)) / columns;
		double cellHeight = (fmt.getHeight() - insets.top - insets.bottom - innerPadding * (rows - 1)) / rows;
		Rectangle2D[][] rval = new Rectangle2D[pages][];
		for (int p = 0; p < pages; p++) {
			int pageCells = Math.min(cellCount - p * perPage, perPage);
			rval[p] = new Rectangle2D[pageCells];
			for (int i = 0; i < pageCells; i++) {
				// Cells are filled in row order, left to right and then down.
				int r = i / columns, c = i % columns;
				double x = insets.left + c * (cellWidth + innerPadding);
				double y = insets.top + r * (cellHeight + innerPadding);
				double w = cellWidth, h = cellHeight;
				// The pattern index counts across sheets, so {0, 1} keeps alternating from one
				// sheet to the next.
				int flip = flipPattern[(p * perPage + i) % flipPattern.length];
				// The origin moves to the far edge and the size turns negative, which
				// LayoutPaintable uses as a mirror.
				if (flip == 1 || flip == 2) { x += w; w = -w; }
				if (flip == 1 || flip == 3) { y += h; h = -h; }
				rval[p][i] = new Rectangle2D.Double(x, y, w, h);
			}
		}
		return rval;
	}

	/**
	 * One LayoutPaintable per sheet, for pageCount sheets starting at sheet firstPage.
	 */
	public Paintable[] createPaintables(Paintable[] tiles, int firstPage, int pageCount) {
		Rectangle2D[][] cells = getCellLayout(tiles.length);
		PageFormat fmt = createPageFormat();
		int perPage = rows * columns;
		// A firstPage past the last sheet yields an empty array, and pageCount is cut to the
		// sheets that exist.
		int count = Math.max(0, Math.min(pageCount, cells.length - firstPage));
		Paintable[] pages = new Paintable[count];
		for (int p = 0; p < count; p++) {
			int sheet = firstPage + p;
			Rectangle2D[] c = cells[sheet];
			Paintable[] t = new Paintable[c.length];
			// Copies only as many tiles as the sheet has cells, so a short last sheet reads no
			// further than the array.
			System.arraycopy(tiles, sheet * perPage, t, 0, c.length);
			// The sheet size is rounded to whole points.
			pages[p] = new LayoutPaintable((int) Math.round(fmt.getWidth()), (int) Math.round(fmt.getHeight()), t, c);
		}
		return pages;
	}

	/**
	 * A Printable printing the sheets of createPaintables.
	 */
	public Printable createPrintable(Paintable[] tiles, int firstPage, int pageCount) {
		final Paintable[] pages = createPaintables(tiles, firstPage, pageCount);
		return new Printable() {
			public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException {
				// pageIndex counts from the first created sheet, not from sheet 0. Returning
				// NO_SUCH_PAGE past the end tells the print job to stop.
				if (pageIndex < 0 || pageIndex >= pages.length) return NO_SUCH_PAGE;
				// The sheet paints on its own copy, so it leaves the printer's graphics unchanged.
				Graphics2D g2 = (Graphics2D) g.create();
				pages[pageIndex].paint(g2);
				g2.dispose();
				return PAGE_EXISTS;
			}
		};
	}
}
