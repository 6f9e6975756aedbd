/*
 * Shows a save dialog that exports the document's pages as JPG or PNG images, with an accessory
 * panel for file type, output size, page choice and cell layout. showDialog gets a location from
 * the user and hands it to save. save fills one layout per output file, numbers the files when
 * there is more than one, and asks about existing or unwritable files. It then writes the images
 * on a background thread. Each ImageFile sizes its layout from the size boxes, paints
 * PagePaintables into a checked-out image and writes it with ImageIO. The Swing controls hold the
 * export settings and are read again on that thread.
 */
package com.t4l.export;

import com.obberex.plaf.BevelButtonUI;
import com.obberex.plaf.ButtonCluster;
import com.obberex.swing.io.IOLocation;
import com.obberex.swing.io.IOLocationGroup;
import com.t4l.Tech4Learning;
import com.t4l.awt.BackgroundFillable;
import com.t4l.awt.Dimension2D;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.Paintable;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.image.ImageUtilities;
import com.t4l.io.novel.NovelSavePaneUI;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.ScaledIcon;
import com.t4l.swing.T4LSaveLocationPane;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToolBar;

public class ImageSaveLocationPane extends T4LSaveLocationPane {

	private static final long serialVersionUID = 1L;

	/**
	 * setFormat maps each constant to one layout toggle button.
	 */
	public static enum Format {
		NORMAL, TABLETENT, POSTCARD, BOOKLET, COMICBOOK6, TRADINGCARDS
	};

	private static final Strings strings = Strings.getDefaultStrings();

	/**
	 * The icons load from resources relative to Tech4Learning, and the toolbar buttons below show
	 * them scaled to 18.
	 */
	protected static final Icon fullPageIcon = new ImageIcon(Tech4Learning.class
			.getResource("print/resources/small/dialogPrintPage1.png"));

	protected static final Icon comicBookIcon = new ImageIcon(Tech4Learning.class
			.getResource("print/resources/small/dialogPrintComic6.png"));

	protected static final Icon tentIcon = new ImageIcon(Tech4Learning.class
			.getResource("print/resources/small/dialogPrintTent2.png"));

	protected static final Icon bookletIcon = new ImageIcon(Tech4Learning.class
			.getResource("print/resources/small/dialogPrintCard2.png"));

	protected static final Icon postcardIcon = new ImageIcon(Tech4Learning.class
			.getResource("print/resources/small/dialogPrintComic4.png"));

	protected static final Icon tradingCardIcon = new ImageIcon(Tech4Learning.class
			.getResource("print/resources/small/dialogPrintCards9.png"));

	LocalizedToggleButton fullPage = new LocalizedToggleButton(
			new ScaledIcon(fullPageIcon, 18));

	LocalizedToggleButton comic = new LocalizedToggleButton(
			new ScaledIcon(comicBookIcon, 18));

	LocalizedToggleButton tent = new LocalizedToggleButton(
			new ScaledIcon(tentIcon, 18));

	LocalizedToggleButton booklet = new LocalizedToggleButton(
			new ScaledIcon(bookletIcon, 18));

	LocalizedToggleButton postcard = new LocalizedToggleButton(
			new ScaledIcon(postcardIcon, 18));

	LocalizedToggleButton tradingCard = new LocalizedToggleButton(
			new ScaledIcon(tradingCardIcon, 18));

	JToolBar toolbar = new JToolBar();

	LocalizedLabel xLabel = new LocalizedLabel("x");

	LocalizedLabel layoutLabel = new LocalizedLabel("ImageExport.LayoutLabel");

	LocalizedLabel shareLabel = new LocalizedLabel("ImageExport.ShareLabel");

	LocalizedLabel sizeLabel = new LocalizedLabel("ImageExport.SizeLabel");

	LocalizedComboBox shareComboBox = new LocalizedComboBox();

	LocalizedCheckBox transparentCheckBox = new LocalizedCheckBox(
			"ImageExport.TransparentCheckbox");

	LocalizedCheckBox hideNamesCheckBox = new LocalizedCheckBox(
			"PixieProjectMenu.hideNameCheckBox");

	LocalizedLabel fileTypeLabel = new LocalizedLabel("ImageExport.TypeLabel");

	JPanel typeRow = new JPanel(new GridBagLayout());

	JRadioButton jpg = new JRadioButton("JPG");

	JRadioButton png = new JRadioButton("PNG");

