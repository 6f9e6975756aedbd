package com.t4l.io;

import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.FileChooserUI;

/** The file chooser the file dialogs use: the Java one, or a native one where there is one. */
public interface IFileChooser {
	/**
	 * The names match JFileChooser's, so JavaFileChooser implements most of them by inheritance.
	 */
	public void putClientProperty(Object key, Object value);

	public void updateUI();

	public FileChooserUI getUI();

	public void addPropertyChangeListener(PropertyChangeListener l);

	public void setFileSelectionMode(int mode);

	public void setDialogTitle(String title);

	public void setCurrentDirectory(File dir);

	public File getCurrentDirectory();

	public void rescanCurrentDirectory();

	public void resetChoosableFileFilters();

	public FileFilter getAcceptAllFileFilter();

	public void setFileFilter(FileFilter filter);

	public void setSelectedFile(File file);

	public void setSelectedFiles(File[] files);

	public File getSelectedFile();

	public int showOpenDialog(Component parent);

	public int showSaveDialog(Component parent);

	/** Whether the chooser failed while it was shown, so a new one should be made. */
	public boolean hasHadError();

	public void setLocale(java.util.Locale l);
}
