package com.t4l.io;

import java.io.File;

/**
 * Finds the files a document refers to after the document was moved: a missing file that lay
 * under the folder the document was saved in is looked for under the folder it was opened from.
 */
public class FileResolver {
	/** Thrown when the opened and saved locations cannot be related. */
	public static class UnrecognizedPathException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public UnrecognizedPathException(String message) {
			super(message);
		}
	}

	private final File openedDir;
	private final File savedDir;

	/**
	 * @param openedFile the file the document was opened from.
	 * @param savedFile the file the document says it was saved as.
	 */
	public FileResolver(File openedFile, File savedFile) {
		if (openedFile == null || savedFile == null)
			throw new UnrecognizedPathException("The opened file (" + openedFile + ") and the saved file (" + savedFile + ") must both be known.");
		openedDir = openedFile.getAbsoluteFile().getParentFile();
		savedDir = savedFile.getAbsoluteFile().getParentFile();
		// A parent is null only for a root path.
		if (openedDir == null || savedDir == null)
			throw new UnrecognizedPathException("Unrecognized path: \"" + savedFile + "\"");
	}

	/**
	 * Returns the file, or where it is now when it moved with the document.
	 * @param mustExist when true, the new path is only returned if a file is there.
	 */
	public File resolve(File file, boolean mustExist) {
		// A null file or an existing file is returned unchanged.
		if (file == null || file.exists())
			return file;
		String path = file.getAbsolutePath();
		String saved = savedDir.getAbsolutePath();
		// The trailing separator keeps "/a/b" from matching "/a/bc/x".
		if (!saved.endsWith(File.separator))
			saved += File.separator;
		File moved;
		// The relative position is kept. Saved in /old, opened from /new: /old/img/x.png becomes
		// /new/img/x.png.
		if (path.startsWith(saved))
			moved = new File(openedDir, path.substring(saved.length()));
		else
			moved = new File(openedDir, file.getName());
		if (mustExist && !moved.exists())
			return file;
		return moved;
	}
}
