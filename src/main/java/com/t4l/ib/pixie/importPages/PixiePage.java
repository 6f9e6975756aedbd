package com.t4l.ib.pixie.importPages;

import com.obberex.swing.io.IOLocation;
import com.t4l.Cancellable;
import com.t4l.Tech4Learning;
import com.t4l.doc.swing.DocumentParser;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualImage;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

/**
 * One page of a Pixie project (or the one page a picture file makes), named by its file and its
 * number there. Pages sort by file path, then by number.
 */
public class PixiePage implements Comparable<PixiePage> {

	public final IOLocation source;
	public final int pageNumber;
	/** The page's name as a list shows it: its number, counted from 1. */
	public final String pageName;

	public PixiePage(IOLocation source, int pageNumber) {
		this.source = source;
		this.pageNumber = pageNumber;
		// For example, page number 0 is named "1".
		this.pageName = String.valueOf(pageNumber + 1);
	}

	private static boolean isPicture(IOLocation src) {
		// A file counts as a picture by its suffix alone.
		return Tech4Learning.getGraphicImageFileFilter().acceptsExtension(MiscIO.getSuffix(src.getName()));
	}

	/** Reads the pages of the file: a picture is one page of its own size. */
	private static VisualCanvas[] readCanvases(IOLocation src, Cancellable cancellable) throws Exception {
		InputStream in = src.createInputStream();
		try {
			if (isPicture(src)) {
				// A picture becomes one white canvas of the image's size, holding the image marked
				// as the main image and named after the file without its suffix.
				BufferedImage bi = ImageUtilities.createBufferedImage(MiscIO.readInputStream(in, null, -1), MiscIO.getSuffix(src.getName()));
				VisualCanvas canvas = new VisualCanvas(Color.white, bi.getWidth(), bi.getHeight());
				VisualImage image = new VisualImage(bi);
				image.setValue("main image", Boolean.TRUE);
				canvas.add(image, true);
				canvas.setName(MiscIO.getFileNameWithoutSuffix(src.getName()));
				return new VisualCanvas[] { canvas };
			}
			DocumentNode root = new DocumentParser().parse(in, cancellable);
			if (root instanceof VisualCanvasGroup)
				return ((VisualCanvasGroup) root).getAllCanvases();
			if (root instanceof VisualCanvas)
				return new VisualCanvas[] { (VisualCanvas) root };
			// Any other document gives no pages.
			return new VisualCanvas[0];
		} finally {
			in.close();
		}
	}

	/** Adds a page to dest for each page of the file; a file that cannot be read adds none. */
	public static void getPages(IOLocation src, List<PixiePage> dest, Cancellable cancellable) {
		try {
			// Reads the whole file only to count its pages; a cancel stops adding but leaves the
			// pages already added.
			VisualCanvas[] canvases = readCanvases(src, cancellable);
			for (int i = 0; i < canvases.length; i++) {
				if (cancellable != null && cancellable.isCancelled())
					return;
				dest.add(new PixiePage(src, i));
			}
		} catch (Exception e) {
			// Errors are logged, and dest keeps what it had.
			ErrorManager.println(e);
		}
	}

	/**
	 * Adds the page of each PixiePage to dest, in the order given; each file is read once.
	 */
	public static void getCanvases(PixiePage[] pages, List<VisualCanvas> dest, Cancellable cancellable) {
		// Each file's canvases are kept by location, so pages of one file share one read; a failed
		// read is kept as empty and is not retried.
		Map<IOLocation, VisualCanvas[]> read = new LinkedHashMap<IOLocation, VisualCanvas[]>();
		for (PixiePage page : pages) {
			if (cancellable != null && cancellable.isCancelled())
				return;
			VisualCanvas[] canvases = read.get(page.source);
			if (canvases == null) {
				try {
					canvases = readCanvases(page.source, cancellable);
				} catch (Exception e) {
					ErrorManager.println(e);
					canvases = new VisualCanvas[0];
				}
				read.put(page.source, canvases);
			}
			// A page number past the file's pages adds nothing, so dest may get fewer canvases
			// than there are pages.
			if (page.pageNumber < canvases.length)
				dest.add(canvases[page.pageNumber]);
		}
	}

