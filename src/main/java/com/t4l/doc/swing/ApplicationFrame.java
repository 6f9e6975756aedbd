/*
 * Abstract Swing frame that hosts document editors through a SimpleDocumentManager and routes
 * editing commands (copy, paste, cut, duplicate, delete, zoom, adding members and canvases) to the
 * selected editor's canvas panel. When that panel declines a command, the frame falls back to its
 * own selection-based version. A selection delegate, a repaint delegate and several listeners on
 * the document manager keep controls, the frame title, canvas caching and the visible workspace
 * panel in step with the selected editor. Documents are queued as jobs and opened on a background
 * thread, and edits run as actions through the selected editor's ActionManager. A static timer
 * queues a garbage-collection job once the frames have been idle for more than 20 seconds.
 */
package com.t4l.doc.swing;

import com.google.common.collect.Lists;
import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.UserFriendlyException;
import com.t4l.action.Action;
import com.t4l.action.ActionHook;
import com.t4l.action.ActionManager;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.AddAction;
import com.t4l.action.BackgroundRunnableScheduler;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.audio.AudioEntry;
import com.t4l.awt.FontUtilities;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.DocumentOpener;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.SimpleDocumentManager;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.error.ErrorManager;
import com.t4l.export.MyK12ShareLocationPane;
import com.t4l.geom.RectangularTransform;
import com.t4l.html.Hyperlink;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceMenuItem;
import com.t4l.job.Job;
import com.t4l.job.JobManager;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceDialog;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.ApplicationLibraryPreference;
import com.t4l.prefs.general.CollaborationPreference;
import com.t4l.prefs.general.HandleSizePreference;
import com.t4l.prefs.general.LargerDialogFontSizePreference;
import com.t4l.prefs.general.LibraryViewPreference;
import com.t4l.prefs.general.LocalePreference;
import com.t4l.prefs.general.NettrekkerPreference;
import com.t4l.prefs.general.OnlineLibraryPreference;
import com.t4l.prefs.general.PrintHandlingPreference;
import com.t4l.prefs.general.ProxyPreference;
import com.t4l.prefs.general.SpellCheckPreference;
import com.t4l.prefs.general.TextBoxPreference;
import com.t4l.prefs.general.TooltipsPreference;
import com.t4l.prefs.general.UIPreference;
import com.t4l.prefs.general.UndoLimitPreference;
import com.t4l.prefs.general.UserLibraryPreference;
import com.t4l.slideshow.SlideShow;
import com.t4l.swing.BlockingWindow;
import com.t4l.swing.FeedbackManager;
import com.t4l.swing.FloatSlider;
import com.t4l.swing.IntegerPanel;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.ModalDialogFeedbackManager;
import com.t4l.swing.ScrollablePreview;
import com.t4l.swing.StartupDialogManager;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.PaintableVector;
import com.t4l.util.Strings;
import com.t4l.util.WatchableVector;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.visual.swing.listeners.AbstractModeListener;
import com.t4l.visual.text.TextRules;
import com.t4l.window.WindowManager;

import java.awt.AWTEvent;
import java.awt.AWTException;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.WeakHashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.tree.DefaultTreeModel;

import org.apache.commons.collections.Closure;
import org.apache.commons.collections.CollectionUtils;

/**
 * Subclasses supply the menus, preferences, inspector, document loading and control updates. The
 * constructor expects the field initializers (selection delegate, blocking window, empty workspace
 * panel) to have run before it wires listeners, which Java guarantees.
 */
public abstract class ApplicationFrame extends JFrame implements DocumentOpener, Localizable {

	/**
	 * MODE_DEFAULT performs the add action and waits a bounded time, MODE_TRANSPARENT marks the
	 * action transparent and waits for it, and MODE_INITIAL runs the action directly in the
	 * manager's current context without performing it, optionally selecting the new canvases.
	 */
	public enum CanvasAdditionMode {
		MODE_DEFAULT, MODE_TRANSPARENT, MODE_INITIAL
	};

	private static final long serialVersionUID = 1L;
	/**
	 * Holds the same literal key that RepaintableDelegate uses to look up a canvas's transient
	 * Repaintable or the editor's Repaintable.
	 */
	protected static final String KEY_REPAINTABLE = "Repaintable";

	/**
	 * Stays null unless useDefaultObjectMenu returns true when the constructor runs.
	 */
	protected LocalizedMenu objectMenu;

