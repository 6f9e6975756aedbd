package com.t4l.io;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.slideshow.FullScreenWindow;
import com.t4l.swing.JFileChooserImagePreview;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.StartupDialogManager;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;
import javax.swing.plaf.FileChooserUI;
import javax.swing.plaf.basic.BasicFileChooserUI;

/**
* MiscFileDialog provides cross-platform file dialogs.  On Windows
* and Linux a file chooser is used; on other platforms the native
* java.awt.FileDialog is used.
* 
* It also keeps a registry of default directories per purpose,
* so that dialogs for a particular kind of data start in the
* directory last used for it.
*/
public class MiscFileDialog
{
	static boolean ignoreSpecialFolders = false;
	
	// If a special folder path uses a UNC name, report it and ignore
	// special folders from then on.
	static
	{
		// Java's "\\\\" is two backslashes, the prefix of a UNC path. A special folder held on a
		// network share disables every special-folder override in this class.
		if (OSTricks.usingWindows && 
			(  (  MiscFileDialog.indexOf( SystemConfiguration.mydocuments , "\\\\") != -1  )
				|| (  MiscFileDialog.indexOf( SystemConfiguration.desktop , "\\\\") != -1  )
				|| (  MiscFileDialog.indexOf( SystemConfiguration.mypictures , "\\\\") != -1  )
				|| (  MiscFileDialog.indexOf( SystemConfiguration.myvideos , "\\\\") != -1  )
				|| (  MiscFileDialog.indexOf( SystemConfiguration.mymusic , "\\\\") != -1  )
				|| (  MiscFileDialog.indexOf( SystemConfiguration.myrecentdocuments , "\\\\") != -1  )
				))
		{
			// Special Folder Path uses UNC naming, turn off Special Folder override.
			ErrorManager.printOnce("MiscIO is unable to use all functionality of special folders:");
			ErrorManager.printOnce("  My Documents: " + SystemConfiguration.mydocuments);
			ErrorManager.printOnce("  Desktop: " + SystemConfiguration.desktop);
			ErrorManager.printOnce("  My Pictures: " + SystemConfiguration.mypictures);
			ErrorManager.printOnce("  My Videos: " + SystemConfiguration.myvideos);
			ErrorManager.printOnce("  My Music: " + SystemConfiguration.mymusic);
			ErrorManager.printOnce("  My Recent Documents: " + SystemConfiguration.myrecentdocuments);
			ignoreSpecialFolders = true;
		}

		// The static fields declared further down have no initializers, so the values set in this
		// block are kept. The initializer on _fileChooser runs after this block, but it sets the
		// same null.
		directories = new Hashtable();
		// Default directories are keyed by dialog title. Every dialog with the same title shares,
		// and updates, one remembered folder.
		MiscFileDialog.setDefaultDirectory( Strings.Get("IO.DefaultSaveFileDialogTitle") , new File( SystemConfiguration.mydocuments ));
		if (SystemConfiguration.myvideos != null)
			MiscFileDialog.setDefaultDirectory(Strings.Get("SaveMovieAs"), new File(SystemConfiguration.myvideos));
		
		// These are passed to the chooser when no file is given, so that a selection left over
		// from an earlier dialog is cleared.
		nullfile = new File("");
		nullfiles = new File[] { MiscFileDialog.nullfile };
		
		reportedPaths = new Vector<String>();
		_fileChooser = null;
	}

	/**
	 * Null-tolerant indexOf. A special folder that is not configured (null) is treated as not UNC.
	 */
	private static int indexOf(String string, String s) {
		if (string == null)
			return -1;
		else
			return string.indexOf(s);
	}

	/** Default directories, keyed by the purpose of the dialog. */
	static Hashtable directories;
	static FileDialog defaultDialog;
	
	/** Specify a default directory to start with per purpose.  These settings are used
	 * to optimize the display of dialogs.
	 * @param key The cookie which associates a value with the directory. */
	public static void setDefaultDirectory(Object key, File value)
	{
		// Null keys and values are dropped silently because Hashtable would throw on them.
		if (key == null) return;
		if (value == null) return;
		
		directories.put(key, value);
	}
	
	/** Return a saved default directory for a particular purpose.
	 * @param key The cookie used to associate a value with the directory. */
	public static File getDefaultDirectory(Object key)
	{
		// Anything stored that is not a File reads as "no default". A null key would still throw
		// inside Hashtable.get.
		Object o = directories.get(key);
		if (o instanceof File) return (File) o;
		else return null;
	}

	private static Hashtable fileDialogTable;
	private static File nullfile;
	private static File[] nullfiles;
	static Vector reportedPaths;
	
