/*
 * Opens a document by joining a collaboration group instead of reading a file. getDocumentNode
 * pauses the group and fetches its startup info. It then moves the group to the starting message
 * ID, applies the locks, writes the document bytes to a temp file, and parses that file. cancel
 * closes the group.
 */
package com.t4l.doc.swing;

import com.t4l.collaboration.CollaborationException;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.doc.MetaInfo;
import com.t4l.ib.pixie.collaboration.PixieCollaborationHost;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualImage;

import java.io.File;

public class JoinCollaborationGroupJob extends OpenDocumentJob {

	private final CollaborationGroup group;

	public JoinCollaborationGroupJob(CollaborationGroup group,
			boolean isReverting) throws CollaborationException {
		super(isReverting);
		// When reverting, the group returned by restart() replaces the given one; a
		// CollaborationException from restart propagates out of the constructor.
		if (isReverting)
			this.group = group.restart();
		else
			this.group = group;
	}

	public CollaborationGroup getCollaborationGroup() {
		return group;
	}

	public boolean canReadAndWrite() {
		return true;
	}

	public String getDialogTitleKey() {
		return null;
	}

	public DocumentNode getDocumentNode(ApplicationFrame frame,
			TaskDescription td) throws Exception {
		group.pause();
		PixieCollaborationHost.GroupStartupInfo info = (PixieCollaborationHost.GroupStartupInfo) group
				.getResource("initial", "initial");
		group.advanceTo(info.startingMessageID);
		group.setCurrentLocks(info.locks);

		File f = FileManager.createTempFile();
		MiscIO.writeBytesToFile(f, info.documentBytes);
		// The static image-selection flag is set only for this parse, and finally clears it even
		// when parsing throws.
		try {
			VisualImage.OPEN_WITH_IMAGE_SELECTIONS = true;
		return frame.parseNewDocument(f, td, isReverting(), false);
		} finally {
			VisualImage.OPEN_WITH_IMAGE_SELECTIONS = false;
		}
	}

	public void cancel() throws Exception {
		group.close();
	}

	public MetaInfo getMetaInfo() {
		return null;
	}

	public String getName() {
		return group.getName();
	}
}
