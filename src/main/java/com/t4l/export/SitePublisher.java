/*
 * Exports pages to HTML, HTML slideshow, SWF, slideshow SWF, PDF or ZIP through one shared
 * pipeline. Each public publish method may tag a K12ShareProjectLocation with a file extension,
 * then hands publish an anonymous LocationExportWriterGenerator that builds the format's writer
 * for the destination. publish runs on a new thread and calls getWriter, then open, writes the
 * pages with a progress task if the writer is writing, and always calls flush in a finally block.
 * Errors become dialogs, and when the writer reports success a completion dialog lists its
 * warnings and can open the index URL.
 */
package com.t4l.export;

import com.obberex.swing.io.IOLocation;
import com.obberex.swing.io.IOLocationGroup;
import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.export.html.HTMLSlideshowWriter;
import com.t4l.export.html.HTMLWriter;
import com.t4l.export.pdf.PDFWriter;
import com.t4l.export.swf.SWFWriter;
import com.t4l.export.swf.SlideshowSWFWriter;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.online.OnlineDiskQuotaException;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JFrame;

/**
 * This object is responsible for exporting pages to HTML, SWF, PDF or ZIP
 * format.
 */
public class SitePublisher extends Object {

    /**
     * Ties a generator to one destination location. open and flush bracket the write so the
     * location's group has a consumer registered for the whole export.
     */
    public static abstract class LocationExportWriterGenerator implements
        ExportWriterGenerator {

        LocationExportWriterGenerator(IOLocation loc) {
            this.location = loc;
        }

        /**
         * The location to publish to
         */
        public final IOLocation location;

        IOLocationGroup group;

        Object groupConsumerKey;

        /**
         * A location without a group leaves groupConsumerKey null, and flush then releases
         * nothing.
         */
        public void open() {
            group = location.getGroup();
            if (group != null) {
                groupConsumerKey = group.addConsumer();
            }
        }

        /**
         * Releases only a key that open obtained. If getWriter throws, open is never called, so
         * the key stays null and nothing is released.
         */
        public void flush() {
            if (groupConsumerKey != null) {
                group.releaseConsumer(groupConsumerKey);
            }
        }
    }

    /**
     * publish calls these in this order: getWriter, open, then flush in a finally block, so flush
     * also runs after a failure.
     */
    protected static interface ExportWriterGenerator {
        public void open();

        /**
         * Generates the writer used to publish.
         * 
         * @return A writer; it only writes if
         *         {@link AbstractExportWriter#isWriting()} returns true.
         */
        public AbstractExportWriter getWriter();

        public void flush();
    }

    /**
     * Subclasses may override this to check the project before publishing.
     * 
     * @param generator The generator that wants to publish this
     */
    public void checkProjectValidity(ExportWriterGenerator generator) {
        return;
    }

    private final ApplicationFrame hostFrame;
    /**
     * Used by setExtension as a prefix; for example, a key "site" with extension "pdf" sets
     * "site.pdf".
     */
    private final String projectTypeKey;
    
    public SitePublisher(ApplicationFrame frame, String projectTypeKey) {
        this.hostFrame = frame;
        this.projectTypeKey = projectTypeKey;
    }

