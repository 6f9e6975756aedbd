package com.t4l.doc.swing;

import com.t4l.collaboration.CollaborationGroup;
import com.t4l.doc.MetaInfo;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;

import java.io.File;

/**
 * All information necessary to open a document on the applicationFrame.
 */

public abstract class OpenDocumentJob {

   /**
    * Read directly by subclasses, which use it to pick the dialog title and to let a locked file
    * be reopened.
    */
   final boolean isReverting;

   public OpenDocumentJob(boolean isReverting) {
      this.isReverting = isReverting;
   }

   public final boolean isReverting() {
      return isReverting;
   }

   /** Returns true if the document represented by this OpenDocumentJob can be
    * both loaded and saved. This check should reflect file locking.*/
   public abstract boolean canReadAndWrite();

   /** Returns a key for the progress message which will appear in the load
    * document dialog.*/
   public abstract String getDialogTitleKey();

   /** Returns the meta information for the document this job represents. May be
    * null. */
   public abstract MetaInfo getMetaInfo() throws Exception;

   /** Returns a DocumentNode representing the document this job represents.*/
   public abstract DocumentNode getDocumentNode(ApplicationFrame applicationFrame, TaskDescription taskDescription) throws Exception;

   /** A nice name for this document, used primarily when displaying an error
    * message.*/
   public abstract String getName();

   /** Called after the document has been parsed, before it is loaded into the
    * frame. Does nothing by default.*/
   public void addToRecentDocumentList(ApplicationFrame applicationFrame, DocumentNode documentRoot) {}

   /** Returns null if this job represents a temporary document that is not
    * backed by an actual file. */
   public File getFile() {
      // Subclasses backed by a real file override this. A null result marks a temporary document.
      return null;
   }

   /**
    * Callers need a group for every job. The shown file-based subclass builds one lazily and
    * returns the same instance on each call.
    */
   public abstract CollaborationGroup getCollaborationGroup();

   /** Called when the user cancels the progress dialog, to clean-up. */
   public abstract void cancel() throws Exception;
}