	/**
	 * Sets up the document manager, the listeners and the minimum frame size.
	 */
	public ApplicationFrame(String s) {
		super(s);

		// Registered as a pre-change listener, so text boxes leaving the selection stop editing
		// and release their property locks before the new selection takes effect.
		selectionModelDelegate.addPreChangeListener(textBoxEditingChangeListener);

		// Fans each property event from a hooked canvas panel out to vcpListeners. It synchronizes
		// on itself, and add and remove of VCP listeners lock the same object, so it must be
		// assigned before either of those is called.
		masterPropertyChangeListener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				synchronized (masterPropertyChangeListener) {
					if (vcpListeners == null) {
						return;
					}
					for (PropertyChangeListener l : vcpListeners) {
						l.propertyChange(evt);
					}
				}
			}
		};

		lockInMinSize();

		if (useDefaultObjectMenu()) {
			objectMenu = new LocalizedMenu("ApplicationFrame.ObjectMenuName");
		}
		// The manager must exist before the listeners below and before the WorkspaceContainer
		// built at the end of the constructor, which registers on it.
		documentManager = new SimpleDocumentManager(this, getOpenDocumentLimit());

		// One listener object receives action events, list changes and selection changes from the
		// same manager.
		DocumentManagerListener documentManagerListener = new DocumentManagerListener();
		SimpleDocumentManager manager = getDocumentManager();
		manager.addActionListener(documentManagerListener);
		manager.getList().addListDataListener(documentManagerListener);
		manager.addChangeListener(documentManagerListener);

		// On every selection change, controls are refreshed and the panel is switched to the
		// canvas that holds the leading selection.
		getSelectionModelDelegate().addChangeListener(new SelectionListener() {
			public void selectionChanged(SelectionModel selectionModel, DocumentNode[] oldSelection, DocumentNode[] newSelection) {
				updateControls();
				guaranteeLeadingVisible();
			};
		});

		addWindowListener(new WindowAdapter() {
			// Deferring with invokeLater lets the update run after the deactivation event has been
			// fully handled.
			public void windowDeactivated(WindowEvent e) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						updateControls();
					}
				});
			}

			public void windowActivated(WindowEvent e) {
				// Toggling each menu's enabled flag twice leaves it as it was, but fires two
				// enabled-property changes on every menu when the frame gains focus.
				if (OSTricks.usingMac) {
					JMenuBar mb = getJMenuBar();

					for (int a = 0; a < mb.getMenuCount(); a++) {
						JMenu m = mb.getMenu(a);
						m.setEnabled(!m.isEnabled());
						m.setEnabled(!m.isEnabled());
					}
				}

				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						updateControls();
					}
				});

				// Read by the static idle timer, so activating a window counts as recent activity
				// and postpones the garbage-collection job.
				lastWindowActivated = System.currentTimeMillis();
			}

			public void windowClosed(WindowEvent e) {
				ActionManager.cleanMemory();
			}
		});

		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent arg0) {
				int w = getBounds().width;

				// A width over 2000 pixels is logged once through ErrorManager and the frame is
				// repacked, which restores the saved or screen-sized bounds through the overridden
				// pack.
				if (w > 2000) {
					System.err.println("Window width exceeds 2000 pixels: " + w);
					ErrorManager.printOnce(new IllegalArgumentException("Window width exceeds 2000 pixels: " + w));
					pack();
				}
			}
		});
		// The blocking window is the glass pane, so block covers the whole content area.
		setGlassPane(blockingWindow);
		// The debug repaint overlay sits on layer 10 of the layered pane and stays invisible until
		// the REPAINT debugger mask is set.
		getRootPane().getLayeredPane().add(new RepaintPanel(), new Integer(10));

		// When the selected document changes in default mode, the selected canvas is uncached.
		// Every other canvas that is not cached gets a background CacheCanvasJob. Outside default
		// mode the selected canvas may be queued too, but the job skips a canvas that is selected
		// when it runs.
		documentManager.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int i = documentManager.getSelectedDocumentEditorIndex();

				for (int a = 0; a < documentManager.getDocumentEditorCount(); a++) {
					DocumentEditor docEditor = documentManager.getDocumentEditor(a);

					if (docEditor instanceof VisualDocumentEditor) {
						VisualCanvasPanel vcp = ((VisualDocumentEditor) docEditor).getVisualCanvasPanel();

						if (vcp != null) {
							VisualCanvas vc = vcp.getCanvas();

							if (DEFAULT_MODE.equals(getMode()) && vc != null && a == i) {
								vc.uncache();
							} else if (vc != null && !vc.isCached()) {
								JobManager.background.addJob(new CacheCanvasJob(vc));
							}
						}
					}
				}
			}
		});
		// Installs the initial modal feedback manager, which starts watching taskDescriptions.
		setFeedbackManager(new ModalDialogFeedbackManager(this));
		// Built last because its constructor registers on documentManager and reads
		// emptyWorkspacePanel.
		workspaceContainer = new WorkspaceContainer();

	}

	public ApplicationFrame() {
		this(null);
	}

	/**
	 * Counts only the visible frames returned by WindowManager that are ApplicationFrames, so
	 * hidden or disposed frames are excluded.
	 */
	public static int count() {
		Frame[] f = WindowManager.getVisibleFrames();
		int n = 0;

		for (int a = 0; a < f.length; a++) {
			if (f[a] instanceof ApplicationFrame) {
				n++;
			}
		}

		return n;
	}

	protected abstract int getOpenDocumentLimit();

	/**
	 * Assumes the selected editor, when there is one, is a VisualDocumentEditor. Returns null when
	 * no editor is selected.
	 */
	public VisualCanvasPanel getVisualCanvasPanel() {
		VisualDocumentEditor docEditor = (VisualDocumentEditor) getDocumentManager().getSelectedDocumentEditor();

		if (docEditor == null) {
			return null;
		}

		return docEditor.getVisualCanvasPanel();
	}

	public void setSelectedCanvas(VisualCanvas canvas) {
		DocumentEditor docEditor = getDocumentEditor(canvas);
		documentManager.setSelectedDocumentEditor(docEditor);
	}

	/**
	 * Matches editors by the identity of their document root, so any canvas in the same document
	 * tree finds its editor. Every editor is cast to VisualDocumentEditor, and a RuntimeException
	 * is thrown when no open document holds the canvas.
	 */
	protected VisualDocumentEditor getDocumentEditor(VisualCanvas canvas) {
		for (int a = 0; a < getDocumentManager().getDocumentEditorCount(); a++) {
			VisualDocumentEditor docEditor = (VisualDocumentEditor) getDocumentManager().getDocumentEditor(a);
			VisualCanvasPanel vcp = docEditor.getVisualCanvasPanel();

			if (vcp != null && vcp.getCanvas() != null && vcp.getCanvas().getDocument().getRoot() == canvas.getDocument().getRoot()) {
				return docEditor;
			}
		}

		throw new RuntimeException("The canvas \"" + canvas + "\" was not found in any of the open documents.");
	}

	/**
	 * Shown by WorkspaceContainer when no visual editor is selected. Dropped files are opened as
	 * documents, and other accepted data goes to dropOverEmptyWorkspace.
	 */
	class EmptyWorkspacePanel extends JPanel implements DropTargetListener {

		private static final long serialVersionUID = 1L;

		public EmptyWorkspacePanel() {
			initializeDropTarget();
			setBackground(Application.workspaceBackground);
		}

		/**
		 * While a drag is over the panel, a translucent gray layer is painted on top of the normal
		 * contents.
		 */
		public void paint(Graphics g) {
			super.paint(g);

			if (isDraggingOver) {
				g.setColor(shadow);
				g.fillRect(0, 0, getWidth(), getHeight());
			}
		}

		public void dragEnter(DropTargetDragEvent e) {
			if (!isDropEnabled()) {
				e.rejectDrag();
				return;
			}

			dragOver(e);
		}

		public void dragExit(DropTargetEvent e) {
			if (isDropEnabled()) {
				setDraggingOver(false);
			}
		}

		/**
		 * Rejects drags whose flavors VisualMember does not accept. The drag is accepted as MOVE
		 * only when the user's drop action is MOVE and as COPY otherwise. A runtime exception
		 * clears the highlight before it is rethrown, so the overlay cannot stay on.
		 */
		public void dragOver(DropTargetDragEvent e) {
			if (!isDropEnabled()) {
				e.rejectDrag();
				return;
			}

			try {
				DataFlavor[] df = e.getCurrentDataFlavors();
				boolean dataFlavorAccepted = VisualMember.accepts(df);

				if (!dataFlavorAccepted) {
					setDraggingOver(false);
					e.rejectDrag();
					return;
				}

				// determine their preference
				int preferredAction = e.getDropAction();

				if (preferredAction == DnDConstants.ACTION_MOVE) {
					e.acceptDrag(DnDConstants.ACTION_MOVE);
				} else {
					e.acceptDrag(DnDConstants.ACTION_COPY);
				}

				setDraggingOver(true);
			} catch (RuntimeException re) {
				setDraggingOver(false);
				throw re;
			}
		}

		boolean dropEnabled = true;

		public boolean isDropEnabled() {
			return dropEnabled;
		}

		public void setDropEnabled(boolean dropEnabled) {
			this.dropEnabled = dropEnabled;
		}

		/**
		 * Repeats the flavor check, because a drop can arrive without a preceding dragOver that
		 * passed. The highlight is cleared before the data is decoded.
		 */
		public void drop(DropTargetDropEvent e) {
			if (!isDropEnabled()) {
				e.rejectDrop();
				return;
			}

			DataFlavor[] df = e.getCurrentDataFlavors();
			boolean dataFlavorAccepted = VisualMember.accepts(df);

			if (!dataFlavorAccepted) {
				setDraggingOver(false);
				e.rejectDrop();
				return;
			}

			// determine their preference
			int preferredAction = e.getDropAction();

			if (preferredAction == DnDConstants.ACTION_MOVE) {
				e.acceptDrop(DnDConstants.ACTION_MOVE);
			} else {
				e.acceptDrop(DnDConstants.ACTION_COPY);
			}

			setDraggingOver(false);

			Transferable t = e.getTransferable();
			Object obj = ClipboardManager.decodeTransferable(t, new String[0]);
			e.getLocation();

			try {
				Vector<Object> toPaste = new Vector<Object>();

				// Lists are sorted by natural ordering before each element is dropped, so the
				// elements must be mutually Comparable. Otherwise the sort throws inside the try
				// and nothing in the list is opened.
				if (obj instanceof List) {
					List list = (List) obj;
					Collections.sort(list);
					for (int a = 0; a < list.size(); a++) {
						Object element = list.get(a);
						drop(element);
					}
				} else {
					drop(obj);
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}

			e.dropComplete(true);
		}

		/**
		 * Files go through openDocument, which filters ignorable names and reuses editors that are
		 * already open. Anything else is left to the subclass.
		 */
		public void drop(Object obj) throws Exception {
			if (obj instanceof File) {
				File file = (File) obj;
				openDocument(file);
			} else {
				dropOverEmptyWorkspace(obj);
			}
		}

		/**
		 * A change of drop action is handled exactly like a dragOver.
		 */
		public void dropActionChanged(DropTargetDragEvent e) {
			if (!isDropEnabled()) {
				e.rejectDrag();
				return;
			}

			dragOver(e);
		}

		protected void initializeDropTarget() {
			dropTarget = new DropTarget(this, this);
		}

		DropTarget dropTarget;

		public DropTarget getDropTarget() {
			return dropTarget;
		}

		public boolean isDraggingOver() {
			return isDraggingOver;
		}

		private boolean isDraggingOver = false;

		/**
		 * Repaints only on an actual change, so repeated dragOver calls do not trigger repaints.
		 */
		public void setDraggingOver(boolean b) {
			if (isDraggingOver == b) {
				return;
			}

			isDraggingOver = b;
			repaint();
		}

		/**
		 * Gray with alpha 55 out of 255, so the workspace stays visible under the drag highlight.
		 */
		Color shadow = new Color(100, 100, 100, 55);

	}

	/**
	 * Background job at priority 50 that caches a canvas. It checks the selection only when it
	 * runs, so a canvas that became selected after queueing is left uncached.
	 */
	class CacheCanvasJob extends Job {

		VisualCanvas vc;

		public CacheCanvasJob(VisualCanvas vc) {
			if (vc == null) {
				throw new NullPointerException();
			}

			this.vc = vc;
			setPriority(50);
		}

		public void run() {
			VisualCanvas currentSelectedCanvas = null;
			DocumentEditor docEditor = documentManager.getSelectedDocumentEditor();

			if (docEditor instanceof VisualDocumentEditor) {
				// Assumes the selected visual editor has a canvas panel at this point.
				currentSelectedCanvas = ((VisualDocumentEditor) docEditor).getVisualCanvasPanel().getCanvas();
			}

			if (currentSelectedCanvas == vc)
				return;

			vc.cache();
		}
	};

	/**
	 * Debug overlay that tints the whole frame on each paint while the REPAINT mask is on.
	 */
	class RepaintPanel extends JComponent {

		boolean testingRepaint = false;

		RepaintPanel() {
			// Starts at a fixed 1000 by 1000 size; paintMask resizes it to the frame on every
			// paint.
			setBounds(0, 0, 1000, 1000);
			setVisible(false);
			setFocusable(false);

			// Kept in a field so the listener registered with the Debugger stays reachable from
			// this panel.
			debuggerListener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					testingRepaint = Debugger.getMask(Debugger.Mask.REPAINT);
					setVisible(testingRepaint);
				}
			};

			Debugger.addInstanceChangeListener(debuggerListener);
		}

		public void paint(Graphics g) {
			if (testingRepaint) {
				paintMask(g);
			}
		}

		float hue = 0;
		private final ChangeListener debuggerListener;

		/**
		 * Each paint advances the hue by 0.27 and resets it to 0 once it passes 1, so successive
		 * repaints get different colors. Starting from 0 the hues run 0.27, 0.54, 0.81, then 1.08
		 * is reset to 0, and the cycle repeats.
		 */
		private void paintMask(Graphics g) {
			setBounds(0, 0, ApplicationFrame.this.getWidth(), ApplicationFrame.this.getHeight());

			hue += .27f;

			if (hue > 1) {
				hue = 0;
			}

			Color c = Color.getHSBColor(hue, 1f, 1f);
			c = new Color(c.getRed(), c.getGreen(), c.getBlue(), 60);
			g.setColor(c);
			g.fillRect(0, 0, getWidth(), getHeight());

		}

	}

	public JStatusBar getStatusBar() {
		return statusBar;
	}

	JStatusBar statusBar = new JStatusBar();
	JPanel contentPane = new JPanel();

	/**
	 * Only setShowingStatusBar changes this flag, and it syncs the status bar's visibility with
	 * it.
	 */
	boolean showingStatusBar = false;

	/**
	 * Repacks and repaints only when the flag changes. The overridden pack reapplies the saved
	 * window bounds rather than packing to preferred sizes.
	 */
	public void setShowingStatusBar(boolean showingStatusBar) {
		if (this.showingStatusBar != showingStatusBar) {
			this.showingStatusBar = showingStatusBar;
			statusBar.setVisible(showingStatusBar);
			pack();
			repaint();
		}
	}

	public boolean isShowingStatusBar() {
		return showingStatusBar;
	}

	/**
	 * Not installed on Mac. Elsewhere, each resize below the minimum is pushed back per dimension.
	 * For example, with a 730 by 600 minimum, a 500 by 700 frame becomes 730 by 700.
	 */
	protected void lockInMinSize() {
		if (OSTricks.usingMac) {
			return;
		}

		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				Dimension minSize = getApplicationFrameMinSize();

				setSize(getWidth() < minSize.width ? minSize.width : getWidth(), getHeight() < minSize.height ? minSize.height : getHeight());
			}
		});
	}

	public LocalizedMenu getObjectMenu() {
		return objectMenu;
	}

	public VisualCanvas getCanvas() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();

		if (vcp == null) {
			return null;
		}

		return vcp.getCanvas();
	}

	public SimpleDocumentManager getDocumentManager() {
		return documentManager;
	}

	protected SimpleDocumentManager documentManager;

	public abstract JMenuItem[][] getRulerContextualMenuItems();

	/**
	 * The canvas panel gets first chance, for example to copy text being edited. Only when it
	 * returns false is the node selection copied. selectAll, unselect, paste, cut, duplicate and
	 * delete follow the same pattern.
	 */
	public void copy() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();

		if (vcp != null) {
			if (vcp.copySelection()) {
				return;
			}
		}

		copySelection();
	}

	public void selectAll() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();

		if (vcp != null) {
			if (vcp.selectAll()) {
				return;
			}
		}

		selectAllObjects();
	}

	/**
	 * Selects only the direct children of the current canvas, then gives keyboard focus to the
	 * content panel so key commands apply to that selection.
	 */
	protected void selectAllObjects() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		VisualCanvas canvas = getCanvas();

		if (vcp == null || canvas == null) {
			return;
		}

		DocumentNode[] list = new DocumentNode[canvas.getChildCount()];

		for (int a = 0; a < canvas.getChildCount(); a++) {
			list[a] = canvas.getChildAt(a);
		}

		getSelectionModel().setSelection(list);
		vcp.getContentPanel().requestFocus();
	}

	public SelectionModel getSelectionModel() {
		return getSelectionModelDelegate();
	}

	public SelectionModelDelegate getSelectionModelDelegate() {
		return selectionModelDelegate;
	}

	public RepaintableDelegate getRepaintableDelegate() {
		return repaintableDelegate;
	}

	/**
	 * Collects the nodes that were in the old selection but not in the new one, compared by
	 * identity, and turns editing off for them and their descendants. For example, going from {A,
	 * B} to {B} ends editing only in A.
	 */
	SelectionListener textBoxEditingChangeListener = new SelectionListener() {
		public void selectionChanged(SelectionModel selectionModel, DocumentNode[] oldSelection, DocumentNode[] newSelection) {
			HashSet<DocumentNode> obsoleteNodes = new HashSet<DocumentNode>();

			for (DocumentNode node : oldSelection) {
				boolean contains = false;

				for (DocumentNode newNode : newSelection) {
					if (newNode == node) {
						contains = true;
					}
				}

				if (!contains) {
					obsoleteNodes.add(node);
				}

			}

			DocumentNode obsoleteArray[] = obsoleteNodes.toArray(new DocumentNode[obsoleteNodes.size()]);

			setTextBoxEditing(obsoleteArray, false);
		}
	};

	/**
	 * Walks members and all their descendants. Each call is evaluated before the OR, so every text
	 * box is processed even after one has returned true. The result is true when at least one box
	 * reached the requested state.
	 */
	public boolean setTextBoxEditing(DocumentNode members[], boolean editing) {
		boolean returnValue = false;

		for (int a = 0; a < members.length; a++) {
			if (members[a] instanceof VisualTextBox) {
				returnValue = setTextBoxEditing((VisualTextBox) members[a], editing) || returnValue;
			}

			returnValue = setTextBoxEditing(members[a].getChildArray(), editing) || returnValue;
		}

		return returnValue;
	}

	/**
	 * A transaction ID of -1 means the box holds no edit locks. To start editing, a fresh ID must
	 * acquire the box's property locks; if that fails, false is returned with nothing changed.
	 * Stopping releases the locks under the current ID and resets it to -1.
	 */
	public boolean setTextBoxEditing(VisualTextBox vtb, boolean editing) {
		if (Debugger.isDebugging()) {
			System.out.println("AF:: Setting textbox editing: " + editing);
		}

		long currentTransaction = vtb.getCurrentTransactionID();
		boolean isAlreadyEditing = currentTransaction != -1;

		if (editing) {
			if (!isAlreadyEditing) {
				long newTransaction = Action.ActionIDGenerator.nextLong();
				System.out.println("AF:: Trying new transaction: " + newTransaction);
				if (!getActionManager().acquireLocks(newTransaction, DocumentNodeLock.lockProperties(vtb))) {
					System.out.println("AF:: Failed new transaction: " + newTransaction);
					return false;
				} else {
					vtb.setCurrentTransactionID(newTransaction);
					System.out.println("AF:: Succeeded new transaction: " + newTransaction);
				}
			} else {
				if (Debugger.isDebugging()) {
					System.out.println("AF:: Already locked");
				}
			}
		} else {
			if (isAlreadyEditing) {
				System.out.println("AF:: Releasing transaction: " + currentTransaction);
				getActionManager().releaseLocks(currentTransaction, DocumentNodeLock.lockProperties(vtb));
				vtb.setCurrentTransactionID(-1);
			}
		}

		// The box gets focus only when it is the leading selection or lies inside a VisualMember
		// that is the leading selection.
		DocumentNode leading = getSelectionModel().getLeadingSelection();
		boolean focused = false;

		if (leading != null) {
			if (leading == vtb) {
				focused = true;
			} else if (leading instanceof VisualMember) {
				if (leading.isAncestorOf(vtb)) {
					focused = true;
				}
			}
		}

		vtb.setEditing(editing, focused);

		// Reports whether the box actually ended up in the requested state, which setEditing may
		// refuse.
		return vtb.isEditing() == editing;
	}

	public void openDocument(File file) {
		openDocument(new File[] { file });
	}

	/**
	 * Drops any file whose name matches an entry in DocumentOpener.ignorableNames, ignoring case.
	 * If every file is filtered out, nothing is opened.
	 */
	public void openDocument(File files[]) {
		Vector<File> f = new Vector<File>();
		for (int a = 0; a < files.length; a++) {
			String n = files[a].getName();
			String ignore[] = DocumentOpener.ignorableNames;
			boolean ignored = false;

			for (int b = 0; b < ignore.length; b++) {
				if (ignore[b].equalsIgnoreCase(n)) {
					ignored = true;
				}
			}

			if (!ignored) {
				f.add(files[a]);
			}
		}

		if (f.size() > 0) {
			open(f.toArray(new File[f.size()]));
		}
	}

	public void open(java.io.File file) {
		open(new File[] { file });
	}

	/**
	 * A single file that is already open is brought to the front instead of being reopened. With
	 * several files, the ones already open are skipped without raising their editors, and the rest
	 * are queued as OpenFileJobs.
	 */
	public void open(File files[]) {
		if (files.length == 1) {
			File file = files[0];
			DocumentEditor existingEditor = WindowManager.getDocumentEditor(file);

			if (existingEditor != null) {
				bringEditorToFront(existingEditor);
				return;
			}
		}

		List<OpenFileJob> jobs = new ArrayList<OpenFileJob>();
		for (File file : files) {
			DocumentEditor existingEditor = WindowManager.getDocumentEditor(file);
			if (existingEditor == null) {
				jobs.add(new OpenFileJob(file, false));
			}

		}
		if (jobs.size() == 0) {
			return;
		}
		load(jobs);
	}

	/**
	 * Selects the editor when this frame's manager holds it. For a visual editor, the window
	 * containing its panel is raised if it is another window, and restored from iconified state if
	 * it is a Frame.
	 */
	protected void bringEditorToFront(DocumentEditor existingEditor) {
		if (getDocumentManager().containsDocumentEditor(existingEditor)) {
			getDocumentManager().setSelectedDocumentEditor(existingEditor);
		}

		Frame frame = this;
		if (existingEditor instanceof VisualDocumentEditor) {
			VisualCanvasPanel vcp = ((VisualDocumentEditor) existingEditor).getVisualCanvasPanel();
			Window w = SwingUtilities.getWindowAncestor(vcp);

			if (w != this) {
				w.toFront();
			}

			if (w instanceof Frame) {
				frame = (Frame) w;
				frame.setState(Frame.NORMAL);
			}
		}
	}

	public abstract boolean loadDocument(Object document, OpenDocumentJob job, String path, TaskDescription taskDescription);

	/**
	 * Prefers the human-readable name of the saved file and falls back to the editor's own name
	 * for unsaved or non-file editors. Returns null when no editor is selected.
	 */
	public String getOpenDocumentName() {
		DocumentEditor documentEditor = getDocumentEditor();
		String docName = null;

		if (documentEditor instanceof FileDocumentEditor) {
			FileDocumentEditor docEditor = (FileDocumentEditor) documentEditor;
			File file = docEditor.getSavedFile();

			if (file != null) {
				docName = MiscIO.getHumanReadableFileName(file);
			} else {
				docName = docEditor.getName();
			}

			return docName;
		} else if (documentEditor != null) {
			return documentEditor.getName();
		}

		return null;
	}

	/**
	 * Compares against the same literal as SLIDE_MODE.
	 */
	public boolean isInSlideShow() {
		return "APPLICATION_FRAME_SLIDE_MODE".equals(getMode());
	}

	public boolean isReallyBusy() {
		return false;
	}

	/**
	 * The document name and collaboration group are read on the calling thread, and the title is
	 * built on the event thread. The result looks like "App - Name (label owner)", with the
	 * parenthesis only for non-local groups. The method returns the document name at once, even
	 * when the title update is deferred.
	 */
	public String updateFrameTitle() {
		final String docName = getOpenDocumentName();
		final CollaborationGroup collaboration;

		if (getDocumentEditor() == null) {
			collaboration = null;
		} else {
			collaboration = getDocumentEditor().getCollaborationGroup();
		}

		Runnable r = new Runnable() {
			public void run() {
				String appName = Application.getApplicationName();
				StringBuilder title = new StringBuilder(appName);

				if (docName != null) {
					title.append(" - " + docName);
				}

				if (collaboration != null) {
					if (!collaboration.isLocal()) {
						title.append(" (");

						if (collaboration.isSelfOwned()) {
							title.append(Strings.Get("ApplicationFrame.Collaboration.SharingFrameTitle"));
						} else {
							title.append(Strings.Get("ApplicationFrame.Collaboration.SharedFrameTitle"));
							title.append(" ");
							title.append(collaboration.getOwner().getUserName());
						}

						title.append(")");
					}
				}

				String s = title.toString();

				// Setting the title only when it differs avoids redundant title changes on every
				// update.
				if (!s.equals(getTitle())) {
					setTitle(s);
				}

			}
		};

		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}

		return docName;
	}

	public abstract boolean isFileAddedToRecentDocuments(Object document, File workingFile);

	/**
	 * Listens to the document manager for action events, changes to the editor list and changes of
	 * the selected editor.
	 */
	class DocumentManagerListener implements ListDataListener, ChangeListener, ActionManagerListener {

		/**
		 * Any performed action refreshes controls. Adds and removes also re-resolve hyperlinks,
		 * because they can remove or restore link targets.
		 */
		public void actionPerformed(ActionManagerEvent e) {
			updateControls();

			Action obj = e.getSourceAction();

			if ((obj instanceof AddAction) || (obj instanceof RemoveAction)) {
				proofLinks();
			}
		}

		/**
		 * On a change of selected editor, its selection model joins the delegate and its canvas is
		 * uncached. Every other editor's canvas is cached synchronously here. The title, canvas
		 * panel, magnification slider and controls then follow the new editor, and selection
		 * listeners are fired with null old and new arrays.
		 */
		public void stateChanged(ChangeEvent e) {
			DocumentManager documentManager = getDocumentManager();
			String name = "";
			DocumentEditor docEditor = documentManager.getSelectedDocumentEditor();
			VisualCanvas newCanvas = null;

			if (docEditor != null) {
				SelectionModel sm = docEditor.getSelectionModel();
				selectionModelDelegate.addSelectionModel(sm);
				newCanvas = (VisualCanvas) docEditor.get("VisualCanvas", null);

				if (newCanvas != null) {
					name = newCanvas.getName();
					name = MiscIO.getFileNameWithoutSuffix(name);
					newCanvas.uncache();
				}
			}

			for (int a = 0; a < documentManager.getDocumentEditorCount(); a++) {
				docEditor = documentManager.getDocumentEditor(a);
				VisualCanvas c = (VisualCanvas) docEditor.get("VisualCanvas", null);

				if (c != null && c != newCanvas) {
					c.cache();
				}
			}

			updateFrameTitle();

			VisualCanvas vc = getCanvas();

			if (vc != null) {
				setSelectedCanvas(vc);
				MagnificationSlider ms = getMagnificationSlider();
				if (ms != null) {
					ms.setVisualCanvasPanel(getVisualCanvasPanel());
				}
			}

			updateControls();
			selectionModelDelegate.fireListeners(null, null);
		}

		public void contentsChanged(ListDataEvent e) {
			updateControls();
		}

		public void intervalAdded(ListDataEvent e) {
			contentsChanged(e);
		}

		public void intervalRemoved(ListDataEvent e) {
			contentsChanged(e);
		}

	}

	/**
	 * Applies to the current canvas, or to every canvas in its group. Unlocked direct children
	 * whose integer bounds do not touch the canvas are removed. For example, on an 800 by 600
	 * canvas a member at (900,100) is removed, while one at (790,100) sized 50 by 50 overlaps and
	 * stays.
	 */
	public void removeOutlyingMembers() {
		VisualCanvas currentCanvas = getCanvas();
		DocumentEditor docEditor = getDocumentEditor();

		if (docEditor == null || currentCanvas == null) {
			return;
		}

		VisualCanvas[] allCanvases = new VisualCanvas[] { currentCanvas };

		if (currentCanvas.getCanvasGroup() != null) {
			allCanvases = currentCanvas.getCanvasGroup().getAllCanvases();
		}

		List<Action> actions = Lists.newArrayList();

		for (VisualCanvas vc : allCanvases) {
			Rectangle canvasBounds = vc.getBounds().getBounds();
			Vector v = new Vector(vc.getChildCount());

			for (int a = 0; a < vc.getChildCount(); a++) {
				VisualMember m = (VisualMember) vc.getChildAt(a);

				Rectangle mb = m.getBounds().getBounds();

				if (!canvasBounds.intersects(mb)) {
					if (!m.isLocked()) {
						v.add(m);
					}
				}
			}

			if (v.size() > 0) {
				VisualMember children[] = (VisualMember[]) v.toArray(new VisualMember[v.size()]);

				try {
					RemoveAction removeAction = new RemoveAction(docEditor.getActionManager().newActionContext(), children);
					actions.add(removeAction);
				} catch (LockedException le) {
					// A canvas whose removal is refused by locks is skipped, and the other
					// canvases are still cleaned.
					le.printStackTrace();
				}
			}
		}

		if (actions.size() > 0) {
			try {
				// All per-canvas removals are combined into one transparent action, and the call
				// blocks until that action completes.
				CombinedAction removeAllAction = new CombinedAction(docEditor.getActionManager().newActionContext(), actions);
				removeAllAction.setTransparent(true);
				docEditor.getActionManager().perform(removeAllAction);
				docEditor.getActionManager().waitForAction(removeAllAction.getActionID());
			} catch (Exception e) {
				ErrorManager.println(e);
			}
		}
	}

	public abstract boolean getMediaLibraryDefaultState(String oldStateKey);

	/**
	 * Queue shared with OpenDocumentsThread; load adds to it only while holding its monitor.
	 */
	Vector<OpenDocumentJob> waitingDocuments = new Vector<OpenDocumentJob>();
	private Thread openDocumentsThread = null;

	public void load(OpenDocumentJob job) {
		load(Arrays.asList(new OpenDocumentJob[] { job }));
	}

	/**
	 * A null list throws with a localized message. If any job's file is OSX_LAUNCH_FILELIST, each
	 * line of that file is read as a path, existing readable files are queued and the list file is
	 * deleted. In that case none of the given jobs are queued, not even the other ones.
	 */
	public void load(List<? extends OpenDocumentJob> jobs) {
		if (jobs == null) {
			throw new NullPointerException(Strings.Get("ApplicationFrame.NoFileError"));
		}

		// load the document
		synchronized (waitingDocuments) {
			boolean addedFromIB = false;

			File tmpList = new File(OSX_LAUNCH_FILELIST);
			for (OpenDocumentJob job : jobs) {
				if (tmpList.equals(job.getFile())) {
					addedFromIB = true;

					try {
						FileReader fr = new FileReader(tmpList);
						BufferedReader br = new BufferedReader(fr);
						String line = null;
						while ((line = br.readLine()) != null) {
							File f0 = new File(line);
							if (f0.exists() && f0.canRead()) {
								waitingDocuments.add(new OpenFileJob(f0, false));
							}
						}
						br.close();
						fr.close();
						tmpList.delete();
					} catch (Exception e) {
						ErrorManager.println(e);
					}
				}
			}
			if (!addedFromIB) {
				waitingDocuments.addAll(jobs);
			}

			// A new opener thread is started only when none exists or the previous one has
			// finished.
			if (openDocumentsThread == null || !openDocumentsThread.isAlive()) {
				openDocumentsThread = new OpenDocumentsThread(this);
				openDocumentsThread.start();
			}
		}
	}

	public DocumentNode parseNewDocument(File file, TaskDescription taskDescription, boolean revert, boolean shouldFinishMonitor) throws Exception {
		return getDocumentParser().parse(this, file, taskDescription, revert, shouldFinishMonitor);
	}

	/**
	 * Returns a fresh parser on every call; subclasses can override this to supply their own
	 * parser.
	 */
	public DocumentParser getDocumentParser() {
		return new DocumentParser();
	}

	/**
	 * zoomIn, zoomOut and zoomTo100 throw UserFriendlyException when no canvas panel is shown,
	 * while zoomToEverything and zoomToFit throw a plain RuntimeException.
	 */
	public void zoomIn() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();

		if (vcp == null) {
			throw new UserFriendlyException(Strings.Get("ApplicationFrame.ZoomInError"));
		}

		vcp.zoomIn();
	}

	public void zoomOut() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();

		if (vcp == null) {
			throw new UserFriendlyException(Strings.Get("ApplicationFrame.ZoomOutError"));
		}

		vcp.zoomOut();
	}

	public void zoomToEverything() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();

		if (vcp == null) {
			throw new RuntimeException(Strings.Get("ApplicationFrame.ZoomError"));
		}

		vcp.setZoom("ZOOM TO EVERYTHING");
	}

	public void zoomToFit() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();

		if (vcp == null) {
			throw new RuntimeException(Strings.Get("ApplicationFrame.ZoomError"));
		}

		vcp.setZoom("ZOOM TO FIT");
	}

	public void zoomTo100() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();

		if (vcp == null) {
			throw new UserFriendlyException(Strings.Get("ApplicationFrame.ZoomError"));
		}

		vcp.setZoom("ZOOM TO 100");
	}

	public void unselect() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();

		if (vcp != null) {
			if (vcp.unselect()) {
				return;
			}
		}

		unselectObjects();
	}

	protected void unselectObjects() {
		SelectionModel s = getSelectionModel();

		if (s != null) {
			s.setSelection(new DocumentNode[0]);
		}
	}

	/**
	 * The convenience overloads fill in defaults: no centering unless a single member has no
	 * location, resizing on unless stated, and a non-transparent action.
	 */
	public final void add(VisualMember m[], Point2D loc, int type) {
		add(m, loc, type, false, true, false);
	}

	public final void add(VisualMember m[], Point2D loc, int type, boolean resize) {
		add(m, loc, type, false, resize, false);
	}

	public final void add(VisualMember m[], int type, boolean center, boolean resize) {
		add(m, null, type, center, resize, false);
	}

	public final void add(VisualMember m, Point2D loc, int type) {
		add(new VisualMember[] { m }, loc, type, loc == null, true, false);
	}

	public final void add(VisualMember m, Point2D loc, int type, boolean resize) {
		add(new VisualMember[] { m }, loc, type, false, resize, false);
	}

	public final void add(VisualMember m, Point2D loc) {
		add(new VisualMember[] { m }, loc, 0, loc == null, true, false);
	}

	public final void add(VisualMember m, int type, boolean center, boolean resize) {
		add(new VisualMember[] { m }, type, center, resize);
	}

	public abstract DefaultTreeModel getTreeModel();

	/**
	 * Parses the file. A parsed member is added as is, a parsed canvas is first converted to a
	 * single member, and either way the source file is recorded as a transient value. Returns null
	 * on success or the error message on failure. With a dialog, IllegalArgumentException messages
	 * are shown unchanged and other failures get a generic message with the file name.
	 */
	public final String add(File file, boolean showErrorDialog) {
		try {
			Object obj = getDocumentParser().parse(this, file,
					createTaskDescription(Strings.Get("ApplicationFrame.LoadingFileProgressMessage"), Strings.Get("ApplicationFrame.AddingFileTitle")), false);

			if (obj instanceof VisualMember) {
				((VisualMember) obj).setTransientValue("source", file, true);
				add((VisualMember) obj, null);
			} else if (obj instanceof VisualCanvas) {
				VisualMember m = ((VisualCanvas) obj).convertToVisualMember(true);

				if (m == null)
					throw new IllegalArgumentException(Strings.Get("ApplicationFrame.UnsupportedFileObjectCreationMessage", file.getName()));

				m.setTransientValue("source", file, true);
				add(m, null);
			} else {
				throw new IllegalArgumentException(Strings.Get("ApplicationFrame.UnrecognizedObjectError") + obj.getClass().getName());
			}
			return null;
		} catch (Exception e) {
			String error = e.getMessage();
			ErrorManager.println(e);

			if (showErrorDialog) {
				if (!(e instanceof IllegalArgumentException)) {
					error = Strings.Get("ApplicationFrame.FileLoadErrorMessage") + file.getName() + "\".";
				}

				MessageDialog.showErrorDialog(this, error);
			}

			return error;
		}
	}

	public boolean isTextBoxInEditingMode() {
		return getTextBoxInEditingMode() != null;
	}

	/**
	 * Depth-first search over the current canvas's children that returns the first text box in
	 * editing mode, or null.
	 */
	public VisualTextBox getTextBoxInEditingMode() {
		VisualCanvas vc = getCanvas();

		if (vc == null) {
			return null;
		}

		for (int a = 0; a < vc.getChildCount(); a++) {
			DocumentNode node = vc.getChildAt(a);
			VisualTextBox b = getTextBoxInEditingMode(node);

			if (b != null) {
				return b;
			}
		}

		return null;
	}

	private VisualTextBox getTextBoxInEditingMode(DocumentNode n) {
		if (n instanceof VisualTextBox) {
			VisualTextBox t = (VisualTextBox) n;

			if (t.isEditing()) {
				return t;
			}
		}

		for (int a = 0; a < n.getChildCount(); a++) {
			DocumentNode child = n.getChildAt(a);
			VisualTextBox vtb = getTextBoxInEditingMode(child);

			if (vtb != null) {
				return vtb;
			}
		}

		return null;

	}

	/**
	 * Assumes every open editor is a VisualDocumentEditor with a panel. The array follows the
	 * manager's editor order.
	 */
	public VisualCanvas[] getCanvases() {
		DocumentManager docManager = getDocumentManager();
		VisualCanvas[] array = new VisualCanvas[docManager.getDocumentEditorCount()];

		for (int a = 0; a < array.length; a++) {
			VisualDocumentEditor docEditor = (VisualDocumentEditor) docManager.getDocumentEditor(a);
			array[a] = docEditor.getVisualCanvasPanel().getCanvas();
		}

		return array;
	}

	/**
	 * Font and size come from roaming preferences, defaulting to the default font's family and 24.
	 * On an active solid canvas fill with HSB brightness below 0.5, the box gets a white fill. For
	 * example, fill (40,40,80) has brightness 80/255, about 0.31, so the fill becomes white.
	 */
	protected void formatDefaultTextbox(VisualTextBox m) {
		String font = PreferenceManager.roaming.getString("textbox.font.default", FontUtilities.defaultFont().getFamily());
		float size = PreferenceManager.roaming.getFloat("textbox.fontsize.default", 24f);
		m.setFontName(font);
		m.setFontSize(size);

		VisualCanvas vc = getCanvas();

		if (vc != null) {
			Paint p = vc.getFill();

			if (!vc.isFillActive()) {
				p = null;
			}

			if (p instanceof Color) {
				float f[] = new float[3];
				int r = ((Color) p).getRed();
				int g = ((Color) p).getGreen();
				int b = ((Color) p).getBlue();
				Color.RGBtoHSB(r, g, b, f);

				if (f[2] < .5) {
					m.setFill(Color.white);
				}
			}
		}
	}

	public final static String DEFAULT_MODE = "DEFAULT_APPLICATION_FRAME_MODE";

	/**
	 * Delegates with no task description, so neither progress nor cancellation is reported.
	 */
	public final void add(VisualMember member[], Point2D loc, int type, boolean center, boolean resize, boolean transparent) {
		add(member, loc, type, center, resize, transparent, null);
	}

	/**
	 * With a location, each member is centered on it and centering by the action is turned off.
	 * Without one, the action centers members unless they were pasted. With resize, each member is
	 * fitted to the canvas, re-centered and shifted fully onto it. A cancelled task throws
	 * UserCancelledException before the action is built.
	 */
	public void add(VisualMember member[], Point2D loc, int type, boolean center, boolean resize, boolean transparent,
			TaskDescription taskDescription) {
		VisualCanvas canvas = getCanvas();
		if (canvas == null) {
			throw new NullPointerException(Strings.Get("ApplicationFrame.NoFrameError"));
		}

		if (loc != null) {
			if (taskDescription != null) {
				taskDescription.setIndeterminate(false);
				taskDescription.setMaximum(member.length);
				taskDescription.setProgress(0);
			}

			for (int a = 0; a < member.length; a++) {
				if (taskDescription != null) {
					taskDescription.checkCancellation();
					taskDescription.setProgress(a);
				}

				VisualMember m = member[a];

				Rectangle2D r = m.getBounds();

				double cx = r.getCenterX();
				double cy = r.getCenterY();

				m.translate(loc.getX() - cx, loc.getY() - cy);

				center = false;
			}
		} else {
			if (type != AddAction.TYPE_PASTED) {
				center = true;
			}
		}

		if (resize) {
			if (taskDescription != null) {
				taskDescription.setIndeterminate(false);
				taskDescription.setMaximum(member.length);
				taskDescription.setProgress(0);
			}

			for (int a = 0; a < member.length; a++) {
				if (taskDescription != null) {
					if (taskDescription.isCancelled()) {
						throw new UserCancelledException();
					}
					taskDescription.setProgress(a);
				}

				VisualMember m = member[a];
				fitMemberOnCanvas(canvas, m);

				if (loc != null) {
					Rectangle2D r = m.getBounds();

					double cx = r.getCenterX();
					double cy = r.getCenterY();

					m.translate(loc.getX() - cx, loc.getY() - cy);

					center = false;

					// make sure it's at least all on the canvas
					r = m.getBounds();

					double tx = 0d;
					double ty = 0d;

					if (r.getX() < 0d) {
						tx = tx - r.getX();
					}

					if (r.getY() < 0d) {
						ty = ty - r.getY();
					}

					if (r.getX() + r.getWidth() > canvas.getWidth()) {
						tx = tx + (canvas.getWidth() - (r.getX() + r.getWidth()));
					}

					if (r.getY() + r.getHeight() > canvas.getHeight()) {
						ty = ty + (canvas.getHeight() - (r.getY() + r.getHeight()));
					}

					if (tx != 0d || ty != 0d) {
						m.translate(tx, ty);
					}
				}
			}
		}

		if (taskDescription != null) {
			if (taskDescription.isCancelled()) {
				throw new UserCancelledException();
			}
		}
		try {
			if (taskDescription != null) {
				taskDescription.setIndeterminate(true);
			}
			DocumentEditor docEditor = getDocumentEditor();
			if (docEditor == null) {
				throw new NullPointerException(Strings.Get("ApplicationFrame.NoDocumentError"));
			}
			AddAction addAction = new AddAction(docEditor.getActionManager().newActionContext(), canvas, member, addIndex(), center, type);

			if (transparent) {
				addAction.setTransparent(true);
			}

			// After the add, focus moves to the content panel, and the added components are cached
			// or uncached depending on whether they sit on the current canvas.
			addAction.addActionHook(shiftFocusToContentPanel);
			addAction.addActionHook(cacheAndUncache);

			docEditor.getActionManager().perform(addAction);

		} catch (LockedException le) {

		}

	}

	/**
	 * Assumes a canvas panel is still shown when the hook runs.
	 */
	Runnable shiftFocusToContentPanel = new Runnable() {
		public void run() {
			getVisualCanvasPanel().getContentPanel().requestFocus();
		}
	};

	/**
	 * Components changed by the action that sit on the currently viewed canvas are uncached, and
	 * those on other canvases are cached.
	 */
	ActionHook cacheAndUncache = new ActionHook() {
		public void run(Action.ActionContext context, Action action) {
			Object[] obj = action.getChangedObjects(context);
			VisualCanvas current = getCanvas();

			for (int a = 0; a < obj.length; a++) {
				if (obj[a] instanceof VisualComponent) {
					VisualComponent c = (VisualComponent) obj[a];

					if (c.getCanvas() == current) {
						c.uncache();
					} else {
						c.cache();
					}
				}
			}
		}
	};

	public abstract VisualCanvas createDefaultCanvas();

	public final void addCanvas(CanvasAdditionMode mode, boolean selectAfterAdd) {
		addCanvas(createDefaultCanvas(), mode, selectAfterAdd);
	}

	public final void addCanvas(VisualCanvas canvas, CanvasAdditionMode mode, boolean selectAfterAdd) {
		addCanvas(new VisualCanvas[] { canvas }, mode, selectAfterAdd);
	}

	/**
	 * The group of the current canvas, or null when no canvas is shown; subclasses can choose
	 * another destination.
	 */
	protected VisualCanvasGroup getNewCanvasDestination() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		VisualCanvas currentCanvas = vcp == null ? null : vcp.getCanvas();
		return currentCanvas == null ? null : currentCanvas.getCanvasGroup();
	}

	/**
	 * Pending shapes from shape-adding modes are committed first. The insertion index is chosen,
	 * the workspace mode is reset to default while the action is built, and the previous mode is
	 * stored on the action. Exceptions, including refused locks, are printed and the canvases are
	 * not added.
	 */
	public void addCanvas(VisualCanvas[] canvas, CanvasAdditionMode mode, boolean selectAfterAdd) {
		if (mode == null) {
			mode = CanvasAdditionMode.MODE_DEFAULT;
		}

		VisualCanvasPanel vcp = getVisualCanvasPanel();
		VisualCanvas currentCanvas = vcp == null ? null : vcp.getCanvas();
		VisualCanvasGroup group = getNewCanvasDestination();
		AbstractModeListener.ShapeAddingMode modes[] = AbstractModeListener.ShapeAddingMode.get(vcp);

		for (int a = 0; a < modes.length; a++) {
			modes[a].commitShape();
		}

		float docWidth = group == null ? 0f : group.getWidth();
		float docHeight = group == null ? 0f : group.getHeight();

		// When pages must share one size, each differing canvas's contents are scaled to the group
		// size. For example, a 400 by 300 canvas in an 800 by 600 group gets ratios 2 and 2 and is
		// resized to 800 by 600.
		if (!isMultiplePageSizeSupported() && group != null) {
			for (int i = 0; i < canvas.length; i++) {
				if (canvas[i].getWidth() != docWidth || canvas[i].getHeight() != docHeight) {
					double widthRatio = docWidth / canvas[i].getWidth();
					double heightRatio = docHeight / canvas[i].getHeight();
					RectangularTransform transform = new RectangularTransform(widthRatio, heightRatio, 0, 0);
					canvas[i].moveContents(transform);
					canvas[i].setWidth(docWidth);
					canvas[i].setHeight(docHeight);
				}
			}

		}

		// The new canvases go after the current canvas, or after the highest-indexed selected
		// canvas in the same group. For example, with the current canvas at 2 and selected
		// canvases at 1 and 4, the index is 4 and the insertion happens at 5.
		int index = -1;

		if (vcp != null && vcp.getCanvas() == null) {
			index = 0;
		} else {

			if (currentCanvas == null || currentCanvas.getParent() != group) {
				index = 0;
			} else {
				index = group.getIndexOfCanvas(currentCanvas);
			}

			Object[] obj = getSortedSelection();

			for (int a = 0; a < obj.length; a++) {
				if (obj[a] instanceof VisualCanvas) {
					VisualCanvas vc = (VisualCanvas) obj[a];

					if (vc.getParent() == group) {
						int vcindex = group.getIndexOfCanvas(vc);

						if (vcindex > index) {
							index = vcindex;
						}
					}
				}
			}
		}

		ScrollablePreview.WorkspaceMode workspaceModeBefore = null;

		if (vcp != null) {
			workspaceModeBefore = vcp.getMode();
			vcp.setMode(ScrollablePreview.ScrollablePreviewWorkspaceMode.DEFAULT_MODE);
		}
		try {

			DocumentEditor docEditor = documentManager.getSelectedDocumentEditor();
			AddAction addAction = new AddAction(docEditor.getActionManager().newActionContext(), group, canvas, index + 1, false, AddAction.TYPE_NORMAL);
			addAction.setActionMode(workspaceModeBefore);

			if (mode.equals(CanvasAdditionMode.MODE_DEFAULT)) {
				docEditor.getActionManager().perform(addAction);
				// The wait is capped at 1500 ms per canvas, so adding 3 canvases waits at most
				// 4500 ms.
				docEditor.getActionManager().waitForAction(addAction.getActionID(), 1500 * canvas.length);
			} else if (mode.equals(CanvasAdditionMode.MODE_TRANSPARENT)) {
				addAction.setTransparent(true);
				docEditor.getActionManager().perform(addAction);
				docEditor.getActionManager().waitForAction(addAction.getActionID());
			} else if (mode.equals(CanvasAdditionMode.MODE_INITIAL)) {
				addAction.doAction(docEditor.getActionManager().getActionContext());

				if (selectAfterAdd) {
					getSelectionModel().setSelection(canvas);
				}
			}

		} catch (LockedException le) {
			le.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected boolean isMultiplePageSizeSupported() {
		return false;
	}

	SelectionComparator selectionComparator;

	/**
	 * Returns an empty array when there is no model or no selection. Otherwise the selection is
	 * ordered by SelectionComparator, which is created on first use.
	 */
	protected DocumentNode[] getSortedSelection() {
		if (selectionComparator == null) {
			selectionComparator = new SelectionComparator();
		}

		SelectionModel selectionModel = getSelectionModel();
		DocumentNode[] obj = selectionModel == null ? new DocumentNode[0] : selectionModel.getSelection();

		if (obj == null || obj.length == 0) {
			return new DocumentNode[0];
		}
		List<DocumentNode> selection = Arrays.asList(obj);
		Collections.sort(selection, selectionComparator);
		obj = DocumentNodeUtils.toDocumentNodeArray(selection);

		return obj;
	}

	public int addIndex() {
		return addIndexFor(getCanvas());
	}

	private int addIndexFor(VisualCanvas canvas) {
		// insert new members below the name text box when one is present
		if (VisualTextBox.getNameTextBox(canvas, true) != null) {
			// For example, a canvas with 5 children, one of them the name text box, returns 4.
			return canvas.getChildCount() - 1;
		}

		return canvas.getChildCount();
	}

	public abstract void dropOverEmptyWorkspace(Object obj);

	public void fitMemberOnCanvas(VisualCanvas c, VisualMember m) {
		fitMemberOnCanvas(c, m, 20);
	}

	/**
	 * Text boxes are formatted by TextRules instead. Other members are moved into the inset area
	 * and shrunk, never enlarged, to fit. A margin applies only to dimensions over 80, so an 800
	 * by 600 canvas with insets 20 leaves 760 by 560. A member at (10,10) is moved to (20,20), and
	 * a 1520-wide member gets xratio 760/1520 = 0.5.
	 */
	public void fitMemberOnCanvas(VisualCanvas c, VisualMember m, int insets) {
		if (m instanceof VisualTextBox && c != null) {
			VisualTextBox vtb = (VisualTextBox) m;
			TextRules.get().doFormatNewTextBox(vtb, c);
		} else {
			Rectangle2D cbounds = c.getBounds();
			Rectangle2D mbounds = m.getBounds();

			double x = insets;
			double y = insets;
			// only leave a margin on canvases large enough for it
			double width = cbounds.getWidth() > 80d ? cbounds.getWidth() - insets * 2 : cbounds.getWidth();
			double height = cbounds.getHeight() > 80d ? cbounds.getHeight() - insets * 2 : cbounds.getHeight();

			double xratio = width / mbounds.getWidth();
			double yratio = height / mbounds.getHeight();
			double ratio = Math.min(xratio, yratio);

			double tx = 0d;
			double ty = 0d;

			if (mbounds.getX() < x) {
				tx = x - mbounds.getX();
			}

			if (mbounds.getY() < y) {
				ty = y - mbounds.getY();
			}

			// An overflow past the right or bottom edge replaces the left or top shift computed
			// above rather than adding to it.
			if (mbounds.getX() + mbounds.getWidth() > cbounds.getWidth()) {
				tx = cbounds.getWidth() - (mbounds.getX() + mbounds.getWidth());
			}

			if (mbounds.getY() + mbounds.getHeight() > cbounds.getHeight()) {
				ty = cbounds.getHeight() - (mbounds.getY() + mbounds.getHeight());
			}

			// only ever shrink the member
			ratio = Math.min(ratio, 1d);

			// A non-positive ratio, which comes from a degenerate canvas or member size, leaves
			// the size unchanged.
			if (ratio <= 0d) {
				ratio = 1d;
			}

			if (ratio < 1d || tx != 0d || ty != 0d) {
				Rectangle2D newBounds = new Rectangle2D.Double(mbounds.getX() + tx, mbounds.getY() + ty, mbounds.getWidth() * ratio,
						mbounds.getHeight() * ratio);

				try {
					m.setBounds(newBounds);
				} catch (RuntimeException re) {
					System.err.println("fitMemberOnCanvas xratio = " + xratio);
					System.err.println("fitMemberOnCanvas yratio = " + yratio);
					System.err.println("fitMemberOnCanvas cbounds = " + cbounds);
					System.err.println("fitMemberOnCanvas mbounds = " + mbounds);
					throw re;
				}
			}
		}
	}

	/**
	 * Each key starts at the node's index in its parent. While climbing toward a VisualCanvasGroup
	 * or the root, it adds what each higher ancestor's getIndex returns for the node. Keys are
	 * subtracted, and non-DocumentNode arguments compare equal.
	 */
	class SelectionComparator implements Comparator {

		public int compare(Object arg0, Object arg1) {
			if (arg0 instanceof DocumentNode && arg1 instanceof DocumentNode) {
				DocumentNode node0 = (DocumentNode) arg0;
				DocumentNode parent0 = node0.getParent();
				int index0 = parent0.getIndex(node0);

				while (parent0.getParent() != null) {
					if (parent0 instanceof VisualCanvasGroup) {
						break;
					}

					parent0 = parent0.getParent();
					index0 += parent0.getIndex(node0);
				}

				DocumentNode node1 = (DocumentNode) arg1;
				DocumentNode parent1 = node1.getParent();

				int index1 = parent1.getIndex(node1);

				while (parent1.getParent() != null) {
					if (parent1 instanceof VisualCanvasGroup) {
						break;
					}

					parent1 = parent1.getParent();
					index1 += parent1.getIndex(node1);
				}

				return index0 - index1;
			}

			return 0;
		}

	}

	/**
	 * Single-cell GridBag container that shows the selected visual editor's panel, or the empty
	 * workspace panel otherwise. It swaps children only when the desired panel is not already
	 * shown, so repeated selection events do not rebuild the layout.
	 */
	public class WorkspaceContainer extends MainPanelComponent {

		GridBagConstraints gbc = new GridBagConstraints();

		public WorkspaceContainer() {
			setLayout(new GridBagLayout());
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.weightx = 1;
			gbc.weighty = 1;
			gbc.fill = GridBagConstraints.BOTH;

			documentManager.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					updateContents();
				}
			});

			updateContents();
		}

		protected void updateContents() {
			DocumentEditor docEditor = documentManager.getSelectedDocumentEditor();
			JComponent desiredPanel = null;

			if (docEditor != null && docEditor instanceof VisualDocumentEditor) {
				desiredPanel = ((VisualDocumentEditor) docEditor).getVisualCanvasPanel();
			}

			if (desiredPanel == null) {
				desiredPanel = emptyWorkspacePanel;
			}

			if (getComponentCount() == 0 || getComponent(0) != desiredPanel) {
				removeAll();
				add(desiredPanel, gbc);

				validate();
			}

		}
	}

	/**
	 * Cards are keyed by mode string. currentMode stays null until the first setMode call.
	 */
	CardLayout mainPanelLayout = new CardLayout();
	JPanel mainPanel = new JPanel(mainPanelLayout);
	String currentMode = null;

	public JPanel getMainPanel() {
		return mainPanel;
	}

	Map<String, JPanel> mainPanelComponents = new HashMap<String, JPanel>();

	/**
	 * Re-shows the current mode after adding, so registering a component does not change the
	 * visible card.
	 */
	public void addMainPanelComponent(MainPanelComponent c, String mode) {
		mainPanelComponents.put(mode, c);
		mainPanel.add(c, mode);
		mainPanelLayout.show(mainPanel, currentMode);

	}

	public void removeMainPanelComponent(MainPanelComponent c, String mode) {
		mainPanelComponents.remove(mode);
		mainPanel.remove(c);
		mainPanelLayout.show(mainPanel, currentMode);
	}

	public String getMode() {
		return currentMode;
	}

	protected void updateMode(String oldMode, String newMode) {

	}

	public static class MainPanelComponent extends JPanel {
		public MainPanelComponent() {

		}

		public MainPanelComponent(boolean isDoubleBuffered) {
			super(isDoubleBuffered);
		}

		public MainPanelComponent(LayoutManager layout, boolean isDoubleBuffered) {
			super(layout, isDoubleBuffered);
		}

		public MainPanelComponent(LayoutManager layout) {
			super(layout);
		}

		public void updateMode(String oldMode, String newMode) {

		}
	}

	/**
	 * Acts only on an actual change of mode. Each registered component is told in map iteration
	 * order, then the inspector sheet is refreshed, the matching card is shown and finally the
	 * subclass hook runs.
	 */
	public final void setMode(String newMode) {
		if (currentMode == null || !currentMode.equals(newMode)) {
			final String oldMode = currentMode;
			currentMode = newMode;

			CollectionUtils.forAllDo(mainPanelComponents.values(), new Closure() {
				public void execute(Object o) {
					((MainPanelComponent) o).updateMode(oldMode, newMode);
				}
			});

			Inspector inspector = getInspector();
			if (inspector != null) {
				inspector.updateSheet();
			}
			mainPanelLayout.show(mainPanel, currentMode);
			updateMode(oldMode, newMode);
		}
	}

	public boolean isCaptureMode() {
		return false;
	}

	public abstract Inspector getInspector();

	/**
	 * The selection is sorted and reduced to root objects. Each object is cloned and detached, so
	 * the clipboard holds independent copies. The lead is the clone of the old leading node when
	 * it survives filtering, else the first object. A single text box, or a scroll pane holding
	 * one, is posted on its own instead of in a vector.
	 */
	protected DocumentNode[] copySelection() {
		DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();

		if (docEditor == null) {
			return new DocumentNode[0];
		}

		DocumentNode selection[] = docEditor.getSelectionModel().getSelection();
		selection = DocumentNodeUtils.sort(selection);
		DocumentNode copyableSelection[] = DocumentNodeUtils.filterRootObjects(selection);
		DocumentNode lead = docEditor.getSelectionModel().getLeadingSelection();
		DocumentNode copyableLead = copyableSelection.length > 0 ? copyableSelection[0] : null;

		for (int a = 0; a < copyableSelection.length; a++) {
			DocumentNode obj = copyableSelection[a];

			if (obj == lead) {
				copyableLead = obj;
			}

			obj = obj.cloneNode();
			obj.removeFromParent();
			copyableSelection[a] = obj;
		}

		Vector<DocumentNode> vector;

		try {
			// If the paintable wrapper cannot be built, a plain vector with the same clones is
			// posted instead.
			vector = new PaintableVector(copyableSelection, copyableLead);
		} catch (Exception e) {
			vector = new Vector<DocumentNode>();

			for (int a = 0; a < copyableSelection.length; a++) {
				vector.add(copyableSelection[a]);
			}
		}

		Object obj = vector;

		if (copyableSelection.length == 1) {
			boolean isTextBox = copyableSelection[0] instanceof VisualTextBox;

			isTextBox = isTextBox || ((copyableSelection[0] instanceof VisualScrollPane) && ((VisualScrollPane) copyableSelection[0]).getChildAt(0) instanceof VisualTextBox);

			if (isTextBox) {
				obj = copyableSelection[0];
			}
		}

		ClipboardManager.postClipboardContents(obj, this);

		return copyableSelection;
	}

	public void paste() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();

		if (vcp != null) {
			if (vcp.pasteFromClipboard()) {
				return;
			}
		}

		pasteClipboard();
	}

	protected void pasteAudioEntry(AudioEntry e) {

	}

	/**
	 * Pasted components are unlocked, made non-cloneable and unprotected, and audio entries are
	 * handed to pasteAudioEntry. A canvas group aborts the paste, and so does any other object
	 * that cannot be converted to members. Members outside the canvas are centered, and the
	 * remaining members are flattened and added as type 1 without centering or resizing.
	 */
	public void pasteObjects(Object obj[]) {
		String appName = Application.getApplicationName();
		int canvasCtr = 0;
		int memberCtr = 0;
		VisualCanvas vc = getCanvas();

		if (vc == null) {
			return;
		}

		Rectangle r = new Rectangle(0, 0, vc.getWidth(), vc.getHeight());

		for (int a = 0; a < obj.length; a++) {
			if (obj[a] instanceof VisualComponent) {
				((VisualComponent) obj[a]).setLocked(false);
				((VisualComponent) obj[a]).setCloneable(false);
				((VisualComponent) obj[a]).setProtected(false);
			} else if (obj[a] instanceof AudioEntry) {
				pasteAudioEntry((AudioEntry) obj[a]);
				obj[a] = null;
			}

			if (obj[a] != null) {
				if (obj[a] instanceof VisualCanvasGroup) {
					MessageDialog.showErrorDialog(this, appName + Strings.Get("ApplicationFrame.PasteError"));
					return;
				} else if (obj[a] instanceof VisualCanvas) {
					canvasCtr++;
				} else if (obj[a] instanceof VisualMember) {
					memberCtr++;

					VisualMember m = (VisualMember) obj[a];
					Rectangle2D r2 = m.getBounds();

					if (!r.intersects(r2)) {
						vc.center(m);
					}
				} else if (obj[a] instanceof VisualMember[]) {
					memberCtr += ((VisualMember[]) obj[a]).length;
				} else {
					Object oldObject = obj[a];

					obj[a] = null;

					try {
						VisualMember m[] = VisualMember.createVisualMember(oldObject, null);
						obj[a] = m;
						layoutPastedObjects(m);
						memberCtr += m.length;
					} catch (Exception e) {
						ErrorManager.println(e);
					}

					if (obj[a] == null) {
						System.err.println("Unsupported object class: " + oldObject.getClass().getName());
						MessageDialog.showErrorDialog(this, appName + Strings.Get("ApplicationFrame.ClipboardReadError"));
						return;
					}
				}
			}
		}

		// Pages and page objects cannot be pasted together. For example, a member, a two-member
		// array and a canvas give memberCtr 3 and canvasCtr 1, so the paste is rejected with a
		// dialog.
		if (memberCtr == 0) {
			if (canvasCtr == 0) {
				return;
			}
		} else if (canvasCtr != 0) {
			System.err.println("Cannot paste both page objects and pages at the same time (what goes where?  I'm not sure.)\n" + "memberCtr = " + memberCtr
					+ " canvasCtr = " + canvasCtr);
			MessageDialog.showErrorDialog(this, appName + Strings.Get("ApplicationFrame.ClipboardPasteError"));
			return;
		}

		if (memberCtr > 0) {
			VisualMember m[] = new VisualMember[memberCtr];
			memberCtr = 0;

			for (int a = 0; a < obj.length; a++) {
				if (obj[a] instanceof VisualMember) {
					m[memberCtr++] = (VisualMember) obj[a];
				} else if (obj[a] instanceof VisualMember[]) {
					VisualMember array[] = (VisualMember[]) obj[a];

					for (int b = 0; b < array.length; b++) {
						m[memberCtr++] = array[b];
					}
				}
			}

			add(m, null, 1, false, false, false);
		}
	}

	/**
	 * Fits each converted member, centers it on the current canvas and runs a spell check on text
	 * boxes.
	 */
	public void layoutPastedObjects(VisualMember m[]) {
		VisualCanvas c = getCanvas();

		for (int a = 0; a < m.length; a++) {
			fitMemberOnCanvas(c, m[a]);
			c.center(m[a]);

			if (m[a] instanceof VisualTextBox) {
				((VisualTextBox) m[a]).checkSpelling();
			}
		}
	}

	public String[] getPreferredClipboardTypes() {
		return null;
	}

	/**
	 * The in-process clipboard is preferred over the system clipboard. DocumentNodes are cloned
	 * before pasting, so the clipboard keeps its own copies for later pastes.
	 */
	protected void pasteClipboard() {
		Object obj = ClipboardManager.javaObjects;

		if (obj == null) {
			obj = ClipboardManager.getClipboardContents(getPreferredClipboardTypes());
		}

		Object array[];
		if (obj instanceof List) {
			// multiple items
			array = ((List) obj).toArray();
		} else {
			array = new Object[] { obj };
		}

		for (int a = 0; a < array.length; a++) {
			if (array[a] instanceof DocumentNode) {
				array[a] = ((DocumentNode) array[a]).cloneNode();
			}
		}

		pasteObjects(array);
	}

	/**
	 * Created lazily on first request; null when the subclass does not use a slider.
	 */
	public MagnificationSlider getMagnificationSlider() {
		if (!usesMagnificationSlider()) {
			return null;
		}

		if (magnificationSlider == null) {
			magnificationSlider = new MagnificationSlider(this);
		}

		return magnificationSlider;
	}

	public abstract boolean usesMagnificationSlider();

	public boolean includeZoomToEverything() {
		return true;
	}

	public void cut() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();

		if (vcp != null) {
			if (vcp.cutSelection()) {
				return;
			}
		}

		copy();
		// Passing false means the rule that protects a lone canvas from keyboard deletion does not
		// apply to cut.
		delete(false);
	}

	public void duplicate() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();

		if (vcp != null) {
			if (vcp.duplicateSelection()) {
				return;
			}
		}

		duplicateSelection(true);
	}

	/**
	 * Null when no editor is selected.
	 */
	public ActionManager getActionManager() {
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor != null) {
			return getDocumentEditor().getActionManager();
		}
		return null;
	}

	public FileDocumentEditor getDocumentEditor() {
		return (FileDocumentEditor) getDocumentManager().getSelectedDocumentEditor();
	}

	protected boolean duplicateSelection(boolean offset) {
		return duplicateSelection(getDocumentEditor(), offset);
	}

	/**
	 * Requires a non-empty selection whose first node is a VisualMember. Selected nodes that are
	 * direct children of their canvas are cloned per canvas, in canvas order, unlocked and
	 * optionally offset. They are added through one combined action, and the selection moves to
	 * the clones at once. A canvas whose add is refused by locks is skipped.
	 */
	public boolean duplicateSelection(final DocumentEditor docEditor, boolean offset) {
		SelectionModel m = docEditor.getSelectionModel();
		DocumentNode selection[] = m.getSelection();
		DocumentNode currentLead = m.getLeadingSelection();

		if (!(selection[0] instanceof VisualMember)) {
			throw new IllegalArgumentException("Cannot duplicate selection of type: " + selection[0].getClass().getName());
		}

		Vector<VisualCanvas> canvases = new Vector<VisualCanvas>();
		for (int i = 0; i < selection.length; i++) {
			VisualCanvas canvas = ((VisualComponent) selection[i]).getCanvas();

			if (canvas != null && !canvases.contains(canvas)) {
				canvases.add(canvas);
			}
		}

		ArrayList<VisualMember> newSelection = new ArrayList<VisualMember>();

		if (canvases.size() == 0) {
			return false;
		}

		// The timestamp makes the tag differ between calls; it marks the clone of the old lead so
		// the hook can make it the new lead.
		final String LEADING_KEY = "leading" + System.currentTimeMillis();
		Vector<AddAction> addActions = new Vector<AddAction>();

		for (int i = 0; i < canvases.size(); i++) {
			VisualCanvas canvas = canvases.get(i);
			DocumentNode s[] = canvas.sortChildren(selection);
			List<VisualMember> duplicates = new ArrayList<VisualMember>();
			for (int a = 0; a < s.length; a++) {
				if (s[a] instanceof VisualComponent) {
					((VisualComponent) s[a]).setIndicated(false);
				}
			}

			for (int a = 0; a < s.length; a++) {
				for (int b = 0; b < canvas.getChildCount(); b++) {
					if (canvas.getChildAt(b).equals(s[a])) {
						if (s[a] instanceof VisualMember) {
							VisualMember newSelectedMember = (VisualMember) ((VisualMember) s[a]).cloneNode();

							duplicates.add(newSelectedMember);

							newSelectedMember.setLocked(false);
							newSelectedMember.setCloneable(false);
							newSelectedMember.setProtected(false);

							if (offset) {
								int tx = 20;
								int ty = 20;

								// On canvases that constrain children, the 20-pixel offset is
								// reduced so the copy ends at the edge. For example, with a canvas
								// width of 800 and maxX 790, tx becomes 10.
								if (canvas.isConstrainingChildren()) {
									Rectangle2D bounds = newSelectedMember.getBounds();

									if (bounds.getMaxX() + 20d > canvas.getWidth()) {
										tx = (int) (canvas.getWidth() - bounds.getMaxX());
									}

									if (bounds.getMaxY() + 20d > canvas.getHeight()) {
										ty = (int) (canvas.getHeight() - bounds.getMaxY());
									}
								}

								newSelectedMember.translate(tx, ty);
							}

							if (s[a] == currentLead) {
								newSelectedMember.setTransientValue(LEADING_KEY, Boolean.TRUE);
							}
						}
					}
				}
			}

			try {
				AddAction addAction = new AddAction(docEditor.getActionManager().newActionContext(), canvas, duplicates.toArray(new VisualMember[duplicates.size()]),
						canvas == getCanvas() ? addIndex() : addIndexFor(canvas), false, 2);
				addActions.add(addAction);
				newSelection.addAll(duplicates);
			} catch (LockedException le) {

			}
		}

		try {
			CombinedAction action = new CombinedAction(docEditor.getActionManager().newActionContext(), addActions);

			ActionHook runnable = new ActionHook() {
				public void run(Action.ActionContext context, Action a) {
					// Only a finished action moves the leading selection, to the copy that carries
					// the tag.
					if (a.getState() == Action.ActionState.STATE_FINISHED) {
						DocumentNode obj[] = a.getSelectionAfterAction(context);

						for (int i = 0; i < obj.length; i++) {
							if (obj[i].getTransientValue(LEADING_KEY) != null) {
								docEditor.getSelectionModel().setLeadingSelection(obj[i]);
							}
						}
					}
				}
			};

			action.addActionHook(runnable);
			docEditor.getActionManager().perform(action);

			DocumentNode[] newSelectionArray = DocumentNodeUtils.toDocumentNodeArray(newSelection);
			docEditor.getSelectionModel().setSelection(newSelectionArray);
			action.setSelectionAfterAction(newSelectionArray);
		} catch (LockedException le) {

		}
		return true;
	}

	public void delete(boolean fromKey) {
		VisualCanvasPanel vcp = getVisualCanvasPanel();

		if (vcp != null) {
			if (vcp.deleteSelection()) {
				return;
			}
		}

		deleteSelection(fromKey);
	}

	/**
	 * Nothing happens on an empty selection, or when a lone canvas is deleted by key while the
	 * content panel has focus or no panel exists. Nested parts are raised to their outermost
	 * VisualMember, so the whole member is removed. Protected components are skipped, and the set
	 * merges duplicates, so two parts of one group give a single removal.
	 */
	protected void deleteSelection(boolean fromKey) {
		DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();

		if (docEditor == null) {
			return;
		}

		Object s[] = docEditor.getSelectionModel().getSelection();
		VisualCanvasPanel vcp = getVisualCanvasPanel();

		if (s.length == 0 || ((s.length == 1 && (s[0] instanceof VisualCanvas)) && fromKey && (vcp == null || vcp.getContentPanel().hasFocus()))) {
			return;
		}

		try {
			Set<DocumentNode> newSelection = new HashSet<DocumentNode>();
			DocumentNode selection[] = docEditor.getSelectionModel().getSelection();

			for (int a = 0; a < selection.length; a++) {
				while (selection[a].getParent() instanceof VisualMember) {
					selection[a] = selection[a].getParent();
				}

				if (selection[a] instanceof VisualComponent) {
					if (!((VisualComponent) selection[a]).isProtected()) {
						newSelection.add(selection[a]);
					}
				} else {
					newSelection.add(selection[a]);
				}
			}

			selection = newSelection.toArray(new DocumentNode[newSelection.size()]);

			RemoveAction r = new RemoveAction(docEditor.getActionManager().newActionContext(), selection);
			docEditor.getActionManager().perform(r);
		} catch (LockedException le) {

		}
	}

	private boolean savingWindowSize = true;

	/**
	 * Turning saving off also clears the stored rectangle, so the next pack falls back to default
	 * bounds.
	 */
	public void setSavingWindowSize(boolean b) {
		savingWindowSize = b;

		if (!b) {
			PreferenceManager.roaming.setRectangle(getClass().getName() + ".frame.rect", null);
		}
	}

	/**
	 * Replaces JFrame.pack without calling it. On Windows the saved extended state is restored; it
	 * defaults to maximized, and values other than NORMAL are treated as maximized. Otherwise the
	 * saved rectangle is used when it lies on screen and meets the minimum size. The default is
	 * the whole screen; for a 1920 by 1080 screen at the origin it is (0,0,1920,1080).
	 */
	public void pack() {
		boolean isMaximized = false;

		if (OSTricks.usingWindows) {
			try {
				int state = PreferenceManager.roaming.getInt(getClass().getName() + ".frame.state", Frame.MAXIMIZED_BOTH);

				if (state != Frame.MAXIMIZED_BOTH && state != Frame.NORMAL) {
					state = Frame.MAXIMIZED_BOTH;
				}

				isMaximized = state == Frame.MAXIMIZED_BOTH;
				setExtendedState(state);
			} catch (RuntimeException re) {
				re.printStackTrace();
			}
		}

		if (!isMaximized) {
			Rectangle screenSize = WindowManager.getScreenBounds();
			final int centerX = screenSize.width / 2 + screenSize.x;
			final int centerY = screenSize.height / 2 + screenSize.y;

			Dimension d = new Dimension(screenSize.width, screenSize.height);
			int x = centerX - d.width / 2;
			int y = centerY - d.height / 2;
			Rectangle defaultRect = new Rectangle(x, y, d.width, d.height);
			Rectangle frameRect = PreferenceManager.roaming.getRectangle(getClass().getName() + ".frame.rect", defaultRect);

			if (!screenSize.contains(frameRect) || frameRect.getWidth() < getApplicationFrameMinSize().width || frameRect.getHeight() < getApplicationFrameMinSize().height) {
				frameRect = defaultRect;
			}

			// Bounds are applied only when the target is at least as wide or at least as tall as
			// the current frame, and the result is saved right away.
			if (frameRect.width >= getWidth() || frameRect.height >= getHeight()) {
				setBounds(frameRect);
				setLocation(frameRect.x, frameRect.y);
			}
		}

		saveWindowSize();
	}

	/**
	 * Switches the panel to the canvas that holds the leading selection. A leading component with
	 * no canvas gets its ancestor chain printed and a stack trace logged once, and nothing is
	 * switched.
	 */
	private void guaranteeLeadingVisible() {
		SelectionModel selectionModel = getSelectionModel();

		if (selectionModel == null) {
			return;
		}

		Object obj = selectionModel.getLeadingSelection();

		if (obj == null) {
			return;
		}

		if (obj instanceof VisualComponent) {
			VisualCanvas vc = ((VisualComponent) obj).getCanvas();

			if (vc == null) {
				for (DocumentNode n = ((VisualComponent) obj); n != null; n = n.getParent()) {
					if (n instanceof DocumentNode) {
						System.err.println(n + " (" + n.getClass().getName() + ") " + ((DocumentNode) obj).getUniqueID());
					} else {
						System.err.println(n + " (" + n.getClass().getName() + ")");
					}
				}

				System.err.println(Strings.Get("canvasObjectError", obj.getClass().getName()));
				String s = ErrorManager.getStackTrace();
				ErrorManager.printOnce(s);
			}

			if (vc != null) {
				VisualCanvasPanel vcp = getVisualCanvasPanel();

				if (vcp != null) {
					vcp.setCanvas(vc);
				}
			}
		}
	}

	/**
	 * Off the event thread the call reposts itself, so the bounds are saved and the frame disposed
	 * on the event thread.
	 */
	public void dispose() {
		if (SwingUtilities.isEventDispatchThread()) {
			saveWindowSize();
			super.dispose();
		} else {
			Runnable r = new Runnable() {
				public void run() {
					dispose();
				}
			};

			SwingUtilities.invokeLater(r);
		}
	}

	/**
	 * Writes the bounds when saving is enabled. An iconified state is stored as NORMAL, so the
	 * frame never restarts minimized. A maximized state clears the stored rectangle, so pack uses
	 * the screen-sized default afterwards.
	 */
	public void saveWindowSize() {
		Rectangle r = getBounds();

		if (savingWindowSize) {
			PreferenceManager.roaming.setRectangle(getClass().getName() + ".frame.rect", r);
		}

		if (SystemConfiguration.getJavaVersion() > 1.3) {
			try {
				int state = getExtendedState();

				if (state == Frame.ICONIFIED) {
					state = Frame.NORMAL;
				}

				PreferenceManager.roaming.setInt(getClass().getName() + ".frame.state", state);

				if (state == Frame.MAXIMIZED_BOTH) {
					PreferenceManager.roaming.setRectangle(getClass().getName() + ".frame.rect", null);
				}
			} catch (RuntimeException re) {
				re.printStackTrace();
			}
		}
	}

	/**
	 * hide, show and setVisible defer to the event thread when called elsewhere. Showing on the
	 * event thread also calls StartupDialogManager.setAllJobsActive.
	 */
	public void hide() {
		if (SwingUtilities.isEventDispatchThread()) {
			super.hide();
		} else {
			setVisible(false);
		}
	}

	public void show() {
		if (SwingUtilities.isEventDispatchThread()) {
			super.show();
			StartupDialogManager.setAllJobsActive();
		} else {
			setVisible(true);
		}
	}

	public void setVisible(boolean b) {
		if (SwingUtilities.isEventDispatchThread()) {
			super.setVisible(b);
			StartupDialogManager.setAllJobsActive();
		} else {
			if (Debugger.isDebugging()) {
				ErrorManager.println(new AWTException("Adjusting visibility from some thread other than the AWTThread."));
			}

			final boolean v = b;
			Runnable r = new Runnable() {

				public void run() {
					setVisible(v);
				}
			};

			SwingUtilities.invokeLater(r);
		}
	}

	/**
	 * On Java above 1.4, the always-on-top flag is set and cleared right after toFront.
	 */
	public void toFront() {
		super.toFront();

		if (SystemConfiguration.getJavaVersion() > 1.4) {
			setAlwaysOnTop(true);
			setAlwaysOnTop(false);
		}
	}

	public boolean areRulersVisible() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp != null) {
			return getVisualCanvasPanel().areRulersVisible();
		} else {
			return false;
		}
	}

	public abstract boolean supportsTabbedDocuments();

	protected MagnificationSlider magnificationSlider;

	public boolean supportsMode(String applicationFrameMode) {
		return DEFAULT_MODE.equals(applicationFrameMode);
	}

	public void setRulersVisible(boolean b) {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp != null) {
			getVisualCanvasPanel().setRulersVisible(b);
		}

		VisualCanvas vc = getCanvas();

		if (vc != null) {
			getCanvas().setRulersVisible(b);
		}
	}

	public boolean useDefaultObjectMenu() {
		return true;
	}

	/**
	 * Minimum frame size enforced by lockInMinSize and pack: 600 by 500 on small screens, 730 by
	 * 600 otherwise.
	 */
	protected Dimension getApplicationFrameMinSize() {
		if (UIPreference.isSmallScreen()) {
			return new Dimension(600, 500);
		} else {
			return new Dimension(730, 600);
		}
	}

	/**
	 * Shared job at priority 0 that runs System.gc and runFinalization, printing its duration in
	 * debug mode.
	 */
	private static Job gcJob = new Job() {

		@Override
		public void run() {
			if (Debugger.isDebugging()) {
				System.out.println("ApplicationFrame running gc");
			}

			long start = System.currentTimeMillis();
			System.gc();
			System.runFinalization();

			if (Debugger.isDebugging()) {
				System.out.println("cleanMemory: " + (System.currentTimeMillis() - start) + "ms");
			}
		}

		@Override
		public int getPriority() {
			return 0;
		}
	};

	/**
	 * Diagonal step that getCenterForNewTextBox uses to move past existing text boxes.
	 */
	public static int NEW_TEXT_BOX_OFFSET = 40;
	
	@Override
	protected void processEvent(AWTEvent e) {
		// Every event processed by any frame updates a shared timestamp that the idle timer reads.
		lastEventTime = System.currentTimeMillis();
		super.processEvent(e);
	}

	static long lastEventTime = System.currentTimeMillis();
	static long lastWindowActivated = 0;

	/**
	 * Returns false when any visible frame shows a panel in playback mode or declines through
	 * shouldRunGCJob. The default shouldRunGCJob requires the frame to be active and not really
	 * busy.
	 */
	private static boolean readyForGCJob() {
		Frame[] list = WindowManager.getVisibleFrames();
		for (int i = 0; i < list.length; i++) {
			if (list[i] instanceof ApplicationFrame) {
				ApplicationFrame appFrame = (ApplicationFrame) list[i];
				VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();

				if (vcp != null && vcp.getMode() == VisualCanvasPanel.PLAYBACK_MODE) {
					return false;
				}

				if (!appFrame.shouldRunGCJob()) {
					return false;
				}
			}
		}
		return true;
	}

	protected boolean shouldRunGCJob() {
		return isActive() && !isReallyBusy();
	}

	static {
		// Runs every 10000 ms. Idle time counts from the later of the last event and the last
		// window activation. More than 20000 ms of idleness resets the event time before queueing,
		// so the next GC needs another idle period. With no events after t=0, GC is queued at the
		// 30 s check and next at 60 s.
		Runnable idleTimeRunnable = new Runnable() {

			public void run() {
				long comparisonTime = lastEventTime;
				if (lastWindowActivated > lastEventTime) {
					comparisonTime = lastWindowActivated;
				}
				// 20 Seconds
				if (System.currentTimeMillis() - comparisonTime > 20000) {
					lastEventTime = System.currentTimeMillis();
					if (readyForGCJob() && !SlideShow.isPlaying()) {
						JobManager.background.addJob(gcJob);
					}
				}

			}
		};

		BackgroundRunnableScheduler.scheduleTimedRunnable(idleTimeRunnable, 10000);
	}

	public void block() {
		blockingWindow.block();
	}

	/**
	 * While already blocking, only the cursor is swapped, and only if it differs.
	 */
	public void block(Cursor cursor) {
		if (isBlocking()) {
			if (!blockingWindow.getCursor().equals(cursor)) {
				blockingWindow.setCursor(cursor);
			}
		} else {
			blockingWindow.block(cursor);
		}
	}

	public void unBlock() {
		blockingWindow.unblock();
	}

	public boolean isBlocking() {
		return blockingWindow.isVisible();
	}

	private final BlockingWindow blockingWindow = new BlockingWindow();

	protected EmptyWorkspacePanel emptyWorkspacePanel = new EmptyWorkspacePanel();

	protected WorkspaceContainer workspaceContainer;
	protected WatchableVector taskDescriptions = new WatchableVector();
	protected FeedbackManager feedbackManager;

	/**
	 * A null manager is replaced by a modal one. The old manager is handed an empty vector, so it
	 * stops tracking this frame's tasks, and the new one watches the shared taskDescriptions.
	 */
	public void setFeedbackManager(FeedbackManager m) {
		if (m == feedbackManager) {
			return;
		}

		if (m == null) {
			m = new ModalDialogFeedbackManager(this);
		}

		if (feedbackManager != null) {
			feedbackManager.setTaskDescriptions(new WatchableVector());
		}

		this.feedbackManager = m;
		feedbackManager.setTaskDescriptions(taskDescriptions);
	}

	public FeedbackManager getFeedbackManager() {
		return feedbackManager;
	}

	/**
	 * Null text and title become empty strings. The description is registered at once, so the
	 * feedback manager sees it before the caller starts the work.
	 */
	public TaskDescription createTaskDescription(int value, int maximum, String text, String title) {
		if (text == null) {
			text = "";
		}

		if (title == null) {
			title = "";
		}

		TaskDescription taskDescription = new TaskDescription(value, maximum, text, title);
		showTaskDescription(taskDescription);

		return taskDescription;
	}

	public boolean showTaskDescription(TaskDescription taskDescription) {
		return taskDescriptions.add(taskDescription);
	}

	public TaskDescription[] getTaskDescriptions() {
		return (TaskDescription[]) taskDescriptions.toArray(new TaskDescription[taskDescriptions.size()]);
	}

	public TaskDescription createTaskDescription(String text, String title) {

		if (text == null) {
			text = "";
		}

		if (title == null) {
			title = "";
		}

		TaskDescription taskDescription = new TaskDescription(text, title);
		showTaskDescription(taskDescription);

		return taskDescription;
	}

	/**
	 * Path under the user's home; when a queued job names this file, load reads one document path
	 * per line from it.
	 */
	public static String OSX_LAUNCH_FILELIST = SystemConfiguration.getUserHomePath() + ".webblender_list.list";

	public static final String SLIDE_MODE = "APPLICATION_FRAME_SLIDE_MODE";

	/**
	 * Failures while loading the dialog's values are ignored. After the dialog closes,
	 * preferences.updated is fired and the subclass hook runs.
	 */
	public void showPreferences() {
		PreferenceDialog prefDialog = new PreferenceDialog(this, getDefinedPreferences());

		try {
			prefDialog.load();
		} catch (Exception ignore) {
		}
		;

		prefDialog.showDialog(this, Strings.Get("dialogPreferencesTitle"));

		firePropertyChange("preferences.updated", PreferenceManager.roaming, PreferenceManager.roaming);
		handlePreferencesUpdate();

	}

	/**
	 * Old and new values are the same object here, and Swing suppresses property events whose
	 * values are equal. This override therefore delivers preferences.updated to each listener
	 * directly. The super call that follows sends nothing for equal values.
	 */
	@SuppressWarnings("unchecked")
	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		if (propertyName.equals("preferences.updated")) {
			PropertyChangeListener[] l = this.getPropertyChangeListeners();

			PropertyChangeEvent evt = new PropertyChangeEvent(this, propertyName, oldValue, newValue);

			for (int i = 0; i < l.length; i++) {
				PropertyChangeListener pcl = l[i];
				pcl.propertyChange(evt);
			}
		}

		super.firePropertyChange(propertyName, oldValue, newValue);
	}

	protected abstract Collection<Preference> getDefinedPreferences();

	protected abstract void handlePreferencesUpdate();

	public abstract void updateControls();

	SelectionModelDelegate selectionModelDelegate = new SelectionModelDelegate(this);
	RepaintableDelegate repaintableDelegate = new RepaintableDelegate();

	Vector<PropertyChangeListener> vcpListeners;
	PropertyChangeListener masterPropertyChangeListener;

	/**
	 * The first call creates the list and hooks the master listener onto each newly selected panel
	 * through a manager change listener. Adding a listener that is already registered has no
	 * effect.
	 */
	public void addVCPPropertyChangeListener(PropertyChangeListener propertyChangeListener) {
		synchronized (masterPropertyChangeListener) {
			if (vcpListeners == null) {
				vcpListeners = new Vector<PropertyChangeListener>();

				getDocumentManager().addChangeListener(new ChangeListener() {
					public void stateChanged(ChangeEvent e) {
						registerVCP();
					}
				});

				registerVCP();
			}
		}

		if (!vcpListeners.contains(propertyChangeListener)) {
			vcpListeners.add(propertyChangeListener);
		}
	}

	/**
	 * A client property marks hooked panels, so the master listener is added at most once per
	 * panel however often the selection changes.
	 */
	private void registerVCP() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();

		if (vcp == null) {
			return;
		}

		if (vcp.getClientProperty("ApplicationFrame.VCPListener") == null) {
			vcp.putClientProperty("ApplicationFrame.VCPListener", Boolean.TRUE);
			vcp.addPropertyChangeListener(masterPropertyChangeListener);
		}
	}

	public void removeVCPPropertyChangeListener(PropertyChangeListener propertyChangeListener) {
		synchronized (masterPropertyChangeListener) {
			if (vcpListeners != null) {
				vcpListeners.remove(propertyChangeListener);
			}
		}
	}

	/**
	 * Forwards repaint requests to the Repaintable stored under "Repaintable" on the owning
	 * canvas, or on the selected editor for objects that are not components. Arrays must come from
	 * a single canvas, or a RuntimeException is thrown; empty or null arrays do nothing or yield
	 * an empty rectangle.
	 */
	public class RepaintableDelegate implements Repaintable {

		RepaintableDelegate() {
		}

		public Rectangle getBounds(Object[] array) {
			if (array == null || array.length == 0) {
				return new Rectangle(0, 0, 0, 0);
			}

			VisualCanvas parent = null;

			for (int a = 0; a < array.length; a++) {
				if (array[a] instanceof VisualComponent) {
					VisualComponent c = (VisualComponent) array[a];
					VisualCanvas vc = c.getCanvas();

					if (parent == null) {
						parent = vc;
					} else if (parent != vc) {
						throw new RuntimeException(Strings.Get("ApplicationFrame.IllegalPaintError"));
					}
				}
			}

			if (parent == null) {
				return new Rectangle(0, 0, 0, 0);
			}
			return ((Repaintable) parent.getTransientValue("Repaintable")).getBounds(array);

		}

		public void repaintAll() {
			if (getVisualCanvasPanel() == null) {
				return;
			}

			VisualCanvas parent = getVisualCanvasPanel().getCanvas();

			if (parent == null) {
				return;
			}

			((Repaintable) parent.getTransientValue("Repaintable")).repaintAll();
		}

		/**
		 * Climbs parents until it reaches a VisualCanvas, so the component must sit inside one.
		 */
		public void repaint(Object obj) {
			if (obj == null) {
				return;
			}

			VisualCanvas parent = null;

			if (obj instanceof VisualComponent) {

				VisualComponent c = (VisualComponent) obj;

				while (!(c instanceof VisualCanvas)) {
					c = (VisualComponent) c.getParent();
				}

				parent = (VisualCanvas) c;

				if (parent == null) {
					return;
				}

				((Repaintable) parent.getTransientValue("Repaintable")).repaint(obj);
			} else {
				DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
				((Repaintable) docEditor.get("Repaintable", null)).repaint(obj);
			}
		}

		public void repaint(Rectangle r) {
			DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
			((Repaintable) docEditor.get("Repaintable", null)).repaint(r);
		}

		public void repaint(Object[] array) {
			if (array == null || array.length == 0) {
				return;
			}

			VisualCanvas parent = null;

			for (int a = 0; a < array.length; a++) {
				if (array[a] instanceof VisualComponent) {
					VisualComponent c = (VisualComponent) array[a];
					VisualCanvas vc = c.getCanvas();

					if (parent == null) {
						parent = vc;
					} else if (parent != vc) {
						throw new RuntimeException(Strings.Get("ApplicationFrame.IllegalPaintError"));
					}
				}
			}

			if (parent == null) {
				return;
			}

			((Repaintable) parent.getTransientValue("Repaintable")).repaint(array);
		}
	}

	/**
	 * Re-resolves hyperlinks across the whole document of the shown canvas, starting from its
	 * root.
	 */
	protected void proofLinks() {

		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor instanceof VisualDocumentEditor) {
			VisualCanvasPanel vcp = ((VisualDocumentEditor) docEditor).getVisualCanvasPanel();

			if (vcp == null) {
				return;
			}

			VisualCanvas vc = vcp.getCanvas();

			if (vc == null) {
				return;
			}

			DocumentNode root = vc.getDocument().getRoot();

			proofLinks(root);
		}
	}

	/**
	 * A link to a node whose ID is gone from the document keeps the numeric ID, and a different
	 * instance with that ID replaces the stored node. A numeric ID switches back to the node once
	 * a node with that ID is in the document. For example, a link to a removed node holds the
	 * node's ID until a node with that ID returns.
	 */
	private void proofLinks(DocumentNode node) {
		if (node instanceof VisualComponent) {
			Hyperlink[] links = ((VisualComponent) node).getLinks();

			for (int a = 0; a < links.length; a++) {
				if (links[a].getObject() instanceof DocumentNode) {
					DocumentNode l2 = (DocumentNode) links[a].getObject();
					Object child = node.getDocument().getObjectByID(l2.getID());

					if (child == null) {
						links[a].setObject(new Long(l2.getID()));
					} else if (child != l2) {
						links[a].setObject(child);
					}
				} else if (links[a].getObject() instanceof Number) {
					long id = ((Number) links[a].getObject()).longValue();
					Object child = node.getDocument().getObjectByID(id);

					if (child != null) {
						links[a].setObject(child);
					}
				}
			}

			int i = node.getChildCount();

			if (node instanceof DocumentNode) {
				i = node.getChildCount();
			}

			for (int a = 0; a < i; a++) {
				proofLinks(node.getChildAt(a));
			}
		}

		for (int a = 0; a < node.getChildCount(); a++) {
			DocumentNode n = node.getChildAt(a);
			proofLinks(n);
		}
	}

	public abstract String[] getMediaLibraryKeys();

	public void updateLocale(Locale newLocale) {
		Strings.updateLocale(newLocale);
	}

	/**
	 * Starts at the canvas center and steps diagonally by NEW_TEXT_BOX_OFFSET while at least 200
	 * units remain to the right and bottom edges. An untouched, unlocked unused box nearby is
	 * selected and null returned. No box yields the spot, and running out of room returns the last
	 * spot. On 800 by 600, if boxes fill (400,300), (440,340) and (480,380), the result is
	 * (480,380).
	 */
	protected Point2D getCenterForNewTextBox() {
		if (getCanvas() == null)
			return null;
		Point2D desiredCenter = getCanvas().getCenter();
		while (getCanvas().getHeight() > (desiredCenter.getY() + 200) && getCanvas().getWidth() > (desiredCenter.getX() + 200)) {
			VisualMember member = getUnusedTextBoxNear(desiredCenter, 40);
			boolean untouched = false;
			if (member == null) {
				return desiredCenter;
			} else {
				untouched = isUntouched(member);
			}
			if (untouched && !member.isLocked()) {
				while (!(member.getParent() instanceof VisualCanvas)) {
					member = (VisualMember) member.getParent();
				}
				getSelectionModel().setLeadingSelection(member);
				getVisualCanvasPanel().setMode(ScrollablePreview.DEFAULT_MODE);
				return null;
			} else {
				desiredCenter.setLocation(desiredCenter.getX() + NEW_TEXT_BOX_OFFSET, desiredCenter.getY() + NEW_TEXT_BOX_OFFSET);
			}
		}
		desiredCenter.setLocation(desiredCenter.getX() - NEW_TEXT_BOX_OFFSET, desiredCenter.getY() - NEW_TEXT_BOX_OFFSET);
		return desiredCenter;
	}

	/**
	 * Unwraps a bubble's second child and a scroll pane's first child to reach the text box. Only
	 * a box whose text will be deleted when editing begins counts as untouched.
	 */
	protected static boolean isUntouched(VisualMember m) {
		VisualMember text = m instanceof VisualTextBox ? (VisualTextBox) m : null;
		if (m instanceof VisualBubble)
			text = (VisualMember) m.getChildAt(1);
		if (text instanceof VisualScrollPane) {
			text = (VisualMember) text.getChildAt(0);
		}
		if (text instanceof VisualTextBox)
			return ((VisualTextBox) text).isDeleteTextWhenEditingBegins();
		return false;
	}

	/**
	 * Scans children from last to first, unwrapping bubbles and scroll panes. Returns the first
	 * unused text box whose center lies strictly within the radius of the point.
	 */
	protected VisualTextBox getUnusedTextBoxNear(Point2D desiredCenter, int fudgeRadius) {
		DocumentNode[] currentElements = getVisualCanvasPanel().getCanvas().getChildArray();
		for (int i = currentElements.length - 1; i >= 0; i--) {
			VisualMember m = (VisualMember)currentElements[i];
			if (m instanceof VisualBubble)
				m = (VisualMember) m.getChildAt(1);
			if (m instanceof VisualScrollPane)
				m = (VisualMember) m.getChildAt(0);
			VisualTextBox textBox = null;
			if (m instanceof VisualTextBox)
				textBox = (VisualTextBox) m;
			if (textBox != null && textBox.isUnused()) {
				Rectangle2D bounds = textBox.getBounds();
				Point2D center = new Point2D.Double(bounds.getCenterX(), bounds.getCenterY());
				if (desiredCenter.distance(center) < fudgeRadius)
					return textBox;
			}
		}
		return null;
	}

	/**
	 * The product name is the application string plus one letter from the major version, 'A' for
	 * 1, so major version 3 appends 'C'. The URL comes from a localized pattern filled with
	 * locale, product, version and platform. A malformed result falls back to the item's default
	 * URL.
	 */
	protected ResourceMenuItem createCheckForUpdatesMenuItem(final String applicationString, final int majorVersion,
			final float version) {
		return new ResourceMenuItem(Strings.getDefaultStrings(), "Application.menuCheckForUpdates", null) {
			public URL getURL() {
				char[] c = new char[] { (char) ('A' + majorVersion - 1) };
				String productName = applicationString + new String(c);
				String versionString = "" + version;
				String platform = OSTricks.getSimpleOSName();
				String locale = Locale.getDefault().getLanguage();
				String updateURL = Strings.getDefaultStrings().get("Application.CheckForUpdatesURL", locale,
						productName, versionString, platform);
				URL returnURL;
				try {
					returnURL = new URL(updateURL);
					return returnURL;
				} catch (MalformedURLException e) {
					return super.getURL();
				}

			}
		};
	}

	/**
	 * The collaboration preference is included only when the roaming flag collaboration.available
	 * is true, which is the default.
	 */
	public static Vector<Preference> makeGeneralPrefs(ApplicationFrame frame) {
		Vector<Preference> v = new Vector<Preference>();

		v.add(new LocalePreference());
		v.add(new ApplicationLibraryPreference(frame));
		v.add(new OnlineLibraryPreference(frame));
		v.add(new NettrekkerPreference(frame));
		v.add(new UserLibraryPreference(frame));
		v.add(new ProxyPreference());
		
		if (PreferenceManager.roaming.getBoolean("collaboration.available", true)) {
			v.add(new CollaborationPreference());
		}
		
		v.add(new TextBoxPreference());
		v.add(new SpellCheckPreference(true));
		v.add(new UndoLimitPreference());
		v.add(new PrintHandlingPreference());
		v.add(new HandleSizePreference());
		v.add(new LibraryViewPreference());
		v.add(new LargerDialogFontSizePreference());
		v.add(new TooltipsPreference());

		return v;
	}

	/**
	 * Paints the member into an image and wraps it in a VisualImage placed at the member's
	 * original bounds.
	 */
	public static VisualImage rasterizeVisualMember(VisualMember member) {
		Rectangle2D bounds = member.getBounds();
		BufferedImage rasterizedImage = MiscAWT.paint(new Object[] { member }, null, false, true, true);
		VisualImage rasterizedMember = new VisualImage(rasterizedImage);
		rasterizedMember.setBounds(bounds);
		return rasterizedMember;
	}

	/**
	 * Zoom control combining a slider, a percent field limited to 10 to 1000, and a popup of zoom
	 * presets. The adjusting counters mute listeners while the control sets its own widgets, which
	 * prevents feedback loops. A weak map remembers the last zoom for each panel it has seen.
	 */
	private static class MagnificationSlider extends JPanel {

		LocalizedLabel label = new LocalizedLabel(Strings.getDefaultStrings(), "ApplicationFrame.ZoomLabel");
		FloatSlider slider = new FloatSlider(0, 1);
		IntegerPanel intPanel = new IntegerPanel(10, 1000, 100, 5);
		Icon moreIcon = new ImageIcon(MagnificationSlider.class.getResource("resources/small_round_button.png"));
		JButton moreButton = new JButton(moreIcon);
		JPopupMenu popup = new JPopupMenu();

		private int adjustingSlider = 0;
		ChangeListener sliderListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (adjustingSlider > 0) {
					return;
				}

				setMagnification(getSliderValue());
			}
		};

		private int adjustingIntPanel = 0;
		ChangeListener intPanelListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (adjustingIntPanel > 0) {
					return;
				}

				float f = intPanel.getInt() / 100f;

				setMagnification(f);
			}
		};
		
		public float getMagnification() {
			return magnification;
		}

		float magnification = 1;

		public void setMagnification(float newMagnification) {
			setMagnification(newMagnification, false);
		}

		/**
		 * Skips unchanged values unless forced. The percent field gets the rounded value clamped
		 * to 10 to 1000, so 0.057 gives 6 and then 10. Without a panel it tries the frame's
		 * current one, and the panel's zoom changes only for values from 0.1 to 10 that differ
		 * from its current zoom.
		 */
		private void setMagnification(float newMagnification, boolean forceUpdate) {
			if (!forceUpdate && newMagnification == magnification) {
				return;
			}

			magnification = newMagnification;

			setSliderValue(newMagnification);

			adjustingIntPanel++;
			int i = (int) (newMagnification * 100f + .5f);

			if (i < 10) {
				i = 10;
			}

			if (i > 1000) {
				i = 1000;
			}

			intPanel.setInt(i);
			adjustingIntPanel--;

			if (currentVCP == null) {
				if (frame.getVisualCanvasPanel() != null) {
					setVisualCanvasPanel(frame.getVisualCanvasPanel());
				}
			}

			if (currentVCP != null) {
				float f = (float) currentVCP.getZoom();

				if (f != newMagnification) {
					if (newMagnification >= .1 && newMagnification <= 10) {
						adjustingVCP++;
						currentVCP.setZoom(newMagnification);
						adjustingVCP--;
					}
				}
			} else {
				System.out.println("Can't set magnification, the current VCP is null.");
			}
		}

		private int adjustingVCP = 0;

		WeakHashMap<VisualCanvasPanel, Float> table = new WeakHashMap<VisualCanvasPanel, Float>();

		VisualCanvasPanel currentVCP;

		ApplicationFrame frame;

		/**
		 * Records each panel's zoom change and pushes it to the controls with force, so external
		 * zooming keeps the slider in sync.
		 */
		PropertyChangeListener vcpListener = new PropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent e) {
				if (e.getPropertyName().equals("zoom")) {
					VisualCanvasPanel vcp = (VisualCanvasPanel) e.getSource();
					table.put(vcp, new Float(vcp.getZoom()));

					setMagnification((float) vcp.getZoom(), true);
				}
			}
		};
		protected Vector<ChangeListener> listeners;
		JMenuItem zoomToEverything;
		JMenuItem zoomToFit;
		JMenuItem zoomToSize;

		public MagnificationSlider(ApplicationFrame frame) {
			super(new GridBagLayout());
			this.frame = frame;

			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.weighty = 1;
			c.fill = GridBagConstraints.NONE;
			c.insets = new Insets(3, 3, 3, 3);

			add(label, c);
			c.gridx++;
			c.weightx = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			add(slider, c);
			c.gridx++;
			c.weightx = 0;
			c.fill = GridBagConstraints.NONE;
			add(intPanel, c);
			c.gridx++;
			add(moreButton, c);

			moreButton.setBorderPainted(false);
			moreButton.setContentAreaFilled(false);

			slider.addChangeListener(sliderListener);
			intPanel.addChangeListener(intPanelListener);

			zoomToEverything = new JMenuItem(Strings.Get("ApplicationFrame.ZoomToEverthingMenu"));
			zoomToFit = new JMenuItem(Strings.Get("ApplicationFrame.ZoomToFitMenu"));
			zoomToSize = new JMenuItem(Strings.Get("ApplicationFrame.ZoomToSizeMenu"));

			if (frame.includeZoomToEverything())
				popup.add(zoomToEverything);

			popup.add(zoomToFit);
			popup.add(zoomToSize);

			zoomToEverything.addActionListener(popupListener);
			zoomToFit.addActionListener(popupListener);
			zoomToSize.addActionListener(popupListener);

			Dimension d = slider.getPreferredSize();
			d.width = 100;
			slider.setPreferredSize(d);

			moreButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (popup.isVisible()) {
						popup.setVisible(false);
					} else {
						Dimension d = popup.getPreferredSize();
						popup.show(moreButton, 0, 0 - d.height);
					}
				}
			});
		}

		ActionListener popupListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (currentVCP == null) {
					return;
				}

				Object src = e.getSource();

				if (src == zoomToEverything) {
					zoomEverything();
				} else if (src == zoomToFit) {
					zoomToFit();
				} else if (src == zoomToSize) {
					zoom100();
				}

			}

		};

		/**
		 * The controls are enabled only while a panel is set. The first time a panel is seen, its
		 * zoom is recorded and the listener attached; after that the remembered zoom is restored.
		 */
		public void setVisualCanvasPanel(VisualCanvasPanel vcp) {
			this.currentVCP = vcp;

			MiscAWT.setEnabled(this, vcp != null);

			if (vcp == null) {
				return;
			}

			Float f = table.get(vcp);

			if (f == null) {
				table.put(vcp, new Float(vcp.getZoom()));
				vcp.addPropertyChangeListener(vcpListener);
				setMagnification((float) vcp.getZoom(), true);
			} else {
				setMagnification(f.floatValue(), true);
			}
		}

		public void addChangeListener(ChangeListener l) {
			if (listeners == null) {
				listeners = new Vector<ChangeListener>();
			}

			listeners.add(l);
		}

		public void removeChangeListener(ChangeListener l) {
			if (listeners == null) {
				return;
			}

			listeners.remove(l);
		}

		protected void fireChangeListener() {
			if (listeners == null) {
				return;
			}

			for (int a = 0; a < listeners.size(); a++) {
				ChangeListener l = listeners.get(a);

				try {
					l.stateChanged(new ChangeEvent(this));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		public void zoomEverything() {
			frame.zoomToEverything();
		}

		public void zoomToFit() {
			frame.zoomToFit();
		}

		public void zoom100() {
			frame.zoomTo100();
		}

		public void zoomIn() {
			if (Tech4Learning.isDebugging())
				System.out.println("Magnification Slider: received request to zoom in");
			frame.zoomIn();
		}

		public void zoomOut() {
			if (Tech4Learning.isDebugging())
				System.out.println("Magnification Slider: received request to zoom out");
			frame.zoomOut();
		}

		/**
		 * The left half of the slider maps linearly to 0.1 to 1.0 and the right half to 1.0 to 10.
		 * For example, 0.25 becomes 0.5*90+10 = 55, so 0.55, and 0.75 becomes 0.5*900+100 = 550,
		 * so 5.5.
		 */
		public float getSliderValue() {
			float f = slider.getFloatValue();

			if (f < .5) {
				f *= 2;
				f *= 90;
				f += 10;

				return f / 100f;
			}

			f = (f - .5f) * 2;

			f *= 900;
			f += 100;

			return f / 100f;
		}

		/**
		 * Inverse of getSliderValue after clamping to 0.1 to 10. For example, 0.55 maps to
		 * (0.45/0.9)/2 = 0.25 and 5.5 maps to 0.5+(4.5/9)/2 = 0.75.
		 */
		public void setSliderValue(float magnification) {
			adjustingSlider++;

			if (magnification < .1f) {
				magnification = .1f;
			}

			if (magnification > 10) {
				magnification = 10f;
			}

			if (magnification < 1) {
				float f = magnification;

				f -= .1f;
				f /= .9;

				slider.setFloatValue(f / 2f);
			} else {
				float f = magnification;

				f -= 1f;
				f /= 9f;

				slider.setFloatValue(.5f + f / 2f);
			}

			adjustingSlider--;
		}
	}

	protected void showMyK12ShareDialog() {
		MyK12ShareLocationPane.showDialog(this);
	}
}