    /**
     * Returns at once; the whole export, including its dialogs, runs on a new thread named after
     * the generator's class.
     */
    private void publish(final ExportWriterGenerator writerGenerator,
            final VisualCanvas background, final VisualCanvas foreground,
            final Exportable[] pagesToExport) {
        Thread t = new Thread("publishing " + writerGenerator.getClass().getName()) {
            public void run() {
                TaskDescription taskDescription = null;

                // Runs before the writer is created and outside the try block, so exceptions from
                // it skip the error dialogs and flush.
                checkProjectValidity(writerGenerator);

                boolean showComplete = false;
                AbstractExportWriter ex = null;
                try {
                    ex = writerGenerator.getWriter();
                    writerGenerator.open();
                    if (ex.isWriting()) {
                        // Progress runs from 0 to the number of pages; for 5 pages the bounds are
                        // 0 and 5.
                        taskDescription =
                            hostFrame.createTaskDescription(0,
                                pagesToExport.length, "", Strings
                                    .Get("publishingSiteDialogTitle"));
                        // The writer decides whether the completion dialog appears; a writer that
                        // is not writing leaves showComplete false, so no dialog is shown.
                        showComplete = ex.write(background, foreground, pagesToExport,
                            taskDescription);
                        taskDescription.finish();
                    }
                    boolean failed = false;
                    if (showComplete) {
                        showComplete = !failed;
                    }
                } catch (OnlineDiskQuotaException odqe) {
                    showComplete = false;
                    MessageDialog.showErrorDialog(hostFrame, Strings
                        .Get("K12Share.DiskQuotaExceeded"));
                } catch (Exception e) {
                    showComplete = false;
                    e.printStackTrace();
                    // A user cancel still prints its stack trace but shows no dialog.
                    if (!(e instanceof UserCancelledException))
                        ErrorManager.showErrorDialog(e, false, false);
                } finally {
                    // Closes the progress task when write throws before reaching the finish call
                    // above.
                    if (taskDescription != null) {
                        taskDescription.finish();
                    }
                    
                    writerGenerator.flush();
                }

                // no writer exists if getWriter() failed
                if (ex != null) {
                    // Runs after failures too, as long as a writer was created.
                    ex.reportNonFatalErrors();
                }

                // True only when write returned true and nothing threw, so ex is non-null here.
                if (showComplete) {

                    showPublishComplete(hostFrame, ex.getIndexURL(),
                        ex.getWarnings());
                }
            }
        };
        t.start();
    }

    /**
     * Writes HTML pages into the directory. An IOException from building the destination is
     * wrapped in a RuntimeException, which publish catches as a general Exception and shows in the
     * error dialog.
     */
    public void publishHTML(final VisualCanvas background,
            final VisualCanvas foreground, final Exportable[] pagesToExport,
            final IOLocation directory, final VisualCanvasSlideShowSettings settings) {
        publish(new LocationExportWriterGenerator(directory) {
            public AbstractExportWriter getWriter() {
                try {
                    LocationFolderWriterDestination destination =
                        new LocationFolderWriterDestination(directory);
                    return new HTMLWriter(destination, settings);
                } catch (IOException e) {
                    RuntimeException e2 = new RuntimeException();
                    e2.initCause(e);
                    throw e2;
                }
            }
        }, background, foreground, pagesToExport);
    }

    public void publishHTMLSlideshow(final VisualCanvas background,
            final VisualCanvas foreground, final Exportable[] pagesToExport,
            final IOLocation directory,
            final VisualCanvasSlideShowSettings settings) {

        // Tags the project with "html" before the writer is built.
        setExtension(directory, "html");

        publish(new LocationExportWriterGenerator(directory) {
            public AbstractExportWriter getWriter() {
                try {
                    LocationFolderWriterDestination destination =
                        new LocationFolderWriterDestination(directory);
                    return new HTMLSlideshowWriter(destination, settings);
                } catch (IOException e) {
                    RuntimeException e2 = new RuntimeException();
                    e2.initCause(e);
                    throw e2;
                }
            }
        }, background, foreground, pagesToExport);
    }

    /**
     * Only a K12ShareProjectLocation is tagged, with projectTypeKey, a dot and the extension; any
     * other location is left unchanged.
     */
    private void setExtension(IOLocation directory, String extension) {
        if (directory instanceof K12ShareProjectLocation) {
            ((K12ShareProjectLocation) directory)
                .setExtension(projectTypeKey+"." + extension);
        }
    }
    
    public void publishSWF(final VisualCanvas background,
            final VisualCanvas foreground, final Exportable[] pagesToExport,
            final IOLocation dest, final ExportableFilter filter) {
        setExtension(dest, "swf");
        publish(new LocationExportWriterGenerator(dest) {
            public AbstractExportWriter getWriter() {
                return new SWFWriter(
                        new LocationFolderWriterDestination(dest),
                        filter);
            }
        }, background, foreground, pagesToExport);
    }

    /**
     * This writer receives the location itself rather than a writer destination.
     */
    public void publishSlideshowSWF(final VisualCanvas background,
            final VisualCanvas foreground, final Exportable[] pagesToExport,
            final IOLocation dest, final VisualCanvasSlideShowSettings settings) {
        setExtension(dest, "swf");
        publish(new LocationExportWriterGenerator(dest) {
            public AbstractExportWriter getWriter() {
                return new SlideshowSWFWriter(dest, settings);                    
            }
        }, background, foreground, pagesToExport);
    }

