/*
 * Tracks the foremost frame and window, closes windows and documents with save prompts, quits the
 * application, and positions and titles frames, all through static methods and shared static
 * fields. A window event listener registered for the whole toolkit drives most of it. Activation
 * updates foremostFrame and foremostWindow and notifies the change listeners. When a close leaves
 * no frame showing, fireClosedWindowsEvent calls the registered ClosedWindowsListeners, or calls
 * tryToQuit if there are none. tryToQuit runs tryToClose on each showing frame, and tryToClose
 * asks askToClose for each dirty document; if every frame closes, forceQuit cleans up and exits
 * the process.
 */
package com.t4l.window;

import com.google.common.base.Predicate;
import com.t4l.DebuggerException;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.doc.HasDocumentEditor;
import com.t4l.doc.MutableDocumentManager;
import com.t4l.doc.Saveable;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.MDIApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.reflect.Reflection;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Nameable;
import com.t4l.util.Strings;
import com.t4l.util.WeaklyReferencedListener;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class WindowManager {
	/**
	 * Volatile, so bounds cached by one thread are visible to the others.
	 */
	private static volatile Rectangle screenBounds;

	/**
	 * Measures the primary screen size minus the first screen device's insets, computed on the
	 * event dispatch thread; the one-element array carries the value out of the anonymous
	 * Runnable. Example: a 1920x1080 screen with a 40-pixel taskbar at the bottom gives (0, 0,
	 * 1920, 1040).
	 */
	public static Rectangle createScreenBounds() {
		final Rectangle[] result = new Rectangle[1];
		
		MiscAWT.runInEventDispatchThread(true, new Runnable() {
			public void run() {
				GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[0].getDefaultConfiguration();
				Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
				Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

				Rectangle r = new Rectangle();
				r.x = insets.left;
				r.y = insets.top;
				r.width = screenSize.width - insets.left - insets.right;
				r.height = screenSize.height - insets.top - insets.bottom;
				
				result[0] = r;
			}
		});
		
		return result[0];
	}

	/**
	* Returns a safe bounds to use on the screen, to avoid the taskbar and similar areas.
	*/
	public static Rectangle getScreenBounds() {
		// The bounds are computed on first use, without holding a lock, and cached. Callers get
		// a copy, so the cache cannot be changed through the result.
		Rectangle r = screenBounds;
		// Two threads arriving together may both compute the bounds; each stores an equal
		// rectangle, so the last write is harmless.
		if (r == null) {
			r = createScreenBounds();
			screenBounds = r;
		}
		return new Rectangle(r);
	}

	/**
	 * True when foremostFrame has focus, or a visible window it owns has focus, searching owned
	 * frames recursively.
	 */
	public static boolean isForemostFrameFocused() {
		return isForemostFocused(foremostFrame);
	}

	private static boolean isForemostFocused(Frame f) {		
		if (f == null) return false;
		if (f.isFocused()) return true;
		Window[] w = f.getOwnedWindows();
		for (int i = 0; i < w.length; i++) {
			if (w[i].isVisible() && w[i].isFocused()) return true;
			// An owned frame is searched through its own owned windows as well, so focus held by a
			// nested dialog still counts.
			if (w[i] instanceof Frame) {
				Frame ownedFrame = (Frame)w[i];
				boolean b = isForemostFocused(ownedFrame);
				if (b) return true;
			}
		}
		return false;
	}



	/**
	* Throws a DebuggerException if this is called again within 800 ms of the previous call.
	* This prevents large dialogs from being "stacked" (one on top of the other).
	*/
	private static long lastBigDialog = -1;
	/**
	 * lastBigDialog starts at -1, so the first call never throws. Example: calls at t=1000 and
	 * t=1500 differ by 500 ms, so the second throws, and because a throwing call does not store
	 * its time, the 800 ms are still counted from t=1000.
	 */
	public static void preparingDialog() throws DebuggerException {
		long t = System.currentTimeMillis();
		if (t - lastBigDialog < 800) throw new DebuggerException();
		lastBigDialog = t;
	}


	/**
	 * tryToQuit waits until no thread in this group is active before calling forceQuit.
	 */
	private static ThreadGroup savingThreads = new ThreadGroup("Saving Threads");

	/**
	 * Counts only frames that are currently showing; hidden or disposed frames returned by
	 * Frame.getFrames are skipped.
	 */
	public static int getOpenWindowCount() {
		int ctr = 0;
		Frame[] frames = Frame.getFrames();
		for (int i = 0; i < frames.length; i++) if (frames[i].isShowing()) ctr++;
		return ctr;
	}

	/**
	 * Kept current by the static listener below whenever the Debugger masks change.
	 */
	static public boolean debugging = Debugger.getMask(Debugger.Mask.WINDOW_MANAGER);
	static {
		Debugger.addStaticChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				debugging = Debugger.getMask(Debugger.Mask.WINDOW_MANAGER);
			}
		});
	}
	/**
	 * Set for the length of a quit attempt; windowClosed ignores events while it is set, and it is
	 * cleared again only when a frame refuses to close.
	 */
	static private boolean tryingToQuit = false;
	/**
	 * Set by forceQuit just before shutdown, so later forceQuit calls return at once.
	 */
	static public boolean systemClosing = false;
	static public boolean isTryingToQuit() {
		return tryingToQuit;
	}
	/**
	 * If a quit is already under way, a blocking caller polls every 100 ms until the flag clears,
	 * which happens only when a frame refused to close, and a non-blocking caller returns at once.
	 */
	static public void tryToQuit(final boolean letUserSaveWindows, boolean blocking) {
		if (debugging) {
			System.out.println("tryToQuit(" + letUserSaveWindows + "," + blocking + ")");
		}
		if (debugging) Thread.dumpStack();
		if (tryingToQuit) {
			while (blocking && tryingToQuit) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Thread.yield();
				}
			}
			return;
		}
		// Set before the closer starts, so re-entrant calls and windowClosed events during the
		// closing see a quit in progress.
		tryingToQuit = true;
		Thread closer = new Thread("Closing Windows") {
			public void run() {
				try {
					if (debugging) System.out.println("Running the thread to close windows... letUsersSaveWindows=" + letUserSaveWindows);
					// With letUserSaveWindows false, no frame is closed here; the finally block
					// goes straight to forceQuit.
					if (letUserSaveWindows) {
						// The frame list is a snapshot taken once; frames created while closing
						// are not visited.
						Frame[] openFrames = Frame.getFrames();
						for (int i = 0; i < openFrames.length; i++) {
							boolean frameWasVisible = false;
							if (openFrames[i].isShowing()) {
								frameWasVisible = true;
								if (debugging) System.out.println("Trying to close: " + openFrames[i]);
								// The closer never runs on a thread that makes tryToClose queue
								// its work, so the close has finished before the isShowing check
								// below looks at the frame.
								tryToClose(openFrames[i], true, blocking);
							}
							// A frame still showing means the user cancelled; the loop ends by
							// pushing i to the array length, and the cleared flag makes the
							// finally block skip forceQuit.
							if (openFrames[i].isShowing()) {
								if (debugging) System.out.println("Refused to close that window...");
								i = openFrames.length;
								tryingToQuit = false;
							} else {
								if (frameWasVisible && debugging) System.out.println("That window closed successfully...");
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// An exception thrown while closing leaves the flag set, so the process still
					// quits.
					if (tryingToQuit) {
						while (savingThreads.activeCount() > 0) {
							try {
								Thread.sleep(60);
							} catch (Exception e) {
								Thread.yield();
							}
						}
						forceQuit();
					}
				}
			}
		};
		// When blocking, the closer body runs on the calling thread, which returns only after the
		// closing has ended or the process has exited.
		if (blocking) {
			if (debugging) System.out.println("The closer runnable was called run...");
			closer.run();
		} else {
			if (debugging) System.out.println("The closer thread was called started...");
			closer.start();
		}
	}

	static private Object quittingLock = new Object();
	/**
	 * Order matters: temp files are deleted, then systemClosing is set, then three optional
	 * subsystems are shut down by class name through Reflection, each in its own try so one
	 * failure cannot stop the rest or the exit. A caller that reaches the lock after the first
	 * holder has called System.exit never gets past it.
	 */
	static public void forceQuit() {
		if (systemClosing) return;
		synchronized(quittingLock) {
			try {
				if (debugging) System.out.println("WindowManager: asking FileManager to delete temp files.");
				FileManager.deleteTempFiles();
			} catch (Throwable t) {
				t.printStackTrace();
			}
			systemClosing = true;
			try {
				if (debugging) System.out.println("WindowManager: cancelling ActionManager timed events.");
				Reflection.invokeStaticMethod("com.t4l.action.ActionManager", "cancelTimedEvents");
			} catch (Throwable t) {t.printStackTrace();}
			try {
				if (debugging) System.out.println("WindowManager: shutting down MovieUtilities.");
				Reflection.invokeStaticMethod("com.t4l.animation.MovieUtilities", "shutdown");
			} catch (Throwable t) {t.printStackTrace();}
			try {
				if (debugging) System.out.println("WindowManager: shutting down AudioUtilities.");
				Reflection.invokeStaticMethod("com.t4l.audio.AudioUtilities", "shutdown");
			} catch (Throwable t) {t.printStackTrace();}
			if (debugging) System.out.println("WindowManager: calling System.exit(0).");
			System.exit(0);
		}
	}

	/**
	 * FIFO queue of close jobs posted from the event dispatch thread, run one at a time by
	 * closingRunnable on closingThread.
	 */
	static private Vector waitingRunnables;
	static private Runnable closingRunnable;
	static private Thread closingThread;
	static {
		waitingRunnables = new Vector();
		closingRunnable = new Runnable() {
			public void run() {
				while (waitingRunnables.size() > 0) {
					Runnable r;
					synchronized(waitingRunnables) {
						r = (Runnable)waitingRunnables.remove(0);
					}
					// The job runs outside the lock, so other callers can enqueue while a save
					// dialog is open.
					r.run();
				}
			}
		};
	}


	/**
	 * Non-blocking form: on the event dispatch thread the close is queued rather than run inline.
	 */
	static public void tryToClose(Object obj, boolean canCancel) {
		tryToClose(obj, canCancel, false);
	}
	
	/**
	 * For an ApplicationFrame whose manager is mutable, the dirty editors are handled first: with
	 * two or more, one Cancel / No All / Yes All dialog decides for all of them, and the frame is
	 * then disposed directly; with one or none, that editor goes through askToClose. The object
	 * itself then goes through askToClose, and is disposed if it is a Window or removed from its
	 * manager if it is a DocumentEditor.
	 */
	static public void tryToClose(final Object obj, final boolean canCancel, boolean blocking) {
		if (debugging) System.out.println("tryToClose(" + obj + "," + canCancel);
		Runnable runnable = new Runnable() {
			public void run() {
				if (obj instanceof ApplicationFrame) {
					Frame frame = null;
					if (obj instanceof Frame) frame = (Frame)obj;
					DocumentManager t = ((ApplicationFrame)obj).getDocumentManager();
					// When obj is not itself a Frame, the manager's root frame parents the
					// dialogs.
					if (frame == null) frame = t.getRootFrame();
					if (t instanceof MutableDocumentManager) {
						MutableDocumentManager docManager = (MutableDocumentManager)t;
						if (debugging) System.out.println("tryToClose a DocumentManager: closing " + docManager.getDocumentEditorCount() + " DocumentEditors...");
						LinkedList dirtyDocs = new LinkedList();
						for (int i = 0; i < docManager.getDocumentEditorCount(); i++) {
							DocumentEditor e = docManager.getDocumentEditor(i);
							if (e.isDirty()) dirtyDocs.add(e);
						}
						if (dirtyDocs.size() > 1) {
							String title = Strings.Get("WindowManager.SaveBeforeClosingMessageDialogTitle");
							String text = Strings.Get("WindowManager.SaveAllBeforeClosingMessage");
							// The option order fixes the choice indexes: 0 is Cancel, 1 is No All,
							// 2 is Yes All.
							String[] options = new String[]{MessageDialog.getCancelText(), Strings.Get("MessageDialog.NoAll"), Strings.Get("MessageDialog.YesAll")};
							int choice = MessageDialog.showDialog(frame, title, MessageDialog.QUESTION_ICON, text, null
								, options, null, null, null, true
							);
							// -1 is handled the same as Cancel: nothing is closed.
							if (choice == -1) return;
							if (choice == 0) return;
							if (choice == 1) {
								// No All
								docManager.removeAllDocumentEditors();
							} else {
								// Yes All
								
								// always try to save the selected document editor first
								int selectedIndex = dirtyDocs.indexOf(docManager.getSelectedDocumentEditor());
								// indexOf gives -1 when the selected editor is not dirty and 0
								// when it is already first, so only a larger index moves it.
								// Example: dirty [A, B, C] with C selected becomes [C, A, B].
								if (selectedIndex > 0) {
									dirtyDocs.remove(selectedIndex);
									dirtyDocs.add(0, docManager.getSelectedDocumentEditor());
								}
								
								Iterator iter = dirtyDocs.iterator();
								while (iter.hasNext()) {
									DocumentEditor dirtyEditor = (DocumentEditor)iter.next();
									try {
										docManager.setSelectedDocumentEditor(dirtyEditor);
										// A false return from save is turned into an exception so
										// a refusal and a failure share the catch below: the frame
										// stays open, and editors already saved and removed stay
										// removed.
										if (!dirtyEditor.save()) throw new UserCancelledException();
										docManager.removeDocumentEditor(dirtyEditor);
									} catch (Exception e) {
										e.printStackTrace();
										return;
									}
								}
								docManager.removeAllDocumentEditors();
							}
							// This route hides and disposes the frame itself and returns without
							// calling askToClose on it.
							frame.setVisible(false);
							frame.dispose();
							return;
						} else {
							System.out.println("WindowManager: route 3");
							if (dirtyDocs.size() > 0) {
								DocumentEditor e = (DocumentEditor)dirtyDocs.get(0);
								docManager.setSelectedDocumentEditor(e);
								// The frame is passed as host so the prompt is parented to the
								// application frame, not a new one; a false result leaves
								// everything open.
								boolean b = askToClose(e, canCancel, frame);
								if (!b) return;
								if (debugging) System.out.println("calling docManager.removeDocumentEditor()...");
							}
							// Runs even when no editor is dirty, so the manager is emptied before
							// the frame itself is asked and disposed.
							docManager.removeAllDocumentEditors();
							if (debugging) System.out.println("tryToClose a DocumentManager: closed all DocumentEditors");
						}
					}
				}
				// Returns true without a dialog for objects that are not Saveable or not dirty.
				boolean b = askToClose(obj, canCancel, null);
				
 				// try to close the window only if askToClose returned true
				if (obj instanceof Window && b) {
					if (debugging) System.out.println("tryToClose: the obj is a Window, and askToClose returned true");
					final Window w = (Window)obj;
					// Dispose failures are logged rather than thrown, so the window is at least
					// hidden.
					Runnable r = new Runnable() {
						public void run() {							
							w.setVisible(false);
							try {
								w.dispose();
							} catch (Throwable t) {
								System.err.println("The window \"" + w + "\" (" + w.getClass().getName() + ") could not be disposed:");
								ErrorManager.println(t);
							}
						}
					};
					
					// invokeAndWait throws when called on the event dispatch thread, and the catch
					// then runs the disposal directly on the current thread.
					try {
						SwingUtilities.invokeAndWait(r);
					} catch (Throwable t) {
						r.run();
					}
				} else if (obj instanceof DocumentEditor && b) {
					DocumentEditor docEditor = (DocumentEditor)obj;
					DocumentManager m = docEditor.getDocumentManager();
					if (m instanceof MutableDocumentManager) ((MutableDocumentManager)m).removeDocumentEditor(docEditor);
				}
			}
		};
		
		// Off the event dispatch thread, or when blocking, the close runs inline; otherwise it is
		// queued, so the event dispatch thread returns at once instead of waiting for dialogs and
		// saves.
		if (blocking || !EventQueue.isDispatchThread()) {
			if (debugging) System.out.println("tryToClose invoked runnable in the thread \"" + Thread.currentThread().getName() + "\"");
			runnable.run();
		} else {
			if (debugging) System.out.println("tryToClose invoked runnable in a separate thread");
			synchronized(waitingRunnables) {
				waitingRunnables.add(runnable);
				// At most one closing thread runs at a time; a new one is started only when none
				// is alive.
				if (closingThread == null || !closingThread.isAlive()) {
					closingThread = new Thread(closingRunnable);
					closingThread.start();
				}
			}
		}
	}
	
	/**
	 * Matches by File.equals on the saved file, which compares pathnames rather than resolving
	 * them; editors never saved have no file and never match.
	 */
	public static DocumentEditor getDocumentEditor(File file) {
		if (file == null) return null;
		final File f = file;
		return getDocumentEditor(new Predicate<DocumentEditor>() {
			public boolean apply(DocumentEditor e) {
				if (e instanceof FileDocumentEditor) {
					File file = ((FileDocumentEditor)e).getSavedFile();
					if (file != null && file.equals(f)) {
						return true;
					}
				}
				return false;
			}
		});
	}
	
	/**
	 * Editors without a collaboration group are skipped; the first whose group ID equals the given
	 * string is returned.
	 */
	public static DocumentEditor getDocumentEditorByCollaborationGroupID(String groupID) {
		if (groupID == null) return null;
		final String id = groupID;
		return getDocumentEditor(new Predicate<DocumentEditor>() {
			public boolean apply(DocumentEditor e) {
				if (e.getCollaborationGroup() != null) {
					if (e.getCollaborationGroup().getGroupID().equals(id)) {
						return true;
					}
				}
				return false;
			}
		});
	}

	public static DocumentEditor getDocumentEditor(Predicate<DocumentEditor> predicate) {
		// returns the first DocumentEditor in a showing frame that matches the predicate, or null if none does
		
		Frame[] f = Frame.getFrames();
		for (int i = 0; i < f.length; i++) {
			// A showing frame that has a single editor is tested only through that editor, even if
			// it is also an ApplicationFrame; hidden frames are skipped entirely.
			if (f[i].isShowing() && (f[i] instanceof HasDocumentEditor)) {
				DocumentEditor e = ((HasDocumentEditor)f[i]).getDocumentEditor();
				if (predicate.apply(e)) return e;
			} else if (f[i].isShowing() && (f[i] instanceof ApplicationFrame)) {
				DocumentManager m = ((ApplicationFrame)f[i]).getDocumentManager();
				for (int j = 0; j < m.getDocumentEditorCount(); j++) {
					DocumentEditor e = m.getDocumentEditor(j);
					if (predicate.apply(e)) return e;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns true when the close may go ahead. The dialog parent is host, else the object itself
	 * when it is a Frame, else a new Frame. A chosen save that returns false or throws
	 * UserCancelledException gives false; any other save exception is logged, reported in an error
	 * dialog and also gives false.
	 */
	public static boolean askToClose(Object obj, boolean canCancel, Frame host) {
		if (debugging) System.out.println("askToClose(" + obj + "," + canCancel + "), (obj instanceof Saveable): " + (obj instanceof Saveable));
		if (!(obj instanceof Saveable)) return true;
		Saveable s = (Saveable)obj;
		if (!s.isDirty()) {
			if (debugging) System.out.println("leaving askToClose()... document not dirty.");
			return true;
		}

		Frame frame = host;
		boolean useAsFrame = false;
		if (frame == null && (s instanceof Frame)) {
			frame = (Frame)s;
			useAsFrame = true;
		} else if (frame == null) {
			// A fresh, unshown Frame parents the dialog, carrying the application icon when one is
			// set.
			frame = new Frame();
			if (Tech4Learning.frameIconImage != null) frame.setIconImage(Tech4Learning.frameIconImage);
		}
		
		if (s instanceof Window) ((Window)s).toFront();
		
		String title = "";
		// The name is quoted with a leading space so it can be placed inside the message; a
		// Nameable name overrides the frame title. Example: a frame titled Report gives `
		// "Report"`, and an empty title leaves it empty.
		if (useAsFrame && !frame.getTitle().equals("")) title = " \"" + frame.getTitle() + "\"";
		if (s instanceof Nameable) title = " \"" + ((Nameable)s).getName() + "\"";
		
		boolean saved = false;
		boolean cancelled = false;
		if (canCancel) {
			// With cancelling allowed, choices 0 and -1 cancel and 2 saves; any other choice
			// closes without saving.
			int choice = MessageDialog.showQuestionDialog(frame, Strings.Get("WindowManager.SaveBeforeClosingMessage", title), 1, Strings.Get("WindowManager.SaveBeforeClosingMessageDialogTitle"));
			if (choice == 0) cancelled = true;
			if (choice == 2) saved = true;
			if (choice == -1) cancelled = true;
		} else {
			// Without cancelling, 1 saves and -1 still cancels; any other choice closes without
			// saving.
			int choice = MessageDialog.showQuestionDialog(frame, Strings.Get("WindowManager.SaveBeforeClosingMessage", title), 2, Strings.Get("WindowManager.SaveBeforeClosingMessageDialogTitle"));
			if (choice == 1) saved = true;
			if (choice == -1) cancelled = true;
		}

		if (saved) {
			try {
				boolean b = s.save();	// obey user request for saving
				if (!b) return false;	// user cancelled the save dialog
			} catch (UserCancelledException e) {
				return false;			// user cancelled the save dialog
			} catch (Exception e) {
				ErrorManager.println(e);
				MessageDialog.showErrorDialog(frame, Strings.Get("WindowManager.SaveError1") + title + Strings.Get("WindowManager.SaveError2"));
				if (debugging) System.out.println("leaving askToClose()... error while saving; returning false");
				return false;
			}
			if (debugging) System.out.println("leaving askToClose()... save successful.  returning true");
			return true;
		} 
		if (cancelled) {
			if (debugging) System.out.println("leaving askToClose()... user cancelled close.  returning false");
			return false;
		}
		if (debugging) System.out.println("leaving askToClose()... no action taken.  returning true");
		return true;
	}

	/**
	 * Both are updated by the activation listener; foremostWindow may be a dialog owned by
	 * foremostFrame.
	 */
	static protected Frame foremostFrame;
	static protected Window foremostWindow;
	public static Frame getForemostFrame() {
		return foremostFrame;
	}
	/**
	 * A visible modal dialog owned by the foremost frame takes precedence, the last one in
	 * owned-window order if there are several; otherwise a hidden foremostWindow falls back to the
	 * frame. setForemostWindow notifies listeners only when the value actually changes.
	 */
	public static Window getForemostWindow() {
		if (foremostFrame != null) {
			Vector v = new Vector();
			Window[] w = foremostFrame.getOwnedWindows();
			Window lastVisibleModalDialog = null;
			for (int i = 0; i < w.length; i++) {
				if (w[i].isVisible() && (w[i] instanceof Dialog) && ((Dialog)w[i]).isModal()) lastVisibleModalDialog = w[i];
			}
			if (lastVisibleModalDialog != null) {
				setForemostWindow(lastVisibleModalDialog);
			} else if (!foremostWindow.isVisible()) {
				setForemostWindow(foremostFrame);
			} 
		} 
		return foremostWindow;
	}

	/**
	 * The action command is matched against frame titles, which setFrameTitle keeps unique among
	 * showing frames; the first match is brought to front, and if it is already the foremost frame
	 * it is also re-centred at its current size.
	 */
	static AbstractAction summonWindow = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			Frame[] f = Frame.getFrames();
			for (int i = 0; i < f.length; i++) {
				if (e.getActionCommand().equals(f[i].getTitle())) {
					if (foremostFrame == f[i]) WindowManager.centerWindow(f[i]);
					f[i].toFront();
					i = f.length;
				}
			}
		}
	};

	/**
	 * The first pass nulls out the entries that are not showing in the array from getFrames and
	 * counts the rest; the second copies the survivors in their original order.
	 */
	public static Frame[] getVisibleFrames() {
		Frame[] frames = Frame.getFrames();
		int ctr = 0;
		for (int i = 0; i < frames.length; i++) {
			if (!frames[i].isShowing()) frames[i] = null;
			else ctr++;
		}
		Frame[] visibleFrames = new Frame[ctr];
		ctr = 0;
		for (int i = 0; i < frames.length; i++) {
			if (frames[i] != null) visibleFrames[ctr++] = frames[i];
		}
		return visibleFrames;
	}
	
	/**
	 * Created lazily; while it has any listener, closing the last window calls the listeners
	 * instead of quitting.
	 */
	static private Vector closedWindowsListeners;
	public static void addClosedWindowsListener(ClosedWindowsListener listener) {
		if (closedWindowsListeners == null) closedWindowsListeners = new Vector();
		closedWindowsListeners.add(listener);
	}
	public static void removeClosedWindowsListener(ClosedWindowsListener listener) {
		if (closedWindowsListeners == null) return;
		closedWindowsListeners.remove(listener);
	}
	static {
		// Registered only on Mac. A window is fixed only if it is taller than both 768 and the
		// screen. Example: 1200 tall on a 900-pixel screen is fixed; 700 tall on a 600-pixel
		// screen is not.
		AWTEventListener windowHeightListener = new AWTEventListener() {
			public void checkWindowHeight(Window w) {
				if (w == null) return;
				int height = w.getHeight();
				int maxHeight = Toolkit.getDefaultToolkit().getScreenSize().height;
				
				if (height > 768 && height > maxHeight) {
					fixWindowHeight(w);
				}
			}
			
			private void fixWindowHeight(final Window w) {
				String title = null;
				if (w instanceof Frame) {
					title = ((Frame)w).getTitle();
				} else if (w instanceof Dialog) {
					title = ((Dialog)w).getTitle();
				}
				if (title == null) {
					System.err.println("A window height of " + w.getHeight() + " was detected for a " + w.getClass().getName());
				} else {
					System.err.println("A window height of " + w.getHeight() + " was detected for \"" + title + "\" (a " + w.getClass().getName() + ")");
				}
				// Only root pane windows are fixed; others are only logged. A timestamp client
				// property on the layered pane limits fixes to one per 5 s per window, and a
				// second property makes the component dump print only once.
				if (w instanceof RootPaneContainer) {
					JLayeredPane pane = ((RootPaneContainer)w).getLayeredPane();
					String timeKey = "WindowManager.windowHeightFixTimeStamp";
					Number n = (Number)pane.getClientProperty(timeKey);
					
					long t = System.currentTimeMillis();
					if (n == null || t - n.longValue() > 5000) {
						String profileKey = "WindowManager.windowHeightFixProfiledYet";
						Object obj = pane.getClientProperty(profileKey);
						
						// profile each window only once
						if (obj == null) {
							pane.putClientProperty(profileKey, Boolean.TRUE);
							profile(w, "");
						}
						
						pane.putClientProperty(timeKey, new Long(t));
						boolean recenter = false;
						// JFrames are walked from the content pane, other windows from the window
						// itself.
						if (w instanceof JFrame) recenter = fixPanelHeight(((JFrame)w).getContentPane()); else recenter = fixPanelHeight(w);
						w.invalidate();
						w.validate();
						// Packing recomputes the window size from the reduced preferred heights.
						w.pack();	// re-pack after the fix
						if (recenter) w.setLocationRelativeTo(null);	// re-center if a combo box was resized
					}
				}
			}
			
			// Recursive. Any JComboBox taller than 100 gets a preferred height of 27 with its
			// width kept; the result is true if such a combo box was changed anywhere in the
			// subtree. Components taller than 1000 are logged along the way.
			private boolean fixPanelHeight(Component c) {
				boolean returnValue = false;
				if ((c instanceof JComboBox) && (c.getHeight() > 100)) {
					// potential "fix" for JComboBoxes:
					Thread.dumpStack();
					Dimension d = c.getPreferredSize();
					d.height = 27;
					((JComboBox)c).setPreferredSize(d);
					((JComboBox)c).invalidate();
					((JComboBox)c).revalidate();
					((JComboBox)c).validate();
					
					((JComboBox)c).invalidate();
					((JComboBox)c).revalidate();
					((JComboBox)c).validate();
					returnValue = true;
				}
				if (c.getHeight() > 1000) System.err.println(c.getClass() + " " + c.getHeight());
				if (c instanceof Container) {
					Container container = (Container)c;
					for (int i = 0; i < container.getComponentCount(); i++) {
						if (fixPanelHeight(container.getComponent(i))) returnValue = true;
					}
				}
				return returnValue;
			}
			
			// Prints to stderr an indented tree of class names and heights, with tooltips when
			// set; root pane containers are started from their content pane.
			private void profile(Component c, String indent) {
				if (c instanceof RootPaneContainer) {
					profile(((RootPaneContainer)c).getContentPane(), indent);
				} else {
					String t = indent + c.getClass().getName() + " " + c.getHeight();
					if (c instanceof JComponent) {
						JComponent jc = (JComponent)c;
						if (jc.getToolTipText() != null) t = t + " " + jc.getToolTipText();
					}
					System.err.println(t);
					if (c instanceof Container) {
						Container container = (Container)c;
						for (int i = 0; i < container.getComponentCount(); i++) {
							profile(container.getComponent(i), indent + "\t");
						}
					}
				}
			}

			public void eventDispatched(AWTEvent e) {
				if (e instanceof WindowEvent) {
					Window w = (Window)e.getSource();
					checkWindowHeight(w);
				}
			}
		};
		if (OSTricks.usingMac) Toolkit.getDefaultToolkit().addAWTEventListener(windowHeightListener, AWTEvent.WINDOW_EVENT_MASK);
	}
	
	/**
	 * Listeners are notified only on a real change.
	 */
	static private void setForemostWindow(Window w) {
		if (foremostWindow == w) return;
		foremostWindow = w;
		fireWindowChangeListener(new ChangeEvent(foremostWindow));
	}

	/**
	 * With no ClosedWindowsListener registered, the application tries to quit without blocking;
	 * otherwise each listener is called in registration order and no quit is attempted here.
	 */
	protected static void fireClosedWindowsEvent() {
		if (debugging) System.out.println("Firing closedWindows event... ");
		Runnable runnable = new Runnable() {
			public void run() {
				if (closedWindowsListeners == null || closedWindowsListeners.size() == 0) {
					tryToQuit(true, false);
				} else {
					for (int i = 0; i < closedWindowsListeners.size(); i++) {
						((ClosedWindowsListener)closedWindowsListeners.get(i)).windowsClosed();
					}
				}
			}
		};
		// the runnable will either call tryToQuit (and thus may show a dialog), OR it will call
		// user code, so it is run off the event dispatch thread.
		MiscAWT.runOffEventDispatchThread(false, true, runnable);
	}
	
	/**
	 * A WindowAdapter with no overrides, so it ignores every event.
	 */
	public static WindowListener inactiveWindowListener = new WindowAdapter() {};
	
	static {
		// Registered on every platform. Activation and opening track the foremost window, closing
		// routes a close request, and closed checks whether any frame is left; other window event
		// IDs are ignored.
		AWTEventListener windowListener = new AWTEventListener() {
			public void eventDispatched(AWTEvent event) {
				if (event instanceof WindowEvent) {
					WindowEvent windowEvent = (WindowEvent)event;
					if (event.getID() == WindowEvent.WINDOW_ACTIVATED || event.getID() == WindowEvent.WINDOW_OPENED) windowActivated(windowEvent);
					else if (event.getID() == WindowEvent.WINDOW_CLOSED) windowClosed(windowEvent);
					else if (event.getID() == WindowEvent.WINDOW_CLOSING) windowClosing(windowEvent);
				} else {
					System.err.println("Unrecognized event type: " + event.getClass().getName());
				}
			}
			public void windowActivated(WindowEvent e) {
				Window window = e.getWindow();
				if (window instanceof Frame) {
					// A frame activation can notify the change listeners twice: once through
					// setForemostWindow if the window changed, and once more with the frame.
					// Activating a dialog leaves foremostFrame unchanged.
					WindowManager.foremostFrame = (Frame)window;
					setForemostWindow(window);
					fireWindowChangeListener(new ChangeEvent(WindowManager.foremostFrame));
				} else if (window instanceof Dialog) {
					setForemostWindow(window);
				}
				paint(window);
			}

			// Repaints the component on the event dispatch thread after a short wait.  Components
			// that are already waiting to be repainted are skipped.
			Vector paintingComponents = new Vector();
			// The 100 ms wait runs inside the invokeLater job, on the event dispatch thread; the
			// remaining time is recomputed each pass, so an interrupted sleep still waits the full
			// delay. A component already queued is not queued again.
			private void paint(final Component c) {
				if (paintingComponents.contains(c)) return;
				paintingComponents.add(c);
				Runnable runnable = new Runnable() {
					public void run() {
						long start = System.currentTimeMillis();
						final long delay = 100;
						while (System.currentTimeMillis() - start < delay) {
							try {
								long k = delay - (System.currentTimeMillis() - start);
								if (k <= 0) k = 1;
								Thread.sleep(k);
							} catch (InterruptedException e) {
								Thread.yield();
							}
						}
						c.repaint(50, 0, 0, c.getWidth(), c.getHeight());
						// Removed only after the repaint is requested, so the next activation can
						// schedule another one.
						paintingComponents.remove(c);
					}
				};
				SwingUtilities.invokeLater(runnable);
			}
			
			// Ignored during a quit. When no frame is showing any more, fireClosedWindowsEvent is
			// called, which quits unless listeners are registered; listeners are notified either
			// way.
			public void windowClosed(WindowEvent e) {
				if (debugging) System.out.println("WindowClosed.  TryingToQuit: " + tryingToQuit);
				if (tryingToQuit) return;
				Frame[] f = Frame.getFrames();
				boolean windowVisible = false;
				for (int i = 0; i < f.length; i++) if (f[i].isShowing()) windowVisible = true;
				if (!windowVisible && !tryingToQuit) WindowManager.fireClosedWindowsEvent();
				WindowManager.fireWindowChangeListener(new ChangeEvent(getForemostWindow()));
			}
			// Only JFrames set to DO_NOTHING_ON_CLOSE are handled: closing an MDIApplicationFrame
			// tries to quit the whole application, and other frames are closed through tryToClose
			// with cancel allowed.
			public void windowClosing(WindowEvent e) {
				if (debugging) System.out.println("windowClosing... (w instanceof JFrame): " + (e.getWindow() instanceof JFrame));
				Window w = e.getWindow();
				if (w instanceof JFrame) {
					if (((JFrame)w).getDefaultCloseOperation() == JFrame.DO_NOTHING_ON_CLOSE) {
						if (w instanceof MDIApplicationFrame) {
							// tryToQuit blocks here, so it runs on its own thread
							java.lang.Thread t = new java.lang.Thread() {
								public void run() {
									WindowManager.tryToQuit(true, true);
								}
							};
							t.start();
						} else {
							WindowManager.tryToClose(w, true);
						}
					}
				}
			}
		};
		Toolkit.getDefaultToolkit().addAWTEventListener(windowListener, AWTEvent.WINDOW_EVENT_MASK);
	}

	/**
	 * Stores each listener wrapped in WeaklyReferencedListener; the wrappers are what
	 * fireWindowChangeListener calls.
	 */
	static private Vector windowChangeListeners;
	public static void addWindowChangeListener(ChangeListener l) {
		if (windowChangeListeners == null) windowChangeListeners = new Vector();
		windowChangeListeners.add(new WeaklyReferencedListener(l));
	}
	public static void removeWindowChangeListener(ChangeListener l) {
		if (windowChangeListeners == null) return;
		windowChangeListeners.remove(new WeaklyReferencedListener(l));
	}
	/**
	 * Listeners are called in registration order on the caller's thread; null entries are skipped.
	 */
	public static void fireWindowChangeListener(ChangeEvent e) {
		if (windowChangeListeners == null) return;
		for (int i = 0; i < windowChangeListeners.size(); i++) {
			ChangeListener changeListener = (ChangeListener)windowChangeListeners.get(i);
			if (changeListener != null) changeListener.stateChanged(e);
		}
	}
	
	public static void centerWindow(Window w, int width, int height) {
		centerWindow(w, .5f, .5f, width, height);
	}
	
	public static void centerWindow(Window w) {
		centerWindow(w, w.getWidth(), w.getHeight());
	}
	
	/**
	 * The position is a fraction of the free space, rounded. Example: a 1920-wide screen, an
	 * 800-wide window and 0.5 give (1120 * 0.5 + 0.5) truncated = 560. The full screen size is
	 * used, not getScreenBounds, and a window wider than the screen gets a negative x.
	 */
	public static void centerWindow(Window w, float horizontalPosition, float verticalPosition, int width, int height) {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Point p = new Point((int)(((float)(screenSize.width - width)) * horizontalPosition + 0.5f),
							(int)(((float)(screenSize.height - height)) * verticalPosition + 0.5f));
		w.setBounds(p.x, p.y, width, height);
	}

	/**
	 * A null or empty title clears the frame's title. Otherwise a number is appended until no
	 * other showing frame has the same title, and the title actually used is returned. Example:
	 * with "Untitled" and "Untitled 2" already showing, "Untitled" becomes "Untitled 3".
	 */
	public static String setFrameTitle(Frame f, String s) {
		if (f == null) return "";
		if (s == null || s.equals("")) {
			f.setTitle("");
			WindowMenu.updateMenus();
			return "";
		}

		Frame[] list = Frame.getFrames();
		int run = 1;
		String title = s;

		// on a clash with another showing frame, append a number and rescan all frames
		for (int i = 0; i < list.length; i++) {
			if (list[i] != f) {
				// Setting i to -1 ends the while and lets the for increment restart the scan from
				// the first frame with the new candidate; numbering starts at 2 because run begins
				// at 1.
				while (i != -1 && list[i].isShowing() && list[i].getTitle().equals(title)) {
					run++;
					title = s + " " + run;
					i = -1;
				}
			}
		}

		f.setTitle(title);
		WindowMenu.updateMenus();
		return title;
	}


	
	/**
	 * Cached after the first successful lookup, done on the class of the first window passed;
	 * while lookup keeps failing, it is retried on each call.
	 */
	static private Method focusable;
	public static void makeFloating(Window w) {
		// reflectively calls setFocusableWindowState(true); failures are ignored
		try {
			if (focusable == null) {
				Class windowClass = w.getClass();
				focusable = windowClass.getDeclaredMethod("setFocusableWindowState", new Class[]{boolean.class});
			}
			focusable.invoke(w, new Object[]{new Boolean(true)});
		} catch (Throwable t) {
		}
	}
}
