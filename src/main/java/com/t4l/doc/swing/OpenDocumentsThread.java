/*
 * Opens queued document jobs in the background, one at a time, once the application frame is
 * visible. run takes each job from the frame's waitingDocuments list while holding that list's
 * lock and rejects locked files. It reads the creator from the job's meta information or from the
 * parsed tree, then hands the tree to the frame's loadDocument, with one shared TaskDescription
 * reporting progress for every job. Failures are collected per job and reported together at the
 * end by showExceptions, which always ends by throwing; when nothing failed, the progress task is
 * finished instead. A cancelled progress dialog or a failed load drops the rest of the queue.
 */
package com.t4l.doc.swing;

import com.t4l.Application;
import com.t4l.UserCancelledException;
import com.t4l.UserFriendlyException;
import com.t4l.doc.MetaInfo;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;
import com.t4l.io.UnsupportedFileException;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.window.WindowManager;

import java.nio.channels.OverlappingFileLockException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.SwingUtilities;

/////////////////////////////////////////////////////
//
// Open Document Thread
//
/** Opens the documents waiting in the application frame, one after another.
  */
final class OpenDocumentsThread extends Thread {

   private final ApplicationFrame applicationFrame;

   /** The creator application and version of a document, parsed from its
    * creator field. */
   class Creator {
      final String originalText;
      String appName;
      float appVersion;
      /**
       * Double quotes are dropped, then the text is split at the last space, so "MyApp 2.5" gives
       * appName "MyApp" and version 2.5. Text without a space, such as "unknown", leaves appName
       * null and the version 0. If the part after the space is not a number, as in "My App beta",
       * the whole original text, quotes included, becomes the name and the version is 1.
       */
      Creator(String creatorString) {
         originalText = creatorString; // original text
         creatorString = MiscIO.replaceText(creatorString, "\"", ""); //remove quotes if present
         int i = creatorString.lastIndexOf(' ');
         if (i != -1) {
            appName = creatorString.substring(0, i);
            String appVersionString = creatorString.substring(i + 1);
            try {
               appVersion = Float.parseFloat(appVersionString);
            } catch(NumberFormatException nfe) {
               appName = originalText;
               appVersion = 1;
            }
         }
      }
      /**
       * True only when the document names this application (ignoring case) and records a newer
       * version than the one running; documents from other applications never count as
       * unsupported.
       */
      public boolean isUnsupported() {
         float realAppVersion = Application.getApplicationVersion();

         if (appName != null && appName.equalsIgnoreCase(Application.getApplicationName())) {
            return appVersion > realAppVersion;
         }
         return false;
      }

      public String getApplicationName() {
         return appName;
      }

      public float getApplicationVersion() {
         return appVersion;
      }

      /**
       * This unparsed text is what loadDocument receives as the creator.
       */
      public String toString() {
         return originalText;
      }
   }

   OpenDocumentsThread(ApplicationFrame applicationFrame) {
      this.applicationFrame = applicationFrame;
   }

