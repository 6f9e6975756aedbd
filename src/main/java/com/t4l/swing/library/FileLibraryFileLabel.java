package com.t4l.swing.library;

/**
 * The label of a FileLibraryObject: the file's preview over the entry's name.
 */
public class FileLibraryFileLabel extends LibraryFileLabel {
	private static final long serialVersionUID = 1L;

	public FileLibraryFileLabel(FileLibraryObject lo) {
		super(lo, lo.library);
		initialize(lo.getFile(), null);
		// The name is set only for entries with an explicit name or with no parent.
		if (lo.name != null || lo.getParentObject() == null) setText(lo.getName());
	}

	@Override
	protected boolean _isContainer() {
		return getLibraryObject().isResourceContainer();
	}
}