    /**
     * PDF goes to one file, so it uses a file destination instead of a folder destination.
     */
    public void publishPDF(final VisualCanvas background,
            final VisualCanvas foreground, final Exportable[] pagesToExport,
            final IOLocation loc, final ExportableFilter filter,
            final VisualCanvasSlideShowSettings settings) {
        setExtension(loc, "pdf");
        publish(new LocationExportWriterGenerator(loc) {
            public AbstractExportWriter getWriter() {
                return new PDFWriter(
                        new LocationFileWriterDestination(loc),
                        filter,
                        settings);
            }
        }, background, foreground, pagesToExport);
    }

    /**
     * Wraps the target file in a ZipWriterDestination so the HTML writer's folder output becomes
     * entries of one archive; the project is still tagged "html".
     */
    public void publishZIP(final VisualCanvas background,
            final VisualCanvas foreground, final Exportable[] pagesToExport,
            final IOLocation zipFile, final VisualCanvasSlideShowSettings settings) {
        setExtension(zipFile, "html");
        publish(new LocationExportWriterGenerator(zipFile) {
            public AbstractExportWriter getWriter() {
                try {
                    FileWriterDestination fileDestination =
                        new LocationFileWriterDestination(zipFile);
                    FolderWriterDestination folderDestination =
                        new ZipWriterDestination(fileDestination);
                    return new HTMLWriter(folderDestination, settings);
                } catch (IOException e) {
                    RuntimeException rte = new RuntimeException(e);
                    throw rte;
                }
            }
        }, background, foreground, pagesToExport);
    }

    /**
     * Same as publishZIP, but writes SWF output into the archive and tags the project "swf".
     */
    public void publishSWFZIP(final VisualCanvas background,
            final VisualCanvas foreground, final Exportable[] pagesToExport,
            final IOLocation zipFile,
            final ExportableFilter filter) {
        setExtension(zipFile, "swf");
        publish(new LocationExportWriterGenerator(zipFile) {
            public AbstractExportWriter getWriter() {
                try {
                    FileWriterDestination fileDestination =
                        new LocationFileWriterDestination(zipFile);
                    FolderWriterDestination folderDestination =
                        new ZipWriterDestination(fileDestination);
                    return new SWFWriter(folderDestination, filter);
                } catch (IOException e) {
                    RuntimeException rte = new RuntimeException(e);
                    throw rte;
                }
            }
        }, background, foreground, pagesToExport);
    }

    /**
     * Shows the export-finished dialog. With a URL it offers View (index 0) and OK; without one it
     * offers only OK and different text. Each warning adds a bullet line after a warnings heading.
     * For example, two warnings add the heading followed by two lines beginning with "•".
     */
    public static void showPublishComplete(JFrame parent, URL url,
            Collection<LocalizedString> warnings) {

        // Waits 250 ms only on Mac OS X 10.3; an interrupt during the wait is ignored.
        if(OSTricks.usingMac && OSTricks.getOS() == OSTricks.MAC_10_3){
            try{
                Thread.sleep(250);
            } catch(Exception e){}
        }

       
        boolean launch = url != null;

        String[] options;
        String text;

        if (launch) {
            options =
                new String[] { Strings.Get("publishedFinishedView"),
                    Strings.Get("publishedFinishedOK")};
            text = Strings.Get("publishedFinishedMessage");
        } else {
            options =
                new String[] { Strings.Get("publishedFinishedOK")};
            text = Strings.Get("publishedFinishedMessageNoView");
        }

        if (warnings != null && warnings.size() > 0) {
            text +=
                "\n\n"
                    + Strings.Get("SitePublisher.ExportHasWarnings");
            Iterator<LocalizedString> iter = warnings.iterator();
            while (iter.hasNext()) {
                LocalizedString w = iter.next();
                text += "\n\u2022 " + w.getLocalizedText();
            }
        }

        int c =
            MessageDialog.showDialog(parent, Strings
                .Get("publishedFinishedDialogTitle"),
                MessageDialog.INFORMATION_ICON, text, null, options, null,
                null, null, true);
        // Choice 0 means View only when a URL exists; without a URL, index 0 is OK, so the launch
        // check prevents opening anything. A failed open is only logged to standard error.
        if (c == 0 && launch) {
            if (!OSTricks.openURL(url)) {
                System.err.println("Couldn't open URL: " + url);
            }
        }
    }
}