   public void run() {
      //wait for frame to be visible
      while(!applicationFrame.isVisible() && !WindowManager.systemClosing) {
         // Polls every 25 ms; if the system starts closing, the loop ends and the main loop below
         // returns at once.
         try {
            Thread.sleep(25);
         } catch (Exception ignored) {
            Thread.yield();
         }
      }

      // Created for the first job and reused for every later one, so one progress dialog covers
      // the whole queue; it stays null if the queue was empty, which the finally block checks.
      TaskDescription td = null;
      boolean[] ready = {false};
      // Filled by the outer catch and read once, in the finally block.
      Hashtable<OpenDocumentJob, Throwable> exceptions = new Hashtable<OpenDocumentJob, Throwable>();

      // Every return below still passes through the finally block, which either reports the
      // collected errors or finishes the progress task.
      try {
         while (true) {
            OpenDocumentJob openDocumentJob = null;
            MetaInfo meta = null;
            String fileName = null;
            Creator creator = null;
            try {
               if (WindowManager.systemClosing) {
                  return;
               }

               // Taking the job under the list's lock lets other threads keep queueing documents;
               // an empty list ends the thread.
               synchronized (applicationFrame.waitingDocuments) {
                  if (applicationFrame.waitingDocuments.size() <= 0) {
                     return;
                  }
                  openDocumentJob = applicationFrame.waitingDocuments.remove(0);
               }

               fileName = openDocumentJob.getName();
               if (!openDocumentJob.canReadAndWrite()) {
                  // A locked file is signalled with this exception so that showExceptions can
                  // recognise pure locking failures and choose the locked message.
                  throw new OverlappingFileLockException();
               }

               String title = Strings.Get(openDocumentJob.getDialogTitleKey());

               if (td == null) {
                  td = applicationFrame.createTaskDescription(Strings.Get("ApplicationFrame.OpeningProgressMessageReading"), title);
               }

               DocumentNode documentRoot;
               try {
                  // The creator comes from the meta information first; a "creator" transient value
                  // on the parsed tree is used only when the meta information gives none.
                  meta = openDocumentJob.getMetaInfo();
                  if (meta != null && meta.getValue("creator") != null) {
                     creator = new Creator((String) meta.getValue("creator"));
                  }

                  documentRoot = openDocumentJob.getDocumentNode(applicationFrame, td);
                  if (creator == null && documentRoot.getTransientValue("creator") != null) {
                     creator = new Creator((String) documentRoot.getTransientValue("creator"));
                  }
               } catch(Throwable t1) {
                  // A creator already read from the meta information is kept, so the outer catch
                  // can still swap a parse error for the wrong-version message. A parse failure
                  // counts as a cancellation only when the progress task says so; in that case the
                  // queue is dropped, the job cleans up and the thread ends without reporting an
                  // error.
                  if (creator == null) {
                     creator = new Creator("unknown");
                  }
                  if (td.isCancelled()) {
                     applicationFrame.waitingDocuments.clear();
                     try {
                        openDocumentJob.cancel();
                     } catch(Exception ue) {
                        ErrorManager.println(ue);
                     }
                     return;
                  } else {
                     throw t1;
                  }
               }

               // "unknown" has no space, so it never counts as unsupported, but it keeps creator
               // non-null for the calls below.
               if (creator == null) {
                  creator = new Creator("unknown");
               }

               // Cancellation is checked again after parsing, before anything reaches the frame or
               // the recent list.
               if (td.isCancelled()) {
                  applicationFrame.waitingDocuments.clear();
                  try {
                     openDocumentJob.cancel();
                  } catch(Exception ue) {
                     ErrorManager.println(ue);
                  }
                  return;
               }

               // The tree gets the job's display name before it is recorded in the recent list and
               // loaded.
               documentRoot.setName(fileName);
               openDocumentJob.addToRecentDocumentList(applicationFrame, documentRoot);

               // If loadDocument returns false, the whole queue stops and the remaining documents
               // are dropped without an error.
               boolean success = applicationFrame.loadDocument(documentRoot, openDocumentJob, creator.toString(), td);

               if (success) {
                  // Full screen is used only when the meta information holds Boolean.TRUE under
                  // "fullscreen"; no meta information means windowed.
                  final boolean fullscreen = (meta == null) ? false : Boolean.TRUE.equals(meta.getValue("fullscreen"));
                  // The canvas work is posted to the Swing event thread and runs after the load
                  // has been handed to the frame.
                  javax.swing.SwingUtilities.invokeLater(new Runnable() {
                     public void run() {
                        VisualCanvasPanel vcp = applicationFrame.getVisualCanvasPanel();
                        if (vcp != null) {
                           vcp.clearCache();
                        }
                        if (fullscreen) {
                           vcp.showFullScreen(vcp.getCanvas(), VisualCanvasPanel.DEFAULT_MODE);
                        }
                     }
                  });

                  // A document from a newer version that did load still gets a warning naming its
                  // creator application.
                  if (creator.isUnsupported()) {
                     showVersionWarningDialog(creator);
                  }
               } else {
                  applicationFrame.waitingDocuments.clear();
                  return;
               }
            } catch (Throwable t) {
               // A failure before any job was taken leaves nothing to report. A user cancellation
               // is dropped without an error entry.
               if (openDocumentJob != null) {
                  synchronized (applicationFrame.waitingDocuments) {
                     applicationFrame.waitingDocuments.remove(openDocumentJob);
                  }
                  if (!(t instanceof UserCancelledException)) {
                     Throwable error = t;
                     // a document written by a newer version gets a clearer message
                     if (creator != null && creator.isUnsupported()) {
                        String msg = Strings.Get("ApplicationFrame.WrongApplicationVersionError", fileName,
                              creator.toString(), Application.getApplicationName());
                        UnsupportedFileException unsupported = new UnsupportedFileException(msg);
                        // The original failure stays reachable as the cause of the replacement
                        // exception.
                        unsupported.initCause(t);
                        error = unsupported;
                     }
                     exceptions.put(openDocumentJob, error);
                  }
               }
            }
         }
      } finally {
         // Errors are reported instead of doing the cleanup step: the message showExceptions
         // throws goes to the error manager, which shows it to the user.
         if (exceptions.size() > 0) {
            try {
               showExceptions(td, exceptions);
            } catch (RuntimeException e) {
               ErrorManager.catchError(this, e);
            }
         } else {
            if (td != null) {
               td.setIndeterminate(true);
               td.setNote(Strings.Get("ApplicationFrame.OpeningProgressMessageCleaning"));
            }
            // This runs only when no job failed: the note switches to the cleaning message, and
            // garbage collection and finalization run before the task is marked finished.
            System.gc();
            System.runFinalization();
            if (td != null) {
               td.finish();
            }
         }
         ready[0] = true;
      }
   }

