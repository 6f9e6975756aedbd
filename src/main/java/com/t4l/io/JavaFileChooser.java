/*
 * A Swing file chooser that sets a flag hasHadError reports whenever showing an open or save
 * dialog throws an unchecked exception, then rethrows it.
 */
package com.t4l.io;

import java.awt.Component;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;

/** The Swing file chooser; remembers when showing it failed. */
public class JavaFileChooser extends JFileChooser implements IFileChooser {
	private static final long serialVersionUID = 1L;

	/**
	 * Once set, the flag is never cleared.
	 */
	private boolean error = false;

	public JavaFileChooser(FileSystemView view) {
		super(view);
	}

	public boolean hasHadError() {
		return error;
	}

	public int showOpenDialog(Component parent) {
		try {
			return super.showOpenDialog(parent);
		} catch (RuntimeException e) {
			error = true;
			throw e;
		}
	}

	public int showSaveDialog(Component parent) {
		try {
			return super.showSaveDialog(parent);
		} catch (RuntimeException e) {
			error = true;
			throw e;
		}
	}
}
