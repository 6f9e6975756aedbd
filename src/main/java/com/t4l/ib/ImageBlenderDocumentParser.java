package com.t4l.ib;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.DocumentParser;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualImage;

import java.io.File;

/**
 * Reads the documents of ImageBlender and Pixie, and also plain picture files: a picture file
 * becomes a VisualImage named after the file, which the frame then puts on a page of its own.
 */
public class ImageBlenderDocumentParser extends DocumentParser {

	@Override
	public DocumentNode parse(ApplicationFrame host, File file, TaskDescription td, boolean revert,
			boolean shouldFinishMonitor) throws Exception {
		// Picture files are read here, before the document formats; any other file, or a null one,
		// goes to the superclass.
		if (file != null && ImageUtilities.accepts(file)) {
			try {
				VisualImage image = new VisualImage(file, td);
				image.setName(MiscIO.getFileNameWithoutSuffix(file.getName()));
				return image;
			} finally {
				// The monitor is finished even when reading the picture throws, but only when the
				// caller asked for that.
				if (td != null && shouldFinishMonitor)
					td.finish();
			}
		}
		return super.parse(host, file, td, revert, shouldFinishMonitor);
	}
}
