/*
 * Builds an abstract Swing side panel that browses media libraries: local folders, extra folders
 * from preferences, remote library objects and an optional camera preview, and lets the user open
 * items, search them, drag them out or add them to the frame's canvas. populateList is the single
 * entry for changing what is shown: it cancels the running UpdateListThread and starts a new one,
 * which resets the UI on the event thread, lists children or search hits off it, and queues labels
 * for batched insertion into the capped sorted model. The special-folder vectors and the cache
 * table are rebuilt by _buildFolders, and the navigation, search and view-mode methods all read
 * them. Controls are recomputed by updateControls after every update, cancel or enable change, and
 * actionListener routes all button, menu, list and label actions back into populateList,
 * itemSelected or fileSelected.
 */
package com.t4l.swing.library;

import com.obberex.plaf.RoundTextFieldUI;
import com.obberex.swing.TextFieldPrompt;
import com.t4l.Application;
import com.t4l.Cancellable;
import com.t4l.SystemConfiguration;
import com.t4l.Tech4Learning;
import com.t4l.TechnicalException;
import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;
import com.t4l.border.RoundedBorder;
import com.t4l.datatransfer.FileTransferable;
import com.t4l.datatransfer.JavaObjectTransferable;
import com.t4l.datatransfer.URLTransferable;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.HeaderLabelFactory;
import com.t4l.doc.swing.Inspector;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedTextField;
import com.t4l.image.ImageUtilities;
import com.t4l.io.BetterFile;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.IPhotoUtilities;
import com.t4l.io.ITunesUtilities;
import com.t4l.io.MimeTypes;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.SuffixFileFilter;
import com.t4l.job.JobManager;
import com.t4l.net.ExtendedURL;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.LibraryViewPreference;
import com.t4l.prefs.general.UIPreference;
import com.t4l.spell.SimpleSpellCheck;
import com.t4l.swing.DragList;
import com.t4l.swing.FileLabel;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.ResourceLabelListCellRenderer;
import com.t4l.swing.SortedListModel;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.ToolbarButton;
import com.t4l.transition.Transition;
import com.t4l.util.BasicWeaklyReferencedChangeListener;
import com.t4l.util.Strings;
import com.t4l.util.WeaklyReferencedChangeListener;
import com.t4l.util.WeaklyReferencedListener;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.DroppableVisualCanvasPanel;
import com.t4l.visual.swing.VCGList;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AlphaComposite;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * Subclasses supply the file filter used by the browse dialog and drag checks, the suffix test,
 * and may override the hooks that gate searching, browsing, dragging and each library source.
 */
public abstract class LibraryPanel extends JPanel implements Localizable {
	Strings labelstrings;

	/**
	 * Text for the addSticker button when the selected item is a container; ADD_TO_PAGE replaces
	 * it for plain items, and updateLocale re-reads both.
	 */
	String OPEN_DIRECTORY = Strings.Get("LibraryPanel.OpenLabel");

	String ADD_TO_PAGE = Strings.Get("LibraryPanel.AddToPageLabel");

	/**
	 * Each connection failure is reported as two consecutive messages in the feedback panel; the
	 * media-server pair is also used when the Nettrekker test fails.
	 */
	public static final LocalizedString PICS_CONNECTION_ERROR1 = new LocalizedString.Basic("LibraryPanel.Pics4LearningConnectionErrorMessage1");
	public static final LocalizedString PICS_CONNECTION_ERROR2 = new LocalizedString.Basic("LibraryPanel.Pics4LearningConnectionErrorMessage2");
	public static final LocalizedString MEDIASERVER_CONNECTION_ERROR1 = new LocalizedString.Basic("LibraryPanel.MediaServerConnectionErrorMessage1");
	public static final LocalizedString MEDIASERVER_CONNECTION_ERROR2 = new LocalizedString.Basic("LibraryPanel.MediaServerConnectionErrorMessage2");

	/**
	 * Set only through setEnabled; updateControls, updateSearchOptions and setEnabled combine it
	 * with other state, so a disabled panel keeps every navigation and search control off whatever
	 * else is true.
	 */
	boolean controlsEnabled = true;

	protected ApplicationFrame frame;

	DocumentManager doc;

	SelectionModel selectionModel;

	protected abstract FilenameFilter getSupportedFilenameFilter();

	/**
	 * Switches the default strings to the new locale and re-reads the cached label texts and, if
	 * addViewControls has built it, the view menu.
	 */
	public void updateLocale(Locale locale) {
		Strings.getDefaultStrings().setLocale(locale);
		OPEN_DIRECTORY = Strings.Get("LibraryPanel.OpenLabel");
		ADD_TO_PAGE = Strings.Get("LibraryPanel.AddToPageLabel");

		if (viewMenu != null) {
			viewMenu.setText(Strings.Get("LibraryPanel.ViewMenu"));
			viewListItem.setText(Strings.Get("LibraryPanel.ViewMenuItemListView"));
			viewIconsItem.setText(Strings.Get("LibraryPanel.ViewMenuItemIconView"));
			viewDefaultItem.setText(Strings.Get("LibraryPanel.ViewMenuItemDefaultView"));
		}

		// Emptying the cache makes the next folder build create fresh library objects instead of
		// reusing ones named in the old locale; the list is then reloaded at the home root.
		specialFoldersTable.clear();
		populateList(null);
	}

	/**
	 * Sentinel source compared by identity, never by equals; populateList, run_update and the
	 * connection tests treat it like null, meaning the home root list.
	 */
	static String HOME_KEY = "home";

	// standard toolbar buttons

	JToolBar rightToolbar = new JToolBar();

	JToolBar leftToolbar = new JToolBar();

	ToolbarButton homeButton;

	ToolbarButton backButton;

	ToolbarButton browseButton;

	ToolbarButton cameraButton;

	protected JPanel cardPanel;

	protected JScrollPane scrollingList;

	protected DragListSticker list;

	/**
	 * Shows the running update's task progress and the connection error messages posted by the
	 * background availability tests.
	 */
	LibraryFeedbackPanel feedbackPanel;

	/**
	 * Sorted model with an optional size cap that also calls checkIn on every FileLabel it
	 * removes, so labels release what they hold when the list is cleared.
	 */
	class ImageySortedListModel extends SortedListModel {
		/**
		 * Zero or negative disables the cap, since both add methods test maxSize > 0.
		 */
		int maxSize = -1;

		public ImageySortedListModel() {
		}

		public ImageySortedListModel(int maxSize) {
			this.maxSize = maxSize;
		}

		public void setMaxSize(int maxSize) {
			this.maxSize = maxSize;
		}

		/**
		 * Elements offered once the cap is reached are dropped without any signal to the caller.
		 */
		public void add(Object element) {
			if (maxSize > 0 && size() >= maxSize) {
				return;
			}
			super.add(element);
		}

		/**
		 * Trims the incoming batch to the free room, keeping the first elements in array order;
		 * with a cap of 200, 195 items held and 10 offered, r is 5 and only elements 0 to 4 are
		 * passed on.
		 */
		public void addAll(Object[] elements) {
			if (maxSize > 0) {
				if (size() >= maxSize) {
					return;
				}

				int r = maxSize - size();
				if (r < elements.length) {
					// trim to fit
					Object[] ne = new Object[r];

					for (int i = 0; i < r; i++) {
						ne[i] = elements[i];
					}

					elements = ne;
				}

			}
			super.addAll(elements);
		}

		private void checkIn(Object o) {
			if (o instanceof FileLabel) {
				((FileLabel) o).checkIn();
			}
		}

		/**
		 * Every element is checked in before the superclass clears the model, so none is lost from
		 * the checkIn pass.
		 */
		public void removeAllElements() {
			int s = model.getSize();
			for (int i = 0; i < s; i++) {
				checkIn(model.getElementAt(i));
			}
			super.removeAllElements();
		}

		public boolean removeElement(Object element) {
			checkIn(element);
			return super.removeElement(element);
		}
	}

	/**
	 * Created with a 200-element cap in the constructor; its comparator is swapped per listing, to
	 * the directory's child sort order, the query's comparator or defaultComparator at home.
	 */
	ImageySortedListModel model;

	/**
	 * Sort order for the home list and for the entries of a dragged media-server category in
	 * createTransferable.
	 */
	Comparator defaultComparator;

	protected ResourceLabelListCellRenderer listCellRenderer;

	String[] groups;

	/**
	 * Null means the home root; otherwise the ResourceObject or LibraryQuery being shown, written
	 * by run_update on the update thread and read by the event-thread handlers.
	 */
	public Object currentDirectory = null;

	/**
	 * The directory shown before the latest change; the plural retry in UpdateListThread.run uses
	 * it as the parent of the narrowed query.
	 */
	Object lastDirectory = null;

	protected JTextField searchField;

	protected JButton searchButton;

	protected JButton cancelSearchButton;

	protected ImageIcon searchIcon;

	protected ImageIcon cancelIcon;

	JLabel scrollHeader;

	// registered folders
	protected Vector<ResourceObject> specialFolders = new Vector<ResourceObject>();

	/**
	 * Parents of the special folders; getParentObject treats reaching one as leaving the library,
	 * so Back goes home instead of into the file system above a root.
	 */
	protected Vector specialFoldersParents = new Vector();

	/**
	 * Library objects built for keys whose preference is off; kept so buildSpecialFolders does not
	 * add a media-server category with the same name as a disabled local folder.
	 */
	protected Vector ignoredFolders = new Vector();

	/**
	 * Cache of library objects keyed by library key, absolute path or a fixed name per remote
	 * source, so a rebuild reuses the same objects and their state.
	 */
	protected Hashtable<String, ResourceObject> specialFoldersTable = new Hashtable<String, ResourceObject>();

	FilenameFilter combinedFilter = new CombinedFilenameFilter(
			new FilenameFilter[] {Tech4Learning.getGraphicFileFilter(), new SuffixFileFilter(new String[] {"txt", "rtf"})},
			Strings.Get("LibraryPanel.SupportedTypesFilter"));

	/**
	 * Set true when an update starts listing and false by cancelAction.
	 */
	boolean continuePopulation = true;

	JButton addSticker;

	int DEFAULT_ICON_SIZE = 32;

	/**
	 * Held for the whole body of run_update, so a newly started update waits until the previous
	 * one has finished before touching the model.
	 */
	private final Object synchronizationLock = new Object();

	protected DVCameraLibraryObject cameraLibraryObject;

	private JPanel cameraPanel;

	/**
	 * Counter rather than a flag so nested adjustments nest; while above zero actionListener
	 * ignores events, which stops setSelected calls on the view menu items from re-entering
	 * setViewMode.
	 */
	int adjustingControls = 0;

	/**
	 * Single dispatcher for the toolbar buttons, the add button, list activation, label actions
	 * and view menu items, identified by event source.
	 */
	protected ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// ignore events while the controls are being adjusted
			if (adjustingControls > 0)
				return;

