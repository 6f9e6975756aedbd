/*
 * Keeps print settings (format, border, hidden name and page index) as properties on a shared
 * PrintLayout and turns a document's pages into tiles printed several to a sheet. doPrint builds
 * the tiles with createPaintables, reorders them with reorderForLayout, and then sends them either
 * to the Print engine, wrapping each sheet in a PaintableConverter, or to a java.awt.print
 * PrinterJob, depending on the "print.backupModel" roaming preference. A listener registered on
 * the layout resets rows, columns, flip pattern and orientation whenever the FORMAT property
 * changes. createDemoTiles builds numbered placeholder tiles in the same order so a preview
 * matches the printed result.
 */
package com.t4l.swing;

import com.obberex.awt.DemoPaintable;
import com.obberex.awt.Paintable;
import com.obberex.print.PrintLayout;
import com.t4l.OSTricks;
import com.t4l.awt.Cacheable;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.prefs.PreferenceManager;
import com.t4l.print.Print;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.Strings;
import com.t4l.visual.HiddenNamePaintable;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.Vector;

import javax.swing.JDialog;

public class AbstractPrintDialog extends JDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * Marks "every page"; getPrintPageIndex returns it when no page index has been stored.
	 */
	public static final int PRINT_ALL_PAGES = -1;
	/**
	 * Property keys under which the dialog's settings are stored on the PrintLayout, so they live
	 * with the layout rather than in dialog fields.
	 */
	public static final String PAGE_INDEX = "t4l.pageIndex";
	public static final String HIDE_STUDENT_NAME = "t4l.hideStudentName";
	public static final String PRINT_BORDER = "t4l.printBorder";
	public static final String FORMAT = "format";

	/**
	 * Holds the dialog only weakly, so this listener, owned by the layout, does not keep the
	 * dialog reachable; once the dialog is collected, events are ignored.
	 */
	private static class PrintLayoutListener implements PropertyChangeListener {
		WeakReference<AbstractPrintDialog> reference;

		PrintLayoutListener(AbstractPrintDialog dialog) {
			this.reference = new WeakReference<AbstractPrintDialog>(dialog);
		}

		public void propertyChange(PropertyChangeEvent evt) {
			AbstractPrintDialog dialog = reference.get();
			if (dialog == null)
				return;
			PrintLayout printLayout = dialog.printLayout;
			// Only FORMAT changes reshape the grid; every other property change is ignored here.
			if (evt.getPropertyName().equals(FORMAT)) {
				updateLayout(printLayout, (Print.Format) evt.getNewValue(),
						dialog.docEditor);
			}
		}

	}

	/**
	 * Starts from the editor's page shape: portrait when pages are taller than wide, or portrait
	 * if there is no editor. Some formats then invert it. For example, with 800 wide by 600 high
	 * pages, portrait is false; COMICBOOK6 flips it to true, giving 2 columns, 3 rows and portrait
	 * paper. A null or unknown format matches no branch and throws IllegalArgumentException.
	 */
	public static void updateLayout(PrintLayout printLayout,
			Print.Format format, VisualDocumentEditor docEditor) {
		boolean portrait = true;
		if (docEditor != null) {
			portrait = (docEditor.getPageHeight() > docEditor.getPageWidth());
		}

		if (Print.Format.COMICBOOK6.equals(format)) {
			portrait = !portrait;
			if (portrait) {
				printLayout.setColumns(2);
				printLayout.setRows(3);
			} else {
				printLayout.setColumns(3);
				printLayout.setRows(2);
			}
			printLayout.setFlipPattern(new int[] { 0 });
		} else if (Print.Format.TABLETENT.equals(format)) {
			printLayout.setColumns(1);
			printLayout.setRows(2);
			printLayout.setFlipPattern(new int[] { 1, 0 });
			// Table tents use portrait paper whatever the page shape.
			portrait = true;
		} else if (Print.Format.COMICBOOK4.equals(format)) {
			printLayout.setColumns(2);
			printLayout.setRows(2);
			printLayout.setFlipPattern(new int[] { 0 });
		} else if (Print.Format.TRADINGCARDS.equals(format)) {
			printLayout.setColumns(3);
			printLayout.setRows(3);
			printLayout.setFlipPattern(new int[] { 0 });
		} else if (Print.Format.THUMBNAILS.equals(format)) {
			portrait = !portrait;
			if (portrait) {
				printLayout.setColumns(3);
				printLayout.setRows(4);
			} else {
				printLayout.setColumns(4);
				printLayout.setRows(3);
			}
			printLayout.setFlipPattern(new int[] { 0 });
		} else if (Print.Format.GREETINGCARD.equals(format)) {
			printLayout.setColumns(2);
			printLayout.setRows(2);
			printLayout.setFlipPattern(new int[] { 1, 1, 0, 0 });
		} else if (Print.Format.BOOKLET.equals(format)) {
			printLayout.setColumns(2);
			printLayout.setRows(2);
			printLayout.setFlipPattern(new int[] { 1, 1, 0, 0 });
		} else if (Print.Format.NORMAL.equals(format)) {
			printLayout.setFlipPattern(new int[] { 0 });
			printLayout.setColumns(1);
			printLayout.setRows(1);
		} else {
			throw new IllegalArgumentException("unsupported format: " + format);
		}

		// Orientation is applied last because several branches change portrait first.
		if (portrait) {
			printLayout.setOrientation(PageFormat.PORTRAIT);
		} else {
			printLayout.setOrientation(PageFormat.LANDSCAPE);
		}
	}

	protected VisualDocumentEditor docEditor;

	protected final PrintLayout printLayout;

	protected ApplicationFrame appFrame;

	/**
	 * Registers the weak listener so later format changes reshape the given layout.
	 */
	public AbstractPrintDialog(ApplicationFrame parent,
			VisualDocumentEditor docEditor, PrintLayout printLayout) {
		super(parent, Strings.getDefaultStrings().get(
				"WBPrintDialog.dialogTitle"));
		this.appFrame = parent;
		this.printLayout = printLayout;
		this.docEditor = docEditor;
		printLayout.addPropertyChangeListener(new PrintLayoutListener(this));
	}

	/**
	 * Falls back to NORMAL when no format has been stored.
	 */
	public Print.Format getPrintFormat() {
		Print.Format format = (Print.Format) printLayout.getProperty(FORMAT);
		if (format == null)
			return Print.Format.NORMAL;
		return format;
	}

	/**
	 * Null is rejected, so getPrintFormat's fallback applies only when nothing has been stored
	 * yet.
	 */
	public void setPrintFormat(Print.Format format) {
		if (format == null)
			throw new NullPointerException();
		printLayout.setProperty(FORMAT, format);
	}

	/**
	 * Absent property means no border.
	 */
	public boolean isPrintBorder() {
		Boolean b = (Boolean) printLayout
				.getProperty(AbstractPrintDialog.PRINT_BORDER);
		if (b == null) {
			return false;
		}
		return b.booleanValue();
	}

	public void setPrintBorder(boolean printBorder) {
		printLayout.setProperty(AbstractPrintDialog.PRINT_BORDER, new Boolean(
				printBorder));
	}

	/**
	 * Absent property means the name is shown.
	 */
	public boolean isHidingStudentName() {
		Boolean b = (Boolean) printLayout
				.getProperty(AbstractPrintDialog.HIDE_STUDENT_NAME);
		if (b == null) {
			return false;
		}
		return b.booleanValue();
	}

	public void setHidingStudentName(boolean hideStudentName) {
		printLayout.setProperty(AbstractPrintDialog.HIDE_STUDENT_NAME,
				new Boolean(hideStudentName));
	}

	public int getPrintPageIndex() {
		Number n = (Number) printLayout
				.getProperty(AbstractPrintDialog.PAGE_INDEX);
		if (n == null) {
			return AbstractPrintDialog.PRINT_ALL_PAGES;
		}
		return n.intValue();
	}

	public void setPrintPageIndex(int pageIndex) {
		// Accepts PRINT_ALL_PAGES (-1) or any index of zero or more. For example, -2 throws.
		if (pageIndex != AbstractPrintDialog.PRINT_ALL_PAGES && pageIndex < 0) {
			throw new IllegalArgumentException("pageIndex (" + pageIndex
					+ ") must be non-negative, or "
					+ AbstractPrintDialog.PRINT_ALL_PAGES);
		}
		printLayout.setProperty(AbstractPrintDialog.PAGE_INDEX, new Integer(
				pageIndex));
	}

	/**
	 * For all pages, the array is padded with blank tiles to a whole number of sheets. For
	 * example, 7 pages at 4 tiles per sheet gives ceil(1.75) = 2 sheets, so there are 8 slots:
	 * pages 0 to 6 and one EmptyTile sized to the editor's page. For a single page index, the same
	 * PagePaintable instance fills every tile on one sheet.
	 */
	protected Paintable[] createPaintables(int tilesPerPage) {
		int pageIndex = getPrintPageIndex();
		boolean printBorder = isPrintBorder();
		boolean hideName = isHidingStudentName();
		if (pageIndex == AbstractPrintDialog.PRINT_ALL_PAGES) {

			// Adding .5 before the int cast keeps truncation from dropping below the ceiling.
			int pageCount = (int) (Math.ceil(((float) docEditor.getPageCount())
					/ tilesPerPage) + .5);
			Paintable[] array = new Paintable[pageCount * tilesPerPage];
			for (int i = 0; i < docEditor.getPageCount(); i++) {
				array[i] = new PagePaintable(docEditor, i, printBorder,
						hideName);
			}
			for (int i = docEditor.getPageCount(); i < (pageCount * tilesPerPage); i++) {
				array[i] = new EmptyTile(docEditor.getPageWidth(), docEditor
						.getPageHeight());
			}
			return array;

		} else {

			Paintable paintable = new PagePaintable(docEditor, pageIndex,
					printBorder, hideName);
			Paintable[] array = new Paintable[tilesPerPage];
			for (int i = 0; i < array.length; i++)
				array[i] = paintable;
			return array;

		}
	}

	/**
	 * BOOKLET reorders in place in groups of four, taking positions 0, 3, 1, 2. For example,
	 * [p1,p2,p3,p4] becomes [p1,p4,p2,p3]. The length must be a multiple of four or the index runs
	 * past the end. GREETINGCARD instead returns a new array twice as long, pairing each tile with
	 * a blank: even-indexed tiles are followed by one and odd-indexed tiles are preceded by one,
	 * so [p1,p2] becomes [p1,E,E,p2]. Other formats are returned unchanged.
	 */
	protected com.obberex.awt.Paintable[] reorderForLayout(
			com.obberex.awt.Paintable[] tiles) {
		if (Print.Format.BOOKLET.equals(getPrintFormat())) {
			for (int i = 0; i < tiles.length; i += 4) {
				Paintable a = tiles[i + 0];
				Paintable b = tiles[i + 3];
				Paintable c = tiles[i + 1];
				Paintable d = tiles[i + 2];
				tiles[i + 0] = a;
				tiles[i + 1] = b;
				tiles[i + 2] = c;
				tiles[i + 3] = d;
			}
		} else if (Print.Format.GREETINGCARD.equals(getPrintFormat())) {
			Vector<com.obberex.awt.Paintable> newTiles = new Vector<com.obberex.awt.Paintable>();
			for (int t = 0; t < tiles.length; t++) {
				if ((t % 2) == 1) {
					newTiles.add(new EmptyTile(tiles[t].getWidth(), tiles[t]
							.getHeight()));
				}
				newTiles.add(tiles[t]);
				if ((t % 2) == 0) {
					newTiles.add(new EmptyTile(tiles[t].getWidth(), tiles[t]
							.getHeight()));
				}
			}
			return newTiles
					.toArray(new com.obberex.awt.Paintable[newTiles.size()]);
		}
		return tiles;
	}

	@SuppressWarnings("deprecation")
	protected void doPrint(boolean showOSDialog) {
		// The tile count per sheet comes from the layout, so updateLayout must already have set
		// the grid for the current format.
		int tilesPerPage = (printLayout.getColumns() * printLayout.getRows());
		Paintable[] tiles = createPaintables(tilesPerPage);
		tiles = reorderForLayout(tiles);
		// Sheet count is recomputed from the reordered array, because greeting cards double it.
		// For example, 4 tiles become 8 and need 2 sheets, not 1.
		int pageCount = (int) (Math.ceil(((float) tiles.length) / tilesPerPage) + .5);

		// Preference defaults to false, so the Print engine path runs unless the backup model is
		// switched on.
		if (!PreferenceManager.roaming.getBoolean("print.backupModel", false)) {
			// use our own printing engine
			com.obberex.awt.Paintable[] bricPaintables = printLayout
					.createPaintables(tiles, 0, pageCount);
			com.t4l.awt.Paintable[] t4lPaintables = new com.t4l.awt.Paintable[bricPaintables.length];
			for (int i = 0; i < t4lPaintables.length; i++) {
				t4lPaintables[i] = new PaintableConverter(bricPaintables[i]);
			}

			// The orientation and zero margins are written after Print.resetPrefs, so these are
			// the values in place when printPaintable runs.
			Print.resetPrefs();
			PreferenceManager.roaming.setInt("print.pageformat.orientation",
					printLayout.getOrientation());
			PreferenceManager.roaming.setFloat("print.pageformat.margin.left",
					0f);
			PreferenceManager.roaming.setFloat("print.pageformat.margin.top",
					0f);
			PreferenceManager.roaming.setFloat("print.pageformat.margin.right",
					0f);
			PreferenceManager.roaming.setFloat(
					"print.pageformat.margin.bottom", 0f);

			// Failures are only printed; the caller gets no indication that printing failed.
			try {
				Print
						.printPaintable(appFrame, t4lPaintables, true,
								showOSDialog);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			PrinterJob job = PrinterJob.getPrinterJob();
			PageFormat pageFormat = printLayout.createPageFormat();
			job.setPrintable(printLayout.createPrintable(tiles, 0, pageCount),
					pageFormat);
			// Cancelling the system dialog returns without printing.
			if (showOSDialog) {
				if (job.printDialog() == false)
					return;
			}
			try {
				job.print();
			} catch (PrinterException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * When printing all pages, tiles are labelled 1 to size. Otherwise every tile shows the chosen
	 * page number plus one, so index 2 shows "3". The tiles then pass through reorderForLayout, so
	 * they land where real pages would.
	 */
	protected com.obberex.awt.Paintable[] createDemoTiles(int size) {
		com.obberex.awt.Paintable[] demoTiles = new com.obberex.awt.Paintable[size];
		for (int i = 0; i < demoTiles.length; i++) {
			String text;
			if (getPrintPageIndex() == AbstractPrintDialog.PRINT_ALL_PAGES) {
				text = Integer.toString(i + 1);
			} else {
				text = Integer.toString(getPrintPageIndex() + 1);
			}
			demoTiles[i] = new DemoPaintable(docEditor.getPageWidth(),
					docEditor.getPageHeight(), text);
		}
		demoTiles = reorderForLayout(demoTiles);
		return demoTiles;
	}

	/**
	 * Reads page size and components from the editor each time it is asked, so it reflects the
	 * document at print time rather than a snapshot.
	 */
	public static class PagePaintable implements
			com.obberex.awt.Paintable, Cacheable {
		VisualDocumentEditor docEditor;

		int pageIndex;

		boolean paintBorder, hideStudentName;

		public PagePaintable(VisualDocumentEditor docEditor, int pageIndex,
				boolean paintBorder, boolean hideStudentName) {
			this.docEditor = docEditor;
			this.pageIndex = pageIndex;
			this.paintBorder = paintBorder;
			this.hideStudentName = hideStudentName;
		}

		public String toString() {
			return "\"" + docEditor.getPageName(pageIndex) + "\"";
		}

		public int getHeight() {
			return docEditor.getPageHeight(pageIndex);
		}

		public int getWidth() {
			return docEditor.getPageWidth(pageIndex);
		}

		/**
		 * Clips to the page bounds, then paints each root component. Canvases go through
		 * HiddenNamePaintable when the name is hidden. A component that was cached before painting
		 * is cached again afterwards.
		 */
		public void paint(Graphics2D g) {
			int width = getWidth();
			int height = getHeight();
			Shape oldClip = g.getClip();
			g.clipRect(0, 0, width, height);

			VisualComponent[] page = docEditor.getPage(pageIndex);
			page = DocumentNodeUtils.filterRootObjects(page);
			for (int i = 0; i < page.length; i++) {
				boolean wasCached = page[i].isCached();
				if (page[i] instanceof VisualCanvas && hideStudentName) {
					VisualCanvas canvas = (VisualCanvas) page[i];
					HiddenNamePaintable.paintCanvas(g, canvas);
				} else {
					page[i].paint(g, false);
				}
				if (wasCached)
					page[i].cache();
			}

			// The clip is cleared so the border can fall on or outside the page edge. Mac draws a
			// full-size rectangle offset by one pixel up and left, while other systems draw it
			// inset. The previous clip is restored afterwards.
			if (paintBorder) {
				g.setClip(null);
				g.setStroke(new BasicStroke(1));
				g.setColor(Color.black);
				if (OSTricks.usingMac)
					g.drawRect(-1, -1, width, height);
				else
					g.drawRect(0, 1, width - 1, height - 2);
				g.setClip(oldClip);
			}
		}

		/**
		 * cache, uncache and isCached all act on the same filtered root components that paint
		 * draws.
		 */
		public void cache() {
			VisualComponent[] page = docEditor.getPage(pageIndex);
			page = DocumentNodeUtils.filterRootObjects(page);
			for (int i = 0; i < page.length; i++) {
				page[i].cache();
			}
		}

		public void uncache() {
			VisualComponent[] page = docEditor.getPage(pageIndex);
			page = DocumentNodeUtils.filterRootObjects(page);
			for (int i = 0; i < page.length; i++) {
				page[i].uncache();
			}
		}

		public boolean isCached() {
			VisualComponent[] page = docEditor.getPage(pageIndex);
			page = DocumentNodeUtils.filterRootObjects(page);
			for (int i = 0; i < page.length; i++) {
				if (!page[i].isCached())
					return false;
			}
			// A page with no root components counts as cached.
			return true;
		}
	}

	/**
	 * Paints nothing but keeps its size, so blank slots take the same space in the grid as real
	 * pages.
	 */
	public static class EmptyTile implements com.obberex.awt.Paintable {
		final int width, height;

		public EmptyTile(int w, int h) {
			this.width = w;
			this.height = h;
		}

		public String toString() {
			return "(Empty)";
		}

		public int getHeight() {
			return height;
		}

		public int getWidth() {
			return width;
		}

		public void paint(Graphics2D g) {
		}
	}

	/**
	 * Lets sheets built by PrintLayout be passed to Print.printPaintable; getPaintable returns the
	 * wrapped object.
	 */
	public static class PaintableConverter implements
			com.t4l.awt.Paintable {
		com.obberex.awt.Paintable paintable;

		public PaintableConverter(com.obberex.awt.Paintable paintable) {
			this.paintable = paintable;
		}

		public int getHeight() {
			return paintable.getHeight();
		}

		public int getWidth() {
			return paintable.getWidth();
		}

		public void paint(Graphics g, boolean topleft) {
			// This adapts a com.obberex.awt.Paintable for the Print engine; the topleft flag is
			// ignored.
			paintable.paint((Graphics2D) g);

		}

		public com.obberex.awt.Paintable getPaintable() {
			return paintable;
		}

	}

}
