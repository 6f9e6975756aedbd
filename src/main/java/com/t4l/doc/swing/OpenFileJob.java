/*
 * Opens one document from a file: the frame parses the file, meta information is read from the
 * same file, and a successful open is recorded in the recent document list with the current time.
 */
package com.t4l.doc.swing;

import com.t4l.Tech4Learning;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.local.LocalCollaborationGroup;
import com.t4l.doc.MetaInfo;
import com.t4l.doc.RecentDocumentList;
import com.t4l.io.MiscIO;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;

import java.io.File;

/**
 * All information necessary to open a document from a file on the applicationFrame.
 */

public class OpenFileJob extends OpenDocumentJob{

   public File f;

   LocalCollaborationGroup collaborationGroup;

   /**
    * @param f the file to open
    * @param isReverting whether this document is being reverted, i.e. whether
    * the document is being re-opened.
    */
   public OpenFileJob(File f, boolean isReverting) {
      super(isReverting);
      this.f = f;
   }

   public File getFile() {
      return f;
   }

   /**
    * Template files, recognised by the template filter from the parent folder and name, are
    * checked for a lock without write intent. A locked file is still accepted when reverting,
    * since the document is being re-opened.
    */
   public boolean canReadAndWrite() {
      boolean isTemplate = Tech4Learning.getTech4LearningTemplateFileFilter().accept(f.getParentFile(), f.getName());
      boolean openForWriting = !isTemplate;
      boolean isLocked = MiscIO.isFileLocked(f, openForWriting);
      if (isLocked && !isReverting) {
         return false;
      }
      return true;
   }

   public String getDialogTitleKey() {
      if (isReverting) {
         return "ApplicationFrame.RevertingDocumentTitle";
      } else {
         return "ApplicationFrame.OpeningDocumentTitle";
      }
   }

   public DocumentNode getDocumentNode(ApplicationFrame applicationFrame, TaskDescription td) throws Exception {
      return applicationFrame.parseNewDocument(f, td, isReverting, false);
   }

   public MetaInfo getMetaInfo() throws Exception {
      return new MetaInfo(f, null);
   }

   public String getName() {
      return MiscIO.getHumanReadableFileName(f);
   }

   public void addToRecentDocumentList(ApplicationFrame applicationFrame, DocumentNode documentRoot) {
      // Only files the frame agrees to list are added.
      if (applicationFrame.isFileAddedToRecentDocuments(documentRoot, f)) {
         RecentDocumentList.get().documentOpened(f, System.currentTimeMillis());
      }
   }

   public CollaborationGroup getCollaborationGroup() {
      // Created on first request and reused for the life of this job.
      if (collaborationGroup == null) {
         collaborationGroup = new LocalCollaborationGroup();
      }
      return collaborationGroup;
   }

   /**
    * Opening a file leaves nothing to release on cancel.
    */
   public void cancel() {}
}
