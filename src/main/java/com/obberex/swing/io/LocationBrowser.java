package com.obberex.swing.io;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import com.obberex.plaf.LocationBrowserUI;
import com.obberex.swing.BasicCancellable;
import com.t4l.util.WatchableVector;

/**
 * Shows the children of the current location of a LocationHistory (as its UI lays them out),
 * and lets the user select them. The children are listed in a background thread into the list
 * model.
 */
public class LocationBrowser extends JComponent {
	private static final long serialVersionUID = 1L;

	protected final IOSelectionModel selectionModel;
	protected final LocationHistory locationHistory;
	protected final GraphicCache graphicCache;
	private IOLocationFilter filter;
	/**
	 * Filled on the event thread when a listing finishes.
	 */
	private final WatchableVector listModel = new WatchableVector();
	private BasicCancellable listing;
	private IOLocation listedLocation;

	public LocationBrowser(IOSelectionModel selectionModel, LocationHistory locationHistory, GraphicCache graphicCache) {
		this.selectionModel = selectionModel;
		this.locationHistory = locationHistory;
		this.graphicCache = graphicCache;
		// Every history change calls refresh, which skips the location already listed.
		locationHistory.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				refresh(false, false);
			}
		});
		refresh(false, false);
	}

	/** A browser that shares the models of the pane. */
	public LocationBrowser(LocationPane pane) {
		this(pane.getSelectionModel(), pane.getLocationHistory(), pane.getGraphicCache());
		// From here on the browser follows the pane's "filter" property.
		setFilter(pane.getFilter());
		pane.addPropertyChangeListener("filter", new java.beans.PropertyChangeListener() {
			public void propertyChange(java.beans.PropertyChangeEvent e) {
				setFilter((IOLocationFilter) e.getNewValue());
			}
		});
	}

	public LocationBrowserUI getUI() {
		return (LocationBrowserUI) ui;
	}

	public void setUI(LocationBrowserUI ui) {
		super.setUI(ui);
	}

	public IOSelectionModel getSelectionModel() {
		return selectionModel;
	}

	public LocationHistory getLocationHistory() {
		return locationHistory;
	}

	public GraphicCache getGraphicCache() {
		return graphicCache;
	}

	public IOLocationFilter getFilter() {
		return filter;
	}

	public void setFilter(IOLocationFilter f) {
		filter = f;
		refresh(true, false);
	}

	/** The children of the current location that pass the filter. */
	public WatchableVector getListModel() {
		return listModel;
	}

	/**
	 * Lists the current location again.
	 * @param force list it even when it is the location already listed.
	 * @param flush make the location forget its cached children first.
	 */
	public synchronized void refresh(boolean force, boolean flush) {
		final IOLocation loc = locationHistory.getLocation();
		// Without force or flush, the location already listed is not listed again. A null location
		// always goes on, so the list gets cleared.
		if (!force && !flush && loc != null && loc.equals(listedLocation))
			return;
		// The previous listing is cancelled, so late results from it are dropped by the check on
		// the event thread.
		if (listing != null)
			listing.cancel();
		listedLocation = loc;
		final BasicCancellable cancellable = new BasicCancellable();
		listing = cancellable;
		if (loc == null) {
			listModel.clear();
			return;
		}
		if (flush)
			loc.flush();
		Thread t = new Thread("Listing " + loc.getName()) {
			public void run() {
				final WatchableVector v = new WatchableVector();
				try {
					// A RuntimeException ends the listing, but the children found so far are still
					// filtered and shown.
					loc.listChildren(v, cancellable);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
				final WatchableVector shown = new WatchableVector();
				for (int i = 0; i < v.size(); i++) {
					IOLocation child = (IOLocation) v.get(i);
					// The filter may replace a child or hide it by returning null; hidden files
					// are left out as well.
					if (filter != null)
						child = filter.filter(child);
					if (child != null && !child.isHidden())
						shown.add(child);
				}
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// A listing replaced in the meantime was cancelled, so it never overwrites
						// the newer one's results.
						if (cancellable.isCancelled())
							return;
						listModel.clear();
						listModel.addAll(shown);
						// Marks the listing done, which isLoading reads.
						cancellable.finish();
					}
				});
			}
		};
		// Daemon, so a slow listing never keeps the application from exiting.
		t.setDaemon(true);
		t.start();
	}

	/** Whether the listing of the current location is still running. */
	public synchronized boolean isLoading() {
		// A cancelled listing, or none at all, counts as not loading.
		return listing != null && !listing.isFinished() && !listing.isCancelled();
	}
}
