/*
 * Prints an array of Paintable objects through the Java print API, placing one or several per
 * sheet in a rows-by-columns grid. printPaintable checks that a print service exists, then, on a
 * new thread unless blocking, shows or skips the print dialog. It builds a Print instance from
 * roaming preferences with getPrintInstance and hands it to the PrinterJob wrapped in a
 * MacProxyPrintable. The job then calls print once or more per page index. print does its painting
 * on the event dispatch thread, caches the previous page's objects, optionally rasterizes into an
 * image, and hands off to print_scaling or print_no_scaling. setPrintMode reorders the paintable
 * array for folded layouts, and progress and cancellation pass through a shared TaskDescription.
 */
package com.t4l.print;

import com.obberex.graphics.OptimizedGraphics2D;
import com.obberex.math.MathG;
import com.obberex.print.LayoutPaintable;
import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.TechnicalException;
import com.t4l.UserFriendlyException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.Cacheable;
import com.t4l.awt.HasBounds;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Paintable;
import com.t4l.debug.Debugger;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.error.NonReportedException;
import com.t4l.image.BufferedImagePaintable;
import com.t4l.image.ImageUtilities;
import com.t4l.mac.MacProxyPrintable;
import com.t4l.mac.Sun2DMacPrintGraphics2D;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.AbstractPrintDialog;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterAbortException;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.print.PrintService;
import javax.swing.SwingUtilities;

/**
 * Each instance holds the layout state that print reads: grid size, scale, mode, orientation and
 * rasterizing. getPrintInstance builds a fresh instance for each job.
 */
public class Print implements Printable {
	/**
	 * This class represents the "Print" action.
	 * 
	 * Here is the the sequence for printing: <br>
	 * <OL>
	 * <LI>Call this class's printPaintable() static method. Pass an already
	 * rendered array of Paintable's.</LI>
	 * <LI>printPaintable() sets up a PrinterJob and hands it an instance of
	 * this class as the printing code.</LI>
	 * <LI>The PrinterJob then makes a paint request to this class's print()
	 * method.</LI>
	 * <LI>This class's print() method checks to see what page number it is
	 * required to render, searches for the matching paintable(s), and paints
	 * it.</LI>
	 * </OL>
	 */

	public static final String PRINT_FULL_KEY = "print.full";
	/**
	 * Given in points, so 36 is half an inch at 72 points per inch. resetMargins uses it as the
	 * default for all four margins.
	 */
	public static final float PRINT_FULL_MARGIN = 36.0f;
	public static final float FIT_TO_PAGE = 1.0f;
	public static final float HALF_PAGE = 0.5f;
	/**
	 * These keys all share the print.pageformat prefix, so resetPrefs removes any values stored
	 * under them unless the key ends in .dialog.
	 */
	public static final String SCALE = "print.pageformat.scale";
	public static final String SCALING = "print.pageformat.scaling";
	public static final String SCALETOFITPAGE = "print.pageformat.scaletofitpage";
	public static final String SCALETOHALFPAGE = "print.pageformat.scaletohalfpage";
	public static final String ORIENTATION = "print.pageformat.orientation";
	public static final String MARGIN_TOP = "print.pageformat.margin.top";
	public static final String MARGIN_BOTTOM = "print.pageformat.margin.bottom";
	public static final String MARGIN_LEFT = "print.pageformat.margin.left";
	public static final String MARGIN_RIGHT = "print.pageformat.margin.right";
	public static final String PRINT_MODE = "print.pageformat.mode";
	public static final String COLUMNS = "print.pageformat.columns";
	public static final String ROWS = "print.pageformat.rows";
	public static final String COLLAPSESPACE = "print.pageformat.collapsespace";
	/**
	 * setPrintMode turns each mode into a grid size and, for TABLETENT, GREETINGCARD and BOOKLET,
	 * also into a reordering of the paintables. parseFormat matches these names without regard to
	 * case.
	 */
	public static enum Format {
		NORMAL, TABLETENT, GREETINGCARD, BOOKLET, COMICBOOK6, COMICBOOK4, TRADINGCARDS, THUMBNAILS
	}

	/**
	 * A zero-sized paintable that fills empty slots in reordered layouts. print_no_scaling skips
	 * it because its width and height are both zero, and print_scaling calls its empty paint
	 * method.
	 */
	static final Paintable PLACEHOLDER_PAINTABLE = new Paintable() {
		@Override
		public String toString() {
			return "Placeholder Paintable";
		}

		public int getHeight() {
			return 0;
		}

		public int getWidth() {
			return 0;
		}

		public void paint(Graphics g, boolean topleft) {
		}
	};
	/**
	 * After setPrintMode reorders, indices count layout slots rather than the caller's pages, so
	 * the array can be longer than the one passed in.
	 */
	Paintable[] paintable;
	boolean scaling = true;
	boolean rasterizing = false;
	/**
	 * Read only by print_scaling. A value of zero or less adds no scale transform.
	 */
	float scale = 1.0f;
	int orientation = PageFormat.LANDSCAPE;
	/**
	 * rows times columns gives the number of slots on each page, and the page index times that
	 * product gives the first slot of the page.
	 */
	int columns = 1;
	int rows = 1;
	/**
	 * Affects only print_no_scaling, where it shrinks every cell to the aspect ratio of the
	 * largest paintable.
	 */
	boolean collapseSpace = false;
	Format print_mode = Format.NORMAL;

	//////////////////////////////////////////////
	// CODE FOR PRINTING
	//////////////////////////////////////////////

	public static void printPaintable(final ApplicationFrame owner, final Paintable[] paintable,
			final boolean blocking) throws Exception {
		// Shows the print dialog by default.
		printPaintable(owner, paintable, blocking, true);
	}