	/** Display a warning dialog if any of the required resource folders are missing. */
	public static void showMissingFilesDialog(final Component component, final String name, final String[] requiredFolders)
	{
		// Find closest parent that is either a Frame or Dialog.
		final Window frame = MiscFileDialog.getFrameOrDialogAncestor(component);
		
		// Post the dialog on the event thread.
		StartupDialogManager.runDialog(new Runnable() {
			public void run()
			{
				// For each required folder, check to see that it exists, is a folder and is non-empty
				File file[] = new File[requiredFolders.length];
				// Only folders that are not found, or that are not directories, count as missing.
				// An empty folder is logged but does not trigger the warning.
				int missingCtr = 0;
				for(int i=0;i<file.length; i++) {
					file[i] = MiscFile.findFile(requiredFolders[i],System.out);	
					if (file[i] != null)
					{
						if (!file[i].isDirectory()) {
							System.out.println("MiscFileDialog: "+requiredFolders[i]+" is not directory");
							file[i] = null;	
						} else {
							// Count things in the folder, and make sure something is there.
							int ctr = 0;
							File[] children = file[i].listFiles();
							for(int j=0; j<children.length;j++) {
								// Hidden entries do not count toward the contents, so a folder
								// holding only hidden files is reported as empty.
								if (!children[j].isHidden())
									ctr++;	
							}
							if (ctr == 0) {
								System.out.println("MiscFileDialog: "+requiredFolders[i]+" is empty");	
							}
						}
					}
					if (file[i] == null) missingCtr++;
				}
				// If any folders are missing, then display the warning.
				if (missingCtr > 0) {
					MessageDialog.showWarningDialog(frame, name + Strings.Get("IO.MissingResourcesError"), "missingResources");					
				}
			}
		});
	}
	
	/** Return the FileDialog of the Frame or Dialog holding the component, creating and caching
	 * it on first use, and set its mode, title and locale. */
	private static FileDialog getFileDialog(Component comp, int mode, String title)
	{
		// Each Frame or Dialog gets its own cached FileDialog. The mode, title and locale are
		// reapplied on every call because the instance is reused.
		Window frame = getFrameOrDialogAncestor(comp);
		if (frame == null) {
			// An AWT FileDialog needs a Frame or Dialog owner, so a component outside any window
			// is rejected here.
			throw new IllegalArgumentException("the component argument did not belong to a Frame or Dialog");
		}
		
		// Retrieve file dialog for particular frame.
		if (fileDialogTable == null) {
			fileDialogTable = new Hashtable();
		}
		FileDialog fileDialog = null;
		fileDialog = (FileDialog) fileDialogTable.get(frame);
		
		// If no file dialog, create it.
		if (fileDialog == null) {
			if (frame instanceof Frame) {
				fileDialog = new FileDialog((Frame)frame);
			}
			else if (frame instanceof Dialog) {
				fileDialog = new FileDialog((Dialog)frame);
			}
			fileDialogTable.put(frame, fileDialog);
		}
		// Update file dialog mode.
		
		fileDialog.setMode(mode);
		fileDialog.setTitle(title);
		fileDialog.setLocale(Strings.GetLocale());
		return fileDialog;
	}

	/** Show a dialog for the purpose of choosing a file to read.
	 * @return The File to read or import. */
	public static File openFileDialog(File file, Component component, FilenameFilter filter, String description)
	{
		return MiscFileDialog.openFileDialog(file, component, filter, Strings.Get("IO.DefaultOpenFileDialogTitle"), description);
	}

