package com.obberex.swing.io;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import com.obberex.plaf.LocationPaneUI;

/**
 * The component of an open or save dialog: it holds the models (history of locations, selection,
 * thumbnail cache, filter) that its UI delegate shows. showDialog puts the pane in a modal
 * dialog; the UI ends it with {@link #closeDialog(boolean)}.
 */
public class LocationPane extends JComponent {
	private static final long serialVersionUID = 1L;

	public static final KeyStroke escapeKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
	/**
	 * The menu shortcut modifier (Command on macOS, Ctrl elsewhere) with the period key.
	 */
	public static final KeyStroke commandPeriodKey = KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD,
			Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());

	protected final LocationHistory locationHistory;
	protected final IOSelectionModel selectionModel;
	protected final GraphicCache graphicCache;
	private IOLocationFilter filter;
	private JDialog dialog;
	private boolean dialogApproved = false;

	public LocationPane(LocationHistory locationHistory, IOSelectionModel selectionModel, GraphicCache graphicCache) {
		this.locationHistory = locationHistory;
		this.selectionModel = selectionModel;
		this.graphicCache = graphicCache;
		setLayout(new BorderLayout());
		// This does nothing here. A subclass that overrides it installs its UI during this call,
		// before the subclass's own fields are set.
		updateUI();
	}

	public LocationHistory getLocationHistory() {
		return locationHistory;
	}

	public IOSelectionModel getSelectionModel() {
		return selectionModel;
	}

	public GraphicCache getGraphicCache() {
		return graphicCache;
	}

	public IOLocationFilter getFilter() {
		return filter;
	}

	public void setFilter(IOLocationFilter f) {
		IOLocationFilter old = filter;
		filter = f;
		// LocationBrowser(LocationPane) listens for this property and lists again.
		firePropertyChange("filter", old, f);
	}

	/** The location as the filter shows it, or null when the filter hides it. */
	public IOLocation filter(IOLocation loc) {
		if (filter == null)
			return loc;
		return filter.filter(loc);
	}

	public LocationPaneUI getLocationPaneUI() {
		return (LocationPaneUI) ui;
	}

	public void setUI(LocationPaneUI ui) {
		super.setUI(ui);
	}

	/** No UI by default: subclasses set theirs. */
	public void updateUI() {
	}

	/** The dialog showDialog made for this pane, or null. */
	public JDialog getDialog() {
		return dialog;
	}

	/** Shows this pane in a modal dialog; returns true when the UI closed it with approval. */
	protected boolean showDialogAndWait(Frame parent, String title) {
		// Modal: setVisible(true) blocks until the dialog is hidden, either by closeDialog or by
		// the window's close button.
		dialog = new JDialog(parent, title, true);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// Reset, so closing with the window's close button counts as not approved.
		dialogApproved = false;
		dialog.getContentPane().add(this);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		dialog.setVisible(true);
		// The pane is taken out again, so it can go into another dialog later.
		dialog.getContentPane().remove(this);
		dialog = null;
		return dialogApproved;
	}

	/** Ends the dialog the pane is shown in; approved tells the commit button from cancel. */
	public void closeDialog(boolean approved) {
		// Set before hiding, because hiding lets showDialogAndWait return and read it.
		dialogApproved = approved;
		// Falls back to the window holding the pane when the pane is shown outside
		// showDialogAndWait.
		Window w = dialog != null ? dialog : SwingUtilities.getWindowAncestor(this);
		if (w != null)
			w.setVisible(false);
	}

	public boolean isDialogApproved() {
		return dialogApproved;
	}
}