	/**
	 * getPrintInstance reads paintable[0] when no positive scale is stored, so the array needs at
	 * least one element in that case.
	 */
	public static void printPaintable(final ApplicationFrame owner, final Paintable[] paintable,
			final boolean blocking, final boolean showPrintDialog) throws Exception {

		PrinterJob pj = null;
		PrintService ps = null;
		// Probes for a job and a service before any thread starts, so a missing printer surfaces
		// to the caller as a NonReportedException. Any Throwable from the probe is swallowed and
		// treated as no printer.
		try {
			pj = PrinterJob.getPrinterJob();
			ps = pj.getPrintService();
		} catch (Throwable t) {

		}
		if (pj == null || ps == null) {
			throw new NonReportedException(Strings.getDefaultStrings().get("Print.WindowsNoPrinterError"));
		}
		// Runs on the caller's thread or on a new one. In the non-blocking case, exceptions thrown
		// here end that thread and never reach the caller of printPaintable.
		Runnable runnable = new Runnable() {
			public void run() {
				PrinterJob printerJob = PrinterJob.getPrinterJob();
				// For example: the application name, a space, the localized job word, then " - "
				// and the editor name when an owner with an editor is given.
				String jobName = Application.getApplicationName() + " "
						+ Strings.getDefaultStrings().get("Print.JobName");
				if (owner != null && owner.getDocumentEditor() != null) {
					jobName += " - " + owner.getDocumentEditor().getName();
				}
				printerJob.setJobName(jobName);
				boolean printConfirmed = false;
				if (showPrintDialog) {
					try {
						// On Linux, if printDialog throws, a successful print-service lookup
						// counts as a confirmation and printing goes ahead without the dialog. If
						// the lookup also fails, the first Throwable is rethrown.
						if (OSTricks.usingLinux) {
							Throwable org_t = null;
							boolean printSuccess = false;
							try {
								printConfirmed = printerJob.printDialog();
								printSuccess = true;
							} catch (Throwable t) {
								ErrorManager.println(t);
								org_t = t;
							}
							if (org_t != null && !printSuccess) {
								try {
									printerJob.getPrintService();
									printConfirmed = true;
								} catch (Throwable t) {
									// Rethrows the dialog's Throwable, not the lookup's, so the
									// outer catch classifies the first failure.
									throw org_t;
								}
							}
						} else {
							printConfirmed = printerJob.printDialog();
						}
					} catch (Throwable t) {
						// On platforms other than Mac, a message that mentions
						// getDefaultPrinterName becomes the localized no-printer message. Every
						// other Throwable is wrapped as it stands.
						if (t.getMessage() != null && t.getMessage().indexOf("getDefaultPrinterName") != -1
								&& !OSTricks.usingMac) {
							ErrorManager.println(t);
							throw new NonReportedException(Strings.getDefaultStrings()
									.get("Print.WindowsNoPrinterError"));
						} else {
							throw new NonReportedException(t);
						}
					}
				} else {
					// Without a dialog, printing is confirmed only if the print-service lookup
					// does not throw.
					try {
						printerJob.getPrintService();
						printConfirmed = true;
					} catch (Throwable t) {
						if (t.getMessage() != null && t.getMessage().indexOf("getDefaultPrinterName") != -1
								&& !OSTricks.usingMac) {
							throw new NonReportedException(Strings.getDefaultStrings()
									.get("Print.WindowsNoPrinterError"));
						} else {
							throw new NonReportedException(t);
						}
					}
				}
				if (printConfirmed) {
					TaskDescription taskDescription = null;
					// A progress task is created only off the event dispatch thread and only with
					// an owner. A blocking call made from the UI thread therefore has no progress
					// display.
					if (!SwingUtilities.isEventDispatchThread() && owner != null) {
						taskDescription = owner.createTaskDescription(0, 100,
								Strings.getDefaultStrings().get("Print.DialogTitle"),
								Strings.getDefaultStrings().get("Print.DialogTitle"));
					}
					if (taskDescription != null) {
						try {
							// An interrupt during this pause is not passed on; the thread only
							// yields.
							Thread.sleep(250);
						} catch (InterruptedException e) {
							Thread.yield();
						}
						// Uses the caller's array length. setTaskDescription later replaces this
						// with the reordered length.
						taskDescription.setMaximum(paintable.length);
					}
					PageFormat pageFormat = printerJob.defaultPage();
					// The margins come from preferences first, then the stored orientation.
					// setOrientation throws IllegalArgumentException for unknown values, so those
					// are logged and the default page's orientation is kept.
					resetMargins(pageFormat);
					int orientation = PreferenceManager.roaming.getInt(ORIENTATION, PageFormat.LANDSCAPE);
					try {
						pageFormat.setOrientation(orientation);
					} catch (IllegalArgumentException e) {
						System.err.println("Unknown Page Orientation " + orientation + " passed to Print.");
					}
					Print printInstance = null;
					// && binds tighter than ||, so rasterizing is on when the array is non-empty
					// on Mac, or when the print.rasterize preference is set, or when the debug
					// mask is set.
					boolean needToRasterize = paintable.length > 0 && OSTricks.usingMac
							|| PreferenceManager.roaming.getBoolean("print.rasterize", false)
							|| Debugger.getMask(Debugger.Mask.RASTERIZE_PRINTING);
					printInstance = getPrintInstance(paintable, pageFormat, needToRasterize);
					if (printInstance == null) {
						return;
					}
					if (taskDescription != null) {
						if (paintable.length == 1) {
							taskDescription.setNote(Strings.getDefaultStrings().get("Print.DialogMessagePrintingPage"));
						} else {
							taskDescription
									.setNote(Strings.getDefaultStrings().get("Print.DialogMessagePrintingPages"));
						}
					}
					// The task is attached after setPrintable but before printerJob.print(), so
					// the first call to print already sees it.
					printerJob.setPrintable(new MacProxyPrintable(printInstance), pageFormat);
					printInstance.setTaskDescription(taskDescription);

					try {
						try {
							Thread.sleep(250);
						} catch (InterruptedException e) {
							Thread.yield();
						}
						// Printing is skipped if the user cancelled during the pause.
						if (taskDescription == null || !taskDescription.isCancelled()) {
							printerJob.print();
						}
					} catch (PrinterException e) {
						// print throws PrinterAbortException on cancellation outside Mac, so it
						// ends the job here without an error. A printer that refuses the job gets
						// a user-friendly message, and anything else is wrapped.
						if (e instanceof PrinterAbortException) {
							// let this pass
						} else if (e.getMessage().contains("Printer is not accepting job.")) {
							throw new UserFriendlyException(Strings.Get("PrintException.PrinterNotAcceptingJob"));
						} else {
							throw new NonReportedException(e);
						}
					} finally {
						// Runs whether or not printing succeeded: it returns the images of
						// BufferedImagePaintable entries to ImageUtilities and closes the progress
						// task.
						System.out.println("Closing progress dialog");
						for (int i = 0; i < paintable.length; i++) {
							if (paintable[i] instanceof BufferedImagePaintable) {
								ImageUtilities.checkinImage(((BufferedImagePaintable) paintable[i]).getBufferedImage());
							}
						}
						if (taskDescription != null) {
							taskDescription.finish();
						}
					}
				} else {
					System.out.println("PrintDialog was cancelled");
				}
			}
		};
		if (!blocking) {
			Thread t = new Thread(runnable);
			t.start();
		} else {
			runnable.run();
		}
	}

