/*
 * Static helpers for the library panel: one-time setup of the bundled media sources, creation of
 * the My Activities folder, a cross-platform popup-trigger test, and a background monitor that
 * polls mounted volumes every five seconds for camera cards. The monitor starts its thread when
 * the first panel registers and holds both panels and the camera folders it added only through
 * weak references. It adds a CameraLibraryObject for a volume root that holds exactly one DCIM
 * directory. Roots without one are remembered in ignoredRoots until they disappear, and the thread
 * stops once no registered panel is left.
 */
package com.t4l.swing.library;

import com.google.common.collect.Sets;
import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.BetterFile;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.ResourceLabel;
import com.t4l.util.Strings;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.SwingUtilities;

public class LibraryUtils {
	/**
	 * Shared by all callers; its polling thread starts only when addLibraryPanel is called.
	 */
	public static MediaMonitor mediaMonitor = new MediaMonitor();

	/**
	 * Whether a My Activities folder should be created when the library is
	 * initialized.
	 */
	public static boolean CREATE_MY_ACTIVITIES_FOLDER = false;

	/**
	 * Set before the sources are initialised, so a later call returns at once even if an earlier
	 * initialiser threw.
	 */
	private static boolean inited = false;

	public static void initialize(ApplicationFrame frame, String regcode) {
		if (inited) {
			return;
		}
		inited = true;
		MediaServer.initialize(frame, regcode);
		Pics4Learning.initialize(frame);
		Nettrekker.initialize(frame);
		if (CREATE_MY_ACTIVITIES_FOLDER) {
			getMyActivities();
		}
	}



	/**
	 * Returns the directory named by SystemConfiguration.myactivities, creating it if needed and
	 * copying a bundled icon into it when index_icon.png is missing. Returns null when the path is
	 * unset or the directory cannot be made. A failure while copying the icon is logged, and the
	 * folder is still returned.
	 */
	public static File getMyActivities() {
		if (SystemConfiguration.myactivities != null) {
			File ma = new File(SystemConfiguration.myactivities);
			boolean exists = MiscIO.isDirectory(ma, true);
			if (!exists) {
				ma.mkdir();
				exists = MiscIO.isDirectory(ma, true);
			}
			if (!exists) {
				return null;
			}
			File icon = new File(ma, "index_icon.png");
			if (!icon.exists()) {
				try {
					URL resource = LibraryUtils.class.getResource("resources/my_activities_icon.png");
					MiscIO.downloadURL(resource, icon, null);
				} catch (Exception e) {
					ErrorManager.println(e);
				}
			}
			return ma;
		} else {
			return null;
		}
	}

	/*
	 * bread and butter part of this code. Make sure it works on all platforms.
	 */
	public static boolean isPopupTrigger(MouseEvent e) {
		// On Mac, a press counts if it is the platform popup trigger or a control-click. A popup
		// trigger on any other event type is rejected, and a control-click that is not a press
		// falls through to false. Elsewhere any popup trigger counts. Failing that, a middle or
		// right button event counts unless Alt is held.
		if (OSTricks.usingMac) {
			if (e.isPopupTrigger()) {
				if (e.getID() == MouseEvent.MOUSE_PRESSED) {
					return true;
				}
				return false;
			} else if (e.isControlDown()) {
				if (e.getID() == MouseEvent.MOUSE_PRESSED) {
					return true;
				}
			}
		} else {
			if (e.isPopupTrigger()) {
				return true;
			}
		}

		if (!OSTricks.usingMac) {
			if (e.isAltDown()) {
				return false;
			}
			return (e.getModifiers() & (MouseEvent.BUTTON2_MASK | MouseEvent.BUTTON3_MASK)) > 0;
		}
		return false;
	}

	/**
	 * Watches the mounted volumes for camera media and adds them to the
	 * registered library panels.
	 */
	static class MediaMonitor implements Runnable {

		/**
		 * Camera folders this monitor has added to panels, held weakly. The loops over it run from
		 * the end so that entries can be removed while looping.
		 */
		private final Vector<WeakReference<CameraLibraryObject>> addedLibraryObjects = new Vector<WeakReference<CameraLibraryObject>>();
		/**
		 * Registered panels, held weakly. Cleared entries are removed on each pass, and an empty
		 * list stops the thread. It also serves as the lock for active and for each whole polling
		 * pass.
		 */
		private Vector<WeakReference<LibraryPanel>> libraryPanels = new Vector<WeakReference<LibraryPanel>>();
		/**
		 * True while the polling thread runs. It is read and written only under the libraryPanels
		 * lock, so addLibraryPanel never starts a second thread while one is running.
		 */
		private boolean active = false;

