/*
 * Keeps one thumbnail per location at a single current size. requestThumbnail answers from the map
 * and otherwise starts one daemon thread per location, recording it as pending so that repeat
 * requests start no more threads. The worker stores its result, even null, and then notifies the
 * change listeners. The object's monitor guards the map, the pending list and the size. The
 * listener lists have locks of their own and are copied before firing, so callbacks run outside
 * any lock.
 */
package com.obberex.swing.io;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileSystemView;

import com.obberex.swing.BasicCancellable;

/**
 * Loads and keeps the thumbnails of locations. Thumbnails are made in a background thread;
 * change listeners hear when one is ready. Exceptions thrown while making them go to the
 * exception handlers (as the source of an ActionEvent).
 */
public class GraphicCache {
	/**
	 * A null value means the thumbnail was made and none exists; containsKey tells that apart from
	 * "not yet requested".
	 */
	private final Map<IOLocation, BufferedImage> thumbnails = new HashMap<IOLocation, BufferedImage>();
	/**
	 * Locations whose thread is still running.
	 */
	private final List<IOLocation> requested = new ArrayList<IOLocation>();
	private final List<ChangeListener> changeListeners = new ArrayList<ChangeListener>();
	private final List<ActionListener> exceptionHandlers = new ArrayList<ActionListener>();
	private Dimension thumbnailSize = new Dimension(64, 64);

	public GraphicCache() {
	}

	public synchronized void setThumbnailSize(Dimension d) {
		// An equal size keeps the cache.
		if (d.equals(thumbnailSize))
			return;
		// Copied, so later changes to the caller's object do not reach the cache.
		thumbnailSize = new Dimension(d);
		thumbnails.clear();
		requested.clear();
	}

	public synchronized Dimension getThumbnailSize() {
		return new Dimension(thumbnailSize);
	}

	/** The thumbnail, or null while it is still being made (listeners hear when it is ready). */
	public BufferedImage requestThumbnail(final IOLocation loc) {
		// Captured under the lock, so the thread draws at the size in force when the request was
		// made.
		final Dimension size;
		synchronized (this) {
			if (thumbnails.containsKey(loc))
				return thumbnails.get(loc);
			if (requested.contains(loc))
				return null;
			requested.add(loc);
			size = new Dimension(thumbnailSize);
		}
		Thread t = new Thread("Thumbnail " + loc.getName()) {
			public void run() {
				BufferedImage img = null;
				try {
					// After an exception img stays null and is stored like any result, so the
					// location is not tried again until the cache is cleared.
					img = loc.getThumbnail(size, new BasicCancellable());
				} catch (Throwable e) {
					fireException(e);
				}
				synchronized (GraphicCache.this) {
					thumbnails.put(loc, img);
					requested.remove(loc);
				}
				// Listeners run on this worker thread, not the event dispatch thread.
				fireChangeListeners(loc);
			}
		};
		t.setDaemon(true);
		t.start();
		return null;
	}

	public synchronized void clear() {
		thumbnails.clear();
		requested.clear();
	}

	public void addChangeListener(ChangeListener l) {
		synchronized (changeListeners) {
			if (!changeListeners.contains(l))
				changeListeners.add(l);
		}
	}

	public void removeChangeListener(ChangeListener l) {
		synchronized (changeListeners) {
			changeListeners.remove(l);
		}
	}

	/** The source of the event is the location whose thumbnail is ready. */
	protected void fireChangeListeners(IOLocation loc) {
		ChangeListener[] array;
		synchronized (changeListeners) {
			array = changeListeners.toArray(new ChangeListener[changeListeners.size()]);
		}
		ChangeEvent e = new ChangeEvent(loc);
		for (int i = 0; i < array.length; i++)
			array[i].stateChanged(e);
	}

	public void addExceptionHandler(ActionListener l) {
		synchronized (exceptionHandlers) {
			if (!exceptionHandlers.contains(l))
				exceptionHandlers.add(l);
		}
	}

	public void removeExceptionHandler(ActionListener l) {
		synchronized (exceptionHandlers) {
			exceptionHandlers.remove(l);
		}
	}

	protected void fireException(Throwable t) {
		ActionListener[] array;
		synchronized (exceptionHandlers) {
			array = exceptionHandlers.toArray(new ActionListener[exceptionHandlers.size()]);
		}
		// With no handlers, the stack trace is printed instead.
		if (array.length == 0) {
			t.printStackTrace();
			return;
		}
		// The throwable travels as the event source, with id 0.
		ActionEvent e = new ActionEvent(t, 0, "exception");
		for (int i = 0; i < array.length; i++)
			array[i].actionPerformed(e);
	}

	/** The look and feel's file or folder icon, scaled into the size. */
	public static BufferedImage getDefaultIcon(IOLocation loc, Dimension size) {
		Icon icon = null;
		// Only file locations get the system icon; the others use the look and feel's icons.
		if (loc instanceof FileLocation) {
			try {
				icon = FileSystemView.getFileSystemView().getSystemIcon(((FileLocation) loc).getFile());
			} catch (Throwable t) {
				icon = null;
			}
		}
		if (icon == null)
			icon = UIManager.getIcon(loc.isDirectory() ? "FileView.directoryIcon" : "FileView.fileIcon");
		// An icon with no size gives no thumbnail.
		if (icon == null || icon.getIconWidth() <= 0 || icon.getIconHeight() <= 0)
			return null;
		// Shrinks to fit but never enlarges. A 16x16 icon in 64x64 gives min(4, 4), capped to 1,
		// so it stays 16x16; a 128x64 icon gives min(0.5, 1) = 0.5, so it becomes 64x32.
		double scale = Math.min(1.0, Math.min(size.width / (double) icon.getIconWidth(), size.height / (double) icon.getIconHeight()));
		// At least one pixel, even when the scaled size rounds down to 0.
		int w = Math.max(1, (int) (icon.getIconWidth() * scale));
		int h = Math.max(1, (int) (icon.getIconHeight() * scale));
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.scale(scale, scale);
		icon.paintIcon(null, g, 0, 0);
		g.dispose();
		return img;
	}
}