			if (e.getSource() == addSticker) {
				itemSelected(null);
			} else if (e.getSource() == list) {
				itemSelected(null);
			} else if (e.getSource() instanceof LibraryResourceLabel) {
				// filter out the use of a play button
				String command = e.getActionCommand();
				LibraryResourceLabel lfl = (LibraryResourceLabel) e.getSource();
				if (command.equals("play " + lfl.getText())) {
					// don't do anything
				} else {
					itemSelected(null);
				}
			} else if (e.getSource() == backButton) {
				// Back goes to the parent chosen by getParentObject, which may be null and so
				// lands on the home list.
				populateList(getBackButtonObject());
			} else if (e.getSource() == homeButton) {
				populateList(null);
			} else if (e.getSource() == cancelSearchButton) {
				// Cancels the running listing or search; the next update is only started by
				// another action.
				cancelAction(currentUpdateThread);
			} else if (e.getSource() == searchButton) {
				String t = searchField.getText();
				if (t != null && t.length() > 0) {
					// The header is blanked before forcing a new query built against the current
					// directory, so repeating the same text still searches again.
					scrollHeader.setText(" ");
					populateList(makeLibraryQuery(t, currentDirectory), true); // force update for new search
				}
			} else if (e.getSource() == browseButton) {
				File f = browseForFile();
				if (f != null) {
					fileSelected(f.getName(), f, null);
				}
			} else if (e.getSource() == cameraButton) {
				// The camera button toggles its selected state before this runs, so selected means
				// the user just entered camera mode.
				if (!cameraButton.isSelected()) {
					populateList(null);
				} else {
					populateList(cameraLibraryObject);
				}
			} else if (e.getSource() == viewListItem) {
				setViewMode(LibraryViewPreference.Mode.list);
				updateViewMenuItems();
			} else if (e.getSource() == viewIconsItem) {
				setViewMode(LibraryViewPreference.Mode.icon);
				updateViewMenuItems();
			} else if (e.getSource() == viewDefaultItem) {
				setViewMode(LibraryViewPreference.Mode.uiDefault);
				updateViewMenuItems();
			}

		}
	};

	protected Color bkgnd;

	/**
	 * Synchronises the three check items with viewMode; the finally block restores the counter
	 * even if an item throws, otherwise the panel would ignore all later actions.
	 */
	private void updateViewMenuItems() {
		adjustingControls++;

		try {
			if (viewListItem != null) {
				viewListItem.setSelected(viewMode.equals(LibraryViewPreference.Mode.list));
			}

			if (viewIconsItem != null) {
				viewIconsItem.setSelected(viewMode.equals(LibraryViewPreference.Mode.icon));
			}

			if (viewDefaultItem != null) {
				viewDefaultItem.setSelected(viewMode.equals(LibraryViewPreference.Mode.uiDefault));
			}
		} finally {
			adjustingControls--;
		}
	}

	/**
	 * A dialog closed without a choice ends in UserCancelledException rather than a return value,
	 * so callers must let that exception stop their action.
	 */
	protected File browseForFile() {
		File file = MiscFileDialog.openFileDialog(null, this, getSupportedFilenameFilter(), Strings.Get("LibraryPanel.FileChooser"));

		if (file != null) {
			return file;

		} else {
			throw new UserCancelledException();
		}
	}

	private Object getBackButtonObject() {
		return getParentObject(currentDirectory);
	}

	/**
	 * Chooses where Back leads: a parent that is itself a special folder is returned; a missing
	 * parent, one wrapping no object, or one that is the parent of a special folder yields null,
	 * the home list; any other parent is returned. Errors from getParentObject are printed and
	 * treated as no parent.
	 */
	public Object getParentObject(Object obj) {
		if (obj != null) {
			ResourceObject parent = null;
			if (obj instanceof ResourceObject) {
				try {
					parent = ((ResourceObject) obj).getParentObject();
				} catch (Exception e) {
					e.printStackTrace();
					parent = null;
				}
			}

			// Special folders may be registered either as the ResourceObject or as its wrapped
			// object, so both forms are checked.
			boolean parentIsSpecialFolder =
						parent != null && (specialFolders.contains(parent) || specialFolders.contains(parent.getObject()));

			if (parentIsSpecialFolder) {
				return parent;
			} else if (parent == null || parent.getObject() == null
					|| specialFoldersParents.contains(parent)
					|| specialFoldersParents.contains(parent.getObject())) {
				return null;
			} else {
				return parent;
			}
		} else {
			return null;
		}
	}

	/**
	 * Recomputes every toolbar, search and header state from the current fields; the work runs on
	 * the event thread and is skipped until the constructor has created the home and camera
	 * buttons.
	 */
	private void updateControls() {
		Runnable runnable = new Runnable() {
			public void run() {
				if (cameraButton == null || homeButton == null) {
					// not initialized
					return;
				}

				try {
					boolean directoryButtonsEnabled = controlsEnabled && currentDirectory != null;

					// With exactly one special folder the home list opens that folder directly, so
					// at its top, outside a search, Home and Back would lead nowhere new and stay
					// off.
					if (directoryButtonsEnabled) {
						if (specialFolders.size() == 1
								&& !(currentDirectory instanceof LibraryQuery)
								&& getBackButtonObject() == null) {
							directoryButtonsEnabled = false;
						}
					}

					if (searchField != null) {
						searchField.setEnabled(controlsEnabled
								&& specialFolders != null && !specialFolders.isEmpty());
						searchButton.setEnabled(controlsEnabled
								&& specialFolders != null && !specialFolders.isEmpty());
						cancelSearchButton.setEnabled(searchButton.isEnabled());
						searchButton.setVisible(true);
						cancelSearchButton.setVisible(false);
					}

					// Camera visibility only changes once the camera test has finished; before
					// that the constructor keeps the button hidden.
					if (cameraLibraryObject != null && cameraLibraryObject.isTested()) {
						cameraButton.setVisible(allowDVCamera() && !cameraLibraryObject.isMissing());
					}

					cameraButton.setSelected(isCameraMode());

					// While an update thread is still running, the navigation buttons are all
					// disabled so a second navigation cannot start mid-listing; camera mode keeps
					// Home and Back usable otherwise.
					boolean active =
							currentUpdateThread != null && !currentUpdateThread.cancellable.isCancelled()
									&& !currentUpdateThread.cancellable.isFinished();
					if (active) {
						cameraButton.setEnabled(false);
						homeButton.setEnabled(false);
						backButton.setEnabled(false);
						browseButton.setEnabled(false);
					} else {
						homeButton.setEnabled(directoryButtonsEnabled || isCameraMode());
						backButton.setEnabled(directoryButtonsEnabled || isCameraMode());
						cameraButton.setEnabled(controlsEnabled);
						browseButton.setEnabled(controlsEnabled);
					}

					if (directoryButtonsEnabled) {
						// The header names the folder or the search; names longer than 40
						// characters are replaced by a blank rather than clipped, so a
						// 41-character folder name shows nothing.
						String cdir = "";
						if (currentDirectory instanceof ResourceObject) {
							cdir = ((ResourceObject) currentDirectory).getName();
						} else if (currentDirectory instanceof LibraryQuery) {
							cdir =
									Strings.Get("LibraryPanel.SearchResultLabel") + " "
											+ ((LibraryQuery) currentDirectory).getQuery();
						}

						if (cdir != null && cdir.length() > 40) {
							cdir = " ";
						}
						scrollHeader.setText(cdir);
					} else {
						scrollHeader.setText(" ");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		};

		MiscAWT.runInEventDispatchThread(true, true, runnable);
	}

	/**
	 * Guards doLayout so the deferred first update runs once.
	 */
	boolean layedout = false;

	/**
	 * The first layout with a visible viewport of nonzero width triggers update, because
	 * createLabel sizes icon-mode cells from that width; exceptions from the superclass layout are
	 * swallowed.
	 */
	public void doLayout() {
		// on the first layout with a visible viewport, update so the list is built using the proper view scheme.
		if (!layedout && scrollingList.getViewport().getVisibleRect().getWidth() > 0) {
			update();
			layedout = true;
		}

		try {
			super.doLayout();
		} catch (Exception e) {
		}

	}

	public void update() {
		update(false);
	}

	/**
	 * Tests whether dir is the object registered under directoryType or lies beneath it, walking
	 * up getParentObject links; the My Activities folder and anything under it never count.
	 */
	public boolean isSpecialDirectory(String directoryType, Object dir) {
		Object actRoot = specialFoldersTable.get(directoryType);
		File myAct = LibraryUtils.getMyActivities();

		if (actRoot != null && dir instanceof ResourceObject) {
			if (dir.equals(actRoot)) {
				return true;
			}

			// "My Activities" is never treated as the special directory
			Object dirObject = ((ResourceObject) dir).getObject();
			if (dirObject != null) {
				if (dirObject.equals(myAct)) {
					return false;
				}
			}

			for (ResourceObject ro = ((ResourceObject) dir).getParentObject(); ro != null; ro = ro.getParentObject()) {
				// Ancestors are compared to My Activities by identity, while dir itself is
				// compared with equals above.
				if (myAct != null && myAct == ro.getObject()) {
					return false;
				}

				if (ro.equals(actRoot)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Clears viewMode so the preference is read again, rebuilds the special folders off the event
	 * thread, refreshes the renderer, reloads the current directory and controls, then fires
	 * "lists.updated" with the start and end times in milliseconds.
	 */
	public void update(boolean force) {
		long start = System.currentTimeMillis();
		viewMode = null;
		MiscAWT.runOffEventDispatchThread(true, foldersRunnable);
		updateListCellRenderer();
		populateList(currentDirectory, force);
		updateControls();
		firePropertyChange("lists.updated", start, System.currentTimeMillis());
	}

	/**
	 * Only icon mode sets a rendering size (32 by 32); other modes keep whatever size the renderer
	 * already has.
	 */
	protected void updateListCellRenderer() {
		if (getViewMode(true).equals(LibraryViewPreference.Mode.icon)) {
			listCellRenderer.setRenderingSize(new Dimension(32, 32));
		}
	}

	/**
	 * Applies the view preference to the list: icon mode wraps cells horizontally, other modes
	 * stack them; the renderer receives the exact mode, which may still be the default setting,
	 * while orientation follows the effective mode. The constructor passes this method's name as a
	 * string to the preference change listener.
	 */
	private void updateListMode() {
		// change layout
		LibraryViewPreference.Mode originalMode = getViewMode(false);
		LibraryViewPreference.Mode effectiveMode = getViewMode(true);

		if (effectiveMode.equals(LibraryViewPreference.Mode.icon)) {
			list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		} else {
			list.setLayoutOrientation(JList.VERTICAL);
		}

		updateListCellRenderer();
		listCellRenderer.setMode(originalMode);

		// A value of -1 lets each cell's height come from the renderer again after a mode change.
		list.setFixedCellHeight(-1);

		// The list has no parent after the no-results label replaced it in the viewport, so it is
		// put back and the vertical scroll bar restored.
		if (list.getParent() == null) {
			scrollingList.setViewportView(list);
			// always show the vertical scroll bar
			scrollingList.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		}
		list.updateUI();

		updateViewMenuItems();
	}

	/**
	 * Starts a background rebuild of the special folders unless one is already running.
	 */
	private void buildFolders() {
		if (buildingFolders) {
			return;
		}

		Thread t = new Thread(foldersRunnable, "Building Library");
		t.start();
	}

	boolean buildingFolders = false;

	/**
	 * Shared by buildFolders and update; the flag is what buildFolders checks, while update calls
	 * this runnable regardless.
	 */
	Runnable foldersRunnable = new Runnable() {
		public void run() {
			buildingFolders = true;
			_buildFolders();
			buildingFolders = false;
		}
	};

	/**
	 * Synchronized on the panel so two rebuilds cannot interleave their clear and refill of the
	 * shared vectors; folders added permanently through addSpecialFolder are replayed after the
	 * standard ones, and search options are refreshed on the event thread.
	 */
	private synchronized void _buildFolders() {
		specialFolders.clear();
		specialFoldersParents.clear();
		ignoredFolders.clear();
		try {
			buildSpecialFolders();
			// add any other folders added
			for (int i = 0; i < addedSpecialFolders.size(); i++) {
				addSpecialFolder((ResourceObject) addedSpecialFolders.get(i), true);
			}
		} catch (Exception e) {
			ErrorManager.println(e);
		}

		if (SwingUtilities.isEventDispatchThread()) {
			updateSearchOptions();
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					updateSearchOptions();
				}
			});
		}
	}

	/**
	 * Search is usable only when controls are enabled and at least one special folder exists,
	 * since every search walks specialFolders.
	 */
	private void updateSearchOptions() {
		boolean enabled = controlsEnabled && !specialFolders.isEmpty();

		if (searchField != null) {
			searchField.setEnabled(enabled);
			searchButton.setEnabled(enabled);
			cancelSearchButton.setEnabled(enabled);
		}
	}

	boolean allowSearching = true;

	boolean shouldShowPics = true;

	boolean launchedPicsConnectionUpdateThread = false;

	boolean shouldShowMediaServer = true;

	boolean launchedMediaServerConnectionUpdateThread = false;

	boolean shouldShowNettrekker = true;

	boolean launchedNettrekkerConnectionUpdateThread = false;

	/**
	 * Set by getMediaFile for the activities key when the bundled activities directory exists and
	 * cleared when it falls back to My Activities; mediaRootTest compares against it.
	 */
	private File activitiesRoot;

	/**
	 * Runs a full update first so the answer reflects the current preferences and connection
	 * tests.
	 */
	public boolean isAvailable() {
		update();
		return specialFolders.size() > 0 || allowDVCamera();
	}

	/**
	 * Until the picture service has been tested this returns false and starts a thread that tests
	 * it; on success the thread waits for the list update, then either reloads the home list or,
	 * when inside a folder, adds the service object to the special folders without redrawing.
	 * After testing, the answer is the service's availability.
	 */
	private final boolean isShouldShowPics() {
		if (!Pics4Learning.isTested()) {
			if (!launchedPicsConnectionUpdateThread) {
				launchedPicsConnectionUpdateThread = true;

				Thread test = new Thread("Pics4Learning") {
					public void run() {
						if (!Pics4Learning.isAvailable()) {
							feedbackPanel.addMessage(PICS_CONNECTION_ERROR1);
							feedbackPanel.addMessage(PICS_CONNECTION_ERROR2);

						} else {
							// wait for list update to finish
							while (currentUpdateThread != null && currentUpdateThread.isAlive()) {
								try {
									Thread.sleep(50);
								} catch (InterruptedException e) {
									Thread.yield();
								}
							}

							// add PICS to the root of the library
							if (currentDirectory == null || currentDirectory == HOME_KEY) {
								Runnable u = new Runnable() {
									public void run() {
										update(true);
									}
								};

								Thread.yield();
								SwingUtilities.invokeLater(u);
							} else {
								ResourceObject lo = null;
								if (specialFoldersTable.get("pics.library.object") != null) {
									lo = specialFoldersTable.get("pics.library.object");
								} else {
									lo = new Pics4LearningLibraryObject(LibraryPanel.this);
									specialFoldersTable.put("pics.library.object", lo);
								}

								// add this "on the fly"
								specialFolders.add(lo);

								Object p = lo.getParentObject();
								if (!specialFoldersParents.contains(p)) {
									specialFoldersParents.add(p);
								}
							}
						}
					}
				};

				test.start();

				launchedPicsConnectionUpdateThread = false;
			}

			return false;
		} else {
			return Pics4Learning.isAvailable();
		}
	}

	/**
	 * Same scheme as isShouldShowPics, except that a successful test always ends in a forced
	 * update on the event thread, wherever the user is.
	 */
	private final boolean isShouldShowMediaServer() {
		if (!MediaServer.isTested()) {
			if (!launchedMediaServerConnectionUpdateThread) {
				launchedMediaServerConnectionUpdateThread = true;

				Thread test = new Thread("Example Media Server") {
					public void run() {
						if (!MediaServer.isAvailable()) {
							feedbackPanel.addMessage(MEDIASERVER_CONNECTION_ERROR1);
							feedbackPanel.addMessage(MEDIASERVER_CONNECTION_ERROR2);
						} else {
							// wait for list update to finish
							while (currentUpdateThread != null && currentUpdateThread.isAlive()) {
								try {
									Thread.sleep(50);
								} catch (InterruptedException e) {
									Thread.yield();
								}
							}

							Runnable u = new Runnable() {
								public void run() {
									update(true);
								}
							};

							Thread.yield();
							SwingUtilities.invokeLater(u);
						}
					}
				};

				test.start();

				launchedMediaServerConnectionUpdateThread = false;
			}

			return false;
		} else {
			return MediaServer.isAvailable();
		}
	}

	/**
	 * The test thread only reports a failure or waits for the running update; nothing is rebuilt,
	 * so a successful test takes effect at the next search through allowNettrekker.
	 */
	private final boolean isShouldShowNettrekker() {
		if (!Nettrekker.isTested()) {
			if (!launchedNettrekkerConnectionUpdateThread) {
				launchedNettrekkerConnectionUpdateThread = true;

				Thread test =
						new Thread("Nettrekker") {
							public void run() {
								if (!Nettrekker.isAvailable()) {
									feedbackPanel.addMessage(MEDIASERVER_CONNECTION_ERROR1);
									feedbackPanel.addMessage(MEDIASERVER_CONNECTION_ERROR2);
								} else {
									// wait for list update to finish
									while (currentUpdateThread != null && currentUpdateThread.isAlive()) {
										try {
											Thread.sleep(50);
										} catch (InterruptedException e) {
											Thread.yield();
										}
									}
								}
							}
						};

				test.start();

				launchedNettrekkerConnectionUpdateThread = false;
			}

			return false;
		} else {
			return Nettrekker.isAvailable();
		}
	}

	protected boolean allowSearching() {
		return true;
	}

	protected boolean allowBrowsing() {
		return true;
	}

	/**
	 * Each remote source needs its preference key enabled first; only then is the connection state
	 * consulted, which may start the background test.
	 */
	protected boolean allowPics4Learning() {
		if (shouldAddKey(KEY_PICS4LEARNING)) {
			return isShouldShowPics();
		} else {
			return false;
		}
	}

	protected boolean allowMediaServer() {
		if (shouldAddKey(KEY_MEDIASERVER)) {
			return isShouldShowMediaServer();
		} else {
			return false;
		}
	}

	protected boolean allowNettrekker() {
		if (shouldAddKey(KEY_NETTREKKER)) {
			return isShouldShowNettrekker();
		} else {
			return false;
		}
	}

	protected boolean addMediaServerToRoot() {
		return true;
	}

	/**
	 * Labels where a resource sits for media-server requests: "activities", "tutorials", or
	 * "library" when neither is found above it.
	 */
	protected String getMediaServerRoot(ResourceObject resourceObject) {
		String specialObject = mediaRootTest(resourceObject);
		if (specialObject != null) {
			return specialObject;
		} else {
			return "library";
		}
	}

	/**
	 * Walks up from the resource: an object equal to activitiesRoot gives "activities", a
	 * directory named "tutorials" in any letter case gives "tutorials", and running out of parents
	 * gives null. A file two levels under a folder called Tutorials resolves to "tutorials" on the
	 * second step up.
	 */
	private String mediaRootTest(ResourceObject resourceObject) {
		if (resourceObject == null) {
			return null;
		} else {
			Object object = resourceObject.getObject();
			if ((object instanceof File) && activitiesRoot != null && activitiesRoot.equals(object)) {
				return "activities";
			} else if ((object instanceof File) && (((File) object).isDirectory()) && ((File) object).getName().equalsIgnoreCase("tutorials")) {
				return "tutorials";
			} else {
				return mediaRootTest(resourceObject.getParentObject());
			}
		}
	}

	protected boolean allowIPhoto() {
		if (shouldAddKey(KEY_IPHOTO)) {
			return IPhotoUtilities.isIPhotoAvailable();
		} else {
			return false;
		}
	}

	protected boolean allowITunes() {
		if (shouldAddKey(KEY_ITUNES)) {
			return ITunesUtilities.isITunesAvailable();
		} else {
			return false;
		}
	}

	/**
	 * Depends only on the preference and frame keys; whether a camera is attached is handled by
	 * the camera button's visibility.
	 */
	protected boolean allowDVCamera() {
		return shouldAddKey(KEY_DVCAMERA);
	}

	/**
	 * Created once with a 160 by 120 preview size and reused by every later call.
	 */
	protected DVCameraLibraryObject getCameraLibraryObject() {
		if (cameraLibraryObject == null) {
			cameraLibraryObject = new DVCameraLibraryObject(this, new Dimension(160, 120), true, false);
		}
		return cameraLibraryObject;
	}

	/**
	 * Any URL whose text contains a question mark counts as a query, and itemSelected and
	 * createTransferable treat such URLs as listings rather than single files.
	 */
	public boolean urlIsQuery(URL url) {
		String s = url.toString();
		return s.indexOf("?") != -1;
	}

	/**
	 * Preference keys that switch library sources on or off and also serve as cache keys and
	 * library keys of the folders they create.
	 */
	public static String
			KEY_MYDOCUMENTS = "library.mydocuments",
			KEY_DESKTOP = "library.mydesktop",
			KEY_MYPICTURES = "library.mypictures",
			KEY_MYVIDEOS = "library.myvideos",
			KEY_MYMUSIC = "library.mymusic",
			KEY_ANIMATIONS = "library.animations",
			KEY_BUTTONS = "library.buttons",
			KEY_CLIPART = "library.clipart",
			KEY_PHOTOS = "library.photo",
			KEY_SOUNDS = "library.sounds",
			KEY_MUSIC = "library.music",
			KEY_IPHOTO = "library.iphoto",
			KEY_ITUNES = "library.itunes",
			KEY_PICS4LEARNING = "library.pics4learning",
			KEY_MEDIASERVER = "library.mediaserver",
			KEY_NETTREKKER = "library.nettrekker",
			KEY_DIRECTORIES = "library.directories",
			KEY_TUTORIALS = "library.tutorials",
			KEY_RECENT = "library.recent",
			KEY_ACTIVITIES = "library.activities",
			KEY_TEMPLATES = "library.templates",
			KEY_DVCAMERA = "library.dvcamera",
			KEY_CAMERA = "library.camera",
			KEY_BACKGROUNDS = "library.backgrounds",
			KEY_TRANSITIONS = "library.transitions";

	/**
	 * Created in buildSpecialFolders once the media server is known to be available;
	 * searchSpecialFolders searches it in addition to the special folders.
	 */
	protected ResourceObject mediaServerRoot;

	Strings tutorialStrings;

	/**
	 * Local folder keys tried by buildSpecialFolders, in this order; subclasses override to offer
	 * other sets.
	 */
	protected String[] getSpecialKeys() {
		return new String[] {
			KEY_MYDOCUMENTS, KEY_MYPICTURES, KEY_MYMUSIC, KEY_MYVIDEOS, KEY_ANIMATIONS, KEY_BUTTONS, KEY_CLIPART, KEY_PHOTOS, KEY_SOUNDS};
	}

	/**
	 * Fills specialFolders from four sources in order: the special keys, extra directories stored
	 * in roaming preferences, media-server categories and the enabled remote or app-library
	 * sources, and finally records every folder's parent. The caller must have cleared the
	 * vectors, as _buildFolders does.
	 */
	public void buildSpecialFolders() throws Exception {
		String[] keys = getSpecialKeys();

		for (int i = 0; i < keys.length; i++) {
			addKey(specialFolders, keys[i]);
		}

		// extra keys
		String libKey = KEY_DIRECTORIES;

		// read the keys
		Properties props = PreferenceManager.roaming.getFamily(libKey);
		// Each property value is a directory path; duplicates are detected by absolute path, and
		// paths that do not exist or cannot be read are skipped.
		Enumeration e = props.keys();
		Vector addedPaths = new Vector();

		while (e.hasMoreElements()) {
			String s = props.getProperty((String) e.nextElement());
			File f2 = new BetterFile(s);
			String path = f2.getAbsolutePath();
			if (!addedPaths.contains(path)) {
				addedPaths.add(path);

				if (f2.exists() && f2.canRead()) {
					ResourceObject lo = null;
					if (specialFoldersTable.get(path) != null) {
						lo = specialFoldersTable.get(path);
					} else {
						lo = createLibraryObject(path, f2);
						specialFoldersTable.put(path, lo);
					}

					specialFolders.add(lo);
				}
			}
		}

		// only build library objects if the web service is available
		if (MediaServer.isTested() && MediaServer.isAvailable() && allowMediaServer()) {
			if (mediaServerRoot == null) {
				mediaServerRoot = new MediaServerLibraryObject(this);
			}

			// add the media server categories to the root
			if (addMediaServerToRoot()) {
				ResourceObject[] children = mediaServerRoot.listChildren(null, null);

				for (int i = 0; i < children.length; i++) {
					MediaServerLibraryObject c = (MediaServerLibraryObject) children[i];
					ExtendedURL eu = c.getURL();
					boolean add = true;

					if (eu.get("category_name") != null) {
						String cname = (String) eu.get("category_name");
						Iterator iter = specialFolders.iterator();
						while (iter.hasNext()) {
							Object o = iter.next();
							if (o instanceof ResourceObject) {
								ResourceObject lo = (ResourceObject) o;
								if (lo instanceof FileLibraryObject) {
									FileLibraryObject flo = (FileLibraryObject) lo;
									if (flo.getFile().getName().equalsIgnoreCase(cname)) {
										add = false;
										break;
									}
								}

							}
						}
						if (add) {
							Iterator iter2 = ignoredFolders.iterator();
							while (iter2.hasNext()) {
								Object o = iter2.next();
								if (o instanceof ResourceObject) {
									ResourceObject lo = (ResourceObject) o;
									if (lo instanceof FileLibraryObject) {
										FileLibraryObject flo = (FileLibraryObject) lo;
										if (flo.getFile().getName().equalsIgnoreCase(cname)) {
											add = false;
											break;
										}
									}

								}
							}
						}
					}

					if (add) {
						specialFolders.add(c);
					}
				}
			}
		}

		// add pics4learning if enabled
		if (allowPics4Learning()) {
			ResourceObject lo = null;
			if (specialFoldersTable.get("pics.library.object") != null) {
				lo = specialFoldersTable.get("pics.library.object");
			} else {
				lo = new Pics4LearningLibraryObject(LibraryPanel.this);
				specialFoldersTable.put("pics.library.object", lo);
			}

			specialFolders.add(lo);
		}

		if (allowMediaServer()) {
		}

		// add iphoto resource object
		if (allowIPhoto()) {
			ResourceObject lo = null;
			if (specialFoldersTable.get("iphoto.library.object") != null) {
				lo = specialFoldersTable.get("iphoto.library.object");
			} else {
				lo = new IPhotoLibraryObject(LibraryPanel.this, "iPhoto");
				specialFoldersTable.put("iphoto.library.object", lo);
			}

			specialFolders.add(lo);
		}

		// add itunes library object
		if (allowITunes()) {
			ResourceObject lo = null;
			if (specialFoldersTable.get("itunes.library.object") != null) {
				lo = specialFoldersTable.get("itunes.library.object");
			} else {
				lo = new ITunesLibraryObject(LibraryPanel.this, "iTunes");
				specialFoldersTable.put("itunes.library.object", lo);
			}

			specialFolders.add(lo);
		}

		// Collects parents without duplicates; a null parent is also recorded, since contains and
		// add accept it.
		for (int i = 0; i < specialFolders.size(); i++) {
			Object p = specialFolders.get(i).getParentObject();
			if (!specialFoldersParents.contains(p)) {
				specialFoldersParents.add(p);
			}
		}
	}

	/**
	 * Looks the key up in the cache first and otherwise builds the object from getMediaFile,
	 * applying the subclass weight before caching. Cached objects are then put in v when
	 * shouldAddKey allows, or into ignoredFolders; a key with no directory adds nothing.
	 */
	protected void addKey(Vector v, String key) {
		try {
			ResourceObject lo = null;
			if (specialFoldersTable.get(key) != null) {
				lo = specialFoldersTable.get(key);
			} else {

				File f = getMediaFile(key);
				if (f != null) {
					lo = createLibraryObject(key, f);

				}

				if (lo != null) {
					lo.setWeight(getSpecialFolderWeight(key));
					//add this just once!
					specialFoldersTable.put(key, lo);
				}
			}

			// add this every time
			if (lo != null && shouldAddKey(key)) {
				v.add(lo);
			} else if (lo != null) {
				ignoredFolders.add(lo);
			}
		} catch (Exception e) {
			ErrorManager.println(e);
		}
	}

	/**
	 * Maps a library key to its directory; each branch returns only a path that MiscIO.isDirectory
	 * accepts, and an unknown key or a missing directory gives null.
	 */
	public File getMediaFile(String key) {
		if (key.equals(KEY_MYDOCUMENTS) && SystemConfiguration.mydocuments != null) {
			File f = new File(SystemConfiguration.mydocuments);
			if (MiscIO.isDirectory(f, true)) {
				return f;
			}
		}

		if (key.equals(KEY_DESKTOP) && SystemConfiguration.desktop != null) {
			File f = new File(SystemConfiguration.desktop);
			if (MiscIO.isDirectory(f, true)) {
				return f;
			}
		}

		if (key.equals(KEY_MYPICTURES) && SystemConfiguration.mypictures != null) {
			File f = new File(SystemConfiguration.mypictures);
			if (MiscIO.isDirectory(f, true)) {
				return f;
			}
		}

		if (key.equals(KEY_MYMUSIC) && SystemConfiguration.mymusic != null) {
			File f = new File(SystemConfiguration.mymusic);
			if (MiscIO.isDirectory(f, true)) {
				return f;
			}
		}

		if (key.equals(KEY_MYVIDEOS) && SystemConfiguration.myvideos != null) {
			File f = new File(SystemConfiguration.myvideos);
			if (MiscIO.isDirectory(f, true)) {
				return f;
			}
		}

		if (key.equals(KEY_ANIMATIONS)) {
			File f = MiscIO.getMediaDirectory("Animations");
			if (MiscIO.isDirectory(f, true)) {
				return f;
			}
		}

		if (key.equals(KEY_BUTTONS)) {
			File f = MiscIO.getMediaDirectory("Buttons");
			if (MiscIO.isDirectory(f, true)) {
				return f;
			}
		}

		if (key.equals(KEY_CLIPART)) {
			File f = MiscIO.getMediaDirectory("Clip Art");
			if (MiscIO.isDirectory(f, true)) {
				return f;
			}
		}

		if (key.equals(KEY_PHOTOS)) {
			File f = MiscIO.getMediaDirectory("Photos");
			if (MiscIO.isDirectory(f, true)) {
				return f;
			}
		}

		if (key.equals(KEY_SOUNDS)) {
			File f = MiscIO.getMediaDirectory("Sounds");
			if (MiscIO.isDirectory(f, true)) {
				return f;
			}
		}

		if (key.equals(KEY_MUSIC)) {
			File f = MiscIO.getMediaDirectory("Sounds" + File.separator + "Music");
			if (MiscIO.isDirectory(f, true)) {
				return f;
			}
		}

		// Prefers the bundled activities directory and falls back to My Activities; activitiesRoot
		// is cleared in the fallback so mediaRootTest does not label My Activities as the
		// activities root.
		if (key.equals(KEY_ACTIVITIES)) {
			activitiesRoot = MiscIO.getMediaDirectory("Pixie 3 Activities");
			if (MiscIO.isDirectory(activitiesRoot, true)) {
				return activitiesRoot;
			}
			activitiesRoot = null;

			File f = LibraryUtils.getMyActivities();
			if (MiscIO.isDirectory(f, true)) {
				return f;
			}
		}

		if (key.equals(KEY_BACKGROUNDS)) {
			File f = MiscIO.getMediaDirectory("Backgrounds");
			if (MiscIO.isDirectory(f, true)) {
				return f;
			}
		}

		if (key.equals(KEY_TUTORIALS)) {
			// Tries a folder named after the application plus its integer major version first; for
			// name X and version 3.2 that is Tutorials/X 3, then Tutorials/X without a version.
			File f = null;
			f = MiscIO.getMediaDirectory("Tutorials" + File.separator + Application.getApplicationName() + " "
					+ (int) Application.getApplicationMajorVersion());
			if (MiscIO.isDirectory(f, true)) {
				return f;
			}

			f = MiscIO.getMediaDirectory("Tutorials" + File.separator + Application.getApplicationName());
			if (MiscIO.isDirectory(f, true)) {
				return f;
			}
		}

		if (key.equals(KEY_TEMPLATES)) {
			File f = MiscIO.getMediaDirectory("Templates");
			if (MiscIO.isDirectory(f, true)) {
				return f;
			}
		}

		return null;
	}

	/**
	 * Default weight for special folders; addKey applies whatever a subclass returns here.
	 */
	public int getSpecialFolderWeight(String key) {
		return -1;
	}

	boolean tutorialStringsLoaded = false;

	/**
	 * Folders added with permanent set; _buildFolders re-adds them after every rebuild, while
	 * non-permanent ones are lost at the next rebuild.
	 */
	private final Vector addedSpecialFolders = new Vector();

	Border roundedBorder;

	LocalizedMenu viewMenu;
	JCheckBoxMenuItem viewListItem;
	JCheckBoxMenuItem viewIconsItem;
	JCheckBoxMenuItem viewDefaultItem;

	/**
	 * Adds a folder to the home list at most once; for file folders the parent directory is
	 * recorded so Back stops at the new root.
	 */
	public void addSpecialFolder(ResourceObject o, boolean permanent) {
		if (permanent && !addedSpecialFolders.contains(o)) {
			addedSpecialFolders.add(o);
		}

		if (specialFolders.contains(o)) {
			return;
		}

		specialFolders.add(o);
		if (o instanceof FileLibraryObject) {
			File f = ((FileLibraryObject) o).getFile();
			File p = f.getParentFile();
			if (!specialFoldersParents.contains(p)) {
				specialFoldersParents.add(p);
			}
		}
	}

	/**
	 * Drops the folder from the permanent list first, so it stays gone after later rebuilds even
	 * if it was not currently listed.
	 */
	public void removeSpecialFolder(ResourceObject o) {
		addedSpecialFolders.remove(o);

		if (!specialFolders.contains(o)) {
			return;
		}

		specialFolders.remove(o);
		if (o instanceof FileLibraryObject) {
			File f = ((FileLibraryObject) o).getFile();
			File p = f.getParentFile();

			if (specialFoldersParents.contains(p)) {
				specialFoldersParents.remove(p);
			}
		}
	}

	public Object getCurrentDirectory() {
		return currentDirectory;
	}

	/**
	 * Returns whether a mouse event on the list triggers the action, like a double click.
	 * @param e a JList mouse event
	 * @param currentSelection the selected values of the list
	 * @return true if the action should be fired
	 */
	protected boolean isActionTrigger(MouseEvent e, Object[] currentSelection) {
		boolean trigger = e.getClickCount() == 2;
		if (currentSelection.length > 0 && currentSelection[0] instanceof ResourceLabel) {
			ResourceLabel l = (ResourceLabel) currentSelection[0];
			// On touch screens a single tap on a container opens it, without waiting for a double
			// click.
			if (l.isContainer() && UIPreference.isTouchScreen()) {
				trigger = true;
			}
		}

		return trigger;
	}

	/**
	 * A key is used only if its roaming preference, defaulting to the frame's default state, is
	 * true and, when the frame restricts keys, it appears in that list. With a frame list of only
	 * the photo and sounds keys, the clip art key returns false even when its preference is on.
	 */
	protected boolean shouldAddKey(String key) {
		boolean enabled = PreferenceManager.roaming.getBoolean(key, frame.getMediaLibraryDefaultState(key));
		if (!enabled)
			return false;

		String[] keys = frame.getMediaLibraryKeys();
		if (keys != null) {
			for (int i = 0; i < keys.length; i++) {
				if (keys[i].equals(key)) {
					return true;
				}
			}
			return false;
		}

		return true;
	}

	protected boolean allowDragging() {
		return true;
	}

	/**
	 * Folder dragging follows general dragging unless a subclass overrides it; the selection
	 * listener and createTransferable both consult it.
	 */
	protected boolean allowDraggingFolders() {
		return allowDragging();
	}

	protected String[] getClipArtKeys() {
		return new String[0];
	}

	protected Color getBackgroundColor() {
		return UIManager.getColor("Panel.background");
	}

	protected Color getBorderColor() {
		return Application.lightPanel;
	}

	/**
	 * Built once from bkgnd, so bkgnd must be assigned before the first call, as the constructor
	 * does.
	 */
	protected Border createBorder() {
		if (roundedBorder == null) {
			roundedBorder = new RoundedBorder(bkgnd);
		}
		return roundedBorder;
	}

	public LibraryPanel(ApplicationFrame frame) {
		this(frame, true, true);
	}

	/**
	 * Delegates with a null header factory and true for the three remaining flags.
	 */
	public LibraryPanel(ApplicationFrame frame, boolean initializeMediaServer, boolean initializePics) {
		this(frame, null, true, true, true);
	}

	/**
	 * Order matters: bkgnd is set before the border, the list before its renderer, the toolbars
	 * and card panel before installGUI, and folders are built last on a separate thread so
	 * construction does not wait for disk or network.
	 */
	public LibraryPanel(ApplicationFrame frame, HeaderLabelFactory headerFactory, boolean initializeMediaServer,
						boolean initializePics, boolean addCamera) {
		// Registers the panel with the shared media monitor held by LibraryUtils.
		LibraryUtils.mediaMonitor.addLibraryPanel(this);

		this.frame = frame;
		doc = frame.getDocumentManager();
		selectionModel = frame.getSelectionModel();

		feedbackPanel = new LibraryFeedbackPanel();

		bkgnd = getBorderColor();
		setBorder(createBorder());

		MiscAWT.tintPanel(this, bkgnd);
		setBackground(getBackgroundColor());

		Dimension d = getPreferredSize();
		d.width = 200;
		setPreferredSize(d);

		ImageIcon homeIcon = ImageUtilities.getIcon(LibraryPanel.class.getResource("resources/libraryHome.png"));
		ImageIcon backIcon = ImageUtilities.getIcon(LibraryPanel.class.getResource("resources/libraryBack.png"));
		ImageIcon browseIcon = ImageUtilities.getIcon(LibraryPanel.class.getResource("resources/libraryFile.png"));
		ImageIcon cameraIcon = ImageUtilities.getIcon(LibraryPanel.class.getResource("resources/libraryCamera.png"));

		backButton = new ToolbarButton(backIcon, "LibraryPanel.BackButton");
		homeButton = new ToolbarButton(homeIcon, "LibraryPanel.HomeButton");
		browseButton = new ToolbarButton(browseIcon, "LibraryPanel.BrowseButton");
		cameraButton = new ToolbarButton(cameraIcon, "LibraryPanel.CameraButton", 5, false, true);

		backButton.addActionListener(actionListener);
		homeButton.addActionListener(actionListener);
		browseButton.addActionListener(actionListener);
		cameraButton.addActionListener(actionListener);

		model = new ImageySortedListModel(200); // holds at most 200 labels
		defaultComparator = new LibraryFileLabelComparator();
		model.setComparator(defaultComparator); // lets start off with the default

		list = new DragListSticker(model);
		listCellRenderer = getListCellRenderer();
		list.setCellRenderer(listCellRenderer);
		// With a visible row count of -1 and horizontal wrapping, Swing fits as many cells per row
		// as the width allows.
		list.setVisibleRowCount(-1);
		list.setValueIsAdjusting(true);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setDragEnabled(allowDragging());

		// Keeps the add button in step with the selection: disabled with nothing selected,
		// labelled Open for containers with dragging limited to draggable labels when folders may
		// be dragged, and labelled Add for plain items.
		list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				int ind = list.getSelectedIndex();
				if (ind < 0) {
					addSticker.setEnabled(false);
					addSticker.setToolTipText(null);
				} else {
					addSticker.setEnabled(true);
					//check the current label.. if container, then change the button
					Object sel = list.getSelectedValue();
					if (sel instanceof LibraryResourceLabel) {
						ResourceObject o = ((LibraryResourceLabel) sel).getLibraryObject();
						((ResourceLabel) sel).setSelected(true);

						if (o.isResourceContainer()) {
							addSticker.setText(OPEN_DIRECTORY);
							addSticker.setToolTipText(Strings.Get("LibraryPanel.OpenDirectoryButtonTooltip"));
							list.setDragEnabled(((LibraryResourceLabel) sel).isDraggable() && allowDraggingFolders());
						} else {
							addSticker.setText(ADD_TO_PAGE);
							addSticker.setToolTipText(Strings.Get("LibraryPanel.AddButtonTooltip"));
							list.setDragEnabled(allowDragging());
						}
					}
				}
			}
		});

		list.addMouseListener(new MouseAdapter() {
			// Passes a single click to the selected label in the label's own coordinates so
			// controls drawn inside the cell react; the point is translated back afterwards so
			// later listeners see the original location.
			private void delegateMouseEvent(MouseEvent me) {
				Object[] ob = list.getSelectedValues();

				if (ob.length != 1) {
					return;
				}

				// delegate to the label itself
				if (me.getClickCount() <= 1 && ob[0] instanceof LibraryResourceLabel) {
					int s = list.getSelectedIndex();
					Rectangle r = list.getCellBounds(s, s);

					LibraryResourceLabel l = (LibraryResourceLabel) ob[0];

					// translate and delegate
					me.translatePoint(-r.x, -r.y);
					l.dispatchEvent(me);
					me.translatePoint(r.x, r.y);

					// update the repaint
					list.repaint(r);
				}
			}

			// Time of the last fired action; clicks within the double-click interval after it are
			// ignored so one double click cannot open two levels.
			private long lastActionTrigger = 0;

			public void mouseClicked(MouseEvent me) {
				maybeShowPopup(me);
				if (me.isConsumed()) {
					return;
				}

				super.mouseClicked(me);

				Object[] listSelection = list.getSelectedValues();

				if (listSelection.length != 1) {
					return;
				}

				// ignore clicks that come too soon after the last triggered action
				long doubleClickMillis = PreferenceManager.roaming.getLong("doubleClickMillis", 500);
				if (lastActionTrigger + doubleClickMillis > System.currentTimeMillis()) {
					return;
				}

				boolean fireAction = isActionTrigger(me, listSelection);

				// do double-click actions
				if (fireAction) {
					lastActionTrigger = System.currentTimeMillis();

					// Fired with the list as source so actionListener routes it to itemSelected,
					// which acts on the current selection.
					actionListener.actionPerformed(new ActionEvent(list, ActionEvent.ACTION_PERFORMED, listSelection[0].toString()));
					me.consume();
				} else {
					delegateMouseEvent(me);
				}
			}

			/**
			 * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
			 */
			public void mousePressed(MouseEvent e) {
				maybeShowPopup(e);
			}

			/**
			 * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
			 */
			public void mouseReleased(MouseEvent e) {
				maybeShowPopup(e);
			}

			// Checked on press, release and click because platforms report the popup trigger on
			// different events; a consumed event stops the click handling.
			private void maybeShowPopup(MouseEvent e) {
				if (LibraryUtils.isPopupTrigger(e)) {
					showContextualMenu(currentDirectory, getCellAt(e.getPoint()), e.getPoint());
					e.consume();
				}
			}
		});

		// The list shows the tooltip of whichever label is under the pointer, or none over empty
		// space.
		list.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent e) {
				super.mouseMoved(e);
				int i = list.locationToIndex(e.getPoint());
				if (i >= 0) {
					JLabel obj = (JLabel) model.getElementAt(i);
					list.setToolTipText(obj.getToolTipText());
				} else {
					list.setToolTipText(null);
				}
			}
		});

		// Enter acts like the add button when at most one item is selected.
		list.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent ke) {
				Object[] ob = list.getSelectedValues();
				if (ob.length > 1)
					return;

				// delegate to add if possible
				if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
					actionListener.actionPerformed(new ActionEvent(list, ActionEvent.ACTION_PERFORMED, ke.toString()));
					ke.consume();
				}
			}
		});

		scrollingList =
				new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		// On every scroll, labels outside the visible range that are not cached yet are asked to
		// cache; every model element is assumed to be a ResourceLabel.
		scrollingList.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				int idx0 = list.getFirstVisibleIndex();
				int idx1 = list.getLastVisibleIndex();

				int s = model.size();

				for (int i = 0; i < s; i++) {
					ResourceLabel r = (ResourceLabel) model.getElementAt(i);
					boolean c = r.isCached();

					// cache labels that are out of view and not cached yet
					if (!c && (i < idx0 || i > idx1)) {
						r.cache();
					}
				}
			}
		});

		list.setBackground(Color.white);
		list.setOpaque(true);

		if (headerFactory == null) {
			headerFactory = Inspector.standardizedHeaders;
		}
		scrollHeader = headerFactory.createHeader(new LocalizedString.Basic(" "));

		scrollHeader.setHorizontalAlignment(JLabel.CENTER);
		scrollHeader.setFont(scrollHeader.getFont().deriveFont(11f));

		// The card names "list" and "camera" are the ones run_update switches between.
		cardPanel = new JPanel(new CardLayout());
		cardPanel.add(scrollingList, "list");

		if (addCamera) {
			cameraLibraryObject = getCameraLibraryObject();
			cameraPanel = cameraLibraryObject.getPanel();

			cardPanel.add(cameraPanel, "camera");
		}

		addSticker = new JButton(OPEN_DIRECTORY);
		addSticker.setEnabled(false);
		addSticker.addActionListener(actionListener);
		addSticker.setToolTipText(null);

		// tool bar
		leftToolbar.setFloatable(false);
		leftToolbar.setBorder(new EmptyBorder(0, 0, 0, 0));
		leftToolbar.setBackground(getBackgroundColor());
		homeButton.setOpaque(false);
		backButton.setOpaque(false);
		leftToolbar.add(homeButton);
		leftToolbar.add(backButton);
		leftToolbar.setOpaque(false);

		rightToolbar.setFloatable(false);
		rightToolbar.setBorder(new EmptyBorder(0, 0, 0, 0));
		rightToolbar.setBackground(getBackgroundColor());
		browseButton.setOpaque(false);
		browseButton.setOpaque(false);

		// A camera not yet tested keeps the button hidden; a background job runs the test and
		// shows the button on the event thread only if a camera is present.
		if (addCamera) {
			if (cameraLibraryObject.isTested()) {
				cameraButton.setVisible(!cameraLibraryObject.isMissing());
			} else {
				// set this invisible until we can test it out
				cameraButton.setVisible(false);

				JobManager.background.addJob(new Runnable() {
					public void run() {
						final boolean dvCamMissing = cameraLibraryObject.isMissing();

						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								cameraButton.setVisible(!dvCamMissing);
							}
						});
					}
				});

			}

			// now, add it
			rightToolbar.add(cameraButton);
		}

		if (allowBrowsing()) {
			rightToolbar.add(browseButton);
		}

		rightToolbar.setOpaque(false);

		installGUI(this);

		buildFolders(); // build this on a separate thread

		WeaklyReferencedChangeListener<LibraryPanel> updateListModeListener =
				new BasicWeaklyReferencedChangeListener<LibraryPanel>(this, "updateListMode");

		LibraryViewPreference.addChangeListener(updateListModeListener);

		UIPreference.addChangeListener(updateListModeListener);
	}

	/**
	 * Lays out four grid rows: left toolbar, feedback panel and right toolbar; the header across
	 * three columns; the card panel, the only row that grows vertically; and, when searching is
	 * allowed, the search panel.
	 */
	private void installGUI(JPanel panel) {
		GridBagLayout gbl = new GridBagLayout();
		panel.setBackground(bkgnd);
		panel.setLayout(gbl);
		GridBagConstraints gbc = new GridBagConstraints();
		Insets ins = new Insets(5, 5, 3, 5);
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = ins;
		gbc.weightx = 0;

		panel.add(leftToolbar, gbc);
		gbc.gridx++;
		gbc.weightx = 1;
		gbc.weighty = 0f;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(5, 5, 3, 0);

		panel.add(feedbackPanel, gbc);
		gbc.gridx++;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.weightx = 0;
		gbc.insets = ins;
		panel.add(rightToolbar, gbc);

		// header
		gbc.insets = new Insets(0, 5, 0, 5);
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.gridwidth = 3;
		gbc.weightx = 1;
		gbc.gridx = 0;
		gbc.gridy++;
		panel.add(scrollHeader, gbc);

		gbc.gridy++;
		gbc.insets = new Insets(0, 5, 3, 5);
		gbc.weighty = 1;
		gbc.weightx = 1;

		MiscAWT.tintPanel(panel, bkgnd);
		MiscAWT.tintPanel(this, bkgnd);

		panel.add(cardPanel, gbc);

		if (allowSearching()) {
			JPanel searchPanel = makeSearchPanel();
			gbc.insets = ins;
			gbc.gridy++;
			gbc.weighty = 0f;
			gbc.weightx = 0;

			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.weightx = 1;

			searchPanel.setOpaque(false);
			panel.add(searchPanel, gbc);
		}

		Inspector.standardize(panel, null);
	}

	/**
	 * Returns the label whose cell contains the point, scanning every cell; outside all cells it
	 * falls back to the selected value, which may be null.
	 */
	private ResourceLabel getCellAt(Point loc) {
		int s = list.getModel().getSize();

		for (int i = 0; i < s; i++) {
			Rectangle r = list.getCellBounds(i, i);
			if (r.contains(loc)) {
				return (ResourceLabel) list.getModel().getElementAt(i);
			}
		}

		// fall back to the selected value
		return (ResourceLabel) list.getSelectedValue();
	}

	/**
	 * Hook for a popup menu; the base panel shows none.
	 */
	protected void showContextualMenu(Object currentDirectory, ResourceLabel selectedLabel, Point loc) {
	}

	/**
	 * Created lazily with the list it renders, so the constructor calls it only after list exists.
	 */
	protected ResourceLabelListCellRenderer getListCellRenderer() {
		if (listCellRenderer == null) {
			listCellRenderer = new ResourceLabelListCellRenderer.Columns(null, 2, list);
		}
		return listCellRenderer;
	}

	public void setPlaybackVolume(float volume) {
		getListCellRenderer().setPlaybackVolume(volume);
	}

	public float getPlaybackVolume() {
		return getListCellRenderer().getPlaybackVolume();
	}

	/**
	 * Search field with a rounded look, a search icon hint and a prompt text that follows the
	 * locale.
	 */
	static class SearchTextField extends LocalizedTextField {

		private static final long serialVersionUID = 1L;

		private TextFieldPrompt searchPrompt;

		SearchTextField() {
			this.setUI(new RoundTextFieldUI());

			this.putClientProperty("useSearchIcon", Boolean.TRUE);
			searchPrompt = new TextFieldPrompt(this, Strings.Get("LibraryPanel.searchPrompt"));
		}

		public void updateLocale(Locale l) {
			String text = Strings.Get("LibraryPanel.searchPrompt");
			searchPrompt.setText(text);
		}
	}

	/**
	 * Builds the search row; the search and cancel buttons toggle visibility so only one shows at
	 * a time, and the panel opts out of standardizing.
	 */
	public JPanel makeSearchPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		searchField = new SearchTextField();
		// Enter in the field starts a forced search like the search button, but leaves the header
		// text as it is.
		searchField.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				// simulate button click
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					String t = searchField.getText();
					if (t != null && t.length() > 0) {
						populateList(makeLibraryQuery(t, currentDirectory), true); // force update for new search
					}
				}
			}
		});

		searchIcon = Tech4Learning.getIcon("swing/library/resources/searchStart.png");
		cancelIcon = Tech4Learning.getIcon("swing/library/resources/searchStop.png");

		searchButton = new ToolbarButton(searchIcon, "LibraryPanel.SearchButton", 2, false, false);
		searchButton.addActionListener(actionListener);
		searchButton.setOpaque(false);

		cancelSearchButton = new ToolbarButton(cancelIcon, "LibraryPanel.CancelSearchButton", 2, false, false);
		cancelSearchButton.addActionListener(actionListener);
		cancelSearchButton.setOpaque(false);

		GridBagConstraints c = new GridBagConstraints();

		c.gridheight = 1;
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.EAST;
		c.insets = new Insets(0, 0, 0, 3);
		panel.add(searchButton, c);
		panel.add(cancelSearchButton, c);
		c.insets = new Insets(0, 0, 0, 0);
		c.fill = GridBagConstraints.HORIZONTAL;
		panel.add(searchField, c);

		searchButton.setUI(new BasicButtonUI());
		cancelSearchButton.setUI(new BasicButtonUI());
		panel.putClientProperty("standardize", Boolean.FALSE);
		cancelSearchButton.setVisible(false);
		panel.setOpaque(false);
		return panel;
	}

	/**
	 * Builds the view submenu once and reuses it; the separator is added on every call where
	 * seperate is true.
	 */
	public LocalizedMenu addViewControls(JMenu menu, boolean seperate) {
		if (viewMenu == null) {
			viewMenu = new LocalizedMenu("LibraryPanel.ViewMenu");
			viewListItem = new LocalizedCheckBoxMenuItem("LibraryPanel.ViewMenuItemListView");
			viewIconsItem = new LocalizedCheckBoxMenuItem("LibraryPanel.ViewMenuItemIconView");
			viewDefaultItem = new LocalizedCheckBoxMenuItem("LibraryPanel.ViewMenuItemDefaultView");

			viewMenu.add(viewDefaultItem);
			viewMenu.add(viewListItem);
			viewMenu.add(viewIconsItem);

			viewListItem.addActionListener(actionListener);
			viewIconsItem.addActionListener(actionListener);
			viewDefaultItem.addActionListener(actionListener);

			updateViewMenuItems();
		}

		if (seperate)
			menu.addSeparator();

		menu.add(viewMenu);

		return viewMenu;
	}

	public abstract boolean isFileSuffixSupported(String suffix);

	public void refresh() {
		populateList(currentDirectory, true);
	}

	public void populateList(Object d) {
		populateList(d, false);
	}

	/**
	 * Ignores a request that repeats what is already loading or shown unless forced: the same
	 * non-null source as the running thread, the current non-home directory, or null again after
	 * null. Leaving camera mode always forces. Otherwise the running update is cancelled and a new
	 * thread started.
	 */
	public void populateList(Object source, boolean force) {
		Object lastSource = null;
		if (currentUpdateThread != null) {
			lastSource = currentUpdateThread.source;
		}

		if (!force && lastSource instanceof DVCameraLibraryObject && !(source instanceof DVCameraLibraryObject)) {
			force = true;
		}

		if (source != null && lastSource != null && source == lastSource && !force) {
			return;
		}

		if (!force && source != null && source != HOME_KEY && source == currentDirectory) {
			return;
		}

		if (!force && (source != null || lastSource != null) && source == lastSource) {
			return;
		}

		// Synchronized so two callers cannot each cancel the old thread and both start a
		// replacement.
		synchronized (this) {
			cancelAction(currentUpdateThread);

			if (source instanceof LibraryQuery) {
				updateControls();
			}

			currentUpdateThread = new UpdateListThread(source);

			if (feedbackPanel != null) {
				feedbackPanel.setTaskDescription(currentUpdateThread.cancellable);
			}
			currentUpdateThread.start();
		}

	}

	boolean cameraMode = false;

	public boolean isCameraMode() {
		return cameraMode;
	}

	public LibraryFeedbackPanel getFeedbackPanel() {
		return feedbackPanel;
	}

	/**
	 * Saves a library activity into My Activities as name.pxt in a background thread: files are
	 * copied, extended URLs downloaded with a progress task, and an existing target only produces
	 * an error dialog.
	 */
	public void doAddToMyActivities(ResourceObject resourceObject) {
		final String name = MiscIO.getFileNameWithoutSuffix((resourceObject.getName()));
		final Object obj = resourceObject.getObject();

		Runnable r = new Runnable() {
			public void run() {
				File dst = new File(LibraryUtils.getMyActivities(), name + ".pxt");

				if (dst.exists()) {
					// show error
					ErrorManager.showErrorDialog(Strings.Get("LibraryPanel.AddToMyActivitiesExists", name));

				} else {
					TaskDescription td = null;
					try {
						// determine what we're copying
						if (obj instanceof File) {
							File src = (File) obj;
							MiscIO.copyFile(src, dst, td, Strings.Get("LibraryPanel.AddToMyActivitiesCopying"));
						} else if (obj instanceof ExtendedURL) {
							// create progress bar
							td = frame.createTaskDescription(Strings.Get("LibraryPanel.AddToMyActivities"),
									Strings.Get("LibraryPanel.AddToMyActivities"));

							ExtendedURL url = (ExtendedURL) obj;
							MiscIO.downloadURL(url.getURL(), dst, td);
						} else {
							throw new TechnicalException("unrecognized object type: " + obj.getClass().getName());
						}
					} catch (Exception e) {
						ErrorManager.println(e);
					} finally {
						if (td != null) {
							td.finish();
						}
					}
				}
			}
		};
		Thread t = new Thread(r, "add-activities: " + name);
		t.start();
	}

	/**
	 * The latest update thread, replaced by populateList; other code reads its source and task to
	 * detect an active update.
	 */
	UpdateListThread currentUpdateThread = null;

	/**
	 * Shared counter giving each update thread an id for its toString.
	 */
	static int updateThreadIDCtr = 0;

	/**
	 * One listing or search run; its TaskDescription is both the cancel flag polled by the listing
	 * code and the progress shown by the feedback panel.
	 */
	class UpdateListThread extends Thread {
		final TaskDescription cancellable = new TaskDescription();

		int id = updateThreadIDCtr++;

		Object source;

		JPanel noResultsPanel;

		public UpdateListThread(Object source) {
			super("Update Library");
			this.source = source;
		}

		public String toString() {
			return "UpdateListThread[ " + "id = " + id + ", source = " + source + " ]";
		}

		public void cancel() {
			cancellable.cancel();
		}

		/**
		 * Finishes the task unless it was cancelled and always schedules a control refresh, even
		 * after an exception.
		 */
		public void run() {
			try {
				run(true);
			} finally {
				if (!cancellable.isCancelled()) {
					// finish the task
					cancellable.finish();
				}

				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						updateControls();
					}
				});
			}
		}

		/**
		 * After listing, a search with five results or fewer is retried once per suffix without a
		 * plural ending, keeping the results already shown; if still empty, a no-results label
		 * replaces the list.
		 */
		public void run(boolean clearList) {
			if (cancellable.isCancelled()) {
				return;
			}
			run_update(clearList);

			// for searches with few results, retry with the singular form
			if (source instanceof LibraryQuery) {
				int loaded = list.getModel().getSize();
				if (loaded <= 5) {
					LibraryQuery lq = (LibraryQuery) source;
					String q = lq.getQuery();

					// strip a plural ending if the rest is spelled correctly
					if (q.endsWith("es") && q.length() > 3) {
						String[] s = SimpleSpellCheck.checkSpelling(q.substring(0, q.length() - 2), null);
						if (s == null) {
							cancellable.clearStatus();
							source = makeLibraryQuery(q.substring(0, q.length() - 2), lastDirectory);
							run(false);
							return;
						}
					}

					// Otherwise strips a final "s", so "cats" becomes "cat"; a null spelling
					// result means the shorter word was accepted.
					if (q.endsWith("s") && q.length() > 2) {
						String[] s = SimpleSpellCheck.checkSpelling(q.substring(0, q.length() - 1), null);
						if (s == null) {
							cancellable.clearStatus();
							source = makeLibraryQuery(q.substring(0, q.length() - 1), lastDirectory);
							run(false);
							return;
						}
					}

					if (loaded == 0) {
						LocalizedLabel l = new LocalizedLabel(new LocalizedString.Basic("LibraryPanel.NoResults", q));
						l.setBorder(new EmptyBorder(2, 2, 2, 2));
						l.setFont(Editor.defaultFont);
						l.setVerticalAlignment(SwingConstants.TOP);
						scrollingList.setViewportView(l);
						scrollingList.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
					}
				}
			}
		}

		/**
		 * Resets the list UI on the event thread, then builds the item array for the source off
		 * that thread and queues a label for each item, checking cancellation after each slow
		 * step.
		 */
		public void run_update(boolean clearList) {
			// only one list update runs at a time
			synchronized (synchronizationLock) {
				continuePopulation = true;

				try {
					// invokeAndWait blocks until the UI reset has run, so the model is cleared
					// before any new label is queued.
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							if (clearList) {
								list.setSelectedIndex(-1);
								list.clearSelection();
								model.removeAllElements();
							}
							updateListMode();
							list.updateUI();

							list.setDragEnabled(allowDragging()); // after updateListMode

							// disable searching while updating
							if (searchField != null) {
								searchField.setEnabled(false);
							}
							if (searchButton != null) {
								searchButton.setVisible(false);
							}
							if (cancelSearchButton != null) {
								cancelSearchButton.setVisible(true);
							}
							browseButton.setEnabled(false);

							cancellable.clearStatus();

							// lastDirectory only moves when the source really changes, so
							// refreshing the same directory keeps the earlier one.
							if (source != currentDirectory) {
								lastDirectory = currentDirectory;
							}
							scrollHeader.setText(" ");
							CardLayout cl = (CardLayout) cardPanel.getLayout();
							if (source instanceof DVCameraLibraryObject) {
								cameraMode = true;
								cl.show(cardPanel, "camera");
								if (cameraLibraryObject != null) {
									cameraLibraryObject.startPreviewing();
								}
							} else {
								cameraMode = false;
								cl.show(cardPanel, "list");
								if (cameraLibraryObject != null) {
									cameraLibraryObject.stopPreviewing();
								}
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Listeners receive the old directory and the new source before any item is
				// listed.
				firePropertyChange("directory change", currentDirectory, source);

				Object[] dlist = null;
				Strings directoryStrings = null;

				if (source != null && source != HOME_KEY) {
					if (source instanceof LibraryQuery) {
						try {
							currentDirectory = source;
							model.setComparator(((LibraryQuery) source).getPreferredComparator());

							String query = ((LibraryQuery) source).getQuery().toLowerCase();
							boolean exactMatchesOnly = ((LibraryQuery) source).getExactMatchesOnly();

							Vector v = new Vector();

							ResourceObject[] res = searchSpecialFolders(query, model, true, exactMatchesOnly, cancellable);

							if (res != null && res.length > 0) {
								v.addAll(Arrays.asList(res));
							}

							if (v.size() > 0) {
								dlist = v.toArray();
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (source instanceof ResourceObject) {
						// A non-container has no children to list, so the update ends without
						// changing the directory.
						if (!((ResourceObject) source).isResourceContainer()) {
							// if somehow this is attempted, return
							updateControls();
							return;
						}

						currentDirectory = source;
						model.setComparator(((ResourceObject) source).getSortOrderForChildren());
						dlist = ((ResourceObject) source).listChildren(model, cancellable);
					} else {
						if (source instanceof ExtendedURL) {
							ExtendedURL eu = (ExtendedURL) source;
							System.err.println(eu.getName() + " " + eu.getURL().toString());
						}
						System.err.println("Unable to build library from object type " + source.getClass());
					}
				} else {
					// build the home list
					model.setComparator(defaultComparator);
					String[] clipArtKeys = getClipArtKeys();
					HashSet<ResourceObject> rootResourceObjects = new HashSet<ResourceObject>();

					for (int folderIndex = 0; folderIndex < specialFolders.size(); folderIndex++) {
						ResourceObject ro = specialFolders.get(folderIndex);
						boolean shouldOmit = false;

						for (int keyIndex = 0; keyIndex < clipArtKeys.length && !shouldOmit; keyIndex++) {
							if (clipArtKeys[keyIndex].equals(ro.getLibraryKey())) {
								shouldOmit = true;
							}
						}
						if (!shouldOmit) {
							rootResourceObjects.add(ro);
						}
					}

					dlist = rootResourceObjects.toArray();

					currentDirectory = null;

					// A root with a single container opens it directly, so the home view shows its
					// children instead of one folder.
					if (dlist.length == 1) {
						// dlist may hold any objects, not only ResourceObjects
						if (!(dlist[0] instanceof ResourceObject)) {
							dlist[0] = createLibraryObject(null, dlist[0]);
						}

						// a single container at the root is opened directly
						if (dlist[0] instanceof ResourceObject && ((ResourceObject) dlist[0]).isResourceContainer()) {
							source = dlist[0];
							model.setComparator(((ResourceObject) source).getSortOrderForChildren());
							dlist = ((ResourceObject) source).listChildren(model, cancellable);
						}
					}
				}

				// could have been cancelled during the long processing operations above -- check
				if (cancellable.isCancelled()) {
					updateControls();
					return;
				}

				boolean update = true;
				if (dlist == null && model.getSize() <= 0) {
					update = false;
				}

				if (update && dlist != null && dlist.length > 0) {
					for (int i = 0; i < dlist.length; i++) {
						// Items pass through createLibraryObject, which keeps ResourceObjects as
						// they are and wraps files and URLs.
						addToList(model, createLibraryObject(null, dlist[i]), directoryStrings, cancellable);
						if (cancellable.isCancelled())
							break; // fail fast if I have to...
					}
				}

			}

			updateControls();
		}
	}

	/**
	 * Searches each special folder, then the media-server root, then a new Nettrekker object when
	 * allowed, collecting results in order and printing per-source timings to standard output. A
	 * source may add hits to the list model directly, so when it returns nothing its count is
	 * taken from the growth of the model.
	 */
	protected ResourceObject[] searchSpecialFolders(String query, SortedListModel lm, boolean recursive, boolean exactMatchesOnly,
													Cancellable cancellable) {
		// A set copy of the field removes duplicate folders and lets the field change while the
		// search runs.
		HashSet<ResourceObject> specialFolders = new HashSet<ResourceObject>();
		specialFolders.addAll(this.specialFolders);
		Vector v = new Vector();
		int size = list.getModel().getSize();
		Vector searchMessages = new Vector();
		searchMessages.add("Searching: \"" + query + "\" Exact Matches: " + exactMatchesOnly);

		Iterator i = specialFolders.iterator();
		while (i.hasNext()) {
			long s = System.currentTimeMillis();
			ResourceObject lo = (ResourceObject) i.next();
			ResourceObject[] result = lo.searchChildren(query, lm, recursive, exactMatchesOnly, cancellable);
			if (result != null && result.length > 0) {
				if (!cancellable.isCancelled()) {
					v.addAll(Arrays.asList(result));
				}
			}
			s = (System.currentTimeMillis() - s);
			if (cancellable.isCancelled()) {
				searchMessages.add("\t " + lo.getName() + " CANCELLED" + " Time:" + s + "ms");
				break;
			} else {
				int newSize = list.getModel().getSize();
				if (result != null && result.length > 0) {
					searchMessages.add("\t " + lo.getName() + " Results: " + result.length + " Time: " + s + "ms");
				} else {
					searchMessages.add("\t " + lo.getName() + " Results: " + (newSize - size) + " Time: " + s + "ms");
				}
				size = newSize;
			}
		}

		// search media server now...
		if (!cancellable.isCancelled() && mediaServerRoot != null) {
			long s = System.currentTimeMillis();
			ResourceObject[] result = mediaServerRoot.searchChildren(query, model, true, exactMatchesOnly, cancellable);
			if (result != null && result.length > 0) {
				v.addAll(Arrays.asList(result));
			}
			s = (System.currentTimeMillis() - s);
			if (cancellable.isCancelled()) {
				searchMessages.add("\t " + mediaServerRoot.getName() + " CANCELLED" + " Time:" + s + "ms");
			} else {
				int newSize = list.getModel().getSize();
				if (result != null && result.length > 0) {
					searchMessages.add("\t " + mediaServerRoot.getName() + " Results: " + result.length + " Time: " + s + "ms");
				} else {
					searchMessages.add("\t " + mediaServerRoot.getName() + " Results: " + (newSize - size) + " Time: " + s + "ms");
				}
				size = newSize;
			}
		}

		// search Nettrekker
		if (!cancellable.isCancelled() && allowNettrekker()) {
			long s = System.currentTimeMillis();
			NettrekkerLibraryObject nt = new NettrekkerLibraryObject(this);
			ResourceObject[] result = nt.searchChildren(query, model, true, exactMatchesOnly, cancellable);
			if (result != null && result.length > 0) {
				v.addAll(Arrays.asList(result));
			}
			s = (System.currentTimeMillis() - s);
			if (cancellable.isCancelled()) {
				searchMessages.add("\t " + nt.getName() + " CANCELLED" + " Time:" + s + "ms");
			} else {
				int newSize = list.getModel().getSize();
				if (result != null && result.length > 0) {
					searchMessages.add("\t " + nt.getName() + " Results: " + result.length + " Time: " + s + "ms");
				} else {
					searchMessages.add("\t " + nt.getName() + " Results: " + (newSize - size) + " Time: " + s + "ms");
				}
				size = newSize;
			}
		}

		for (int k = 0; k < searchMessages.size(); k++) {
			System.out.println((String) searchMessages.get(k));
		}

		return (ResourceObject[]) v.toArray(new ResourceObject[v.size()]);
	}

	// labels waiting to be added to the model on the event dispatch thread
	LinkedHashSet needToAddVector = new LinkedHashSet();

	/**
	 * Drains the whole queue in one addAll, so several invokeLater calls made in a burst insert
	 * all labels in a single pass and later calls find it empty.
	 */
	Runnable needToAddRunnable = new Runnable() {
		public void run() {
			Object[] add = null;
			synchronized (needToAddVector) {
				if (needToAddVector.size() > 0) {
					add = needToAddVector.toArray();
					needToAddVector.clear();
				}
			}

			if (add != null) {
				model.addAll(add);
			}
		}
	};

	/**
	 * Only this panel's model is accepted, and a cancelled task stops the caller with
	 * UserCancelledException; a label whose library object is already queued is reported on
	 * standard error with a stack dump instead of being added.
	 */
	public void addToList(SortedListModel lm, ResourceObject lo, Strings strings, Cancellable cancellable) {

		if (lm != model) {
			throw new IllegalArgumentException("Cannot add item to this list.");
		} else if (cancellable != null && cancellable.isCancelled()) {
			throw new UserCancelledException();
		}

		try {
			ResourceLabel label = createLabel(lo, strings);

			synchronized (needToAddVector) {
				if (!needToAddVector.contains(label) && !needToAddContains(lo)) {
					needToAddVector.add(label);
					SwingUtilities.invokeLater(needToAddRunnable);
				} else {
					// the label or its library object is already queued
					System.err.println(label + " " + needToAddVector.contains(label) + " " + needToAddContains(lo));
					Thread.dumpStack();
				}
			}
		} catch (Exception e) {
			ErrorManager.println(e);
		}
	}

	// checks the queued labels by their library objects
	private boolean needToAddContains(ResourceObject lo) {
		if (needToAddVector.size() == 0) {
			return false;
		}

		Iterator i = needToAddVector.iterator();
		while (i.hasNext()) {
			LibraryResourceLabel l = (LibraryResourceLabel) i.next();
			if (l.getLibraryObject().equals(lo)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Cancels the thread's task, then resets the search and navigation controls so the search
	 * button replaces the cancel button.
	 */
	private void cancelAction(UpdateListThread thread) {
		if (thread != null) {
			thread.cancel();
			thread = null;
		}

		continuePopulation = false;

		updateControls();
		updateSearchOptions();
		if (searchButton != null) {
			searchButton.setVisible(true);
		}
		if (cancelSearchButton != null) {
			cancelSearchButton.setVisible(false);
		}
	}

	/**
	 * Wraps an item for the library: ResourceObjects pass through, files become
	 * FileLibraryObjects, and URLs or extended URLs become picture-service or media-server objects
	 * by testing the host; a later matching check overrides an earlier one, and a construction
	 * error leaves null.
	 */
	public ResourceObject createLibraryObject(String key, Object o) {
		if (o == null) {
			return null;
		} else {
			ResourceObject ro = null;

			try {
				if (o instanceof ResourceObject) {
					ro = (ResourceObject) o;
				}

				if (o instanceof File) {
					ro = new FileLibraryObject(this, ((File) o), key);
				}

				if (o instanceof URL) {
					URL url = (URL) o;

					//check and see what to do
					if (url.getHost().toLowerCase().indexOf("pics4learning") != -1) {
						ro = new Pics4LearningLibraryObject(this, (URL) o);
					} else {
						ro = new MediaServerLibraryObject(this, (URL) o);
					}

				}

				if (o instanceof ExtendedURL) {
					URL url = ((ExtendedURL) o).getURL();

					//check and see what to do
					if (url.getHost().toLowerCase().indexOf("pics4learning") != -1) {
						ro = new Pics4LearningLibraryObject(this, (ExtendedURL) o);
					} else {
						ro = new MediaServerLibraryObject(this, (ExtendedURL) o);
					}

				}
			} catch (Exception e) {
				ErrorManager.println(e);
			}

			// the activities folder also lists the user's own activities
			if (KEY_ACTIVITIES.equals(key) && ro instanceof FileLibraryObject) {
				File f = LibraryUtils.getMyActivities();
				if (f != null && !f.equals(((FileLibraryObject) ro).getFile())) {
					ResourceObject lo = new FileLibraryObject(this, f, null, ro, KEY_ACTIVITIES);
					lo.setWeight(0);
					((FileLibraryObject) ro).addChildResource(lo);
				}
			}

			return ro;
		}
	}

	/**
	 * Null means the next getViewMode reads the exact mode from the preference again.
	 */
	protected LibraryViewPreference.Mode viewMode = null;

	/**
	 *
	 * @param interpretDefault if true, the default mode is resolved to the effective mode; otherwise the exact mode is returned.
	 * @return the view mode
	 */
	public LibraryViewPreference.Mode getViewMode(boolean interpretDefault) {
		if (viewMode == null) {
			viewMode = LibraryViewPreference.getExactMode(); // reset
		}

		if (interpretDefault) {
			return LibraryViewPreference.getMode(viewMode);
		} else {
			return viewMode;
		}
	}

	/**
	 *
	 * @param i the new view mode
	 */
	public void setViewMode(LibraryViewPreference.Mode i) {
		boolean rebuild = !getViewMode(false).equals(i); // only update the list if we don't match

		viewMode = i;

		// if this isn't the current preference, change the current preference
		if (!i.equals(LibraryViewPreference.getExactMode())) {
			LibraryViewPreference.setMode(i);
		}
		updateViewMenuItems();
		if (rebuild) {
			updateListCellRenderer();
			populateList(currentDirectory, true);
		}
	}

	/**
	 * Prepares the shared label settings for the current mode and returns the object's label with
	 * actionListener attached. In icon mode the shared dimension's width becomes half the viewport
	 * minus 16, so a 300-pixel viewport gives 134; viewports of 50 pixels or less keep the
	 * previous width.
	 */
	public ResourceLabel createLabel(ResourceObject obj, Strings strings) {
		LibraryViewPreference.Mode mode = getViewMode(true);

		if (mode.equals(LibraryViewPreference.Mode.icon)) {
			Dimension o = LibraryFileLabel.iconModeDimension;

			Rectangle vbounds = scrollingList.getViewport().getVisibleRect();

			// half the visible width, less room for the scroll bar
			if (vbounds.getWidth() > 50) {
				o.setSize(vbounds.getWidth() / 2.0f - 16, o.getHeight());
			}

			LibraryFileLabel.fillColor = Color.white;
		} else {
			LibraryFileLabel.fillColor = null;
		}
		ResourceLabel fl = obj.getResourceLabel();
		fl.addActionListener(actionListener);
		return fl;
	}

	public void setListFontSize(float s) {
		list.setFont(list.getFont().deriveFont(s));
	}

	/**
	 * Applies the enabled state on the event thread; re-enabling recomputes the controls through
	 * updateControls, and disabling while in camera mode also returns to the home list.
	 */
	public void setEnabled(boolean b) {
		Runnable runnable = new Runnable() {
			public void run() {
				controlsEnabled = b;

				scrollingList.setEnabled(controlsEnabled);
				list.setEnabled(controlsEnabled);
				browseButton.setEnabled(controlsEnabled);
				searchField.setEnabled(controlsEnabled);
				searchButton.setEnabled(controlsEnabled);
				cancelSearchButton.setEnabled(searchButton.isEnabled());

				if (!controlsEnabled) {
					list.clearSelection();
					addSticker.setEnabled(controlsEnabled);
				}

				if (controlsEnabled) {
					updateControls();
				} else {
					homeButton.setEnabled(controlsEnabled);
					backButton.setEnabled(controlsEnabled);
					cameraButton.setEnabled(controlsEnabled);
				}

				if (!b && isCameraMode()) {
					populateList(HOME_KEY, true);
				}
			}
		};

		MiscAWT.runInEventDispatchThread(true, true, runnable);
	}

	/**
	 * Runs later on the event thread after stopping all playback: a disabled label reports an
	 * unsupported file, a missing resource reports an error, containers, directories and query
	 * URLs are listed, and anything else is added through fileSelected at the given point.
	 */
	protected void itemSelected(final Point2D point) {
		Runnable r = new Runnable() {
			public void run() {
				ResourceLabel.stopAllPlayback();
				VCGList.AudioButton.stopAllPlayback();

				if (list.getSelectedIndex() < 0) {
					return;
				}
				Object sel = list.getSelectedValue();

				if (!((JLabel) sel).isEnabled()) {
					String fileName = ((ResourceLabel) sel).getText();

					MessageDialog.showErrorDialog(frame, Strings.DEFAULT.get("LibraryPanel.Unsupported", fileName));
				} else if (sel instanceof LibraryResourceLabel) {
					ResourceObject lo = ((LibraryResourceLabel) sel).getLibraryObject();
					if (lo.isMissing()) {
						MessageDialog.showErrorDialog(frame, Strings.Get("MissingResource", lo.getName()));
					} else if (lo.isResourceContainer()) {
						populateList(lo);
					} else {
						fileSelected(((LibraryResourceLabel) sel).getText(), lo.getObject(), point);
					}
				} else if (sel instanceof FileLabel) {
					FileLabel label = (FileLabel) sel;
					File file = label.getFile();
					ExtendedURL url = label.getExtendedURL();

					if (file != null) {
						if (file.isDirectory()) {
							populateList(file);
						} else {
							fileSelected(label.getText(), file, point);
						}
					} else if (url != null) {
						if (urlIsQuery(url.getURL())) {
							populateList(url);
						} else {
							fileSelected(label.getText(), url, point);
						}
					}
				}
			}
		};

		SwingUtilities.invokeLater(r);
	}

	/**
	 * The label currently previewing; replacing it turns the old preview off.
	 */
	LibraryResourceLabel previewLabel = null;

	private void setPreviewLabel(LibraryResourceLabel preview) {
		// stop the current preview
		if (previewLabel != null) {
			previewLabel.setPreviewing(false);
		}

		previewLabel = preview;
	}

	private LibraryResourceLabel getPreviewLabel() {
		return previewLabel;
	}

	private void setPreviewing(boolean b) {
		previewLabel.setPreviewing(b);
		list.repaint();
	}

	/**
	 * Builds visual members from the object on a new thread and adds them to the frame at the
	 * point; a URL is downloaded with a progress task that is finished on success and on error.
	 */
	public void fileSelected(final String name, final Object obj, final Point2D point) {
		Thread t = new Thread() {
			public void run() {
				TaskDescription td = null;

				try {
					VisualMember[] m = null;
					if (obj instanceof VisualMember) {
						m = new VisualMember[]{(VisualMember) obj};
					} else if (obj instanceof File) {
						File f = (File) obj;

						m = VisualMember.createVisualMember(f, null, frame);
					} else if (obj instanceof ExtendedURL) {
						URL url = ((ExtendedURL) obj).getURL();
						String name = MiscIO.getFileName(url);
						td =
								frame.createTaskDescription(
										name,
										Strings.Get("LibraryDownloadingFileDialogTitle"));
						td.setProgress(0);

						m = VisualMember.createVisualMember(url, td, frame);
						td.checkCancellation();
						td.setProgress(0);
						td.finish();
					}
					if (m != null && m.length > 0) {
						if (name != null) {
							for (int i = 0; i < m.length; i++) {
								// unlock temporarily so the name and value can be set
								boolean l = m[i].isLocked();
								m[i].setLocked(false);
								m[i].setName(name);
								m[i].setValue("library member", "true", true);
								if (l) {
									m[i].setLocked(true);
								}
							}
						}
						frame.add(m, point, 0);
					}
				} catch (Exception e) {
					if (td != null) {
						td.finish();
					}
					e.printStackTrace();
				}
			}
		};

		t.start();
	}

	/**
	 * List whose drags carry the selected library item, with a semi-transparent preview image
	 * where the desktop supports one.
	 */
	public class DragListSticker extends DragList {

		/**
		 * One 128 by 128 image reused for every drag, cleared before each drawing.
		 */
		BufferedImage dragImage = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);

		Cursor cursor;

		Point clickLoc;

		// previous drop state of the canvas panel, restored when the drag ends
		boolean vcpDropEnabled = true;

		public DragListSticker(ListModel model) {
			super(model);
		}

		/**
		 * Only enabled library labels produce a transferable; any other selection gives none.
		 */
		protected Transferable getTransferable() {
			Object selected = getSelectedValue();

			if (selected == null) {
				return null;
			}

			if (selected instanceof LibraryResourceLabel) {
				LibraryResourceLabel label = (LibraryResourceLabel) selected;
				if (!label.isEnabled()) {
					return null;
				}

				ResourceObject lo = label.getLibraryObject();
				return createTransferable(lo);
			} else {
				return null;
			}
		}

		public void dragGestureRecognized(DragGestureEvent e) {
			if (!getDragEnabled()) {
				return;
			}

			try {
				Object selected = getSelectedValue();
				if (selected == null) {
					return;
				}

				if (!(selected instanceof LibraryResourceLabel)) {
					return;
				}

				LibraryResourceLabel label = (LibraryResourceLabel) selected;
				if (label.isEnabled()) {
					ResourceObject lo = label.getLibraryObject();
					Transferable transferable = createTransferable(lo);
					if (transferable != null) {
						// stop all playback when we drag
						ResourceLabel.stopAllPlayback();
						VCGList.AudioButton.stopAllPlayback();

						String name = lo.getName();
						// The name and library flag go into the shared drag table so the receiving
						// side can use them for the dropped member.
						VisualMember.DRAG_HASHTABLE.put("name", name);

						VisualMember.DRAG_HASHTABLE.put("library member", "true");

						if (isDragImageSupported()) {
							BufferedImage buff = label.getPreview();
							Graphics2D g = dragImage.createGraphics(); // clears the last drawing operation
							g.setComposite(AlphaComposite.Clear);
							g.fillRect(0, 0, 128, 128);
							// The preview is drawn at half opacity over the cleared image.
							g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC, 0.5f));
							// scale the preview to fit and center it
							int w = buff.getWidth();
							int h = buff.getHeight();

							if (w > 128 || h > 128) {
								double wratio = 128.0 / (w * 1.0);
								double hratio = 128.0 / (h * 1.0);
								double ratio = Math.min(wratio, hratio);

								w = (int) (w * ratio);
								h = (int) (h * ratio);
							}

							int x = (int) (0.5 * (128 - w));
							int y = (int) (0.5 * (128 - h));

							g.drawImage(buff, x, y, w, h, null);
							g.dispose();

							// An offset of -64 on both axes centers the 128-pixel image on the
							// cursor.
							dragSource.startDrag(e, null, dragImage, new Point(-64, -64), transferable, new WeaklyReferencedListener(this));
						} else {
							dragSource.startDrag(e, null, transferable, new WeaklyReferencedListener(this));
						}

						// Drops are enabled on a droppable canvas for the duration of the drag;
						// for other canvas panels false is recorded.
						VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
						if (vcp instanceof DroppableVisualCanvasPanel) {
							vcpDropEnabled = ((DroppableVisualCanvasPanel) frame.getVisualCanvasPanel()).isDropEnabled();
							((DroppableVisualCanvasPanel) frame.getVisualCanvasPanel()).setDropEnabled(true);
						} else {
							vcpDropEnabled = false;
						}
					}
				}
			} catch (InvalidDnDOperationException e1) {
				System.err.println(e1.getLocalizedMessage());
			}
		}

		/**
		 * Restores the canvas drop setting saved at drag start, and only when dragging is enabled.
		 */
		public void dragDropEnd(DragSourceDropEvent e) {
			if (!getDragEnabled()) {
				return;
			}

			VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
			if (vcp instanceof DroppableVisualCanvasPanel) {
				((DroppableVisualCanvasPanel) frame.getVisualCanvasPanel()).setDropEnabled(vcpDropEnabled);
			}
		}

		/* This method returns a boolean indicating whether drag images are
		* supported or not in the current desktop environment.
		*/
		private boolean isDragImageSupported() {
			Object supported = Toolkit.getDefaultToolkit().getDesktopProperty("DnD.isDragImageSupported");
			if (supported != null && supported instanceof Boolean) {
				return ((Boolean) supported).booleanValue();
			}
			return false;
		}
	}

	/**
	 * Hook so subclasses can build their own query type; both search paths create queries through
	 * it.
	 */
	protected LibraryQuery makeLibraryQuery(String query, Object parent) {
		return new LibraryQuery(query, parent);
	}

	/**
	 * Search request shown like a directory; a parent that is itself a query is replaced by that
	 * query's parent, so a search from search results still refers to the folder where searching
	 * began.
	 */
	public class LibraryQuery {
		String query;

		Object parent;

		boolean exactMatchesOnly = false;

		Comparator defaultComparator;

		public LibraryQuery(String query, Object parent) {
			this.query = query;
			if (parent instanceof LibraryQuery) {
				parent = ((LibraryQuery) parent).getParent();
			}
			this.parent = parent;
		}

		public String getQuery() {
			return query;
		}

		public Object getParent() {
			return parent;
		}

		public void setExactMatchesOnly(boolean exactMatchesOnly) {
			this.exactMatchesOnly = exactMatchesOnly;
		}

		public boolean getExactMatchesOnly() {
			return exactMatchesOnly;
		}

		/**
		 * Comparator created on first use and reused for the query's lifetime.
		 */
		public Comparator getPreferredComparator() {
			if (defaultComparator == null) {
				defaultComparator = new LibraryFileLabelComparator();
			}
			return defaultComparator;
		}

		public String toString() {
			return "Query: \"" + query + "\" Exact Matches: " + exactMatchesOnly;
		}
	}

	public ApplicationFrame getApplicationFrame() {
		return frame;
	}

	public JList getList() {
		return list;
	}

	/**
	 * Turns a library resource into drag data: extended URLs that are not queries, or that are
	 * marked "draggable" as "true", become URL data, with a media-server category expanded into
	 * its sorted entries unless the filter accepts the URL's file; files become file data, folders
	 * only when allowed; transitions become a canvas sized like the current canvas. Anything else
	 * gives null.
	 */
	protected Transferable createTransferable(ResourceObject resource) {
		if (resource == null) {
			return null;
		} else {
			Object obj = resource.getObject();
			String name = resource.getName();

			if (obj instanceof ExtendedURL) {
				ExtendedURL url = (ExtendedURL) obj;
				boolean draggable = false;
				if (url.get("draggable") != null) {
					draggable = (url.get("draggable").equals("true"));
				}

				if (!urlIsQuery(url.getURL()) || draggable) {
					ExtendedURL[] array = null;

					boolean isMediaServerCategory =
							urlIsQuery(url.getURL()) && url.toString().indexOf("media.example") != -1;

					// a supported file is dragged on its own, not as a category
					FilenameFilter filter = getSupportedFilenameFilter();
					if (filter != null) {
						String file = url.getFile();
						if (filter.accept(null, file)) {
							isMediaServerCategory = false;
						}
					}

					if (isMediaServerCategory) {
						// drag every entry of the category
						Vector c = MediaServer.parseURL(url.getURL(), null, null);
						array = (ExtendedURL[]) c.toArray(new ExtendedURL[c.size()]);
						Arrays.sort(array, defaultComparator);
					} else {
						array = new ExtendedURL[]{url};
					}

					if (array != null && array.length > 0 && array[0] != null) {
						return new URLTransferable(array, null);
					}
				}
			}

			if (obj instanceof File) {
				File file = (File) obj;
				if (allowDraggingFolders() || file.isFile()) {
					return new FileTransferable(new LibraryFile(file, name), MimeTypes.getMimeType(file), false);
				}
			}

			// transitions are dragged as a canvas sized to the current canvas
			if (obj instanceof Transition && frame.getCanvas() != null) {
				obj =
						new TransitionCanvas((Transition) obj, ((Transition) obj).getDefaultOption(), frame.getCanvas().getWidth(),
								frame.getCanvas().getHeight());
				return new JavaObjectTransferable(obj);
			}

			return null;
		}
	}
}