		// roots already checked and found to hold no camera media
		Set<File> ignoredRoots = Sets.newHashSet();

		// ignore these roots without looking
		Set<File> restrictedRoots = Sets.newHashSet();

		/**
		 * Fills restrictedRoots from preferences. On Windows, each letter of
		 * library.media.ignoredRoots becomes a drive root, so the default "abc" gives A:\, B:\ and
		 * C:\. On every platform, each comma-separated entry of library.media.ignoredMounts
		 * becomes a path.
		 */
		public MediaMonitor() {
			if (OSTricks.usingWindows) {
				String ignoredWindowsDrives = PreferenceManager.roaming
						.getString("library.media.ignoredRoots", "abc")
						.toLowerCase();
				for (int i = 0; i < ignoredWindowsDrives.length(); i++) {
					char ch = ignoredWindowsDrives.charAt(i);
					File file = new File(ch + ":\\");
					restrictedRoots.add(file);
				}
			}
			String ignoredMountString = PreferenceManager.roaming
					.getString("library.media.ignoredMounts", "");
			String[] ignoredMounts = ignoredMountString.split(",");
			for (String ignoredMount : ignoredMounts) {
				File file = new File(ignoredMount);
				restrictedRoots.add(file);
			}
		}

		public void addLibraryPanel(LibraryPanel libraryPanel) {
			synchronized (libraryPanels) {
				libraryPanels.add(new WeakReference<LibraryPanel>(libraryPanel));
				if (!active) {
					active = true;
					Thread t = new Thread(this, "Media Monitor");
					t.start();
				}
			}
		}

		/**
		 * Lists candidate volume roots for the platform: drive roots on Windows, the entries of
		 * /Volumes on Mac and of /media on Linux. Returns null on other platforms or when the
		 * directory cannot be listed.
		 */
		public static File[] listMounts() {
			File[] f = null;
			if (OSTricks.usingWindows) {
				f = File.listRoots();
			} else if (OSTricks.usingMac) {
				f = new File("/Volumes").listFiles();
			} else if (OSTricks.usingLinux) {
				f = new File("/media").listFiles();
			}
			return f;
		}

		/**
		 * Checks only the two root sets, without touching the disk; it is called before exists and
		 * canRead.
		 */
		private boolean ignoreRootByName(File f) {
			// cheap check on the root itself, before its contents are read
			if (restrictedRoots.contains(f)) {
				return true;
			}
			if (ignoredRoots.contains(f)) {
				return true;
			}
			return false;
		}

		/**
		 * Also looks inside the root. A top-level entry named windows, system32, system or usr, in
		 * any letter case, marks it as a system volume and caches it in ignoredRoots. If the
		 * listing fails, it returns false and the root stays eligible.
		 */
		private boolean ignoreRootByContent(File f) {
			if (restrictedRoots.contains(f)) {
				return true;
			}
			if (ignoredRoots.contains(f)) {
				return true;
			}
			File[] dir = f.listFiles();
			if (dir == null) {
				return false;
			}
			for (int i = 0; i < dir.length; i++) {
				String name = dir[i].getName().toLowerCase();
				if (name.equals("windows") || name.equals("system32") || name.equals("system")
						|| name.equals("usr")) {
					ignoredRoots.add(f);
					return true;
				}
			}
			return false;
		}

		/**
		 * Drops remembered roots that no longer exist, so a volume inserted again at the same path
		 * is checked again.
		 */
		private void ignoreCleanup() {
			Iterator<File> iter = ignoredRoots.iterator();
			while (iter.hasNext()) {
				BetterFile f = BetterFile.getBetterFile(iter.next());
				if (!f.exists(true)) {
					iter.remove();
				}
			}
		}

