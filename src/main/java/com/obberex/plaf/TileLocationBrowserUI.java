/*
 * Shows a browser's locations as fixed-size tiles in a list that wraps across and then down. The
 * list model is refilled from the browser's list model, and selection is copied both ways between
 * the list and the browser's selection model. A shared adjusting counter stops each copy from
 * echoing back. Double-clicking a folder or navigable location appends it to the browser's
 * history.
 */
package com.obberex.plaf;

import com.obberex.swing.io.IOLocation;
import com.obberex.swing.io.IOSelectionModel;
import com.obberex.swing.io.LocationBrowser;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Shows the locations of a browser as tiles (a thumbnail or icon over the name) in a wrapping
 * list. Selecting tiles selects their locations; double-clicking a folder opens it.
 */
public class TileLocationBrowserUI extends LocationBrowserUI {
	/**
	 * A copy of the browser's entries, refilled by synchronizeDirectoryContents; every element is
	 * cast to IOLocation.
	 */
	protected final DefaultListModel listModel = new DefaultListModel();
	protected final JList list = new JList(listModel);
	protected final JScrollPane scrollPane = new JScrollPane(list);
	/**
	 * Above zero while one side's selection is being written from the other, or while the model is
	 * refilled. Listeners on both sides skip their work then.
	 */
	int adjusting = 0;

	class TileRenderer extends DefaultListCellRenderer {
		private static final long serialVersionUID = 1L;

		TileRenderer() {
			setVerticalTextPosition(SwingConstants.BOTTOM);
			setHorizontalTextPosition(SwingConstants.CENTER);
			setHorizontalAlignment(SwingConstants.CENTER);
		}

		@Override
		public Component getListCellRendererComponent(JList l, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			IOLocation loc = (IOLocation) value;
			JLabel label = (JLabel) super.getListCellRendererComponent(l, loc.getName(), index, isSelected,
					cellHasFocus);
			// Calls getIcon on every render, so a repaint picks up a thumbnail once the cache has
			// it.
			label.setIcon(TileLocationBrowserUI.this.getIcon(loc));
			label.setToolTipText(loc.getPath());
			return label;
		}
	}

	public TileLocationBrowserUI(LocationBrowser browser) {
		super(browser);
		// Horizontal wrap with a visible row count of -1 fills each row to the list's width and
		// adds as many rows as needed.
		list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		list.setVisibleRowCount(-1);
		// Fixed cell sizes give every tile the same 100x90 box and spare the list from measuring
		// each one.
		list.setFixedCellWidth(100);
		list.setFixedCellHeight(90);
		list.setCellRenderer(new TileRenderer());
		// The selection mode is read once here, from the browser's model at construction.
		list.setSelectionMode(browser.getSelectionModel().isMultipleSelection()
				? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
		list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Skips the events caused by refilling the model or by synchronizeSelection.
				if (adjusting > 0) return;
				Object[] values = list.getSelectedValues();
				IOLocation[] locs = new IOLocation[values.length];
				for (int a = 0; a < values.length; a++) {
					locs[a] = (IOLocation) values[a];
				}
				// Raised while the browser's model is set, so its change listener does not copy
				// the selection back into the list.
				adjusting++;
				try {
					TileLocationBrowserUI.this.browser.getSelectionModel().setSelection(locs);
				} finally {
					adjusting--;
				}
			}
		});
		browser.getSelectionModel().addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (adjusting > 0) return;
				synchronizeSelection();
			}
		});
		list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() != 2) return;
				int index = list.locationToIndex(e.getPoint());
				if (index < 0) return;
				IOLocation loc = (IOLocation) listModel.get(index);
				// Files are not handled here; another listener on this list may handle them.
				if (loc.isNavigable() || loc.isDirectory()) {
					TileLocationBrowserUI.this.browser.getLocationHistory().append(loc);
				}
			}
		});
	}

	/** The list that shows the tiles. */
	public JList getList() {
		return list;
	}

	protected Icon getIcon(IOLocation loc) {
		Dimension size = browser.getGraphicCache().getThumbnailSize();
		// Folders never request a thumbnail. A null result, perhaps because the cache has none
		// yet, falls back to the look-and-feel icon.
		BufferedImage thumbnail = loc.isDirectory() ? null : browser.getGraphicCache().requestThumbnail(loc);
		if (thumbnail != null) {
			Image img = thumbnail;
			// Thumbnails are only shrunk, never enlarged. A 400x200 image in a 64x64 size scales
			// by min(0.16, 0.32) = 0.16, giving 64x32.
			if (size != null && (thumbnail.getWidth() > size.width || thumbnail.getHeight() > size.height)) {
				double scale = Math.min(size.width / (double) thumbnail.getWidth(),
						size.height / (double) thumbnail.getHeight());
				// Math.max keeps a very thin image at least one pixel wide and high.
				img = thumbnail.getScaledInstance(Math.max(1, (int) (thumbnail.getWidth() * scale)),
						Math.max(1, (int) (thumbnail.getHeight() * scale)), Image.SCALE_SMOOTH);
			}
			return new ImageIcon(img);
		}
		return UIManager.getIcon(loc.isDirectory() ? "FileView.directoryIcon" : "FileView.fileIcon");
	}

	@Override
	protected void installGUI(JComponent c) {
		c.setLayout(new BorderLayout());
		c.add(scrollPane, BorderLayout.CENTER);
	}

	@Override
	protected void synchronizeDirectoryContents() {
		// Clearing the list would otherwise fire a selection change that empties the browser's
		// selection.
		adjusting++;
		try {
			listModel.clear();
			// Takes an ArrayList copy of the browser's entries before adding them.
			List<Object> v = new ArrayList<Object>(browser.getListModel());
			for (Object o : v) {
				listModel.addElement(o);
			}
		} finally {
			adjusting--;
		}
		// Runs after the counter drops back, so the browser's selection is restored on the new
		// entries.
		synchronizeSelection();
	}

	void synchronizeSelection() {
		adjusting++;
		try {
			IOSelectionModel sel = browser.getSelectionModel();
			List<Integer> indices = new ArrayList<Integer>();
			for (int a = 0; a < listModel.size(); a++) {
				// Tests each tile against the selection model, so the list's selection matches the
				// browser's, in list order.
				if (sel.contains((IOLocation) listModel.get(a))) indices.add(a);
			}
			int[] array = new int[indices.size()];
			for (int a = 0; a < array.length; a++) {
				array[a] = indices.get(a);
			}
			// An empty array clears the list's selection.
			list.setSelectedIndices(array);
		} finally {
			adjusting--;
		}
	}

	@Override
	protected void repaint(IOLocation loc, boolean thumbnailOnly) {
		// indexOf compares by equals, and a location with no tile repaints nothing.
		int index = listModel.indexOf(loc);
		if (index >= 0) {
			// Only that tile's bounds are repainted, not the whole list.
			java.awt.Rectangle r = list.getCellBounds(index, index);
			if (r != null) list.repaint(r);
		}
	}

	@Override
	public int getVisibleLocationSize() {
		return listModel.size();
	}
}