	/**
	 * Shared by print, print_scaling and print_no_scaling for cancellation checks and progress.
	 * When it is null, both are disabled.
	 */
	TaskDescription taskDescription;

	/**
	 * The maximum is this instance's paintable count, which can exceed the caller's. For example,
	 * three pages in BOOKLET become eight slots: four for the first group and four, three of them
	 * placeholders, for the padded second group.
	 */
	protected void setTaskDescription(TaskDescription taskDescription) {
		this.taskDescription = taskDescription;
		if (taskDescription != null) {
			taskDescription.checkCancellation();
			taskDescription.setMaximum(paintable.length);
			taskDescription.setIndeterminate(false);
		}
	}

	/**
	 * A new instance starts at NORMAL and LANDSCAPE, so the setPrintMode call inside setPaintable
	 * returns at once and the array is kept as given.
	 */
	public Print(Paintable[] paintable) {
		setPaintable(paintable);
	}

	public int getOrientation() {
		return orientation;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public float getScale() {
		return scale;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public int getColumns() {
		return columns;
	}

	public void setColumns(int columns) {
		this.columns = columns;
	}

	public int getRows() {
		return rows;
	}

	public void setRows(int rows) {
		this.rows = rows;
	}

	public boolean isCollapseSpace() {
		return collapseSpace;
	}

	public void setCollapseSpace(boolean collapseSpace) {
		this.collapseSpace = collapseSpace;
	}

	public boolean isScaling() {
		return scaling;
	}

	public void setScaling(boolean scaling) {
		this.scaling = scaling;
	}

	public boolean isRasterizing() {
		return rasterizing;
	}

	public void setRasterizing(boolean rasterizing) {
		this.rasterizing = rasterizing;
	}

	public Format getPrintMode() {
		return print_mode;
	}

	/**
	 * Returns early when neither the mode nor the orientation changes. Any reordering works on the
	 * current array, so switching between reordering modes compounds the reorders.
	 */
	public void setPrintMode(Format print_mode, int orientation) {
		if (this.print_mode == print_mode && this.orientation == orientation) {
			return;
		}
		setOrientation(orientation);
		this.print_mode = print_mode;

		if (print_mode == Format.NORMAL) {
			setRows(1);
			setColumns(1);
		} else if (print_mode == Format.TABLETENT) {
			setRows(2);
			setColumns(1);

			// Tent pairs are swapped so that the second page lands in the top cell, which is
			// turned 180 degrees. For example, [A,B,C] becomes [B,A,placeholder,C].
			Vector<Paintable> np = new Vector<Paintable>();
			int size = paintable.length;
			for (int i = 0; i < size; i += 2) {
				if (i + 1 < size) {
					np.add(paintable[i + 1]);
				} else {
					np.add(PLACEHOLDER_PAINTABLE);
				}
				np.add(paintable[i]);
			}
			paintable = np.toArray(new Paintable[np.size()]);
		} else if (print_mode == Format.GREETINGCARD) {
			setRows(2);
			setColumns(2);

			// Each pair fills a 2x2 sheet as first, placeholder, placeholder, second. For example,
			// [A,B] becomes [A,P,P,B], so A sits top-left and is rotated, and B sits bottom-right.
			Vector<Paintable> np = new Vector<Paintable>();
			int size = paintable.length;
			for (int i = 0; i < size; i += 2) {
				np.add(paintable[i]);
				np.add(PLACEHOLDER_PAINTABLE);
				np.add(PLACEHOLDER_PAINTABLE);
				if (i + 1 < size) {
					np.add(paintable[i + 1]);
				} else {
					np.add(PLACEHOLDER_PAINTABLE);
				}
			}
			paintable = np.toArray(new Paintable[np.size()]);
		} else if (print_mode == Format.BOOKLET) {
			// Each group of four pages is reordered for a 2x2 sheet.
			setRows(2);
			setColumns(2);

			// For example, [A,B,C,D] becomes [A,D,B,C], putting A and D in the rotated top row.
			// Five pages give [A,D,B,C,E,P,P,P].
			Vector<Paintable> np = new Vector<Paintable>();
			int size = paintable.length;
			for (int i = 0; i < size; i += 4) {
				np.add(paintable[i]);
				if (i + 3 < size) {
					np.add(paintable[i + 3]);
				} else {
					np.add(PLACEHOLDER_PAINTABLE);
				}
				if (i + 1 < size) {
					np.add(paintable[i + 1]);
				} else {
					np.add(PLACEHOLDER_PAINTABLE);
				}
				if (i + 2 < size) {
					np.add(paintable[i + 2]);
				} else {
					np.add(PLACEHOLDER_PAINTABLE);
				}
			}
			paintable = np.toArray(new Paintable[np.size()]);
		} else if (print_mode == Format.COMICBOOK4) {

			setRows(2);
			setColumns(2);
		} else if (print_mode == Format.COMICBOOK6) {
			// Portrait stacks three rows of two and landscape lays out two rows of three.
			// THUMBNAILS below follows the same pattern with 4x3 and 3x4.
			if (orientation == PageFormat.PORTRAIT) {
				setRows(3);
				setColumns(2);
			} else {
				setRows(2);
				setColumns(3);
			}
		} else if (print_mode == Format.TRADINGCARDS) {
			setRows(3);
			setColumns(3);
		} else if (print_mode == Format.THUMBNAILS) {
			if (orientation == PageFormat.PORTRAIT) {
				setRows(4);
				setColumns(3);
			} else {
				setRows(3);
				setColumns(4);
			}
		}
	}

	/**
	 * Stores the array and resets the grid to 1x1 for NORMAL. The new array is never reordered,
	 * and nothing changes when the mode is already NORMAL in landscape.
	 */
	public void setPaintable(Paintable[] paintable) {
		this.paintable = paintable;
		setPrintMode(Format.NORMAL, PageFormat.LANDSCAPE);
	}

	public Paintable[] getPaintable() {
		return this.paintable;
	}

	/**
	 * On Mac the given graphics is wrapped in one of two Graphics2D types, chosen by renderer.
	 * Everywhere else it is a copy made with create().
	 */
	private static Graphics2D createPrintGraphics2D(Graphics g) {
		if (OSTricks.usingMac) {
			if (OSTricks.usingQuartzRenderer) {
				return new OptimizedGraphics2D((Graphics2D) g);
			} else {
				return new Sun2DMacPrintGraphics2D((Graphics2D) g);
			}
		} else {
			return (Graphics2D) g.create();
		}
	}

	/**
	 * When false, print resets every page's PageFormat margins from preferences before painting.
	 */
	boolean isTrustingMargins = false;

	protected void setTrustingMargins(boolean b) {
		this.isTrustingMargins = b;
	}

	protected boolean isTrustingMargins() {
		return isTrustingMargins;
	}

	/**
	 * Holds the Cacheables that were cached when uncache reached them, so cache restores only
	 * those and leaves objects that were already uncached alone.
	 */
	HashSet<Cacheable> uncachedObjects = new HashSet<Cacheable>();

	/**
	 * Runs through an object, including arrays, Cacheables, PaintableConverters
	 * or LayoutPaintables, and returns the Cacheables that were uncached here
	 * to a cached state.
	 */
	protected void cache(Object object) {
		// Recurses through converters, layout paintables and arrays down to Cacheables. EmptyTile
		// is skipped, and other types are reported only while debugging.
		if (object instanceof Cacheable) {
			Cacheable c = (Cacheable) object;
			if (uncachedObjects.contains(c)) {
				c.cache();
			}
		} else if (object instanceof AbstractPrintDialog.PaintableConverter) {
			AbstractPrintDialog.PaintableConverter pc = (AbstractPrintDialog.PaintableConverter) object;
			cache(pc.getPaintable());
		} else if (object instanceof LayoutPaintable) {
			LayoutPaintable lp = (LayoutPaintable) object;
			Object[] p = lp.getPaintables();
			cache(p);
		} else if (object instanceof Object[]) {
			Object[] array = (Object[]) object;
			for (Object t : array) {
				cache(t);
			}
		} else if (object instanceof AbstractPrintDialog.EmptyTile) {
			// nothing to cache
		} else if (Debugger.isDebugging()) {
			// an unknown object came in
			Exception e = new TechnicalException("Unsupported object could not be cached: "
					+ object.getClass().getName());
			e.printStackTrace();
		}
	}

	/**
	 * Runs through an object, including arrays, Cacheables, PaintableConverters
	 * or LayoutPaintables, and returns them to an uncached state.
	 */
	protected void uncache(Object object) {
		// Only objects that are cached at this moment are recorded and uncached.
		if (object instanceof Cacheable) {
			Cacheable c = (Cacheable) object;
			if (c.isCached()) {
				uncachedObjects.add(c);
				c.uncache();
			}
		} else if (object instanceof AbstractPrintDialog.PaintableConverter) {
			AbstractPrintDialog.PaintableConverter pc = (AbstractPrintDialog.PaintableConverter) object;
			uncache(pc.getPaintable());
		} else if (object instanceof LayoutPaintable) {
			LayoutPaintable lp = (LayoutPaintable) object;
			Object[] p = lp.getPaintables();
			uncache(p);
		} else if (object instanceof Object[]) {
			Object[] array = (Object[]) object;
			for (Object t : array) {
				uncache(t);
			}
		} else if (object instanceof AbstractPrintDialog.EmptyTile) {
			// nothing to uncache
		} else if (Debugger.isDebugging()) {
			// an unknown object came in
			Exception e = new TechnicalException("Unsupported object could not be uncached: "
					+ object.getClass().getName());
			e.printStackTrace();
		}
	}

	/**
	 * A PrinterJob may call print more than once for the same page, so the per-page setup
	 * (re-caching, uncaching, rasterizing) runs only when the index changes.
	 */
	private int lastPageIndex = -1;
	BufferedImage currentPage = null; // for print-by-rasterizing
	/**
	 * With the default of 2.0, a 612x792 paintable is rasterized into a 1224x1584 image.
	 */
	private final float rasterizeScaleFactor = PreferenceManager.roaming.getFloat("print.rasterize.scaleFactor", 2.0f);

	/**
	 * Returns PAGE_EXISTS or NO_SUCH_PAGE from the painting done on the event dispatch thread. It
	 * throws PrinterException when no result was produced, or PrinterAbortException when the job
	 * was cancelled outside Mac.
	 */
	public int print(Graphics g, final PageFormat pageFormat, final int pageIndex) throws PrinterException {
		if (paintable == null) {
			return NO_SUCH_PAGE;
		}

		// On Mac cancellation ends the job by reporting no more pages. Elsewhere it throws
		// PrinterAbortException, which printPaintable absorbs.
		if (taskDescription != null && taskDescription.isCancelled()) {
			if (OSTricks.usingMac) {
				return NO_SUCH_PAGE;
			} else {
				throw new PrinterAbortException();
			}
		}

		if (!isTrustingMargins) {
			resetMargins(pageFormat);
		}

		// A holder the runnable can write to. If it is still null afterwards, the painting threw
		// before any result was set.
		final Integer[] returnValue = new Integer[] { null };
		try {
			Runnable r = new Runnable() {
				public void run() {
					if (pageIndex != lastPageIndex) {
						// Re-caches the objects of the previous page before moving on.
						if (lastPageIndex >= 0 && lastPageIndex < paintable.length) {
							cache(paintable[lastPageIndex]);
						}

						if (currentPage != null) {
							ImageUtilities.checkinImage(currentPage);
							currentPage = null;
						}
						// With a 2x2 grid and six entries, page 1 starts at slot 4, which is below
						// 6, so it exists. Page 2 starts at slot 8 and reports NO_SUCH_PAGE.
						if (pageIndex * rows * columns < paintable.length) {

							uncache(paintable[pageIndex]);
							if (rasterizing) {
								// The image is white-filled and drawn through a transform scaled
								// by the factor, so the page layout renders once at higher
								// resolution and later calls for the same page reuse it.
								currentPage = ImageUtilities.checkoutImage(MathG.ceilInt(paintable[pageIndex]
										.getWidth() * rasterizeScaleFactor), MathG.ceilInt(paintable[pageIndex]
										.getHeight()
										* rasterizeScaleFactor));
								Graphics2D imageGraphics = currentPage.createGraphics();
								imageGraphics.setColor(Color.white);
								imageGraphics.fillRect(0, 0, currentPage.getWidth(), currentPage.getHeight());
								imageGraphics.transform(new AffineTransform(rasterizeScaleFactor, 0.0f, 0.0f,
										rasterizeScaleFactor, 0.0f, 0.0f));
								try {
									if (scaling) {
										returnValue[0] = print_scaling(imageGraphics, pageFormat, pageIndex);
									} else {
										returnValue[0] = print_no_scaling(imageGraphics, pageFormat, pageIndex);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								imageGraphics.dispose();
							}
						} else {
							returnValue[0] = NO_SUCH_PAGE;
						}
						lastPageIndex = pageIndex;
					}

					// Scaling by the inverse factor makes the high-resolution image fill the page
					// at its normal size.
					if (rasterizing && currentPage != null) {
						Graphics2D g2 = (Graphics2D) g.create();
						g2.transform(new AffineTransform(1.0 / rasterizeScaleFactor, 0.0, 0.0,
								1.0 / rasterizeScaleFactor, 0.0, 0.0));
						g2.drawImage(currentPage, 0, 0, null);
						g2.dispose();
						returnValue[0] = PAGE_EXISTS;
					} else {
						// The vector path repaints on every call, including repeated calls for the
						// same page.
						Graphics2D printGraphics = createPrintGraphics2D(g);
						try {
							if (scaling) {
								returnValue[0] = print_scaling(printGraphics, pageFormat, pageIndex);
							} else {
								returnValue[0] = print_no_scaling(printGraphics, pageFormat, pageIndex);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			};
			// The painting runs on the event dispatch thread, and returnValue is read after this
			// call returns.
			MiscAWT.runInEventDispatchThread(true, r);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any exception caught above leaves returnValue null, and it is then classified as a
		// cancellation or as a failed page.
		if (returnValue[0] == null) {
			if (taskDescription != null && taskDescription.isCancelled()) {
				if (OSTricks.usingMac) {
					return NO_SUCH_PAGE;
				}
				throw new PrinterAbortException();
			}
			throw new PrinterException("Page " + pageIndex + " could not be printed.");
		}
		return returnValue[0];
	}

	/**
	 * Fits each paintable, whatever its size, into its own cell, keeping its aspect ratio and
	 * centring it. The rotation and scale come from createCellTransform.
	 */
	private int print_no_scaling(Graphics graphics, PageFormat pageFormat, int pageIndex) {
		if (paintable == null) {
			return NO_SUCH_PAGE;
		}

		int printablesPerPage = rows * columns;
		// Comic-book modes use no padding, so their drawn borders touch.
		double cellpadding = 2.0;
		if (getPrintMode() == Format.COMICBOOK4 || getPrintMode() == Format.COMICBOOK6) {
			cellpadding = 0.0;
		}

		// For example, an imageable width of 720 with three columns gives cells 239 wide.
		double cellwidth = (pageFormat.getImageableWidth() / (columns * 1.0)) - 1.0;
		double cellheight = (pageFormat.getImageableHeight() / (rows * 1.0)) - 1.0;
		int currow = 0;
		int curcol = 0;

		if (isCollapseSpace()) {
			double maxwidth = 0.0;
			double maxheight = 0.0;
			for (int i = 0; i < paintable.length; i++) {
				if (paintable[i].getWidth() > maxwidth) {
					maxwidth = paintable[i].getWidth();
				}
				if (paintable[i].getHeight() > maxheight) {
					maxheight = paintable[i].getHeight();
				}
			}
			// With cells of 359x269 and a largest paintable of 400x400, the ratio is min(0.8975,
			// 0.6725), which gives cells of 269x269.
			double cellratio = Math.min(cellwidth / maxwidth, cellheight / maxheight);
			cellwidth = maxwidth * cellratio;
			cellheight = maxheight * cellratio;
		}

		double ix = pageFormat.getImageableX();
		double iy = pageFormat.getImageableY();

		Paper paper = pageFormat.getPaper();

		if (PageFormat.LANDSCAPE == orientation) {
			// In landscape, the distance from the paper's bottom edge to its imageable area
			// becomes the x offset. Paper 792 tall with an imageable y of 36 and a height of 720
			// gives 36.
			double mbottom = paper.getHeight() - paper.getImageableHeight() - paper.getImageableY();
			ix = mbottom;
		}

		if (pageIndex * printablesPerPage >= paintable.length) {
			return Printable.NO_SUCH_PAGE;
		}

		Graphics2D g = (Graphics2D) graphics.create();

		// These hints are read by the VisualComponent painting code: the optional highest
		// resolution, rendering controls at scale, and the printing flag.
		if (PreferenceManager.roaming.getBoolean("print.highestRes", false)) {
			g.setRenderingHint(VisualComponent.KEY_RESOLUTION, VisualComponent.VALUE_RESOLUTION_QUALITY);
		}
		g.setRenderingHint(VisualComponent.KEY_RENDER_SCALED_CONTROLS,
				VisualComponent.VALUE_RENDER_SCALED_CONTROLS_TRUE);
		g.setRenderingHint(VisualComponent.KEY_PRINTING, VisualComponent.VALUE_PRINTING_TRUE);

		// Holds components that were cached before this page. They are uncached while they paint
		// and cached again after the loop.
		List<VisualComponent> toRecache = new ArrayList<VisualComponent>();

		int initialPaintable = pageIndex * printablesPerPage;
		// Covers the slots of this page, stopping at the end of the array. For example, page 1 of
		// a 2x2 grid covers slots 4 to 7.
		for (int i = initialPaintable; i < initialPaintable + printablesPerPage && i < paintable.length; i++) {
			
			if(taskDescription!=null){
				taskDescription.checkCancellation();
				// Progress only moves forward, so repeated calls for a page do not move it back.
				if(i>=taskDescription.getProgress()){
					taskDescription.setProgress(i);
				}
			}
			
			double cx = ix + (curcol * cellwidth);
			double cy = iy + (currow * cellheight);

			Paintable p = paintable[i];

			if(p instanceof VisualComponent){
				VisualComponent comp = (VisualComponent)p;
				if(comp.isCached()){
					toRecache.add(comp);
				}
				comp.uncache();
			}
			
			boolean useUpperLeft;
			Rectangle2D bounds;
			// Objects with bounds paint in their own coordinates, with topleft false. The rest are
			// treated as starting at the origin with their own width and height, with topleft
			// true.
			if (p instanceof HasBounds) {
				bounds = ((HasBounds) p).getBounds();
				useUpperLeft = false;
			} else {
				useUpperLeft = true;
				bounds = new Rectangle(0, 0, p.getWidth(), p.getHeight());
			}

			// The cell is inset by the padding on the left and top, and its width and height
			// shrink by the padding once.
			Rectangle2D cellRect = new Rectangle2D.Double(cx + cellpadding, cy + cellpadding, cellwidth - cellpadding,
					cellheight - cellpadding);
			// Placeholders and other zero-sized paintables are skipped here, but their cell still
			// advances the grid.
			if (!(bounds.getWidth() > 0) && !(bounds.getHeight() > 0)) {
				System.err.println("Ignorning paintable " + p);
			} else {
				// The cell transform is combined with the current one, and the clip is set to the
				// object's bounds in its own coordinates. Both are restored so the next cell
				// starts clean.
				AffineTransform oldTransform = g.getTransform();
				AffineTransform cellTransform = createCellTransform(bounds, cellRect, currow, curcol);
				AffineTransform newTransform = new AffineTransform(oldTransform);
				newTransform.concatenate(cellTransform);
				g.setTransform(newTransform);
				Shape oldClip = g.getClip();
				g.clip(bounds);
				p.paint(g, useUpperLeft);
				g.setClip(oldClip);
				g.setTransform(oldTransform);
			}
			// Comic-book modes outline each cell with a 2-point black stroke.
			if (getPrintMode() == Format.COMICBOOK4 || getPrintMode() == Format.COMICBOOK6) {
				g.setColor(Color.black);
				g.setStroke(new BasicStroke(2.0f));
				g.draw(cellRect);
			}

			// Advances left to right, then top to bottom, and wraps the row back to 0 after the
			// last one.
			if (rows > 1 || columns > 1) {
				curcol++;
				if (curcol >= columns) {
					curcol = 0;
					currow++;
				}
				if (currow >= rows) {
					currow = 0;
				}
			}
		}
		
		Iterator<VisualComponent> iter = toRecache.iterator();
		while(iter.hasNext()){
			VisualComponent c = iter.next();
			c.cache();
		}
		
		g.dispose();
		return PAGE_EXISTS;
	}

	/**
	 * Concatenation means a point first gets the print-mode rotation about the object's centre,
	 * then the resize into the centred rectangle, then, in NORMAL only, the quarter turn about the
	 * cell centre.
	 */
	private AffineTransform createCellTransform(Rectangle2D objectBounds, Rectangle2D cellBounds, int currow, int curcol) {
		AffineTransform cellTransform = new AffineTransform();

		double centerX = cellBounds.getCenterX();
		double centerY = cellBounds.getCenterY();
		if (getPrintMode() == Format.NORMAL) {
			// If the object's orientation (landscape/portrait) differs from the cell's, rotate the object a
			// quarter turn around the cell center to match. The direction of the turn differs between Mac and
			// other platforms.

			boolean isObjectLandscape = objectBounds.getHeight() < objectBounds.getWidth();
			// For example, an 800x600 object in a 300x400 cell turns a quarter turn: positive on
			// Mac and negative elsewhere when the cell is portrait.
			boolean isCellLandscape = cellBounds.getHeight() < cellBounds.getWidth();
			if (isObjectLandscape != isCellLandscape) {
				int rotateDir = 1;
				if (OSTricks.usingMac) {
					rotateDir = isCellLandscape ? -1 : 1;
				} else {
					rotateDir = isCellLandscape ? 1 : -1;
				}
				AffineTransform reorient = AffineTransform.getRotateInstance(rotateDir * Math.PI / 2.0, cellBounds
						.getCenterX(), cellBounds.getCenterY());
				cellTransform.concatenate(reorient);
				// Swap the cell height/width so that the rest of the coordinates are correct (because the transform
				// oriented us)
				cellBounds = new Rectangle2D.Double(cellBounds.getY(), cellBounds.getX(), cellBounds.getHeight(),
						cellBounds.getWidth());
			}
		}
		// scale the paintable to fit the cell and center it there

		double scale = Math.min(cellBounds.getWidth() / objectBounds.getWidth(), cellBounds.getHeight()
				/ objectBounds.getHeight());

		// For example, an 800x600 object in a cell that reads 400x300 after the swap gets scale
		// 0.5, and so becomes 400x300 centred on the original cell centre. The centre was taken
		// before the swap, and only the width and height of the swapped rectangle are read.
		double pwidth = (scale * objectBounds.getWidth());
		double pheight = (scale * objectBounds.getHeight());

		Rectangle2D newRect = new Rectangle2D.Double(centerX - (pwidth * 0.5), centerY - (pheight * 0.5), pwidth,
				pheight);

		AffineTransform resize = AffineTransformUtils.createTransform(objectBounds, newRect);
		cellTransform.concatenate(resize);

		AffineTransform rotate = getCellPrintModeTransform(curcol, currow, objectBounds);
		cellTransform.concatenate(rotate);

		return cellTransform;
	}

	/**
	 * Paints each paintable at the fixed scale field from the top-left of its grid cell, instead
	 * of fitting it. Paintables larger than a cell are clipped only if they have bounds.
	 */
	private int print_scaling(Graphics graphics, PageFormat pageFormat, int pageIndex) {
		if (paintable == null) {
			return NO_SUCH_PAGE;
		}

		int printablesPerPage = rows * columns;
		double cellpadding = 5.0;

		// For example, an imageable width of 720 with three columns and padding 5 gives (720 - 20
		// - 5) / 3, about 231.67 per cell.
		double cellwidth = (pageFormat.getImageableWidth() - (((columns - 1) * cellpadding) * 2.0) - cellpadding) / columns;
		double cellheight = (pageFormat.getImageableHeight() - (((rows - 1) * cellpadding) * 2.0) - cellpadding) / rows;

		double printscale = this.scale;

		double celloffsetx = 0.0;
		double celloffsety = 0.0;

		int currow = 0;
		int curcol = 0;

		if (pageIndex * printablesPerPage >= paintable.length) {
			return Printable.NO_SUCH_PAGE;
		}

		Graphics2D g = (Graphics2D) graphics.create();

		if (PreferenceManager.roaming.getBoolean("print.highestRes", false)) {
			g.setRenderingHint(VisualComponent.KEY_RESOLUTION, VisualComponent.VALUE_RESOLUTION_QUALITY);
		}
		g.setRenderingHint(VisualComponent.KEY_RENDER_SCALED_CONTROLS,
				VisualComponent.VALUE_RENDER_SCALED_CONTROLS_TRUE);
		g.setRenderingHint(VisualComponent.KEY_PRINTING, VisualComponent.VALUE_PRINTING_TRUE);

		List<VisualComponent> toRecache = new ArrayList<VisualComponent>();

		int initialPaintable = pageIndex * printablesPerPage;
		for (int i = initialPaintable; i < initialPaintable + printablesPerPage && i < paintable.length; i++) {
			
			if(taskDescription!=null){
				taskDescription.checkCancellation();
				if(i>=taskDescription.getProgress()){
					taskDescription.setProgress(i);
				}
			}

			if (paintable[i] instanceof VisualComponent) {
				VisualComponent vc = (VisualComponent) paintable[i];
				if (vc.isCached()) {
					toRecache.add(vc);
				}
			}
			AffineTransform newt;
			AffineTransform oldt = g.getTransform();

			AffineTransform at;

			Paper paper = pageFormat.getPaper();
			// Landscape uses the paper's bottom margin as the x offset, as print_no_scaling does.
			if (PageFormat.LANDSCAPE == orientation) {
				float mbottom = (float) (paper.getHeight() - paper.getImageableHeight() - paper.getImageableY());
				at = AffineTransform.getTranslateInstance(mbottom, pageFormat.getImageableY());
			} else {
				at = AffineTransform.getTranslateInstance(pageFormat.getImageableX(), pageFormat.getImageableY());
			}

			double offx = 0.0;
			double offy = 0.0;
			// The wrap happens before the offset is computed and the column is incremented after,
			// so a 2x2 page places its slots at (col,row) positions (0,0), (1,0), (0,1) and (1,1).
			if (rows > 1 || columns > 1) {
				if (currow >= rows) {
					currow = 0;
				}
				if (curcol >= columns) {
					curcol = 0;
					currow++;
				}

				offx = (cellwidth * curcol) + celloffsetx;
				offy = (cellheight * currow) + celloffsety;
				at.concatenate(AffineTransform.getTranslateInstance(offx, offy));
				curcol++;
			}

			// A VisualCanvas is adjusted by 72 over its resolution. For example, a resolution of
			// 144 with scale 0.5 gives 0.25.
			double cellscale = printscale;
			if (cellscale > 0.0) {
				if (paintable[i] instanceof VisualCanvas) {
					double res = ((VisualCanvas) paintable[i]).getResolution();
					cellscale = cellscale * (72.0 / res);
				}
				at.concatenate(AffineTransform.getScaleInstance(cellscale, cellscale));
			}

			newt = new AffineTransform(oldt);
			newt.concatenate(at);

			Rectangle2D bounds = new Rectangle2D.Double(0, 0, paintable[i].getWidth(), paintable[i].getHeight());
			// curcol has already moved past this cell in multi-cell layouts, so one is taken off
			// to get the column of this cell.
			int cellcol = (rows > 1 || columns > 1) ? curcol - 1 : curcol;
			newt.concatenate(getCellPrintModeTransform(cellcol, currow, bounds));

			Shape oldClip = g.getClip();
			// Only objects with bounds are clipped, to their width and height at the transformed
			// origin.
			if (paintable[i] instanceof HasBounds) {
				HasBounds h = (HasBounds) paintable[i];
				Rectangle2D r = h.getBounds();
				g.setTransform(newt);
				g.clip(new Rectangle2D.Double(0, 0, r.getWidth(), r.getHeight()));
			} else {
				g.setTransform(newt);
			}

			paintable[i].paint(g, false);
			// restore transform
			g.setTransform(oldt);
			g.setClip(oldClip);

		}
		
		Iterator<VisualComponent> iter = toRecache.iterator();
		while(iter.hasNext()){
			VisualComponent c = iter.next();
			c.cache();
		}
		
		g.dispose();
		return PAGE_EXISTS;
	}

	/**
	 * Folding modes turn top-row cells 180 degrees about the object's centre so that they read the
	 * right way up once the sheet is folded. Every other cell gets the identity.
	 */
	private AffineTransform getCellPrintModeTransform(int col, int row, Rectangle2D bounds) {
		double cx = bounds.getCenterX();
		double cy = bounds.getCenterY();
		if (getPrintMode() == Format.TABLETENT) {
			if (col == 0 && row == 0) {
				return AffineTransform.getRotateInstance(Math.PI, cx, cy);
			}
		} else if (getPrintMode() == Format.GREETINGCARD || getPrintMode() == Format.BOOKLET) {
			if ((col == 0 || col == 1) && row == 0) {
				return AffineTransform.getRotateInstance(Math.PI, cx, cy);
			}
		}
		return new AffineTransform();
	}

	/**
	 * Preferences override the fixed half-inch defaults, and the paper's own defaults are
	 * discarded. On letter paper 612x792 this gives an imageable area of 540x720 at (36,36). Sizes
	 * are truncated to whole points.
	 */
	private static void resetMargins(PageFormat pageFormat) {
		Paper paper = pageFormat.getPaper();
		// here is the idea: we'll use the preferences to determine the page margins
		// first, we'll want defaults. the defaults are calculated here according to what the paper provides
		float defaultLeftMargin = (float) paper.getImageableX();
		float defaultTopMargin = (float) paper.getImageableY();
		float defaultRightMargin = (float) (paper.getWidth() - paper.getImageableWidth() - paper.getImageableX());
		float defaultBottomMargin = (float) (paper.getHeight() - paper.getImageableHeight() - paper.getImageableY());
		// printFull is always on, so the paper's defaults are discarded and
		// replaced with 0.5" on all sides.
		boolean printFull = true;
		if (printFull) {
			defaultLeftMargin = PRINT_FULL_MARGIN;
			defaultRightMargin = PRINT_FULL_MARGIN;
			defaultTopMargin = PRINT_FULL_MARGIN;
			defaultBottomMargin = PRINT_FULL_MARGIN;
		}
		float leftMargin = PreferenceManager.roaming.getFloat(MARGIN_LEFT, defaultLeftMargin);
		float topMargin = PreferenceManager.roaming.getFloat(MARGIN_TOP, defaultTopMargin);
		float rightMargin = PreferenceManager.roaming.getFloat(MARGIN_RIGHT, defaultRightMargin);
		float bottomMargin = PreferenceManager.roaming.getFloat(MARGIN_BOTTOM, defaultBottomMargin);

		int imageableWidth = (int) (paper.getWidth() - rightMargin - leftMargin);
		int imageableHeight = (int) (paper.getHeight() - bottomMargin - topMargin);

		paper.setImageableArea(leftMargin, topMargin, imageableWidth, imageableHeight);
		// PageFormat.getPaper returns a copy, so the changed paper has to be set back.
		pageFormat.setPaper(paper);
	}

	/**
	 * Turns the roaming preferences into a configured instance. The orientation is taken from the
	 * page format, and the print mode is set last so that it reorders the paintables.
	 */
	private static Print getPrintInstance(Paintable[] paintable, PageFormat pageFormat, boolean needToRasterize) {
		Print p = new Print(paintable);

		// print scaling
		boolean useScaling = PreferenceManager.roaming.getBoolean(SCALING, true)
				&& !PreferenceManager.roaming.getBoolean(SCALETOFITPAGE, false);
		p.setScaling(useScaling);
		p.setRasterizing(needToRasterize);

		if (useScaling) {
			float scale = PreferenceManager.roaming.getFloat(SCALE, -1.0f);
			// For example, an imageable area of 540x720 and a first paintable of 1080x720 give
			// min(0.5, 1.0), which is 0.5.
			if (scale <= 0.0f) {
				// no scale is stored, so calculate the scale that fits the
				// first paintable into the imageable area.
				double pwidth = pageFormat.getImageableWidth();
				double pheight = pageFormat.getImageableHeight();
				double ratiox = pwidth / paintable[0].getWidth();
				double ratioy = pheight / paintable[0].getHeight();
				scale = (float) Math.min(ratiox, ratioy);
			}
			p.setScale(scale);
		}

		p.setOrientation(pageFormat.getOrientation());

		String formatString = PreferenceManager.roaming.getString(PRINT_MODE, Format.NORMAL.toString());
		// An unrecognized stored mode throws here and ends the print run.
		Format format = parseFormat(formatString);

		p.setPrintMode(format, pageFormat.getOrientation());

		p.setCollapseSpace(PreferenceManager.roaming.getBoolean(COLLAPSESPACE, false));

		return p;
	}

	/**
	 * Matches the constant names without regard to case, so "booklet" yields BOOKLET. Anything
	 * else throws RuntimeException.
	 */
	public static Format parseFormat(String s) {
		Format[] formats = Format.class.getEnumConstants();
		for (int i = 0; i < formats.length; i++) {
			if (formats[i].toString().equalsIgnoreCase(s)) {
				return formats[i];
			}
		}
		throw new RuntimeException("unrecognized format \"" + s + "\"");
	}

	// Removes the stored page format preferences, except the dialog settings.
	public static void resetPrefs() {
		// Only keys ending in .dialog survive, and all other stored page-format keys are removed.
		Properties props = PreferenceManager.roaming.getFamily("print.pageformat");
		Enumeration e = props.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			if (!key.endsWith(".dialog")) {
				PreferenceManager.roaming.remove(key);
			}
		}
	}

	@SuppressWarnings("unused")
	private static void outPageFormatProperties(PageFormat pageFormat) {
		System.out.println("**********Page Properties**********");
		System.out.println("pageFormat.getWidth()=" + pageFormat.getWidth());
		System.out.println("pageFormat.getHeight()=" + pageFormat.getHeight());
		System.out.println("pageFormat.getImageableWidth()=" + pageFormat.getImageableWidth());
		System.out.println("pageFormat.getImageableHeight()=" + pageFormat.getImageableHeight());
		System.out.println("pageFormat.getImageableX()=" + pageFormat.getImageableX());
		System.out.println("pageFormat.getImageableY()=" + pageFormat.getImageableY());
		System.out.println("pageFormat.getOrientation()=" + pageFormat.getOrientation());
		System.out.print("pageFormat.getMatrix()=");
		double[] m = pageFormat.getMatrix();
		for (int i = 0; i < m.length; i++) {
			System.out.print(m[i] + " ");
		}
		System.out.println();
		Paper paper = pageFormat.getPaper();
		System.out.println("paper.getWidth()=" + paper.getWidth());
		System.out.println("paper.getHeight()=" + paper.getHeight());
		System.out.println("paper.getImageableWidth()=" + paper.getImageableWidth());
		System.out.println("paper.getImageableHeight()=" + paper.getImageableHeight());
		System.out.println("paper.getImageableX()=" + paper.getImageableX());
		System.out.println("paper.getImageableY()=" + paper.getImageableY());
	}
}