		/**
		 * Each pass runs under the panel lock. For each live panel whose frame is not busy, it
		 * first removes camera folders whose file has gone, or all of them when the camera
		 * preference is off, then scans the mounts for new cards. Sleeping happens outside the
		 * lock, so addLibraryPanel waits at most for one pass.
		 */
		public void run() {
			while (true) {
				synchronized (libraryPanels) {
					Iterator<WeakReference<LibraryPanel>> iter = libraryPanels.iterator();
					while (iter.hasNext()) {
						WeakReference<LibraryPanel> ref = iter.next();
						LibraryPanel libraryPanel = ref.get();
						if (libraryPanel == null) {
							iter.remove();
							continue;
						}
						ApplicationFrame af = libraryPanel.getApplicationFrame();
						// A panel without a frame is always checked.
						boolean runCheck = af == null || !af.isReallyBusy();
						if (runCheck) {
							ignoreCleanup();
							boolean includeCamera = PreferenceManager.roaming
									.getBoolean(LibraryPanel.KEY_CAMERA, true);
							for (int i = addedLibraryObjects.size() - 1; i >= 0; i--) {
								WeakReference<CameraLibraryObject> ref2 = addedLibraryObjects
										.get(i);
								CameraLibraryObject cameraObject = ref2.get();
								if (cameraObject != null) {
									File f = cameraObject.getFile();
									boolean fileExists = f instanceof BetterFile ? ((BetterFile) f)
											.exists(true)
											: f.exists();
									boolean shouldPersist = includeCamera && fileExists;
									if (!shouldPersist) {
										mountRemoved(cameraObject.library, cameraObject);
										addedLibraryObjects.remove(ref2);
										
										// like, if you remove the memory
										// card we should keep looking
										// for the same card
										Iterator<File> rootIterator = ignoredRoots.iterator();
										// Matches by absolute path prefix. Removing a card whose
										// folder is /Volumes/CARD/DCIM also forgets the root
										// /Volumes/CARD, so the card is found again when it is
										// reinserted.
										while (rootIterator.hasNext()) {
											File root = rootIterator.next();
											if (f.getAbsolutePath().indexOf(root.getAbsolutePath()) == 0) {
												rootIterator.remove();
											}
										}
									}
								}
							}
							if (includeCamera) {
								File[] f = listMounts();
								for (int i = 0; f != null && i < f.length; i++) {
									File possibleRoot = BetterFile.getBetterFile(f[i]);
									// The short-circuit order runs the cheap set checks before
									// disk access, and the root's contents are read only if it
									// exists and is readable.
									boolean add = !ignoreRootByName(possibleRoot)
											&& possibleRoot.exists() && possibleRoot.canRead()
											&& !ignoreRootByContent(possibleRoot);
									if (add) {
										// Skips a root that a camera folder already covers,
										// compared by that folder's recorded root or, if none was
										// set, by the folder itself. A card is therefore attached
										// only to the first panel that reaches it.
										for (int j = addedLibraryObjects.size() - 1; j >= 0; j--) {
											WeakReference<CameraLibraryObject> ref2 = addedLibraryObjects
													.get(j);
											CameraLibraryObject cameraObject = ref2
													.get();
											if (cameraObject != null) {
												File pRoot = cameraObject.getRoot();
												if (pRoot == null)
													pRoot = cameraObject.getFile();
												if (pRoot.equals(possibleRoot)) {
													add = false;
													break;
												}
											}
										}
									}
									File possible = null;
									if (add) {
										possible = possibleMountedMedia(possibleRoot);
									}
									// Any root that yields no folder goes into ignoredRoots unless
									// it is restricted. That includes roots skipped because a
									// camera folder already covers them, so later passes reject
									// those by name until the folder's removal clears them.
									if (possible != null) {
										CameraLibraryObject flo = new CameraLibraryObject(
												libraryPanel, BetterFile
														.getBetterFile(possible));
										flo.setRoot(possibleRoot);
										mountAdded(libraryPanel, flo); 
									} else {
										if (!restrictedRoots.contains(possibleRoot)) {
											ignoredRoots.add(possibleRoot);
										}
									}
								}
							}
						}
					}
					if (libraryPanels.size() == 0) {
						active = false;
						return;
					}
				}
				try {
					// Polls every five seconds. An interrupt only yields, and the loop carries on.
					Thread.sleep(5 * 1000);
				} catch (InterruptedException e) {
				    Thread.yield();
				}
			}
		}

		/**
		 * Represents the DCIM folder of a mounted camera card as a
		 * FileLibraryObject that belongs at the top level of the Library.
		 */
		static class CameraLibraryObject extends FileLibraryObject {
			/**
			 * Null until setRoot is called; in that case the monitor's duplicate check compares
			 * the folder itself.
			 */
			File rootFile;

