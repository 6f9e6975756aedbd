/*
 * Implements MovieToolkit on QuickTime for Java: it checks whether QuickTime can start, exports an
 * Animation's frames and audio to a movie file, changes export settings, and joins several movie
 * files into one. Availability is checked once per instance by opening and closing a QTSession,
 * and the constructor refuses to build an instance when that check fails. Each export or
 * conversion opens its own session and closes it in a finally block. exportMovie disposes the
 * QuickTime objects it collected before closing its session. Errors are reported by returning a
 * message string, and null means success.
 */
package com.obberex.qt;

import com.obberex.FileListener;
import com.obberex.animation.FrameImporter;
import com.obberex.animation.MovieToolkit;
import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.swing.TaskDescription;

import java.awt.Frame;
import java.io.File;
import java.util.Vector;

import javax.swing.JOptionPane;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.StdQTConstants;
import quicktime.std.movies.Movie;
import quicktime.std.qtcomponents.MovieExporter;

/** A MovieToolkit implementation backed by QuickTime for Java. */
public class QTUtils implements
    StdQTConstants, // Contains various constants used in quicktime for Java
    MovieToolkit
{
    /**
     * Export settings value that, for MOV output, makes exportMovie flatten the movie instead of
     * running an exporter.
     */
    public static final String BEST_MOVIE = "BEST MOVIE";
    private boolean qtPresent;
    /**
     * Set by the first initialize call so later calls skip the check; qtPresent keeps that check's
     * result.
     */
    private boolean checked = false;

    public boolean isAvailable() {
        initialize();
        return qtPresent;
    }

    public QTUtils() {
        if(!isAvailable())
            throw new RuntimeException("QTUtils: This MovieToolkit could not be constructed.");
    }
    /**
     * Opens a QTSession and closes it again at once; any Throwable while opening marks QuickTime
     * as absent. A failure while closing is only printed and does not change the result.
     */
    protected void initialize() {
        if(checked) return;
        checked = true;
        qtPresent = false;
        try {
            QTSession.open();
            qtPresent = true;
        } catch(java.lang.Throwable t) {
            qtPresent = false;
        } finally {
            try {
                QTSession.close();
            } catch(java.lang.Throwable t) {
                if(qtPresent) System.out.println("QTUtils: Strangely enough: only the QTSession.close() command produced an error:");
                else System.out.println("QTUtils: Could not open or close a QT Session:");
            }
    }}
    public void shutdown() {
        MiscQT.shutdown();
    }
    /**
     * Suffixes this toolkit writes; readableFileTypes lists the wider set it can read.
     */
    String[] fileTypes = new String[]{"mov","avi","dvc"};
    String[] readableFileTypes = new String[] {"moov","mov",
        "avi","dvc",
        "mpg","mpeg",
        "3gp","mp4"
    };
    public String[] getReadableFileTypes() {
        initialize();
        return readableFileTypes;
    }
    public String[] getWriteableFileTypes() {
        initialize();
        return fileTypes;
    }
    static QTVideoCapture videoCapture;
    public FrameImporter getFrameImporter() {
        initialize();
        return MiscQT.getFrameImporter();
    }
    public void captureMovie(Frame parent,int delaySecs,int captureSecs,final FileListener listener) {
    }

    /**
     * Asks MiscQT for an exporter with its settings dialog shown. Returns true when that finishes
     * without an exception; an exception is logged and gives false. The session is closed either
     * way.
     */
    public boolean changeMovieSettings(String fileType,String oldSettings,Frame host,Animation sampleAnimation) {
        boolean settingsSelected = false;
        Exception ex = null;
        try {
            QTSession.open();
            Vector disposables = new Vector();
            MovieExporter exporter = MiscQT.getMovieExporter(fileType, oldSettings, true, disposables);
            settingsSelected = true;
            disposables.add(exporter);
        } catch(Exception e) {
            ex = e;
        } finally {
            QTSession.close();
        }
        if(ex!=null) {
            ErrorManager.println(ex);
            return false;
        } else {
            return settingsSelected;
        }
    }
    /**
     * Writes the animation to exportFile, or to a file picked in a save dialog when exportFile is
     * null, and returns null on success or an error message. Video and sound are first built into
     * a temporary movie, which is then written out either by flattening or by an exporter. Music
     * data gets a second pass that adds it to the written MOV.
     */
    public String exportMovie(Animation animation, TaskDescription taskDescription, String fileType, String exportSettings,boolean promptSettings,File exportFile) {
        initialize();
        Vector disposables = new Vector();
        File tempFile1 = null;
        fileType = fileType.toLowerCase();
        Exception ex = null;

        boolean containsMusicData = false;
        // Any audio track with music data triggers the MOV handling below.
        for(int i = 0; i < animation.getAudioTrackCount(); i++) {
            if(animation.getAudioTrack(i).containsDataType("music"))
                containsMusicData = true;
        }

        if(containsMusicData && !fileType.equalsIgnoreCase("mov")) {
            // YES switches to MOV, and NO keeps the requested type. CANCEL aborts with a
            // UserCancelledException, which reaches the caller because this code is outside the
            // try.
            int result = JOptionPane.showConfirmDialog(null,"This animation contains MIDI data.  The only file type that \nsupports this audio format is \"MOV\", would you like to use \"MOV\" \ninstead of \""+fileType.toUpperCase()+"\"?","Warning",JOptionPane.YES_NO_CANCEL_OPTION);
            if(result==JOptionPane.YES_OPTION) {
                fileType = "mov";
                if(exportFile!=null) {
                    String path = exportFile.getAbsolutePath();
                    String name = MiscIO.getSuffix(path);
                    if(name==null || name.length()==0) {
                        // A path with no suffix keeps its name; only the existing file is deleted.
                        exportFile.delete();
                    } else {
                        // Replaces the suffix with .mov and adds a number until the name is free:
                        // clip.avi becomes clip.mov, then clip 2.mov, then clip 3.mov.
                        path = path.substring(0,path.length()-name.length()-1);
                        exportFile = new File(path+".mov");
                        int ctr = 2;
                        while(exportFile.exists()) {
                            exportFile = new File(path+" "+(ctr++)+".mov");
                        }
                    }
                }
            } else if(result==JOptionPane.CANCEL_OPTION) {
                throw new UserCancelledException();
            }
        }

        try {
            QTSession.open();
            if(exportFile==null)
                exportFile = MiscFileDialog.saveFileDialog(null, null, animation.getName(), fileType);
            // A dismissed save dialog cancels the task and skips the export, and the method still
            // returns null.
            if(exportFile==null) {
                taskDescription.cancel();
            } else {
                if(exportFile.exists()) {
                    exportFile.delete();
                }
                boolean useFlatten = true;
                // Flattening is used only for MOV output with the BEST_MOVIE settings; every other
                // case needs an exporter.
                if(exportSettings==null || !fileType.equals("mov") || !exportSettings.equals(BEST_MOVIE))
                    useFlatten = false;
                MovieExporter exporter = null;
                if(!useFlatten) {
                    exporter = MiscQT.getMovieExporter(fileType, exportSettings, false, disposables);
                }
                tempFile1 = FileManager.createTempFile(-1, null, "movie", null, true);
                QTFile exportQTFile = MiscQT.getQTFile(tempFile1, true);
                // The temporary movie that collects video and audio before the final write; any
                // existing content of its file is replaced.
                Movie theMovie = Movie.createMovieFile(exportQTFile, StdQTConstants.kMoviePlayer, StdQTConstants.createMovieFileDeleteCurFile|StdQTConstants.createMovieFileDontCreateResFile);

                QTVideoData.addVideoTrack(theMovie, animation, taskDescription,disposables);

                if(taskDescription!=null)
                    taskDescription.setNote("Writing Audio...");

                if(taskDescription!=null)
                    taskDescription.setIndeterminate(true);

                // Add the audio tracks to the movie:
                for(int i = 0; i < animation.getAudioTrackCount(); i++) {
                    // The null type adds every audio entry. For a MOV export with music only the
                    // sound entries are added here, since the pass below adds the music entries.
                    QTSoundData.addAudioTrackToMovie(animation.getAudioTrack(i), theMovie, true,(containsMusicData && fileType.equalsIgnoreCase("mov")) ? "sound" : null);
                }

                QTFile exportQTFile2 = MiscQT.getQTFile(exportFile, false);
                theMovie.setActive(true);

                // Creates the destination file before writing anything. The two error codes
                // checked here become messages for the user; any other failure is logged and
                // rethrown to the outer catch.
                try {
                    exportQTFile2.createMovieFile(StdQTConstants.kMoviePlayer, StdQTConstants.createMovieFileDeleteCurFile|StdQTConstants.createMovieFileDontCreateResFile);
                } catch(Exception e) {
                    ErrorManager.println(e);
                    if(e instanceof quicktime.QTException) {
                        quicktime.QTException qte = (quicktime.QTException)e;
                        if(qte.errorCode()==-61) {
                            throw new RuntimeException("An error occurred while trying to write to the file: "+exportQTFile2+".  I don't have permission to access that file/location.  Please try saving in a different location.");
                        } else if(qte.errorCode()==-47) {
                            throw new RuntimeException("An error occurred while trying to write to the file:\n"+exportQTFile2.getAbsolutePath()+"\nThe file is busy.  If you have this file open in another application, please close it and try to export again.");
                        }
                    } else {
                        System.err.println("** QT encountered the above error when trying to create the file: "+exportQTFile2+":");
                        System.err.println("Exists: "+exportQTFile2.exists());
                        System.err.println("Absolute Path: "+exportQTFile2.getAbsolutePath());
                    }
                    throw e;
                }

                // flatten writes a self-contained copy into the destination; otherwise
                // MiscQT.convertMovie runs the exporter and reports progress on the task.
                if(useFlatten) {
                    theMovie.flatten(0, exportQTFile2,StdQTConstants.kMoviePlayer,smSystemScript,StdQTConstants.createMovieFileDeleteCurFile,StdQTConstants.movieInDataForkResID,exportQTFile2.getName());
                } else {
                    MiscQT.convertMovie(exportQTFile2, theMovie, taskDescription, exporter, null);
                }
                theMovie.setActive(false);
                disposables.add(theMovie);
                // exporter is null when flattening, so it is only added when one was created.
                if(exporter!=null)
                    disposables.add(exporter);

                if(containsMusicData && fileType.equalsIgnoreCase("mov")) { // if music data is present and it's a mov, re-read the file and add the music tracks to it
                    // The written file is moved to a temporary "muted" file and reopened, so the
                    // music tracks can be added and the result flattened back to the original
                    // path.
                    QTFile f = new QTFile(exportQTFile2);
                    File tempFile = FileManager.createTempFile(-1, null, "muted", "mov", true);
                    tempFile.delete(); // this was created at TempFile
                    f.renameTo(tempFile);
                    OpenMovieFile omf = OpenMovieFile.asRead(MiscQT.getQTFile(tempFile,true));
                    theMovie = Movie.fromFile( omf );
    
                    for(int i = 0; i < animation.getAudioTrackCount(); i++) {
                        boolean truncate = true;
                        QTSoundData.addAudioTrackToMovie(animation.getAudioTrack(i),theMovie,truncate,"music");
                    }
                    exportQTFile2.createNewFile(); // careful, this assumes the file was deleted, above!
                    theMovie.flatten(0, exportQTFile2,StdQTConstants.kMoviePlayer,smSystemScript,StdQTConstants.createMovieFileDeleteCurFile,StdQTConstants.movieInDataForkResID,exportQTFile2.getName());
    
                    tempFile.delete();
    
                    omf.close();
                    disposables.add(omf);
                    disposables.add(theMovie);
                }
            }
        }catch (Exception e) {
            // Exceptions thrown after the task is finished, such as after a cancel, are dropped,
            // as is UserCancelledException, so those paths return null.
            if(taskDescription!=null && taskDescription.isFinished()) {
                //do nothing
            } else
            if(!(e instanceof UserCancelledException))
                ex = e;
        } finally {
            // Disposes every collected QuickTime object before closing the session; if one
            // disposal fails, it is logged and the rest are still disposed.
            for(int i = 0; i < disposables.size(); i++) {
                try {
                    ((QTObject)disposables.get(i)).disposeQTObject();
                } catch(QTException e) {
                    System.err.println("The following exception occurred while trying to dispose a \""+disposables.get(i).getClass().getName()+"\" object:");
                    ErrorManager.println(e);
                }
            }
            QTSession.close();
        }
        if(ex!=null) {
            try {
                // On failure, any partly written destination file is deleted before the message is
                // built.
                if(exportFile!=null && exportFile.exists()) {
                    exportFile.delete();
                }
            } catch(Exception ex2) {
                ErrorManager.println(ex2);
            }
            ErrorManager.println(ex);
            if(ex instanceof QTException) {
                QTException qte = (QTException)ex;
                // This one error code gets a message about export settings; other QuickTime errors
                // report the code's name and number.
                if(qte.errorCode()==-2009) {
                    return "An error occurred while trying to export this movie: the movie somehow conflicted with your export settings.  Please check your export settings, and make sure the \"Audio\" and \"Video\" components are selected.  It is a known bug that sometimes these settings are deactivated during regular export operations.";
                }
                return "A quicktime error occurred: "+QTException.errorCodeToString(qte.errorCode())+" ("+qte.errorCode()+")";
            }
            return ex.getLocalizedMessage();
        } else {
            return null;
        }
    }

    /**
     * Joins the movies in loadFrom end to end, writes them to saveTo, and returns null on success
     * or an error message. An exporter passed in is used as given; otherwise one is made from
     * fileType and exportSettings. When that also gives null, the joined movie is flattened with
     * progress reporting.
     */
    public String convertMovie(File saveTo,File[] loadFrom,String fileType, String exportSettings,TaskDescription taskDescription,Object exporter,boolean showExportSettingsDialog) {
        initialize();
        Exception ex = null;
        fileType = fileType.toLowerCase();
        try {
            taskDescription.setNote("Preparing:");
            saveTo.createNewFile();
            QTSession.open();
            QTFile lastFileSaved = new QTFile(MiscQT.getQTFile(saveTo,true));
            // The first file is the base movie; each later file is appended at its current end.
            Movie theMovie = MiscQT.readMovie(loadFrom[0]);
            MovieExporter mExporter = (MovieExporter)exporter;
            if(exporter==null) {
                mExporter = MiscQT.getMovieExporter(fileType, exportSettings, showExportSettingsDialog, null);
            }
            for(int i = 1; i < loadFrom.length; i++) {
                // Progress for each appended file: with 3 files, i = 1 gives 50 and i = 2 gives
                // 100. With a single file the loop does not run, so the division is never reached.
                taskDescription.setProgress(100 * i / (loadFrom.length - 1));
                // A finished task counts as a cancel; the exception thrown here is then dropped in
                // the catch, because the task is finished.
                if(taskDescription.isFinished())
                    throw new Exception("User cancelled.");
                Movie segment = MiscQT.readMovie(loadFrom[i]);
                // Copies the segment's whole duration into theMovie at theMovie's current end,
                // after which the segment can be disposed.
                segment.insertSegment(theMovie, 0, segment.getDuration(), theMovie.getDuration());
                segment.disposeQTObject();
            }
            if(mExporter!=null) {
                MiscQT.convertMovie(lastFileSaved, theMovie, taskDescription, mExporter, null);
            } else {
                taskDescription.setNote("Processing:");
                taskDescription.setProgress(0);
                theMovie.setProgressProc(MiscQT.getMovieProgress(taskDescription,"Writing:"));
                theMovie.flatten(StdQTConstants.flattenAddMovieToDataFork, lastFileSaved,StdQTConstants.kMoviePlayer,smSystemScript,StdQTConstants.createMovieFileDeleteCurFile,StdQTConstants.movieInDataForkResID,lastFileSaved.getName());
            }
            theMovie.disposeQTObject();
        } catch(Exception e) {
            // Errors raised after the task has finished are ignored, so a cancel returns null.
            if(!taskDescription.isFinished()) {
                ex = e;
                ex.printStackTrace();
            }
        } finally {
            QTSession.close();
        }
        if(ex!=null) {
            if(ex instanceof QTException) {
                return ((QTException)ex).errorCodeToString();
            } else {
                // Non-QuickTime errors are reported as the short class name followed by the
                // message, such as "IOException: " and its text.
                String name = ex.getClass().getName();
                name = name.substring(name.lastIndexOf(".")+1);
                return name+": "+ex.getLocalizedMessage();
            }
        } else {
            return null;
        }
    }
}
