package com.t4l.ib;

import com.t4l.Tech4Learning;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.FilenameFilter;

import javax.swing.JDialog;

/**
 * A window holding the picture library, from which pictures are dragged onto the canvas or added
 * with a double click. It stays open beside the frame.
 */
public class ImageBlenderLibraryDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	final LibraryPanel libraryPanel;

	public ImageBlenderLibraryDialog(ImageBlenderFrame frame) {
		// Not modal, so the frame stays usable while the library is open.
		super(frame, Strings.Get("ImageBlenderLibraryDialog.Title"), false);
		libraryPanel = new LibraryPanel(frame, false, false) {
			private static final long serialVersionUID = 1L;

			/** Only pictures go in an ImageBlender document. */
			@Override
			public boolean isFileSuffixSupported(String suffix) {
				// The suffix test and the folder listing use the same picture filter, so what is
				// listed and what is accepted agree.
				return Tech4Learning.getGraphicImageFileFilter().acceptsExtension(suffix);
			}

			@Override
			protected FilenameFilter getSupportedFilenameFilter() {
				return Tech4Learning.getGraphicImageFileFilter();
			}
		};
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(libraryPanel, BorderLayout.CENTER);
		// Fixed first size; setLocationRelativeTo runs after it so the window is placed at this
		// size.
		setSize(new Dimension(300, 450));
		setLocationRelativeTo(frame);
	}

	/** Reads the library folders again, after the preferences may have changed them. */
	public void update() {
		libraryPanel.update();
	}
}
