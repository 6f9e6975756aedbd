/*
 * Reads a saved document from a file or stream and builds a root DocumentNode whose class follows
 * the document's type value. Each public parse entry checks the roaming preference "sax.parsing"
 * (false when the store is null or the key is unset) to choose between a streaming reader and a
 * tree-building reader. Both private paths read .xml files directly and anything else as a zip
 * archive, then build the root, store a checksum and resolve saved file paths. Read failures other
 * than user cancellation are kept, and parsing goes on with whatever was read; a damaged-file
 * dialog may then be shown in place of finishing the task description.
 */
package com.t4l.doc.swing;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileResolver;
import com.t4l.io.MiscIO;
import com.t4l.io.UnsupportedFileException;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.DocumentNodeFactory;
import com.t4l.visual.Pixie3Document;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLParser;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLZipReader;
import com.t4l.xml.XMLZipSaxReader;

import java.awt.Dimension;
import java.io.File;
import java.io.InputStream;
import java.util.Hashtable;

import javax.xml.namespace.QName;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class DocumentParser {

	/** 
	 * Parses the given file, finishing the task description when done.
	 */
	public final DocumentNode parse(ApplicationFrame host, File file, TaskDescription td, boolean revert)
																						throws Exception {
		// Passes true, so the task description is finished when parsing succeeds with no kept read
		// error, and also when an exception escapes.
		return parse(host, file, td, revert, true);
	}



	public DocumentNode parse(
		final ApplicationFrame host, final File file, final TaskDescription td, final boolean revert,
		final boolean shouldFinishMonitor)
							throws Exception {
		if (file == null)
			throw new NullPointerException(Strings.Get("ApplicationFrame.NoFileError"));
		try {
			// When the roaming store is null, the tree parser is used.
			if (PreferenceManager.roaming != null && PreferenceManager.roaming.getBoolean("sax.parsing", false))
				return parseUsingSaxParser(host, file, null, td, null, revert, shouldFinishMonitor);
			else
				return parseUsingOldParser(host, file, null, td, null, revert, shouldFinishMonitor);
		}
		catch(Exception e) {
			// Any failure from either parser finishes the task description here before rethrowing,
			// unless the caller asked to keep the monitor open.
			if (td != null && shouldFinishMonitor)
				td.finish();
			throw e;
		}
	}



	public DocumentNode parse(InputStream in, Cancellable cancellable)
							throws Exception {
		if (in == null)
			throw new NullPointerException(Strings.Get("ApplicationFrame.NoFileError"));
		// Stream input has no host, file or task description, so cancellation goes only through
		// the cancellable, and the dialog and finish steps below are skipped.
		if (PreferenceManager.roaming == null || !PreferenceManager.roaming.getBoolean("sax.parsing", false))
			return parseUsingOldParser(null, null, in, null, cancellable, false, false);
		else
			return parseUsingSaxParser(null, null, in, null, cancellable, false, false);
	}



	private DocumentNode parseUsingOldParser(
		final ApplicationFrame host, final File file, final InputStream in, final TaskDescription td,
		Cancellable cancellable, boolean revert, boolean shouldFinishMonitor)
							throws Exception {

		XMLTag tag = null;
		Exception latentException = null;
		// Without an explicit cancellable, the task description serves as the cancel source for
		// the stream-based reader below.
		if (cancellable == null)
			cancellable = td;
		try {
			Hashtable resources = null;
			// The checksum stays -1 for plain .xml files, which are not read as archives.
			long checksum = -1l;
			if (file != null && MiscIO.getSuffix(file).equals("xml"))
				tag = new XMLParser(file).getTags();
			else {
				XMLZipReader reader;
				// Archives under 18432 bytes are read with no progress reporting and with file
				// resolution always on, and their read errors are not caught here, so they
				// propagate.
				if (file != null && file.length() < 18432L) {
					reader = new XMLZipReader(file, null, DocumentNodeFactory.ALL_PREVIEW_PNGS, true, null);
					checksum = reader.read();
				}
				else {
					if (td != null) {
						td.setNote(Strings.Get("ApplicationFrame.OpeningDocumentStep1"));
						if (revert)
							td.setTitle(Strings.Get("ApplicationFrame.RevertingDocumentTitle"));
						else
							td.setTitle(Strings.Get("ApplicationFrame.OpeningDocumentTitle"));
					}
					if (file != null)
						reader = new XMLZipReader(file, td, DocumentNodeFactory.ALL_PREVIEW_PNGS, isResolvingFiles(), null);
					else
						reader = new XMLZipReader(in, -1L, td, DocumentNodeFactory.ALL_PREVIEW_PNGS, cancellable);
					try {
						checksum = reader.read();
					}
					catch(UserCancelledException e) {
						throw e;				
					}
					catch(Exception e) {
						// The error is kept rather than thrown: the partly read main tag, if any,
						// is still used, and the problem shows up later as the damaged-file
						// dialog.
						latentException = e;
						System.err.println("The following error occurred while parsing \"" + (file != null ? file.getName() : in) + "\", but I continued as best I could.  Tree exists = " + (reader.getMainTag() != null));
						ErrorManager.println(e);
					}
				}
				tag = reader.getMainTag();
				resources = reader.resourceMap;
			}

			// A null tag means nothing usable was read, whether or not a read error was kept.
			if (tag == null)
				throw new UnsupportedFileException(Strings.Get("ApplicationFrame.UnsupportedFileMessage") + file + "\"");

			XMLTag document = tag.getTag("document");
			String creator = "Unknown";
			boolean hit = false;
			// The creator is the value of the child that follows a child whose value is "creator";
			// for example, children valued name, creator, X give X. If "creator" is the last
			// child, "Unknown" remains.
			for(int i=0;i<document.getTagCount();i++) {
				final XMLTag child = document.getTag(i);
				final String value = child.getValue();
				if (value != null && value.equals("creator"))
					hit = true;
				else if (hit) {
					hit = false;
					creator = value;
				}
			}

			XMLTag type = document.getTag("type");

			if (td != null) {
				td.setNote(Strings.Get("ApplicationFrame.OpeningDocumentStep2"));
				td.setIndeterminate(false);
				// The progress maximum is the count of descendant tags under document, fixed
				// before the node constructors, which receive td, build the tree.
				td.setMaximum(document.getDescendantCount());
			}

			DocumentNode documentRoot = null;
			// Type names are matched ignoring case, in this order. Any other type must be accepted
			// by VisualMember.supportsXMLType, or the parse fails with an unsupported-object
			// message.
			if (type.getValue().equalsIgnoreCase("movie"))
				documentRoot = new VisualTreeAnimation(document, resources, td);
			else if (type.getValue().equalsIgnoreCase("pixie3")) {
				final Dimension thumbnailSize =
							new Dimension(76, 57);
				documentRoot = new Pixie3Document(document, resources, thumbnailSize, false, td, null);
			}
			else if (type.getValue().equalsIgnoreCase("chapter")) {
				final Dimension thumbnailSize =
							new Dimension(76, 57);
				documentRoot = new VisualCanvasGroup(document, resources, thumbnailSize, false, td, null);
			}
			else if (type.getValue().equalsIgnoreCase("canvas")) {
				documentRoot = new VisualCanvas(document, resources, false, td, null);
			}
			else if (VisualMember.supportsXMLType(type.getValue()))
				documentRoot = VisualMember.createVisualMember(document, resources, td);
			else
				throw new RuntimeException(Strings.Get("ApplicationFrame.UnsupportedObjectMessage") + type.getValue() + "\"");

			documentRoot.setTransientValue("creator", creator);
			documentRoot.setTransientValue("checksum", new Long(checksum));

			String savedFileString = (String)documentRoot.getValue("save_path");
			// Saved paths are resolved only when reading from a file, since the resolver is built
			// from the current file and the stored save_path. An unrecognized path is logged, and
			// the tree is returned unresolved.
			if (savedFileString != null && file != null) {
				File savedFile = new File(savedFileString);
				try {
					FileResolver resolver = new FileResolver(file, savedFile);
					documentRoot.resolveFiles(resolver);
				}
				catch(FileResolver.UnrecognizedPathException e) {
					ErrorManager.println(e);
				}
			}

			if (latentException != null) {
				final File theFile = file;
				Runnable showError = new Runnable() {
					public void run() {
						MessageDialog.showErrorDialog(host,
													  Strings.Get("ApplicationFrame.DamagedFileMessage1")
													  + theFile.getName()
													  + Strings.Get("ApplicationFrame.DamagedFileMessage2"));
					}
				};
				// The dialog runs directly on the calling thread, and in this branch the task
				// description is not finished.
				if (td != null && !td.isFinished()) {
					showError.run();
				}
			}
			else if (td != null && shouldFinishMonitor)
				td.finish();

			return documentRoot;
		}
		catch(Exception e) {
			// Errors raised before a tag existed are rethrown without logging here, and user
			// cancellations are never logged.
			if (tag != null && !(e instanceof UserCancelledException))
				ErrorManager.println(e);
			throw e;			
		}
	}



	/**
	 * Overriding this changes the resolution flag given to readers of archives of 18432 bytes or
	 * more; smaller archives always pass true.
	 */
	public boolean isResolvingFiles() {
		return true;
	}



	/**
	 * Follows the same flow as the tree parser, over a streaming reader. Here the cancellable is
	 * passed to the file-based archive reader, no creator value is extracted, and a kept read
	 * error cancels the task description before the dialog is shown.
	 */
	private DocumentNode parseUsingSaxParser(
		final ApplicationFrame host, final File file, InputStream in, final TaskDescription td,
		Cancellable cancellable, boolean revert, boolean shouldFinishMonitor)
							throws Exception {

		StaxDocumentReader docReader = null;
		Exception latentException = null;
		Hashtable resources = null;
		long checksum = -1l;
		if (file != null && MiscIO.getSuffix(file).equals("xml"))
			docReader = new StaxDocumentReader(file);
		else {
			XMLZipSaxReader reader;
			if (file != null && file.length() < 18432L) {
				reader = new XMLZipSaxReader(file, null, DocumentNodeFactory.ALL_PREVIEW_PNGS, true, null);
				checksum = reader.read();
			}
			else {
				if (td != null) {
					td.setNote(Strings.Get("ApplicationFrame.OpeningDocumentStep1"));
					if (revert)
						td.setTitle(Strings.Get("ApplicationFrame.RevertingDocumentTitle"));
					else
						td.setTitle(Strings.Get("ApplicationFrame.OpeningDocumentTitle"));
				}
				if (file != null) {
					reader = new XMLZipSaxReader(file, td, DocumentNodeFactory.ALL_PREVIEW_PNGS,
																	isResolvingFiles(), cancellable);
				}
				else
					reader = new XMLZipSaxReader(in, -1L, td, DocumentNodeFactory.ALL_PREVIEW_PNGS, cancellable);
				try {
					checksum = reader.read();
				}
				catch(UserCancelledException e) {
					throw e;				
				}
				catch(Exception e) {
					latentException = e;
					System.err.println("The following error occurred while parsing \"" + (file != null ? file.getName() : in) + "\", but I continued as best I could.  Tree exists = " + (reader.getDocumentReader() != null));
					ErrorManager.println(e);
				}
			}
			docReader = reader.getDocumentReader();
			resources = reader.resourceMap;
		}

		if (docReader == null)
			throw new UnsupportedFileException(Strings.Get("ApplicationFrame.UnsupportedFileMessage") + file + "\"");

		String type = docReader.getDocumentType();

		// Peek at the first start element; its type attribute, if present,
		// overrides the document type.
		while(docReader.hasNextEvent()) {
			final XMLEvent e = docReader.nextEvent();
			if (e.isStartElement()) {
				final StartElement se = e.asStartElement();
				Attribute t_attr = se.getAttributeByName(QName.valueOf("type"));
				if (t_attr != null)
					type = t_attr.getValue();
				break;
			}
		}

		if (td != null) {
			td.setNote(Strings.Get("ApplicationFrame.OpeningDocumentStep2"));
			td.setIndeterminate(false);
			long d = docReader.getSize();
			// The cast to int truncates sizes beyond the int range.
			td.setMaximum((int) d);
		}

		DocumentNode documentRoot = null;
		if (type.equalsIgnoreCase("movie"))
			documentRoot = new VisualTreeAnimation(docReader, resources, td);
		else if (type.equalsIgnoreCase("pixie3")) {
			final Dimension thumbnailSize =
						new Dimension(76, 57);
			documentRoot = new Pixie3Document(docReader, resources, thumbnailSize, false, td, null);
		}
		else if (type.equalsIgnoreCase("chapter")) {
			final Dimension thumbnailSize =
						new Dimension(76, 57);
			documentRoot = new VisualCanvasGroup(docReader, resources, thumbnailSize, false, td, null);
		}
		else if (type.equalsIgnoreCase("canvas")) {
			documentRoot = new VisualCanvas(docReader, null, resources, false, td, null);
		}
		else if (VisualMember.supportsXMLType(type))
			documentRoot = VisualMember.createVisualMember(docReader, resources, td);
		else
			throw new RuntimeException(Strings.Get("ApplicationFrame.UnsupportedObjectMessage") + type + "\"");

		documentRoot.setTransientValue("checksum", new Long(checksum));

		String savedFileString = (String)documentRoot.getValue("save_path");
		if (savedFileString != null) {
			File savedFile = new File(savedFileString);
			try {
				FileResolver resolver = new FileResolver(file, savedFile);
				documentRoot.resolveFiles(resolver);
			}
			catch(FileResolver.UnrecognizedPathException e) {
				ErrorManager.println(e);
			}
		}

		if (latentException != null) {
			final File theFile = file;
			Runnable showError = new Runnable() {
				public void run() {
					MessageDialog.showErrorDialog(host,
												  Strings.Get("ApplicationFrame.DamagedFileMessage1")
												  + theFile.getName()
												  + Strings.Get("ApplicationFrame.DamagedFileMessage2"));
				}
			};
			if (td != null && !td.isFinished()) {
				td.cancel();
				showError.run();
			}
		}
		else if (td != null && shouldFinishMonitor)
			td.finish();

		return documentRoot;
	}

}
