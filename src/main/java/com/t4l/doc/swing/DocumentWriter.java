/*
 * Saves a document node as a zipped XML archive at the given file, reporting progress through the
 * task description. The write runs on the calling thread through run().
 */
package com.t4l.doc.swing;

import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLZipWriter;

import java.io.File;
import java.io.IOException;

public class DocumentWriter {

	public void write(File save, TaskDescription taskDescription, DocumentNode doc,
					  boolean updateName)
													throws IOException {
		// With updateName set, the document is stored under the target file's name; otherwise it
		// keeps its current name.
		XMLZipWriter writer = new XMLZipWriter(save,
			new XMLDocumentWrapper(doc,
								   updateName ? save.getName() : doc.getName(),
								   save.getPath()));
		writer.setTaskDescription(taskDescription);
		writer.run();
	}
}