	JComboBox heightComboBox = new JComboBox();

	JComboBox widthComboBox = new JComboBox();

	/**
	 * host and document must be assigned before the accessory is built, because ImageAccessory
	 * reads document for its page list.
	 */
	final ApplicationFrame host;

	final VisualDocumentEditor document;

	/**
	 * Taken from page 0 only; used as the cell size in getCellLayout, as the fallback in
	 * validateDimensions, and as the page size in refineCellLayout for layouts with more than one
	 * cell.
	 */
	final int defaultPageWidth, defaultPageHeight;

	public ImageSaveLocationPane(ApplicationFrame host,
			VisualDocumentEditor document) {
		super("");
		setUI(new NovelSavePaneUI(this));

		this.host = host;
		this.document = document;

		// Must run before the accessory is created at the next step, since validateDimensions
		// falls back to these values.
		this.defaultPageWidth = document.getPageWidth(0);
		this.defaultPageHeight = document.getPageHeight(0);

		this.setAccessory(new ImageAccessory());

		setSaveName(document.getName());

		putClientProperty("validateNewFile", Boolean.FALSE);

		// Whenever the pane's suffix changes, the JPG/PNG radio buttons are brought back in line
		// with it.
		addPropertyChangeListener("suffix", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				updateSuffix();
			}
		});
	}

	/**
	 * Only "png" (ignoring case) selects PNG; null, empty, "jpg", "jpeg" and any other suffix
	 * select JPG. doClick fires action events, so once the accessory's listener is installed,
	 * updateControls rewrites the suffix as "jpg" or "png". For example, "jpeg" becomes "jpg".
	 */
	private void updateSuffix() {
		String suffix = getSuffix();
		if (suffix == null || suffix.length() == 0
				|| suffix.equalsIgnoreCase("jpg")
				|| suffix.equalsIgnoreCase("jpeg")) {
			jpg.doClick();
		} else if (suffix.equalsIgnoreCase("png")) {
			png.doClick();
		} else {
			jpg.doClick();
		}
	}

	public void setTransparent(boolean b) {
		transparentCheckBox.setSelected(b);
	}

	public void setHideNames(boolean b) {
		hideNamesCheckBox.setSelected(b);
	}

	/**
	 * Item 0 of shareComboBox is the all-pages entry, so page n sits at item n + 1. For example,
	 * page 0 selects item 1.
	 */
	public void setSelectedPageIndex(int pageIndex) {
		shareComboBox.setSelectedIndex(pageIndex + 1);
	}

	/**
	 * Each toggle is set from whether f equals its constant. setSelected fires no action events,
	 * so updateControls is not run here.
	 */
	public void setFormat(Format f) {
		fullPage.setSelected(Format.NORMAL.equals(f));
		booklet.setSelected(Format.BOOKLET.equals(f));
		comic.setSelected(Format.COMICBOOK6.equals(f));
		tent.setSelected(Format.TABLETENT.equals(f));
		postcard.setSelected(Format.POSTCARD.equals(f));
		tradingCard.setSelected(Format.TRADINGCARDS.equals(f));
	}

	/**
	 * A null location from the superclass dialog ends the call without saving. save can call back
	 * into this method to show the dialog again.
	 */
	public void showDialog(String preferenceKey) {
		String title = Strings.getDefaultStrings().get(
				"ImageExport.DialogTitle");
		final IOLocation originalLoc = super.showDialog(preferenceKey, host, title);
		if (originalLoc == null)
			return;

		save(originalLoc, preferenceKey);
	}

	/**
	 * Returns a layout with the default page's dimensions: 2 columns by 1 row
	 * for the tent layout, 2x2 for the booklet and postcard layouts, 3 x 2
	 * for the comic book 6 layout, 3 by 3 for the trading card layout, and
	 * 1x1 otherwise.
	 */
	public CellLayout getCellLayout() {
		// Cells here always take the first page's size. refineCellLayout later replaces the sizes
		// for each output file.
		int cellWidth = defaultPageWidth;
		int cellHeight = defaultPageHeight;

		CellLayout layout;

		if (tent.isSelected()) {
			layout = new CellLayout(cellWidth, cellHeight, 2, 1);
			layout.setFlipped(0, true);
		} else if (booklet.isSelected()) {
			layout = new CellLayout(cellWidth, cellHeight, 2, 2, new int[] {
					0, 3, 1, 2 });
			layout.setFlipped(0, true);
			layout.setFlipped(1, true);
		} else if (postcard.isSelected()) {
			layout = new CellLayout(cellWidth, cellHeight, 2, 2);
		} else if (tradingCard.isSelected()) {
			layout = new CellLayout(cellWidth, cellHeight, 3, 3);
		} else if (comic.isSelected()) {
			layout = new CellLayout(cellWidth, cellHeight, 3, 2);
		} else {
			layout = new CellLayout(cellWidth, cellHeight, 1, 1);
		}

		return layout;
	}

	/**
	 * groupKey holds the location group while the files are planned and checked, and the finally
	 * releases it. The exporter thread takes its own key before that release, so the group always
	 * has at least one consumer until the thread finishes.
	 */
	public void save(final IOLocation originalLoc, final String preferenceKey) {

		final IOLocationGroup group = originalLoc.getGroup();
		Object groupKey = null;
		if (group != null)
			groupKey = group.addConsumer();

		try {
			final String suffix = getSuffix();

			// group the pages into one ImageFile per filled layout
			final Vector<ImageFile> imageFiles = new Vector();
			// Pages fill the layout in order. For example, 20 pages with trading cards (9 cells)
			// give three files holding 9, 9 and 2 pages. When a single page is chosen, the
			// iterator yields exactly one layout's worth, so there is one file.
			final Iterator<Integer> pageIndexIterator = getPageIndexIterator();
			// One layout object is shared by every ImageFile. refineCellLayout returns copies, so
			// the shared one is never resized.
			final CellLayout layout = getCellLayout();
			while (pageIndexIterator.hasNext()) {
				final Vector<Integer> pageIndices = new Vector();
				while (pageIndexIterator.hasNext()
						&& pageIndices.size() < layout.getCellCount()) {
					pageIndices.add(pageIndexIterator.next());
				}
				imageFiles.add(new ImageFile(layout, pageIndices));
			}

			// figure out a location for each image file
			try {
				// A single file keeps the chosen location exactly, suffix included.
				if (imageFiles.size() == 1) {
					// just 1? write to the original location
					final ImageFile page = imageFiles.get(0);
					page.setLocation(originalLoc);
				} else {
					// more than 1? number the files next to the original location
					final IOLocation parent = originalLoc.getParent();
					// Only the text after the last dot is dropped. For example, "story.v2.png"
					// with three files gives "story.v2 1.png", "story.v2 2.png" and "story.v2
					// 3.png". A name with no dot is kept whole.
					String filename = originalLoc.getName();
					// strip off the suffix, we'll replace it
					if (filename.indexOf('.') != -1)
						filename = filename.substring(0, filename
								.lastIndexOf('.'));
					for (int a = 0; a < imageFiles.size(); a++) {
						final ImageFile page = imageFiles.get(a);
						final IOLocation newLocation = parent
								.getChild(filename + " " + (a + 1) + "."
										+ suffix);
						page.setLocation(newLocation);
					}
				}
			} catch (IOException e) {
				// A failure while resolving the locations ends the save before anything is
				// written. The outer finally still releases groupKey.
				e.printStackTrace();
				return;
			}

			// how many of the IOLocations already exist? How
			// many of those that do exist aren't writable?
			final Vector<IOLocation> alreadyExists = new Vector();
			final Vector<IOLocation> unwritable = new Vector();
			for (int a = 0; a < imageFiles.size(); a++) {
				final ImageFile page = imageFiles.get(a);
				final IOLocation loc = page.getLocation();
				if (loc.exists()) {
					alreadyExists.add(loc);
					if (!loc.canWrite())
						unwritable.add(loc);
				}
			}

			// if any of them aren't writable, pop up a warning message
			String errorMessage = null;
			// Unwritable files are checked before merely existing ones, so the overwrite question
			// only appears when every existing file is writable. A choice of 0 or less ends the
			// save, 1 shows the save dialog again, and any other choice goes on to the export.
			if (unwritable.size() > 0) {
				if (unwritable.size() == 1) {
					final String name = unwritable.get(0).getName();
					errorMessage = strings.get("IO.ReplaceFileErrorMessage1")
							+ name + strings.get("IO.ReplaceFileErrorMessage2");
				} else {
					errorMessage = strings
							.get("IO.ReplaceFilesErrorMessage");
				}
				int choice = MessageDialog.showQuestionDialog(host,
						errorMessage, 3,
						strings.get("IO.FilenameErrorTitle"));

				if (choice <= 0)
					return;
				if (choice == 1) {
					// cancel this save; pop the save dialog back up
					showDialog(preferenceKey);
					return;
				}
			} else if (alreadyExists.size() > 0) {
				if (alreadyExists.size() == 1) {
					final String name = alreadyExists.get(0).getName();
					errorMessage = strings.get("IO.ReplaceFileMessage1") + name
							+ strings.get("IO.ReplaceFileMessage2");
				} else {
					errorMessage = strings.get("IO.ReplaceFilesMessage");
				}
				int choice = MessageDialog.showQuestionDialog(host,
						errorMessage, 1,
						strings.get("IO.FilenameErrorTitle"));
				if (choice <= 0)
					return;
				if (choice == 1) {
					// cancel this save; pop the save dialog back up
					showDialog(preferenceKey);
					return;
				}
			}

			// Taken here on the calling thread, before the thread starts, so the group stays held
			// after the outer finally releases groupKey.
			final Object exporterKey = (group != null) ? group.addConsumer() : null;
			Thread exporter = new Thread() {
				public void run() {
					// This reads the suffix again from the pane at run time, shadowing the one
					// used to build the file names.
					final String suffix = getSuffix();
					final TaskDescription taskDescription = host
							.createTaskDescription(0, imageFiles.size(), strings
									.get("ImageExport.ExportDialogMessage", 1,
											imageFiles.size()), strings.get(
									"ImageExport.ExportDialogTitle", suffix
											.toUpperCase()));
					// This is the thread's own hold on the group, taken before the thread starts and
					// released in the finally below once every file is written or the export stops.
					Object groupKey = exporterKey;
					try {
						for (int a = 0; a < imageFiles.size(); a++) {
							// Cancellation is checked once per file, before that file's note and
							// progress are set.
							taskDescription.checkCancellation();
							taskDescription
									.setNote(strings.get(
											"ImageExport.ExportDialogMessage",
											a + 1, imageFiles.size()));
							// Progress is set to the index before writing, so it counts the files
							// already completed.
							taskDescription.setProgress(a);
							final ImageFile img = imageFiles.get(a);
							img.write();
						}
					} catch (IOException e) {
						e.printStackTrace();
						ErrorManager.showErrorDialog(e, false, false);
						return;
					} finally {
						taskDescription.finish();
						if (groupKey != null)
							group.releaseConsumer(groupKey);
					}
				}
			};
			exporter.start();

		} finally {
			if (groupKey != null)
				group.releaseConsumer(groupKey);
		}
	}

	/**
	 * Item 0 lists every page once. Any other item k repeats page k - 1 once per cell. For
	 * example, item 3 with the 2x2 postcard layout gives [2, 2, 2, 2].
	 */
	protected Iterator<Integer> getPageIndexIterator() {
		final CellLayout layout = getCellLayout();
		final Vector<Integer> pageIndices = new Vector();
		final int comboBoxIndex = shareComboBox.getSelectedIndex();
		if (comboBoxIndex == 0) {
			// all pages of the document
			for (int a = 0; a < document.getPageCount(); a++)
				pageIndices.add(new Integer(a));
		} else {
			// one page repeated in every cell
			for (int a = 0; a < layout.getCellCount(); a++)
				pageIndices.add(new Integer(comboBoxIndex - 1));
		}
		return pageIndices.iterator();
	}

	/**
	 * Each size box holds either the localized auto text or a number, giving four cases. Typed
	 * numbers are the size of the whole image and are divided among the columns or rows. An auto
	 * side is derived from the page's aspect ratio. Each case returns a modified clone of layout.
	 */
	protected CellLayout refineCellLayout(CellLayout layout,
			List<Integer> pageIndices) {
		final boolean widthAuto = Strings.Get("ImageExport.AutoText").equals(
				widthComboBox.getSelectedItem());
		final boolean heightAuto = Strings.Get("ImageExport.AutoText").equals(
				heightComboBox.getSelectedItem());
		float myDefaultWidth = defaultPageWidth;
		float myDefaultHeight = defaultPageHeight;

		// Pages may differ in size; if we're outputting just 1 page at a
		// time, use that page's width and height.
		if (layout.getCellCount() == 1) {
			myDefaultWidth = document.getPageWidth((pageIndices.get(0)));
			myDefaultHeight = document.getPageHeight((pageIndices.get(0)));
		}

		// both are auto
		if (widthAuto && heightAuto) {
			// The page size and the per-cell maximum (page size divided by the column and row
			// counts) go to Dimension2D's proportional scaling, and its result becomes the cell
			// size.
			final CellLayout copy = layout.cloneLayout();
			final Dimension2D defaultPageSize = new Dimension2D(
					myDefaultWidth, myDefaultHeight);
			final Dimension2D maxDefaultCellSize = new Dimension2D(
					myDefaultWidth / copy.getColumns(), myDefaultHeight
							/ copy.getRows());
			final Dimension2D scaledDefaultCellSize = Dimension2D
					.scaleDimensionsProportionally(defaultPageSize,
							maxDefaultCellSize);
			copy.setCellWidth(scaledDefaultCellSize.width);
			copy.setCellHeight(scaledDefaultCellSize.height);
			return copy;
		}

		// neither are auto
		if (!widthAuto && !heightAuto) {
			// For example, 1200 x 900 with the 3x2 comic layout gives cells of 400 x 450.
			final float w = Integer.parseInt((String) widthComboBox
					.getSelectedItem());
			final float h = Integer.parseInt((String) heightComboBox
					.getSelectedItem());
			final CellLayout copy = layout.cloneLayout();
			copy.setCellWidth(w / copy.getColumns());
			copy.setCellHeight(h / copy.getRows());
			return copy;
		}

		// auto width
		if (widthAuto && !heightAuto) {
			final float h = Integer.parseInt((String) heightComboBox
					.getSelectedItem());
			// For example, a typed height of 600 with 2 rows and an 800 x 600 page gives cells of
			// 400 x 300.
			final float cellHeight = h / layout.getRows();

			// scale factor = cellHeight / myDefaultHeight
			final float cellWidth = cellHeight * myDefaultWidth / myDefaultHeight;

			final CellLayout copy = layout.cloneLayout();
			copy.setCellWidth(cellWidth);
			copy.setCellHeight(cellHeight);
			return copy;
		}

		// auto height
		if (!widthAuto && heightAuto) {
			final float w = Integer.parseInt((String) widthComboBox
					.getSelectedItem());
			// For example, a typed width of 900 with 3 columns and an 800 x 600 page gives cells
			// of 300 x 225.
			final float cellWidth = w / layout.getColumns();

			// scale factor = cellWidth / myDefaultWidth
			final float cellHeight = cellWidth * myDefaultHeight / myDefaultWidth;

			final CellLayout copy = layout.cloneLayout();
			copy.setCellWidth(cellWidth);
			copy.setCellHeight(cellHeight);
			return copy;
		}

		// The four branches above cover every combination of the two flags, so this line is not
		// reached.
		throw new IllegalStateException();
	}

	/**
	 * One output image holding up to one layout's worth of pages. save sets its location before
	 * write is called.
	 */
	class ImageFile {
		IOLocation location;

		CellLayout cellLayout;

		List<Integer> pageIndices;

		public ImageFile(CellLayout layout, List<Integer> pageIndices) {
			super();
			cellLayout = layout;
			this.pageIndices = pageIndices;
		}

		public IOLocation getLocation() {
			return location;
		}

		public void setLocation(IOLocation loc) {
			location = loc;
		}

		public void write() throws IOException {
			// The cell sizes are worked out at write time from the current size boxes, so they
			// follow the controls as they are when the thread reaches this file.
			final CellLayout localLayout = refineCellLayout(cellLayout,
					pageIndices);
			final BufferedImage img = getImage(localLayout.getWidth(),
					localLayout.getHeight());
			try {
				// Each page becomes a PagePaintable. The transparency checkbox is passed as the
				// flag that turns off the page background.
				final Paintable[] paintables = new Paintable[pageIndices.size()];
				for (int a = 0; a < paintables.length; a++) {
					paintables[a] = new PagePaintable((document),
							pageIndices.get(a), hideNamesCheckBox
									.isSelected(), transparentCheckBox
									.isSelected());
				}
				final Graphics2D g = img.createGraphics();
				localLayout.paintCells(g, paintables);
				g.dispose();
				writeImage(img);
			} finally {
				// Pairs with the checkoutImage call in getImage. It runs even when painting or
				// writing throws.
				ImageUtilities.checkinImage(img);
			}
		}

		/**
		 * JPG images are RGB and always filled white, because JPEG has no alpha. Any other suffix
		 * gives ARGB, filled white unless the transparent box is checked, so unpainted areas stay
		 * clear.
		 */
		protected BufferedImage getImage(int w, int h) {
			String suffix = getSuffix();
			final int type;
			final boolean fill;
			if (suffix.equalsIgnoreCase("jpg")) {
				type = BufferedImage.TYPE_INT_RGB;
				fill = true;
			} else {
				type = BufferedImage.TYPE_INT_ARGB;
				fill = !transparentCheckBox.isSelected();
			}
			BufferedImage bi = ImageUtilities.checkoutImage(w, h, type, true);
			if (fill) {
				Graphics2D g = bi.createGraphics();
				g.setColor(Color.white);
				g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
				g.dispose();
			}
			return bi;
		}

		protected void writeImage(BufferedImage img) throws IOException {
			String suffix = getSuffix();

			OutputStream out = null;
			try {
				out = getLocation().createOutputStream();
				// The lower-cased suffix is the ImageIO format name; "jpg" and "png" are both
				// standard writer names.
				ImageIO.write(img, suffix.toLowerCase(), out);
			} finally {
				try {
					// Exceptions on close are swallowed, so only failures from creating or writing
					// the stream reach the caller.
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Paints one page's root components in order. It can switch off the first component's fills
	 * and skip name text boxes. Any fill it turns off and any cache it had are restored after each
	 * component is painted.
	 */
	static class PagePaintable implements Paintable {
		VisualDocumentEditor docEditor;

		int pageIndex;

		boolean hideStudentName, disablePageBackground;

		public PagePaintable(VisualDocumentEditor docEditor, int pageIndex,
				boolean hideStudentName, boolean disablePageBackground) {
			super();
			this.docEditor = docEditor;
			this.pageIndex = pageIndex;
			this.hideStudentName = hideStudentName;
			this.disablePageBackground = disablePageBackground;
		}

		public int getWidth() {
			return docEditor.getPageWidth(pageIndex);
		}

		public int getHeight() {
			return docEditor.getPageHeight(pageIndex);
		}

		public void paint(Graphics g, boolean topleft) {
			final Graphics2D g2 = (Graphics2D) g.create();
			VisualComponent[] page = docEditor.getPage(pageIndex);

			// ensure objects parented by a canvas aren't painted twice
			page = DocumentNodeUtils.filterRootObjects(page);

			for (int a = 0; a < page.length; a++) {
				if (page[a] != null) {
					// The cached state is recorded before painting so that cache() can be called
					// again afterwards.
					final boolean wasCached = page[a].isCached();
					boolean wasBackgroundFilled = false;
					boolean wasFilled = false;
					// Only component 0 is treated as the page background. Its fill is switched
					// back on afterwards only if it was on before.
					if (a == 0 && page[0] instanceof HasOptionalFill
							&& disablePageBackground) {
						wasFilled = ((HasOptionalFill) page[0]).isFillActive();
						((HasOptionalFill) page[0]).setFillActive(false);
					}
					if (a == 0 && page[0] instanceof BackgroundFillable
							&& disablePageBackground) {
						wasBackgroundFilled = ((BackgroundFillable) page[0])
								.isBackgroundFillActive();
						((BackgroundFillable) page[0])
								.setBackgroundFillActive(false);
					}
					// A canvas is painted by hand so that its children can be filtered one by one.
					if (hideStudentName && page[a] instanceof VisualCanvas) {
						// paint the canvas and every child except the name
						// textbox
						VisualCanvas vc = (VisualCanvas) page[a];
						Graphics2D g3 = (Graphics2D) g2.create();
						// The clip keeps the children from painting outside the canvas bounds.
						g3.clipRect(0, 0, vc.getWidth(), vc.getHeight());
						vc.paint(g3, false, false);

						for (int b = 0; b < vc.getChildCount(); b++) {
							VisualMember member = (VisualMember) vc
									.getChildAt(b);
							if (!VisualTextBox.isNameTextBox(member))
								member.paint(g3, false);
						}
						g3.dispose();
					} else {
						page[a].paint(g2, false);
					}
					if (wasFilled)
						((HasOptionalFill) page[0]).setFillActive(true);
					if (wasBackgroundFilled)
						((BackgroundFillable) page[0])
								.setBackgroundFillActive(true);
					if (wasCached)
						page[a].cache();
				}
			}
			g2.dispose();
		}
	}

	/** @return the number of rows in the current cell layout */
	protected int getRowCount() {
		return getCellLayout().getRows();
	}

	/**
	 * Builds a fresh layout from the current toggles on each call.
	 */
	protected int getColumnCount() {
		return getCellLayout().getColumns();
	}

	/**
	 * Lays out the export controls and keeps the pane's suffix and the transparency box in step
	 * with the JPG/PNG choice.
	 */
	public class ImageAccessory extends JPanel {

		private static final long serialVersionUID = 1L;

		ActionListener actionListener = new ActionListener() {
			// Re-entrancy counter. Any action event raised while an earlier one is still being
			// handled returns at once, such as the ones fired by setSelectedItem in
			// validateDimensions or by doClick in updateSuffix.
			int adjustingControls = 0;

			public void actionPerformed(ActionEvent e) {
				if (adjustingControls > 0)
					return;

				adjustingControls++;
				try {
					if (e.getSource() == widthComboBox || e.getSource() == heightComboBox) {
						validateDimensions();
					} else if (e.getSource() instanceof LocalizedToggleButton) {
					}
					// Runs for every source, so the suffix is rewritten after each change to a
					// control.
					updateControls();
				} finally {
					adjustingControls--;
				}
			}
		};

		public ImageAccessory() {
			super(new GridBagLayout());

			toolbar.setFloatable(false);

			toolbar.add(fullPage);
			toolbar.add(tent);
			toolbar.add(booklet);
			toolbar.add(postcard);
			toolbar.add(comic);
			toolbar.add(tradingCard);

			fullPage.setToolTipText(new LocalizedString.Basic(
					"ImageExport.FullPageTip"));
			comic.setToolTipText(new LocalizedString.Basic(
					"ImageExport.ComicPageTip"));
			tradingCard.setToolTipText(new LocalizedString.Basic(
					"ImageExport.TradingCardPageTip"));
			booklet.setToolTipText(new LocalizedString.Basic(
					"ImageExport.BookletPageTip"));
			postcard.setToolTipText(new LocalizedString.Basic(
					"ImageExport.PostcardPageTip"));
			tent.setToolTipText(new LocalizedString.Basic("ImageExport.TentPageTip"));

			JPanel sizeRow = new JPanel(new GridBagLayout());

			GridBagConstraints c = new GridBagConstraints();
			// Column 0 holds four right-aligned labels on rows 0 to 3: type, size, pages and
			// layout.
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.weighty = 1;
			c.anchor = GridBagConstraints.EAST;
			c.insets = new Insets(3, 3, 3, 3);
			add(fileTypeLabel, c);

			c.gridy++;
			add(sizeLabel, c);

			c.gridy++;
			add(shareLabel, c);

			c.gridy++;
			add(layoutLabel, c);

			c.gridx++;
			c.gridy = 0;
			c.gridwidth = 1;
			add(typeRow, c);

			// The filler takes all extra width in column 2, which pushes the transparency box to
			// the right edge in column 3.
			c.gridx++;
			c.weightx = 1;
			final JPanel fluff = new JPanel();
			fluff.setOpaque(false);
			add(fluff, c);

			c.weightx = 0;
			c.gridx++;
			c.anchor = GridBagConstraints.EAST;
			add(transparentCheckBox, c);

			// Rows 1 to 4 start at column 1 and span to the end, left-aligned. The hide-names box
			// on row 4 has no label.
			c.gridy++;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.gridx = 1;
			c.anchor = GridBagConstraints.WEST;
			add(sizeRow, c);

			c.gridy++;
			add(shareComboBox, c);

			c.gridy++;
			add(toolbar, c);

			c.gridy++;
			add(hideNamesCheckBox, c);

			// The all-pages entry must stay first, because setSelectedPageIndex and
			// getPageIndexIterator both rely on the off-by-one between items and pages.
			shareComboBox.addItem(new LocalizedString.Basic(
					"ImageExport.AllPages"));
			for (int a = 0; a < document.getPageCount(); a++) {
				shareComboBox.addItem(document.getPageName(a));
			}
			shareComboBox.setMinimumSize(shareComboBox.getPreferredSize());

			c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1;
			c.weighty = 1;
			c.insets = new Insets(0, 0, 0, 3);
			typeRow.add(jpg, c);
			c.gridx++;
			typeRow.add(png, c);
			typeRow.setOpaque(false);

			c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.insets = new Insets(0, 3, 0, 3);
			c.weightx = 1;
			c.weighty = 1;
			sizeRow.add(widthComboBox, c);

			c.gridx++;
			sizeRow.add(xLabel, c);

			c.gridx++;
			sizeRow.add(heightComboBox, c);

			ButtonGroup layoutGroup = new ButtonGroup();
			layoutGroup.add(tent);
			layoutGroup.add(fullPage);
			layoutGroup.add(comic);
			layoutGroup.add(booklet);
			layoutGroup.add(tradingCard);
			layoutGroup.add(postcard);

			// Clicked before any listener is added, so choosing the default layout does not run
			// updateControls; it is called directly below instead.
			fullPage.doClick();

			jpg.addActionListener(actionListener);
			png.addActionListener(actionListener);
			comic.addActionListener(actionListener);
			tent.addActionListener(actionListener);
			fullPage.addActionListener(actionListener);
			booklet.addActionListener(actionListener);
			postcard.addActionListener(actionListener);
			tradingCard.addActionListener(actionListener);
			shareComboBox.addActionListener(actionListener);

			// Neither radio button is selected until updateSuffix runs at the end of the
			// constructor.
			ButtonGroup typeGroup = new ButtonGroup();
			typeGroup.add(jpg);
			typeGroup.add(png);

			ButtonCluster.install(toolbar, new BevelButtonUI(), true);

			updateControls();

			shareComboBox.setToolTipText(new LocalizedString.Basic(
					"ImageExport.PagesTip"));
			jpg.setToolTipText(strings.get("ImageExport.JPGTip"));
			png.setToolTipText(strings.get("ImageExport.PNGTip"));

			this.setOpaque(false);
			comic.setOpaque(false);
			fullPage.setOpaque(false);
			jpg.setOpaque(false);
			png.setOpaque(false);
			shareComboBox.setOpaque(false);
			tent.setOpaque(false);
			toolbar.setOpaque(false);
			transparentCheckBox.setOpaque(false);
			hideNamesCheckBox.setOpaque(false);
			sizeRow.setOpaque(false);
			xLabel.setOpaque(false);
			widthComboBox.setOpaque(false);
			heightComboBox.setOpaque(false);
			postcard.setOpaque(false);
			tradingCard.setOpaque(false);
			shareComboBox.setOpaque(false);

			// Editable so that the user can type a pixel size. Adding the auto text to an empty
			// combo box also selects it, so both sizes start as auto.
			widthComboBox.setEditable(true);
			heightComboBox.setEditable(true);

			widthComboBox.addItem(Strings.Get("ImageExport.AutoText"));
			heightComboBox.addItem(Strings.Get("ImageExport.AutoText"));

			// The listeners are added after the auto item, so adding it cannot run
			// validateDimensions.
			widthComboBox.addActionListener(actionListener);
			heightComboBox.addActionListener(actionListener);

			// Selects the radio button that matches the current suffix. A missing or unknown
			// suffix selects JPG.
			updateSuffix();
		}

		/**
		 * An invalid entry is replaced with the first page's size. For example, a width of "-5" on
		 * an 800-wide page becomes "800".
		 */
		protected void validateDimensions() {
			String widthString = (String) widthComboBox
					.getSelectedItem();
			String heightString = (String) heightComboBox
					.getSelectedItem();

			if (!validateDimension(widthString))
				widthComboBox.setSelectedItem(Integer
						.toString(defaultPageWidth));
			if (!validateDimension(heightString))
				heightComboBox.setSelectedItem(Integer
						.toString(defaultPageHeight));
		}

		protected void updateControls() {
			if (png.isSelected()) {
				setSuffix("png");
			} else {
				setSuffix("jpg");
			}
			// Transparency is only offered for PNG, since getImage always fills JPG images white.
			transparentCheckBox.setVisible(png.isSelected());
		}

		/** is there a positive number there? or is it auto? */
		protected boolean validateDimension(String string) {
			// For example, "640" passes, while "0", "-3" and "abc" fail.
			if (string == null)
				return false;
			if (string.equals(Strings.Get("ImageExport.AutoText")))
				return true;
			try {
				int i = Integer.parseInt(string);
				return i > 0;
			} catch (NumberFormatException e) {
				return false;
			}
		}
	}

}