   void showVersionWarningDialog(Creator creator) {
      String msg = Strings.Get("ApplicationFrame.WrongApplicationVersionWarning", creator.getApplicationName());
      MessageDialog.showWarningDialog(applicationFrame, msg, "oldVersionWarning");
   }

   /**
    * Cancels the progress task and always ends by throwing one unchecked exception that summarises
    * every failed job; the error for each job is also printed.
    */
   private void showExceptions(TaskDescription td, Hashtable<OpenDocumentJob, Throwable> exceptions) {
      if (td != null) {
         td.cancel();
      }
      // Job names are joined one per line, each indented three spaces, so jobs "a" and "b" give "
      // a\n   b"; Hashtable enumeration order is undefined, so the names may appear in any order.
      String text = "";
      Enumeration<OpenDocumentJob> jobs = exceptions.keys();
      int ctr = 0;
      // Stays true only if every collected error is an OverlappingFileLockException.
      boolean allLockedExceptions = true;
      UserFriendlyException singularException = null;
      while (jobs.hasMoreElements()) {
         OpenDocumentJob job = jobs.nextElement();
         if (ctr == 0) {
            text = "   " + job.getName() + "";
         } else {
            text += "\n   " + job.getName();
         }
         System.err.println("The file \"" + job.getName() + "\" could not be opened:");
         Throwable error = exceptions.get(job);
         ErrorManager.println(error);
         if (!(error instanceof OverlappingFileLockException)) {
            allLockedExceptions = false;
         }
         // Set on the first entry and reset to null by any later one, so it survives only when
         // exactly one job failed, and with a UserFriendlyException; that exception is then thrown
         // unchanged.
         if (ctr == 0 && error instanceof UserFriendlyException) {
            singularException = (UserFriendlyException) error;
         } else {
            singularException = null;
         }
         ctr++;
      }
      // The single friendly error takes precedence, then the locked message, then the generic
      // OpenError listing.
      if (singularException != null) {
         throw singularException;
      } else if (allLockedExceptions) {
         throw new UnsupportedFileException(Strings.Get("OpenErrorLocked", text));
      } else {
         throw new UnsupportedFileException(Strings.Get("OpenError", text));
      }
   }
}
