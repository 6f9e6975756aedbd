package com.obberex.plaf;

import com.obberex.swing.io.IOLocation;
import com.obberex.swing.io.LocationBrowser;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.plaf.ComponentUI;

/**
 * The base of the UIs that show the contents of a LocationBrowser. It keeps the shown contents
 * in step with the browser's list model and repaints locations whose thumbnails arrive.
 */
public abstract class LocationBrowserUI extends ComponentUI {
	protected LocationBrowser browser;

	/**
	 * Any change triggers a full resynchronization; the event's range is ignored.
	 */
	final ListDataListener listListener = new ListDataListener() {
		public void intervalAdded(ListDataEvent e) {
			synchronizeLater();
		}

		public void intervalRemoved(ListDataEvent e) {
			synchronizeLater();
		}

		public void contentsChanged(ListDataEvent e) {
			synchronizeLater();
		}
	};

	final ChangeListener thumbnailListener = new ChangeListener() {
		public void stateChanged(final ChangeEvent e) {
			// Thumbnails may arrive on another thread, so the repaint is always queued on the
			// event thread.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// Change events whose source is not a location are ignored.
					if (e.getSource() instanceof IOLocation) repaint((IOLocation) e.getSource(), true);
				}
			});
		}
	};

	public LocationBrowserUI(LocationBrowser browser) {
		this.browser = browser;
	}

	void synchronizeLater() {
		// Runs at once on the event thread; otherwise it is queued there, so Swing components are
		// only touched on that thread.
		if (SwingUtilities.isEventDispatchThread()) {
			synchronizeDirectoryContents();
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					synchronizeDirectoryContents();
				}
			});
		}
	}

	@Override
	public void installUI(JComponent c) {
		// The GUI is built before the listeners and the first sync, so there are components to
		// fill.
		installGUI(c);
		browser.getListModel().addListDataListener(listListener);
		browser.getGraphicCache().addChangeListener(thumbnailListener);
		// The listeners only report later changes, so the current contents are loaded here.
		synchronizeDirectoryContents();
	}

	@Override
	public void uninstallUI(JComponent c) {
		// Removing the listeners stops updates to this UI after uninstall.
		browser.getListModel().removeListDataListener(listListener);
		browser.getGraphicCache().removeChangeListener(thumbnailListener);
		c.removeAll();
	}

	/** Lays out the components of this UI in the browser. */
	protected abstract void installGUI(JComponent c);

	/** Brings the shown contents in step with the browser's list model. */
	protected abstract void synchronizeDirectoryContents();

	/** Repaints one location (only its thumbnail, if thumbnailOnly). */
	protected abstract void repaint(IOLocation loc, boolean thumbnailOnly);

	/** How many locations are shown. */
	public abstract int getVisibleLocationSize();
}