	/** A thumbnail of this page, width pixels wide. */
	public PageThumbnailComponent createThumbnail(int width) {
		return new PageThumbnailComponent(this, width);
	}

	public int compareTo(PixiePage o) {
		// Paths compare as strings, so "a/10" sorts before "a/9".
		int c = source.getPath().compareTo(o.source.getPath());
		return c != 0 ? c : pageNumber - o.pageNumber;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PixiePage))
			return false;
		PixiePage p = (PixiePage) obj;
		return p.pageNumber == pageNumber && p.source.equals(source);
	}

	@Override
	public int hashCode() {
		// Agrees with equals: the same source and number give the same hash.
		return source.hashCode() * 31 + pageNumber;
	}

	@Override
	public String toString() {
		return source.getName() + " #" + (pageNumber + 1);
	}

	/**
	 * Shows a page as a picture, drawn the first time it is painted, with a frame that marks it
	 * when selected.
	 */
	public static class PageThumbnailComponent extends JComponent {
		private static final long serialVersionUID = 1L;

		private final PixiePage page;
		private final int width;
		private BufferedImage image;
		private boolean selected;

		public PageThumbnailComponent(PixiePage page, int width) {
			this.page = page;
			this.width = width;
			// Six pixels of margin hold the selection frame around the picture. The height assumes
			// a 4:3 page, so a width of 120 gives 126 by 96.
			setPreferredSize(new Dimension(width + 6, width * 3 / 4 + 6));
			setToolTipText(page.toString());
		}

		public PixiePage getPage() {
			return page;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean b) {
			if (selected == b)
				return;
			selected = b;
			repaint();
		}

		private BufferedImage getImage() {
			if (image == null) {
				List<VisualCanvas> canvases = new ArrayList<VisualCanvas>();
				// The whole file is read on the first paint, on the painting thread. The picture
				// is kept, but a page that could not be read is tried again on each paint.
				getCanvases(new PixiePage[] { page }, canvases, null);
				if (canvases.isEmpty())
					return null;
				VisualCanvas canvas = canvases.get(0);
				// Fits the longer side to width: an 800 by 600 canvas at width 120 gives a scale
				// of 0.15 and a 120 by 90 picture. The max with 1 keeps an empty canvas from
				// dividing by zero.
				double scale = width / Math.max(1.0, Math.max(canvas.getWidth(), canvas.getHeight()));
				// At least 1 pixel each way, as BufferedImage requires.
				int w = Math.max(1, (int) (canvas.getWidth() * scale));
				int h = Math.max(1, (int) (canvas.getHeight() * scale));
				image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = image.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g.scale(scale, scale);
				canvas.paint(g, true);
				g.dispose();
			}
			return image;
		}

		@Override
		protected void paintComponent(Graphics g) {
			BufferedImage bi = getImage();
			// Without a picture, the frame is drawn at the 3-pixel margin around the whole
			// component.
			int x = 3, y = 3;
			if (bi != null) {
				x = (getWidth() - bi.getWidth()) / 2;
				y = (getHeight() - bi.getHeight()) / 2;
				g.drawImage(bi, x, y, null);
			}
			if (selected || hasFocus()) {
				// Blue when selected and gray when only focused; the two rectangles make a frame
				// two pixels thick around the picture.
				g.setColor(selected ? new Color(0x3875d7) : Color.gray);
				int w = bi == null ? getWidth() - 6 : bi.getWidth();
				int h = bi == null ? getHeight() - 6 : bi.getHeight();
				g.drawRect(x - 2, y - 2, w + 3, h + 3);
				g.drawRect(x - 1, y - 1, w + 1, h + 1);
			}
		}
	}
}