	/** Show a dialog for the purpose of choosing a file to read.
	 * @return The File to read or import. */
	public static File openFileDialog(File file, Component component, FilenameFilter filter, String title, String description)
	{
		if (!SwingUtilities.isEventDispatchThread()) {
			final FilenameFilter theFilter = filter;
			final String theTitle = title;
			return MiscFileDialog.showOnEventThread(new DialogRequest() {
				public File show() {
					return MiscFileDialog.openFileDialog(file, component, theFilter, theTitle, description);
				}
			});
		}
		// The chooser is shown with full screen dismissed. The outer finally reactivates full
		// screen on every exit path, including returns and exceptions.
		FullScreenWindow fullScreenWindow = FullScreenWindow.getFullScreenWindow();
		if (fullScreenWindow != null) FullScreenWindow.dismissFullScreen();
		
		final Window frame = MiscFileDialog.getFrameOrDialogAncestor(component);

		try {
			if (title == null) title = Strings.Get("IO.DefaultOpenFileDialogTitle");

			// Find our starting directory, either specified by the user or the global default.
			File theDefaultDirectory;
			
			theDefaultDirectory = MiscFileDialog.getDefaultDirectory(title);
			if (theDefaultDirectory == null) {
				// If none, then default to the documents folder.
				theDefaultDirectory = new File(SystemConfiguration.mydocuments);
			}
			
			// Controls are refreshed before and after the dialog. Both refreshes are posted to the
			// event queue, so they run later rather than inside this call.
			MiscFileDialog.updateControls(frame);
			try {
				if (OSTricks.usingWindows || OSTricks.usingLinux)
				{
					// This runs on the event dispatch thread, as the chooser requires: calls from
					// other threads are handed over by showOnEventThread.
					IFileChooser fileChooser = MiscFileDialog.getStaticFileChooser();
					fileChooser.putClientProperty("FileChooser.useShellFolder", Boolean.TRUE);
					
					// Make the special folders writable while the chooser is shown;
					// this is reversed by MiscIO.resetSpecialFolderWritability()
					// in the finally block.
					if (!ignoreSpecialFolders) MiscIO.setSpecialFoldersWritable();

					int i;
					Dimension oldsize = null;
					// Writability must be restored even if showing the chooser throws, so the
					// reset sits in finally.
					try {
						// If any changes to the appearance of the dialog are to be made, they should happen
						// before the dialog is rendered.  This is here so that the correct choice options
						// are specified when showOpenDialog(..) is called.
						fileChooser.updateUI();
						
						fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

						fileChooser.setDialogTitle(title);

						if (!ignoreSpecialFolders && theDefaultDirectory != null) {
							fileChooser.setCurrentDirectory(theDefaultDirectory);
						}
						
						if (fileChooser instanceof JavaFileChooser) {
							((JavaFileChooser)fileChooser).setAccessory(new JFileChooserImagePreview(fileChooser));
							// The size is cloned so that the narrowing below does not change the
							// value that is restored after the dialog closes. The width shrinks by
							// half the preview width; for example, 600 wide with a 200 preview
							// gives 500.
							oldsize = (Dimension) ((JavaFileChooser)fileChooser).getSize().clone();
							((JavaFileChooser)fileChooser).setSize(new Dimension(oldsize.width - (JFileChooserImagePreview.width/2), oldsize.height));
						}
						fileChooser.setDialogTitle(title);
						fileChooser.rescanCurrentDirectory();
						fileChooser.resetChoosableFileFilters();

						if (filter == null) {
							fileChooser.setFileFilter(fileChooser.getAcceptAllFileFilter());
						}
						else {
							// Map 'filter' to a file filter
							if (!(filter instanceof FileFilter)) {
								filter = new SimpleFileFilter(filter, description);
							}
							FileFilter filefilter = (FileFilter) filter;
							fileChooser.setFileFilter(filefilter);
						}
						
						// A given file's folder takes priority over the remembered default
						// directory.
						if (file != null && file.getParent() != null) 
							fileChooser.setCurrentDirectory(file.getParentFile());

						if (file == null) {
							fileChooser.setSelectedFile(nullfile);
							fileChooser.setSelectedFiles(nullfiles);
						} else {
							fileChooser.setSelectedFile(file);
						}
						
						i = fileChooser.showOpenDialog(frame);
					} finally {
						// Even if an exception happens, restore the writability of the
						// specified special folders.
						MiscIO.resetSpecialFolderWritability();
					}

					// oldsize is non-null here because it is set in the same instanceof branch
					// before the dialog is shown.
					if (fileChooser instanceof JavaFileChooser) {
						((JavaFileChooser)fileChooser).setAccessory(null);
						((JavaFileChooser)fileChooser).setSize(new Dimension(oldsize.width, oldsize.height));
					}

					// Retrying reopens the dialog recursively with the original arguments.
					// Declining returns null. Only a choice that exists and passes the filter is
					// remembered.
					if (fileChooser.getSelectedFile() != null && i != JFileChooser.CANCEL_OPTION) {
						File newfile = fileChooser.getSelectedFile();
						if (!newfile.exists()) {
							i = MessageDialog.showQuestionDialog(frame, Strings.Get("IO.MissingFileError" , newfile.getName()) , MessageDialog.NO_YES_OPTIONS);
							if (i == 1)
								return openFileDialog(file, frame, filter, title, description);
							else
								return null;
						} else
							if (filter != null && !filter.accept(newfile.getParentFile(), newfile.getName())) {
								i = MessageDialog.showQuestionDialog(frame, Strings.Get("IO.UnsupportedFileError1") + newfile.getName() + Strings.Get("IO.UnsupportedFileError2") , MessageDialog.NO_YES_OPTIONS);
								if (i == 1)
									return MiscFileDialog.openFileDialog(file, frame, filter, title, description);
								else
									return null;
							}
						// The folder of the chosen file becomes the start folder for later dialogs
						// with this title.
						MiscFileDialog.setDefaultDirectory(title, newfile.getParentFile());
						return newfile;
					} else
						return null;
				} else {
					FileDialog dialog = MiscFileDialog.getFileDialog(frame,FileDialog.LOAD,title);
					dialog.setFilenameFilter(filter);

					// The AWT branch requires theDefaultDirectory to be non-null. It falls back to
					// mydocuments above.
					dialog.setDirectory(theDefaultDirectory.getAbsolutePath());
					if (file != null && file.getParent() != null) {
						dialog.setDirectory(file.getParent());
					}
					if (file != null) {
						dialog.setFile(file.getName());
					}

					dialog.setMode(FileDialog.LOAD);
					dialog.pack();
					WindowManager.centerWindow(dialog);
					// This is queued so that it runs while the modal dialog blocks the calling
					// thread.
					SwingUtilities.invokeLater(new Runnable() { public void run() { WindowManager.getForemostWindow(); } });
					dialog.show(); // blocks until user enters input
					
					if (dialog.getFile() == null)
						return null;
					// A null file name from the AWT dialog means the user cancelled.
					File newfile = new File(dialog.getDirectory() + dialog.getFile());
					// The native dialog can return a folder; it is rejected with the same
					// unsupported-file prompt.
					if (newfile.isDirectory()) {
						int i = MessageDialog.showQuestionDialog(frame, Strings.Get("IO.UnsupportedFileError1") + newfile.getName() + Strings.Get("IO.UnsupportedFileError2") , MessageDialog.NO_YES_OPTIONS);
						if (i == 1) 
							return openFileDialog(file, frame, filter, title, description);
						else
							return null;
					}
					MiscFileDialog.setDefaultDirectory(title, newfile.getParentFile());
					return newfile;
				}
			} finally {
				MiscFileDialog.updateControls(frame);
			}
		} finally {
			if (fullScreenWindow != null) fullScreenWindow.activate(null);
		}
	}
	
