/*
 * Lets the user pick sources to import pages from, then shows the pages that arrive and lets the
 * user choose which of them to keep. showImportDialog takes either a location it is given or one
 * chosen in an open pane, and starts a PixieImportPagesThread with it. The dialog watches a shared
 * WatchableVector of pages that fills elsewhere. Each page gets one cached thumbnail component,
 * and the thumbnails are sorted into allThumbnails and laid out in wrapped rows under one header
 * per source. The thumbnailSelection vector drives each thumbnail's highlight and the footer
 * buttons, and the OK button can only be enabled once the task reports it is finished.
 */
package com.t4l.ib.pixie.importPages;

import com.obberex.plaf.SpinningProgressBarUI;
import com.obberex.swing.DialogFooter;
import com.obberex.swing.io.IOLocation;
import com.obberex.swing.io.LocationPane;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.ib.pixie.PixieFrame;
import com.t4l.io.location.sidebar.CollaborationSidebarLocation;
import com.t4l.io.novel.NovelOpenPaneUI;
import com.t4l.swing.T4LOpenLocationPane;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;
import com.t4l.util.WatchableVector;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class PixieImportPagesDialog extends JDialog
{

	private static final long serialVersionUID = 1L;

	/**
	 * Open-pane UI whose commit button opens a directory when exactly one directory is selected.
	 * It imports when only files are selected, and imports the current directory when nothing is
	 * selected.
	 */
	static class NovelImportOpenPaneUI extends NovelOpenPaneUI
	{

		public NovelImportOpenPaneUI(LocationPane locationPane)
		{
			super(locationPane);
			// Sets the commit button's label and enabled state from the initial selection.
			updateSelection();
		}

		/**
		 * Any selection change only refreshes the commit button.
		 */
		protected void updateSelection()
		{
			updateCommitButton();
		}

		/**
		 * Example: one selected directory gives the open label, enabled; two selected directories
		 * give the import label, disabled, because isValidSelectionToImport rejects any directory.
		 */
		protected void updateCommitButton()
		{
			if (isReadyToOpenDirectory() != null)
			{
				commitButton.setText(Strings.Get("PixieImportDialog.openButton"));
				commitButton.setEnabled(true);
			}
			else
			{
				commitButton.setText(Strings.Get("PixieImportDialog.importButton"));
				commitButton.setEnabled(isValidSelectionToImport());
			}
		}

		/**
		 * An empty selection counts as valid because commitButtonPressed then uses the current
		 * history location as the import source.
		 */
		private boolean isValidSelectionToImport()
		{
			IOLocation[] selection = locationPane.getSelectionModel().getSelection();
			if (selection.length == 0)
				return true;
			for (int a = 0; a < selection.length; a++)
			{
				if (selection[a].isDirectory())
					return false;
			}
			return true;
		}

		/**
		 * Returns the selected location only when the selection is exactly one directory; it
		 * returns null otherwise.
		 */
		private IOLocation isReadyToOpenDirectory()
		{
			IOLocation[] selection = locationPane.getSelectionModel().getSelection();
			if (selection.length != 1 || !selection[0].isDirectory())
				return null;
			return selection[0];
		}

		/**
		 * The current directory, recorded when the commit button is pressed
		 * with nothing selected.
		 */
		private IOLocation selectedDirectory = null;

		/**
		 * Non-null only after the commit button was pressed with an empty selection.
		 */
		protected IOLocation getSelectedDirectory()
		{
			return selectedDirectory;
		}

		/**
		 * A single selected directory is appended to the location history and false is returned.
		 * An empty selection records the current history location and returns true. Every other
		 * case goes to the superclass.
		 */
		protected boolean commitButtonPressed()
		{
			IOLocation loc = isReadyToOpenDirectory();
			if (loc != null)
			{
				locationPane.getLocationHistory().append(loc);
				return false;
			}
			IOLocation[] selection = locationPane.getSelectionModel().getSelection();
			if (selection.length == 0)
			{
				selectedDirectory = locationPane.getLocationHistory().getLocation();
				return true;
			}
			return super.commitButtonPressed();
		}

	}

	/**
	 * Does all of its work on the event dispatch thread. A null indicatedLocation shows the open
	 * pane; otherwise that location is imported directly. The import thread starts only when at
	 * least one location results.
	 */
	public static void showImportDialog(final PixieFrame frame, final IOLocation indicatedLocation)
	{
		Runnable runnable = new Runnable()
		{
			public void run()
			{

				IOLocation[] selectedLocs;
				if (indicatedLocation == null)
				{
					T4LOpenLocationPane openPane = new T4LOpenLocationPane(new String[0], true);

					PixieImportFilter importFilter = new PixieImportFilter();
					openPane.setFilter(importFilter);
					NovelImportOpenPaneUI ui = new NovelImportOpenPaneUI(openPane);
					if (PixieFrame.isCollaborationEnabled())
						ui.addSidebarLocation(new CollaborationSidebarLocation(PixieFrame.getCollaborationNetwork()));

					openPane.setUI(ui);
					openPane.putClientProperty("suffixes", importFilter.getSuffixes());

					selectedLocs = openPane.showDialog(null, frame, Strings.Get("PixieImportDialog.dialogTitle"));
					// An empty result paired with a recorded directory means the commit button was
					// pressed with nothing selected, so that directory becomes the single import
					// source.
					if (selectedLocs.length == 0 && ui.getSelectedDirectory() != null)
					{
						selectedLocs = new IOLocation[] { ui.getSelectedDirectory() };
					}
				}
				else
					selectedLocs = new IOLocation[] { indicatedLocation };

				if (selectedLocs.length > 0)
				{
					PixieImportPagesThread thread = new PixieImportPagesThread(frame, selectedLocs);
					thread.start();
				}
			}
		};
		// Runs at once when the caller is already on the event thread, otherwise queues the work
		// there.
		if (SwingUtilities.isEventDispatchThread())
			runnable.run();
		else
			SwingUtilities.invokeLater(runnable);

	}

	/**
	 * Groups pages by source and orders pages of the same source by page number. Sources are
	 * ordered by their path string. Example: pages 3 and 1 of the same source give 3 - 1 = 2, so
	 * page 1 sorts first.
	 */
	Comparator<PixiePage.PageThumbnailComponent> thumbnailComparator = new Comparator<PixiePage.PageThumbnailComponent>()
	{

		public int compare(PixiePage.PageThumbnailComponent o1, PixiePage.PageThumbnailComponent o2)
		{
			PixiePage p1 = o1.getPage();
			PixiePage p2 = o2.getPage();

			if (p1.source.equals(p2.source))
				return p1.pageNumber - p2.pageNumber;
			return p1.source.getPath().compareTo(p2.source.getPath());
		}

	};

	PixieFrame frame;
	LocalizedLabel header = new LocalizedLabel("PixieImportDialog.selectPagesLabel");
	LocalizedButton selectAllButton = new LocalizedButton("PixieImportDialog.selectAllButton");
	LocalizedButton unselectAllButton = new LocalizedButton("PixieImportDialog.unselectAllButton");
	DialogFooter footer = DialogFooter.createDialogFooter(new JComponent[] { selectAllButton, unselectAllButton },
			DialogFooter.OK_CANCEL_OPTION, 1);

	JPanel thumbnailPanel = new JPanel(new GridBagLayout());
	JScrollPane scrollPane = new JScrollPane(thumbnailPanel, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
			JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	/**
	 * Shared with the code that fills it; updateAllThumbnails reads it while holding its monitor.
	 */
	final WatchableVector allPages;
	final TaskDescription taskDescription;
	/**
	 * Once set, thumbnails that arrive later are no longer added to the selection automatically.
	 * selectAll leaves it unchanged.
	 */
	private boolean userChangedSelection = false;
	/**
	 * Thumbnail components in comparator order; the layout, the index-based range selection and
	 * the select-all logic all work from this vector.
	 */
	WatchableVector allThumbnails = new WatchableVector();

	/**
	 * Select all and unselect all edit the selection; Cancel cancels the task.
	 */
	ActionListener actionListener = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			if (e.getSource() == selectAllButton)
				selectAll();
			else if (e.getSource() == unselectAllButton)
				unselectAll();
			else if (e.getSource() == footer.getButton(DialogFooter.CANCEL_OPTION))
			{
				taskDescription.cancel();
			}
		}
	};

	JProgressBar progress = SpinningProgressBarUI.create();

	/**
	 * Maps every page to its cached thumbnail, sorts the result and swaps it into allThumbnails in
	 * one replaceAll call. That call fires the allThumbnails listener, which lays out the panel
	 * and updates the selection.
	 */
	Runnable updateAllThumbnails = new Runnable()
	{
		public void run()
		{
			synchronized (allPages)
			{
				PixiePage.PageThumbnailComponent[] newThumbnailArray = new PixiePage.PageThumbnailComponent[allPages
						.size()];
				for (int a = 0; a < allPages.size(); a++)
				{
					PixiePage page = (PixiePage) allPages.get(a);
					newThumbnailArray[a] = getThumbnail(page);
				}
				Arrays.sort(newThumbnailArray, thumbnailComparator);
				allThumbnails.replaceAll(newThumbnailArray, 0, newThumbnailArray.length);
			}
		}

	};

	/**
	 * Any change to allPages queues a full rebuild, so the rebuild runs on the event thread
	 * whichever thread changed the vector.
	 */
	ListDataListener allPagesListener = new ListDataListener()
	{

		public void contentsChanged(ListDataEvent e)
		{
			SwingUtilities.invokeLater(updateAllThumbnails);
		}

		public void intervalAdded(ListDataEvent e)
		{
			contentsChanged(e);
		}

		public void intervalRemoved(ListDataEvent e)
		{
			contentsChanged(e);
		}
	};

	Hashtable<IOLocation, String> fileNames;

	/**
	 * Builds a modal dialog over the frame. It wires the task, the page vector, the thumbnail
	 * vector and the selection vector together through listeners. fileNames supplies the display
	 * name for each source.
	 */
	protected PixieImportPagesDialog(PixieFrame f, WatchableVector allPages, TaskDescription taskDescription,
			Hashtable<IOLocation, String> fileNames)
	{
		super(f, Strings.Get("PixieImportDialog.dialogTitle"), true);
		this.allPages = allPages;
		this.taskDescription = taskDescription;
		this.fileNames = fileNames;
		taskDescription.addPropertyChangeListener(new PropertyChangeListener()
		{

			public void propertyChange(PropertyChangeEvent e)
			{
				updateProgress();
			}
		});
		// When the task is cancelled, Cancel is clicked on the event thread so that the same
		// button handling runs as for a user click.
		taskDescription.addCancelListener(new ChangeListener()
		{

			public void stateChanged(ChangeEvent e)
			{
				SwingUtilities.invokeLater(new Runnable()
				{

					public void run()
					{
						footer.getButton(DialogFooter.CANCEL_OPTION).doClick();
					}
				});
			}
		});
		frame = f;
		getContentPane().setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		// The header and the spinner share the top cell, anchored left and right. The scroll pane
		// below takes all extra space, and the footer sits in the last row.
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.insets = new Insets(8, 8, 8, 8);
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		getContentPane().add(header, c);

		c.anchor = GridBagConstraints.EAST;
		c.insets = new Insets(2, 2, 2, 8);
		getContentPane().add(progress, c);

		c.weightx = 1;
		c.insets = new Insets(8, 8, 8, 8);
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 1;
		c.gridy++;
		getContentPane().add(scrollPane, c);

		c.weighty = 0;
		c.gridy++;
		getContentPane().add(footer, c);

		scrollPane.setPreferredSize(new Dimension(400, 400));
		setResizable(true);
		setMinimumSize(new Dimension(300, 300));

		// Row wrapping depends on the viewport width, so every resize rebuilds the layout.
		scrollPane.addComponentListener(new ComponentAdapter()
		{

			public void componentResized(ComponentEvent e)
			{
				populateThumbnailPanel();
			}
		});

		footer.getButton(DialogFooter.OK_OPTION).setText(Strings.Get("PixieImportDialog.importButton"));
		footer.getButton(DialogFooter.CANCEL_OPTION).setText(Strings.Get("Cancel"));
		// Mirrors the selection onto each thumbnail's highlight and the three button states.
		thumbnailSelection.addListDataListener(new ListDataListener()
		{

			public void contentsChanged(ListDataEvent e)
			{
				for (int a = 0; a < allThumbnails.size(); a++)
				{
					PixiePage.PageThumbnailComponent c = (PixiePage.PageThumbnailComponent) allThumbnails.get(a);
					c.setSelected(thumbnailSelection.contains(c));
				}
				// Example: with 5 thumbnails of which all 5 are selected, select all is disabled
				// and unselect all stays enabled.
				selectAllButton.setEnabled(thumbnailSelection.size() != allThumbnails.size());
				unselectAllButton.setEnabled(thumbnailSelection.size() > 0);

				// OK stays disabled while the task is still running.
				footer.getButton(DialogFooter.OK_OPTION).setEnabled(
						thumbnailSelection.size() > 0 && taskDescription.isFinished());
			}

			public void intervalAdded(ListDataEvent e)
			{
				contentsChanged(e);
			}

			public void intervalRemoved(ListDataEvent e)
			{
				contentsChanged(e);
			}

		});

		allPages.addListDataListener(allPagesListener);

		// Rebuilds the layout only when the thumbnail count differs from the last layout. Until
		// the user changes the selection, every thumbnail is then selected.
		allThumbnails.addListDataListener(new ListDataListener()
		{

			int thumbnailsLoaded = 0;

			public void contentsChanged(ListDataEvent e)
			{
				if (thumbnailsLoaded != allThumbnails.size())
				{
					populateThumbnailPanel();
					thumbnailsLoaded = allThumbnails.size();
				}
				if (!userChangedSelection)
					thumbnailSelection.replaceAll(allThumbnails);
			}

			public void intervalAdded(ListDataEvent e)
			{
				contentsChanged(e);
			}

			public void intervalRemoved(ListDataEvent e)
			{
				contentsChanged(e);
			}

		});

		// Covers pages that were already in allPages before the listener was added.
		SwingUtilities.invokeLater(updateAllThumbnails);

		selectAllButton.addActionListener(actionListener);
		unselectAllButton.addActionListener(actionListener);
		footer.getButton(DialogFooter.CANCEL_OPTION).addActionListener(actionListener);

		// Sets the spinner and OK button from the task's state at construction.
		updateProgress();

	}

	/**
	 * Queued on the event thread. It hides the spinner once the task is finished and sets OK to
	 * that finished flag without looking at the selection.
	 */
	private void updateProgress()
	{
		SwingUtilities.invokeLater(new Runnable()
		{

			public void run()
			{
				boolean done = taskDescription.isFinished();
				progress.setVisible(!done);
				footer.getButton(DialogFooter.OK_OPTION).setEnabled(done);
			}
		});
	}

	/**
	 * Pages come back in the order of thumbnailSelection: sorted order after a range or
	 * select-all, click order after Ctrl-clicks.
	 */
	public PixiePage[] getSelectedPages()
	{
		PixiePage[] p = new PixiePage[thumbnailSelection.size()];
		for (int a = 0; a < p.length; a++)
		{
			p[a] = ((PixiePage.PageThumbnailComponent) thumbnailSelection.get(a)).getPage();
		}
		return p;
	}

	/**
	 * Ctrl toggles the pressed thumbnail, Shift selects the range from the anchor to it (replacing
	 * the selection), and a plain press selects it alone.
	 */
	private MouseListener thumbnailMouseListener = new MouseAdapter()
	{

		public void mousePressed(MouseEvent e)
		{
			PixiePage.PageThumbnailComponent tc = (PixiePage.PageThumbnailComponent) e.getSource();

			tc.requestFocus();
			if (e.isControlDown() == true)
				toggleSelection(tc);
			else if (e.isShiftDown())
				shiftSelection(tc);
			else
				setSelection(tc);
		}

	};

	/**
	 * Space adds the focused thumbnail without removing others. With an arrow key, Ctrl moves only
	 * the focus, Shift adds the range from the anchor to the neighbour, and no modifier selects
	 * the neighbour alone.
	 */
	private KeyListener thumbnailKeyListener = new KeyAdapter()
	{

		public void keyPressed(KeyEvent e)
		{
			PixiePage.PageThumbnailComponent tc = (PixiePage.PageThumbnailComponent) e.getSource();

			if (e.getKeyCode() == KeyEvent.VK_SPACE)
			{
				guaranteeSelected(tc);
				e.consume();
				return;
			}

			PixiePage.PageThumbnailComponent newTC = getThumbnail(tc, e);
			if (newTC != null)
			{
				if (e.isControlDown() == true)
					newTC.requestFocus();
				else if (e.isShiftDown())
				{
					// With no anchor yet, the range starts at the first thumbnail.
					int index1 = lastClickedThumbnail == null ? 0 : allThumbnails.indexOf(lastClickedThumbnail);
					int index2 = allThumbnails.indexOf(newTC);
					setSelection(index1, index2, false);
				}
				else
					setSelection(newTC);
				e.consume();
			}
		}

		// Walks one pixel at a time from the centre of the start thumbnail in the arrow's
		// direction. It stops at the first other thumbnail under the point, or after max(panel
		// width, height) steps. Example: an 80-pixel-wide thumbnail at x = 12 has its centre at
		// 52, so Right probes 53, 54 and so on. Headers, fillers and the panel itself are skipped;
		// a non-arrow key returns null and is left unconsumed.
		private PixiePage.PageThumbnailComponent getThumbnail(PixiePage.PageThumbnailComponent startingPoint,
				KeyEvent e)
		{
			int dx = 0;
			int dy = 0;

			if (e.getKeyCode() == KeyEvent.VK_LEFT)
				dx = -1;
			else if (e.getKeyCode() == KeyEvent.VK_UP)
				dy = -1;
			else if (e.getKeyCode() == KeyEvent.VK_RIGHT)
				dx = 1;
			else if (e.getKeyCode() == KeyEvent.VK_DOWN)
				dy = 1;
			else
				return null;

			Point center = new Point(startingPoint.getX() + startingPoint.getWidth() / 2, startingPoint.getY()
					+ startingPoint.getHeight() / 2);

			int range = Math.max(thumbnailPanel.getWidth(), thumbnailPanel.getHeight());

			for (int a = 0; a < range; a++)
			{
				center.x += dx;
				center.y += dy;
				Component c = thumbnailPanel.getComponentAt(center);
				if (c instanceof PixiePage.PageThumbnailComponent && c != startingPoint)
					return (PixiePage.PageThumbnailComponent) c;
			}

			return null;
		}

	};

	/**
	 * We map each page of a doc so that we don't have to continually recreate
	 * the components for thumbnailPanel. We can just recreate the layout, and
	 * reuse all the components. Saves a tiny bit of time, and preserves the
	 * user's selection.
	 */
	private Hashtable<PixiePage, PixiePage.PageThumbnailComponent> pageToThumbnailMap = new Hashtable<PixiePage, PixiePage.PageThumbnailComponent>();

	/**
	 * Creates each page's component once and attaches the listeners only then, so reuse never adds
	 * a second listener. The cached component also keeps its selected state.
	 */
	private PixiePage.PageThumbnailComponent getThumbnail(PixiePage page)
	{
		PixiePage.PageThumbnailComponent thumb = pageToThumbnailMap.get(page);
		if (thumb == null)
		{
			thumb = page.createThumbnail(PixieImportPagesDialog.thumbnailWidth);
			thumb.addMouseListener(thumbnailMouseListener);
			thumb.setFocusable(true);
			thumb.setRequestFocusEnabled(true);

			thumb.addKeyListener(thumbnailKeyListener);

			pageToThumbnailMap.put(page, thumb);
		}
		return thumb;
	}

	/**
	 * Clears the panel and rebuilds the grid from allThumbnails. A full-width header starts each
	 * new source, thumbnails fill rows up to the viewport width, and a final filler with weighty 1
	 * pushes the content to the top.
	 */
	private void populateThumbnailPanel()
	{
		thumbnailPanel.removeAll();
		thumbnailPanel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.weighty = 0;
		c.anchor = GridBagConstraints.WEST;
		IOLocation lastSrc = null;
		final int rowInset = 12;
		int x = rowInset;
		// Before the viewport has a size this width is 0, so every thumbnail wraps onto its own
		// row; the resize listener lays the panel out again later.
		int width = scrollPane.getViewport().getWidth();
		for (int a = 0; a < allThumbnails.size(); a++)
		{

			PixiePage.PageThumbnailComponent thumbnail = (PixiePage.PageThumbnailComponent) allThumbnails.get(a);

			IOLocation src = thumbnail.getPage().source;
			if (!src.equals(lastSrc))
			{
				c.gridy++;
				c.gridx = 0;
				c.insets = new Insets(8, 8, 8, 8);
				c.gridwidth = GridBagConstraints.REMAINDER;
				c.fill = GridBagConstraints.BOTH;
				c.weightx = 1;
				// The name from fileNames is preferred; the location's own name is used when no
				// entry exists.
				String name = fileNames.get(src);
				if (name == null)
				{
					name = src.getName();
				}
				LocalizedLabel header = new LocalizedLabel(Strings.Get("PixieImportDialog.pagesFromLabel", name));
				thumbnailPanel.add(header, c);

				c.fill = GridBagConstraints.NONE;
				c.weightx = 0;
				c.gridy++;
				c.gridx = 0;
				c.gridwidth = 1;
				lastSrc = src;
				x = rowInset;
			}

			Dimension d = thumbnail.getPreferredSize();

			// x counts the width of the current row using the insets still set from the previous
			// component. Example with width 400: 12 + 16 + 80 = 108 after the header's 8-pixel
			// insets, then 196, 284 and 372 with 4-pixel insets. The fifth thumbnail reaches 460
			// and wraps.
			x += c.insets.left + c.insets.right + d.width;

			if (x > width)
			{
				// End of the row: add a filler that takes the remaining
				// horizontal space, then start a new row.
				c.gridx++;
				c.insets = new Insets(0, 0, 0, 0);
				c.weightx = 1;
				JPanel fluff = new JPanel();
				fluff.setOpaque(false);

				thumbnailPanel.add(fluff, c);

				// The wrapped thumbnail opens the new row, so x restarts at its width plus the
				// left inset plus 4.
				x = d.width + rowInset + 4;
				c.gridy++;
				c.gridx = 0;
			}

			// The first column gets the wider left inset so rows line up under the 12-pixel row
			// inset.
			if (c.gridx == 0)
				c.insets = new Insets(4, rowInset, 4, 4);
			else
				c.insets = new Insets(4, 4, 4, 4);

			c.weightx = 0;
			thumbnailPanel.add(thumbnail, c);
			c.gridx++;
		}
		JPanel fluff = new JPanel();
		fluff.setOpaque(false);
		c.weighty = 1;
		c.gridy++;
		c.gridx = 0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		thumbnailPanel.add(fluff, c);
		thumbnailPanel.revalidate();
		thumbnailPanel.repaint();
	}

	/**
	 * The width of the thumbnails. The height is determined by this.
	 */
	static int thumbnailWidth = 80;

	/**
	 * Holds the selected thumbnail components; its listener keeps the highlights and buttons in
	 * step with it.
	 */
	WatchableVector thumbnailSelection = new WatchableVector();
	/**
	 * Anchor for Shift ranges; plain selection, Ctrl-add, space and additive ranges move it.
	 */
	PixiePage.PageThumbnailComponent lastClickedThumbnail;

	/**
	 * Removing a thumbnail leaves the anchor where it was; only adding moves it.
	 */
	private void toggleSelection(PixiePage.PageThumbnailComponent thumbnail)
	{
		userChangedSelection = true;
		if (thumbnailSelection.contains(thumbnail))
			thumbnailSelection.remove(thumbnail);
		else
		{
			thumbnailSelection.add(thumbnail);
			lastClickedThumbnail = thumbnail;
		}
	}

	/**
	 * Called when the user presses the space bar.
	 */
	private void guaranteeSelected(PixiePage.PageThumbnailComponent thumbnail)
	{
		userChangedSelection = true;
		if (!thumbnailSelection.contains(thumbnail))
		{
			thumbnailSelection.add(thumbnail);
			lastClickedThumbnail = thumbnail;
		}
	}

	/**
	 * Returns early when the thumbnail is already the only selection, so no change event fires,
	 * although the user flag is still set.
	 */
	private void setSelection(PixiePage.PageThumbnailComponent thumbnail)
	{
		userChangedSelection = true;
		if (thumbnailSelection.size() == 1 && thumbnailSelection.get(0) == thumbnail)
			return;
		thumbnailSelection.replaceAll(new Object[] { thumbnail }, 0, 1);
		lastClickedThumbnail = thumbnail;
		thumbnail.requestFocus();
	}

	/**
	 * Replaces the selection with the range from the anchor to the thumbnail; the anchor does not
	 * move.
	 */
	private void shiftSelection(PixiePage.PageThumbnailComponent thumbnail)
	{
		userChangedSelection = true;
		int startingIndex = lastClickedThumbnail == null ? 0 : allThumbnails.indexOf(lastClickedThumbnail);
		int endIndex = allThumbnails.indexOf(thumbnail);
		setSelection(startingIndex, endIndex, true);
	}

	/**
	 * Sets the selection based on the starting index in allThumbnails and the
	 * ending index.
	 * 
	 * @param startingIndex
	 *            the first index to select (inclusive)
	 * @param endIndex
	 *            the last index to select (also selected, inclusive)
	 * @param replace
	 *            if true, then the selection will be replaced. If false, then
	 *            the selection will be added to.
	 */
	private void setSelection(int startingIndex, int endIndex, boolean replace)
	{
		// Ordering the indices lets the range run in either direction. Example: start 7 and end 3
		// select indices 3 through 7, five thumbnails.
		int min = Math.min(startingIndex, endIndex);
		int max = Math.max(startingIndex, endIndex);

		PixiePage.PageThumbnailComponent[] newSelection = new PixiePage.PageThumbnailComponent[max - min + 1];
		for (int a = min; a <= max; a++)
		{
			newSelection[a - min] = (PixiePage.PageThumbnailComponent) allThumbnails.get(a);
		}
		if (replace)
			thumbnailSelection.replaceAll(newSelection, 0, newSelection.length);
		else
		{
			for (int a = 0; a < newSelection.length; a++)
			{
				PixiePage.PageThumbnailComponent c = newSelection[a];
				if (!thumbnailSelection.contains(c))
					thumbnailSelection.add(c);
			}
			// Only the additive mode moves the anchor to endIndex and focuses it.
			lastClickedThumbnail = (PixiePage.PageThumbnailComponent) allThumbnails.get(endIndex);
			lastClickedThumbnail.requestFocus();
		}
	}

	/**
	 * Also sets the user flag, so pages that arrive later stay unselected.
	 */
	private void unselectAll()
	{
		userChangedSelection = true;
		thumbnailSelection.clear();
	}

	/**
	 * Leaves the user flag as it is, so if it was still false, thumbnails that arrive later keep
	 * being added automatically.
	 */
	private void selectAll()
	{
		thumbnailSelection.replaceAll(allThumbnails);
	}

}