			public CameraLibraryObject(LibraryPanel library, File file) {
				super(library, file, LibraryPanel.KEY_CAMERA);
			}

			/**
			 * With no parent, the folder sits at the top level, and isChildOf walks stop here.
			 */
			public ResourceObject getParentObject() {
				return null;
			}

			public void setRoot(File possibleRoot) {
				this.rootFile = possibleRoot;
			}

			public File getRoot() {
				return rootFile;
			}

			/**
			 * Builds a new label on each call. Its text is always the localised camera-folder
			 * name, and its preview is the bundled camera icon. The label starts as not updated,
			 * and makePreview marks it updated. If the icon fails to load, the exception is
			 * ignored and null is passed to getPreviewImage.
			 */
			public ResourceLabel getResourceLabel() {
				FileLibraryFileLabel rl = new FileLibraryFileLabel(this) {
					private static final long serialVersionUID = 1L;

					protected String formatText(String name, String absolutePath) {
						return Strings.Get("LibraryPanel.CameraFolder");
					}
					
					public boolean isUpdated() {
						return true;
					}
					
					/**
					 * Returns the default image for this folder's icon.
			         *
			         * @return the new icon
					 */
					protected BufferedImage getDefaultImage() {
						return makePreview();
					}

					/**
					 * Fetch preview from jar file and return as icon.
					 * 
					 * @return the preview image for this folder.
					 */
					public BufferedImage makePreview() {
						BufferedImage image = null;
						try {
							image = ImageUtilities.createBufferedImage(LibraryUtils.class
									.getResource("resources/cameraFolderIcon.png"));
						} catch (Exception e) {
						}
						setUpdated(true);
						return getPreviewImage(image);
					}
				};
				rl.setUpdated(false);
				return rl;
			}
		}

		/**
		 * Matches only directories named DCIM, in any letter case.
		 */
		private static FileFilter dcimFilter = new FileFilter() {
			public boolean accept(File pathname) {
				return (pathname.getName().equalsIgnoreCase("dcim") && pathname.isDirectory());
			}
		};

		/**
		 * Returns the DCIM folder only when exactly one matches. No match, several matches (for
		 * example DCIM and dcim on a case-sensitive file system) or an unreadable volume all give
		 * null.
		 */
		private File possibleMountedMedia(File volume) {
			if (!volume.isDirectory())
				return null;
			File[] directories = volume.listFiles(dcimFilter);

			if (directories != null && directories.length == 1) {
				return directories[0];
			}
			return null;
		}

		/**
		 * Decides on the monitor thread whether the panel is showing home, the removed folder or
		 * something below it. The folder is removed in every case, and the list is rebuilt only in
		 * those cases.
		 */
		private void mountRemoved(LibraryPanel libraryPanel, FileLibraryObject f) {
			if (f == null) {
				return;
			}
			Object current = libraryPanel.getCurrentDirectory();
			boolean rebuild = current == null || current == LibraryPanel.HOME_KEY
					|| current == f;
			if (current instanceof ResourceObject) {
				rebuild = rebuild || isChildOf(f, (ResourceObject) current);
			}
			final boolean doRebuild = rebuild;
			// The list is changed on the event thread because this runs on the monitor thread.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					libraryPanel.removeSpecialFolder(f);

					if (doRebuild) {				
						libraryPanel.populateList(null);				
					}
				}
			});
		}

		/**
		 * Records the folder for later removal checks and adds it to the panel from the monitor
		 * thread. Only the list refresh, done when the panel is at home, is queued to the event
		 * thread.
		 */
		private void mountAdded(LibraryPanel libraryPanel, CameraLibraryObject f) {
			addedLibraryObjects.add(new WeakReference<CameraLibraryObject>(f));
			libraryPanel.addSpecialFolder(f,true);
			Object current = libraryPanel.getCurrentDirectory();
			if (current == null || current == LibraryPanel.HOME_KEY) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						libraryPanel.populateList(null);				
					}
				});
			}
		}
	}

	/**
	 * Walks obj's ancestors and compares them to parent by identity. obj itself is never compared,
	 * only its parents.
	 */
	public static boolean isChildOf(ResourceObject parent, ResourceObject obj) {
		for (ResourceObject cp = obj.getParentObject(); cp != null; cp = cp.getParentObject()) {
			if (cp == parent) {
				return true;
			}
		}
		return false;
	}
}