	private static void updateControls(final Component component) {
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				Object frame = MiscFileDialog.getFrameOrDialogAncestor(component);
				if (frame instanceof ApplicationFrame) {
					((ApplicationFrame)frame).updateControls();
				}
			}});
		}

	/** Find the closest Component that contains an ancestor that is Frame or Dialog. */
	private static Window getFrameOrDialogAncestor(Component component) {
		// A Frame or Dialog passed directly is its own owner.
		if (component instanceof Frame) return (Frame) component;
		if (component instanceof Dialog) return (Dialog) component;

		Window window = SwingUtilities.getWindowAncestor( component );
		// The loop climbs the owner chain past windows that are neither Frame nor Dialog. It
		// returns null when none is found.
		while (window != null && !(window instanceof Frame) && !(window instanceof Dialog))
			window = window.getOwner();
		
		return window;
	}

	/** Show a file chooser for the purpose of choosing a folder. */
	public static File openFolderDialog(File file, Component component, String title)
	{
		if (!SwingUtilities.isEventDispatchThread()) {
			final File theFile = file;
			final String theTitle = title;
			return MiscFileDialog.showOnEventThread(new DialogRequest() {
				public File show() {
					return MiscFileDialog.openFolderDialog(theFile, component, theTitle);
				}
			});
		}
		if (title == null) title = Strings.Get("IO.DefaultFolderChooserDialogTitle");
		
		// The chooser is shared, so the selection mode changed below must be put back to
		// FILES_ONLY before returning a chosen folder.
		IFileChooser fileChooser = MiscFileDialog.getStaticFileChooser();
		fileChooser.putClientProperty("FileChooser.useShellFolder", Boolean.TRUE);
			
		// Make the special folders writable while the chooser is shown;
		// this is reversed by MiscIO.resetSpecialFolderWritability()
		// in the finally block.
		if (!ignoreSpecialFolders) MiscIO.setSpecialFoldersWritable();
		
		// Prepare return code.
		int i = JFileChooser.CANCEL_OPTION;
		// i starts as CANCEL_OPTION, so an exception swallowed around showOpenDialog makes this
		// method return null.
		try {
			// If any changes to the appearance of the dialog are to be made, they should happen
			// before the dialog is rendered.  This is here so that the correct choice options
			// are specified when showOpenDialog(..) is called.
			
			if (!OSTricks.usingMac) fileChooser.updateUI();
		
			fileChooser.setDialogTitle(title);
			if (MiscFileDialog.getDefaultDirectory(title) != null) {
				System.out.println("Setting current directory to "+MiscFileDialog.getDefaultDirectory(title));
				fileChooser.setCurrentDirectory(MiscFileDialog.getDefaultDirectory(title));
			}
			fileChooser.rescanCurrentDirectory();

			fileChooser.resetChoosableFileFilters();

			fileChooser.setFileSelectionMode(javax.swing.JFileChooser.DIRECTORIES_ONLY);

			if (file != null && file.getParent() != null) {
				System.out.println("Setting current directory to "+file.getParent());
				fileChooser.setCurrentDirectory(new File(file.getParent()));
			}

			if (file == null) {
				fileChooser.setSelectedFile(nullfile);
				fileChooser.setSelectedFiles(nullfiles);
			} else {
				// Only the parent folder of a given file is used; the selection itself is cleared.
				fileChooser.setSelectedFile(nullfile);
			}
		try {
			final Window frame = MiscFileDialog.getFrameOrDialogAncestor(component);
			i = fileChooser.showOpenDialog(frame);
		} catch (final Exception e2) {
		}
		} finally {
			MiscIO.resetSpecialFolderWritability();
		}

		if (fileChooser.getSelectedFile() != null && i != JFileChooser.CANCEL_OPTION) {

			file = fileChooser.getSelectedFile();
			
			if (file == null) {
				fileChooser.setFileSelectionMode(javax.swing.JFileChooser.FILES_ONLY);
				return null;
			}
			// Remember the parent of the chosen folder, or the folder itself if it has none.
			File parent = file.getParentFile();
			// A root folder has no parent, so the folder itself is remembered.
			if (parent == null) parent = file;
			
			fileChooser.setFileSelectionMode(javax.swing.JFileChooser.FILES_ONLY);
			MiscFileDialog.setDefaultDirectory(title, parent);
			return file;
		} else
			return null;
		
	}
	
	/** Return a FileChooser to be used for cross-platform folder chooser dialogs. */
	public static IFileChooser getJavaFileChooser() {
		// This is required because JFileChooser components must be initialized
		// on the event thread.
		final IFileChooser[] choosers = new IFileChooser[1];

		Runnable creator = new Runnable() {
			public void run() {
				// JFileChooser must be built on the event thread. The one-element array carries
				// the result out of the anonymous Runnable.
				choosers[0] = new JavaFileChooser(FileSystemView.getFileSystemView());
				if (OSTricks.usingWindows) {
					choosers[0].addPropertyChangeListener( new PropertyChangeListener() {
						
						public void propertyChange(final PropertyChangeEvent e) {
							e.getPropertyName();
							// This runs on every property change, not only directory changes, and
							// recomputes writability each time.
							String cd = choosers[0].getCurrentDirectory().getPath();
							
							File file = new File(cd);
							boolean canWrite = file.canWrite();
							if (canWrite) {
								// reportedPaths grows by at most one entry per distinct path. This
								// keeps the message below to once per path.
								if (!reportedPaths.contains(cd)) {
									reportedPaths.add(cd);
								}
							} else {
								// File is write-protected, which is okay if it is one of the special folders
								canWrite = 
									cd.equals(SystemConfiguration.desktop) ||
									cd.equals(SystemConfiguration.mydocuments) || 
									cd.equals(SystemConfiguration.myrecentdocuments) || 
									cd.equals(SystemConfiguration.mypictures) || 
									cd.equals(SystemConfiguration.mymusic); 
								
								if (canWrite) {
									if (!reportedPaths.contains(cd)) {
										reportedPaths.add(cd);
										System.out.println("MiscIO: The path \""+cd+"\" can't be written to, but it was either My Documents or Desktop, so I set canWrite to true.");
									}
								} else {
									if (!reportedPaths.contains(cd)) {
										reportedPaths.add(cd);
									}
								}
							}
							FileChooserUI fcUI = choosers[0].getUI();
							if(fcUI instanceof BasicFileChooserUI) 
							{
								BasicFileChooserUI fileChooserUI = (BasicFileChooserUI) fcUI;
								// If we are not in writable location, disable new folder button.
								fileChooserUI.getNewFolderAction().setEnabled(canWrite);
							}
						}
					});
				}
			}};

		try {
			// The call blocks until the chooser exists. Any failure is logged and rethrown
			// unchecked with only its message.
			MiscAWT.runInEventDispatchThread(true, creator);	
		} catch (Throwable t) {
			ErrorManager.println(t);
			throw new RuntimeException(t.getMessage());
		}
		return choosers[0];
	}


	/** A dialog to be shown on the event dispatch thread. */
	private interface DialogRequest {
		File show();
	}

	/** The file chooser may only be used on the event dispatch thread: callers on other threads
	 * have their dialog shown there, and wait for the user's answer. */
	private static File showOnEventThread(final DialogRequest request) {
		final File[] answer = new File[1];
		MiscAWT.runInEventDispatchThread(true, true, new Runnable() {
			public void run() {
				answer[0] = request.show();
			}
		});
		return answer[0];
	}

	private static IFileChooser _fileChooser = null;
	protected static IFileChooser getStaticFileChooser() {
		// Every caller, including updateLocale, must already be on the event dispatch thread.
		if (!SwingUtilities.isEventDispatchThread()) {
			throw new IllegalStateException("getStaticFileChooser: Cannot interact with file chooser off the event dispatch thread.");
		}
		
		// If the file chooser has had an error, discard it and re-create it.
		if (_fileChooser != null) {
			// A chooser that reports an error is discarded and rebuilt on the next request.
			if (_fileChooser.hasHadError()) {
				System.out.println("MiscIO: Error in filechooser; regenerating.");
				_fileChooser = null;
			}
		}
		
		if (_fileChooser == null) {
			// try creating Vista filechooser.  If this is not found, it will be null.
			if (OSTricks.usingVistaOrLater && 
					false == PreferenceManager.roaming.getBoolean("ignoreVistaFileChooser", false)) {
				try {
					// Load the class by name, so that a missing class or a linkage error
					// is caught here and the Java file chooser is used instead.
					Class chooserClass = Class.forName("com.t4l.io.VistaFileChooser");
					_fileChooser = (IFileChooser) chooserClass.newInstance();				
				} catch (Throwable t) {
					ErrorManager.println(t);
				}
			}
			if (_fileChooser == null) {
				_fileChooser = MiscFileDialog.getJavaFileChooser();
			}
		}
		return _fileChooser;
	}

	/** Show a dialog for the purpose of saving a file. */
	public static File saveFileDialog(File file, Component component, String defaultSaveAsName, String suffix)
	{
		return MiscFileDialog.saveFileDialog(file, component, Strings.Get("IO.DefaultSaveFileDialogTitle"), defaultSaveAsName, suffix);
	}

	/** Show a dialog for the purpose of saving a file. */
	public static File saveFileDialog(File file, Component component, String title, String defaultSaveAsName, String suffix)
	{
		return MiscFileDialog.saveFileDialog(file, component, title, defaultSaveAsName, suffix, false);
	}

	/** Show a dialog for the purpose of saving a folder. */
	public static File saveFolderDialog(File file, Component component, String title, String defaultSaveAsName)
	{
		return MiscFileDialog.saveFileDialog(file, component, title, defaultSaveAsName, "", true);
	}

	/** Show a dialog for the purpose of saving a file or folder. */
	public static File saveFileDialog(File file, Component component, String title, String defaultSaveAsName, String suffix, boolean folderDialog)
	{
		if (!SwingUtilities.isEventDispatchThread()) {
			return MiscFileDialog.showOnEventThread(new DialogRequest() {
				public File show() {
					return MiscFileDialog.saveFileDialog(file, component, title, defaultSaveAsName, suffix, folderDialog);
				}
			});
		}
		// The chooser branch always asks before replacing an existing file. The AWT branch asks
		// only when a suffix had to be appended (see below).
		boolean shouldCheckIfFileExists = true;
		
		File newfile = null;

		final Window frame = MiscFileDialog.getFrameOrDialogAncestor(component);
		String filedirectory;
		File theCurrentDirectory;
		String f;
		
		if (OSTricks.usingWindows || OSTricks.usingLinux) {
			IFileChooser fileChooser = MiscFileDialog.getStaticFileChooser();
			// Folder dialogs on Windows 7 and later use a fresh Java chooser, not the cached one.
			if (folderDialog && OSTricks.usingWindows7OrLater) {
				// Folder dialogs on Windows 7 and later use the Java file chooser.
				fileChooser = MiscFileDialog.getJavaFileChooser();
			}
			
			fileChooser.putClientProperty("FileChooser.useShellFolder", Boolean.TRUE);
				
			// Make the special folders writable while the chooser is shown;
			// this is reversed by MiscIO.resetSpecialFolderWritability()
			// in the finally block.
			if (!ignoreSpecialFolders) MiscIO.setSpecialFoldersWritable();

			// Prepare return code.
			int i;
			try {
				// If any changes to the appearance of the dialog are to be made, they should happen
				// before the dialog is rendered.  This is here so that the correct choice options
				// are specified when showOpenDialog(..) is called.
				fileChooser.updateUI();
				
				if (folderDialog) {
					fileChooser.setFileSelectionMode(javax.swing.JFileChooser.DIRECTORIES_ONLY);
				} else {
					fileChooser.setFileSelectionMode(javax.swing.JFileChooser.FILES_ONLY);
				}
				fileChooser.setDialogTitle(title);
				if (!ignoreSpecialFolders) {
					if (MiscFileDialog.getDefaultDirectory(title) != null) {
						fileChooser.setCurrentDirectory(MiscFileDialog.getDefaultDirectory(title));
					} else {
						fileChooser.setCurrentDirectory(new File(SystemConfiguration.mydocuments));
					}
				}

				fileChooser.resetChoosableFileFilters();

				// In this branch suffix must be non-null, because it is upper-cased here.
				fileChooser.setFileFilter(new SuffixFileFilter(suffix.toUpperCase()));
				
				// A failure to enter the file's folder is logged, and the dialog opens in the
				// default folder instead.
				if (!ignoreSpecialFolders && file != null && file.getParent() != null) {
					try {
						fileChooser.setCurrentDirectory(new File(file.getParent()));
					} catch (Exception e) {
						ErrorManager.println(e);
						// ignore error
					}
				}

				if (file == null) {
					fileChooser.setSelectedFile(nullfile);
					fileChooser.setSelectedFiles(nullfiles);
				} else {
					fileChooser.setSelectedFile(file);
				}
				// A non-blank defaultSaveAsName replaces the selected file. It is placed in the
				// chooser's current directory.
				if (defaultSaveAsName != null && defaultSaveAsName.trim().length() > 0) {
					// Override proposed filename.
					fileChooser.setSelectedFile(new File(fileChooser.getCurrentDirectory()+ java.io.File.separator+defaultSaveAsName));
				}

				fileChooser.rescanCurrentDirectory();
				
				i = fileChooser.showSaveDialog(frame);
			} finally {
				MiscIO.resetSpecialFolderWritability();
			}
			// A null selection, or an explicit cancel, returns null without any validation.
			if (fileChooser.getSelectedFile() == null || i == JFileChooser.CANCEL_OPTION) {
				return null;
			}

			filedirectory = fileChooser.getSelectedFile().getParent();
			theCurrentDirectory = fileChooser.getCurrentDirectory();
			f = fileChooser.getSelectedFile().getAbsolutePath();

			shouldCheckIfFileExists = true;
			
			/* If we are doing folder selection, then switch back to selecting only files. */
			if (folderDialog) {
				// The shared chooser is put back to file selection after a folder dialog.
				fileChooser.setFileSelectionMode(javax.swing.JFileChooser.FILES_ONLY);
			}

		} else {
			FileDialog dialog = MiscFileDialog.getFileDialog(frame,FileDialog.SAVE,title);
			if (MiscFileDialog.getDefaultDirectory(title) != null) {
				dialog.setDirectory(MiscFileDialog.getDefaultDirectory(title).getAbsolutePath());
			} else {
				dialog.setDirectory(SystemConfiguration.mydocuments);
			}
			if (file != null && file.getParent() != null) {
				dialog.setDirectory(file.getParent());
			}
			if (file != null) {
				dialog.setFile(file.getName());
			}
			if (defaultSaveAsName != null && defaultSaveAsName.trim().length() > 0) {
				dialog.setFile(defaultSaveAsName);
			}
			WindowManager.centerWindow(dialog);

			SwingUtilities.invokeLater(new Runnable() { public void run() { WindowManager.getForemostWindow(); } });

			dialog.show(); // blocks until user enters input
			if (dialog.getFile() == null)
				return null;
			
			filedirectory = dialog.getDirectory();
			theCurrentDirectory = new File(filedirectory);
			if (filedirectory == null) filedirectory = "";
			
			// A separator is appended so the file name can be concatenated. A null directory
			// becomes a name with only a leading separator.
			filedirectory += File.separatorChar;
			f = filedirectory + dialog.getFile();
			if (dialog.getFile() == null) {
				f = filedirectory + "Untitled";
			}
			
			// Remove the filename that we just selected in this dialog, so that
			// next time the default value will be reset.
			dialog.setFile("Untitled");
			
			shouldCheckIfFileExists = false;
		}
		
		final String originalPath = f;

		// The suffix is appended when missing, and the existence check is then forced. For
		// example, "report" with suffix "txt" becomes "report.txt", which may already exist.
		if (suffix != null && suffix.length() > 0) {
			if (!f.endsWith("." + suffix)) {
				shouldCheckIfFileExists = true;

				f += "." + suffix;
			}
		}
		newfile = new File(f);

		boolean dirCanWrite = MiscIO.canWrite(newfile);

		// On Windows, the special folders are accepted even when the write check fails.
		if (OSTricks.usingWindows && !dirCanWrite) {
			// Accept the special folders as writable on Windows.
			dirCanWrite = 
				filedirectory != null &&  (
								filedirectory.equals(SystemConfiguration.desktop) ||
								filedirectory.equals(SystemConfiguration.mydocuments) || 
								filedirectory.equals(SystemConfiguration.myrecentdocuments) || 
								filedirectory.equals(SystemConfiguration.mypictures) || 
								filedirectory.equals(SystemConfiguration.mymusic));
		}
		
		// Check for path separators in the requested new filename.
		boolean containsFileSeparators = false;
		String hereString = theCurrentDirectory.getAbsolutePath();
		String relativePath = newfile.getAbsolutePath();
		// The path relative to the current directory must be a bare name. For example, with
		// directory C:\a and file C:\a\b\c.txt, the relative path is "b\c.txt", which contains a
		// separator and is rejected.
		if (relativePath.indexOf(hereString) == 0) {
			relativePath = relativePath.substring(hereString.length());
			if (relativePath.length() > 0 && relativePath.charAt(0) == File.separatorChar) {
				relativePath = relativePath.substring(1);
			} 
			if (relativePath.indexOf(File.separator) >= 0) {
				containsFileSeparators = true;
			}
		} 
		
		if (dirCanWrite && MiscIO.isValidFileName(newfile) && !containsFileSeparators) {
			// canWrite is false both for files that do not exist and for existing files that are
			// read-only or locked.
			boolean canWrite = MiscFileDialog.exists(newfile) && newfile.canWrite() && !MiscIO.isFileLocked(newfile, true);
			
			// If the file exists, and either we must ask or it can't be written,
			// inspect further whether it is okay to replace the file.
			if (MiscFileDialog.exists(newfile) && (
					shouldCheckIfFileExists || !canWrite
					)) {
				// An existing file that cannot be written may not be replaced. Option 1 reopens
				// the dialog at that file; anything else cancels.
				if (!canWrite) {
					int confirmOption = MessageDialog.showWarningDialog(frame, Strings.Get("IO.ReplaceFileErrorMessage1") + newfile.getName() + Strings.Get("IO.ReplaceFileErrorMessage2"), MessageDialog.CANCEL_OK_OPTIONS);
					if (confirmOption == 1) {
						return MiscFileDialog.saveFileDialog(newfile, frame, title, newfile.getName(), suffix, folderDialog);	
					}
					return null;
				}
				String message = Strings.Get("IO.ReplaceFileMessage1") + newfile.getName() + Strings.Get("IO.ReplaceFileMessage2");
				
				// If the user tried to create a folder, display a different message.
				if (folderDialog) {
					message = Strings.Get("IO.ReplaceFolderMessage1") + newfile.getName() + Strings.Get("IO.ReplaceFolderMessage2");
				}
				// Ask for confirmation.
				int confirmOption = MessageDialog.showQuestionDialog(frame, message, MessageDialog.CANCEL_NO_YES_OPTIONS, Strings.Get("IO.FilenameErrorTitle"));
				// Results of 0 or less cancel, 1 reopens the dialog, and any other result accepts
				// replacement.
				if (confirmOption <= 0) return null;
				if (confirmOption == 1) {
					return MiscFileDialog.saveFileDialog(newfile, frame, title, newfile.getName(), suffix, folderDialog);
				}
			}

			// Remembering the folder is best effort; any Throwable is ignored so that the chosen
			// file is still returned.
			try {
				File parentFolder = newfile.getParentFile();
				if (parentFolder == null && newfile.isDirectory()) {
					parentFolder = newfile;
				}
				if (parentFolder != null)
					MiscFileDialog.setDefaultDirectory(title, parentFolder);
			} catch (Throwable e) {
				// Failing to remember the folder is not fatal.
			}
			return newfile;
		}
		String message;
		if (containsFileSeparators) {
			message = Strings.Get("IO.InvalidFilenameSeparatorMessage" , relativePath);
		} else {
			if (filedirectory == null) {
				message = Strings.Get("IO.InvalidFilenameErrorMessage" , originalPath);
			} else {
				if (!dirCanWrite) {
					message = Strings.Get("IO.InvalidDirectoryErrorMessage" , filedirectory);
				} else {
					message = Strings.Get("IO.InvalidFilenameErrorMessage" , newfile.getName());
				}
			}
		}
		// For invalid names or folders, option 1 reopens the dialog with the original arguments;
		// anything else returns null.
		int i = MessageDialog.showWarningDialog(frame, message, MessageDialog.CANCEL_OK_OPTIONS); 
		
		if (OSTricks.usingMac && OSTricks.getOS() == OSTricks.MAC_10_3) {
			// Pause briefly after the warning dialog on this platform.
			try {
				Thread.sleep(100);
			} catch (Exception e) {
				Thread.yield();
			}
		}

		if (i == 1) {
			return MiscFileDialog.saveFileDialog(file, frame, title, defaultSaveAsName, suffix, folderDialog);
		}
		
		return null;
	}

	public static boolean exists(File f) {
		if (f.exists()) return true;
		return false;
	}
	
	/** Determine if a new file should be written in the given folder, asking the user
	 * about replacing an existing file and displaying an error dialog for invalid names.
	 * Returns 0 to go ahead, otherwise 1 or 2 depending on the user's choice.
	 */
	public static int shouldWriteNewFile(Component component, final File parentDirectory, final String name, final boolean folder) {
		// The results follow JOptionPane codes. YES_OPTION and APPROVE_OPTION are both 0 (go
		// ahead), NO_OPTION is 1 (choose again), and CANCEL_OPTION is 2.
		final File newfile = new File(parentDirectory, name);

		boolean dirCanWrite = MiscIO.canWrite(newfile);
		
		final Window frame = MiscFileDialog.getFrameOrDialogAncestor(component);
		String filedirectory = parentDirectory.getAbsolutePath();
		
		if (OSTricks.usingWindows && !dirCanWrite) {
			// Accept the special folders as writable on Windows.
			dirCanWrite = 
				filedirectory.equals(SystemConfiguration.desktop) ||
				filedirectory.equals(SystemConfiguration.mydocuments) || 
				filedirectory.equals(SystemConfiguration.myrecentdocuments) || 
				filedirectory.equals(SystemConfiguration.mypictures) || 
				filedirectory.equals(SystemConfiguration.mymusic);
		}

		// Check for path separators in the requested new filename.
		boolean containsFileSeparators = false;
		String hereString = parentDirectory.getAbsolutePath();
		String relativePath = newfile.getAbsolutePath();
		if (relativePath.indexOf(hereString) == 0) {
			relativePath = relativePath.substring(hereString.length());
			if (relativePath.length() > 0 && relativePath.charAt(0) == File.separatorChar) {
				relativePath = relativePath.substring(1);
			} 
			if (relativePath.indexOf(File.separator) >= 0) {
				containsFileSeparators = true;
			}
		} 
		
		if (dirCanWrite && MiscIO.isValidFileName(newfile) && !containsFileSeparators) {
			// A valid name that does not exist yet falls through to approval without asking.
			if (MiscFileDialog.exists(newfile)) {
				boolean canWrite = MiscFileDialog.exists(newfile) && newfile.canWrite() && !MiscIO.isFileLocked(newfile, true);
				
				if (!canWrite) {
					int confirmOption = MessageDialog.showWarningDialog(frame, Strings.Get("IO.ReplaceFileErrorMessage1") + newfile.getName() + Strings.Get("IO.ReplaceFileErrorMessage2"), MessageDialog.CANCEL_OK_OPTIONS);
					if (confirmOption == 1) {
						return JOptionPane.NO_OPTION;
					}
					return JOptionPane.CANCEL_OPTION;
				}
				String message = Strings.Get("IO.ReplaceFileMessage1") + newfile.getName() + Strings.Get("IO.ReplaceFileMessage2");
				
				// If the user tried to create a folder, display a different message.
				if (folder) {
					message = Strings.Get("IO.ReplaceFolderMessage1") + newfile.getName() + Strings.Get("IO.ReplaceFolderMessage2");
				}
				// Ask for confirmation.
				int confirmOption = JOptionPane.showConfirmDialog(frame, message, Strings.Get("IO.FilenameErrorTitle"), JOptionPane.YES_NO_CANCEL_OPTION);
				if (confirmOption == JOptionPane.YES_OPTION) {
					return JOptionPane.YES_OPTION;
				}
				if (confirmOption == JOptionPane.NO_OPTION) {
					return JOptionPane.NO_OPTION;
				}
				return JOptionPane.CANCEL_OPTION;
			}
		} else {
			String message;
			if (containsFileSeparators) {
				message = Strings.Get("IO.InvalidFilenameSeparatorMessage" , relativePath);
			} else if (!dirCanWrite) {
				message = Strings.Get("IO.InvalidDirectoryErrorMessage" , filedirectory);
			} else {
				message = Strings.Get("IO.InvalidFilenameErrorMessage" , newfile.getName());
			}
			int i = MessageDialog.showWarningDialog(frame, message, MessageDialog.CANCEL_OK_OPTIONS); 
			
			if (OSTricks.usingMac && OSTricks.getOS() == OSTricks.MAC_10_3) {
				// Pause briefly after the warning dialog on this platform.
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					Thread.yield();
				}
			}
			if (i == 1) {
				return JOptionPane.NO_OPTION;
			} else {
				return JOptionPane.CANCEL_OPTION;
			}
		}
		return JFileChooser.APPROVE_OPTION;
	}

	/** Display a locate file dialog to find the specified missing file. */
	public static File letUserLocateFile(final Component component, final String missingFileName) {
		final Window frame = getFrameOrDialogAncestor(component);
		// The title is built from the missing name, so each missing file name gets its own
		// remembered directory.
		return openFileDialog(null,frame,null,Strings.Get("IO.UseLocateFileMessage") + missingFileName + "\"");
	}

	private MiscFileDialog() {
	}

	/**
	 * Sets the locale of the strings and of the
	 * internal dialogs to match this choice.
	 */
	public static void updateLocale(final Locale locale) {		
		// Update Strings with particular locale.
		Strings.getDefaultStrings().setLocale(locale);
		
		// Update file choosers.
		if (MiscFileDialog.getStaticFileChooser() != null) MiscFileDialog.getStaticFileChooser().setLocale(locale);
		if (defaultDialog != null) defaultDialog.setLocale(locale);
	}
}
