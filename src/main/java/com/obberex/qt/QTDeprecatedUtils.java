package com.obberex.qt;

import com.obberex.FileListener;
import com.obberex.animation.FrameImporter;
import com.obberex.animation.MovieToolkit;
import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.io.MiscFileDialog;
import com.t4l.swing.TaskDescription;

import java.awt.Frame;
import java.io.File;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.io.QTFile;
import quicktime.std.StdQTConstants;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieProgress;
import quicktime.std.qtcomponents.MovieExporter;

/** This class is used to do all Quicktime (QT) work.  If QT is not installed,
 *  then <code>isAvailable()</code> will return false.
 *
 *  The first step in doing anything should be to make sure QT is installed:
 *  <code>if(QTDeprecatedUtil<b>s.isAvailable()</b>) { .. </code>
 */
public class QTDeprecatedUtils implements StdQTConstants, MovieToolkit {
    private boolean qt;

    /** Constructor.  If QT is not available, then a RuntimeException is thrown. */
    public QTDeprecatedUtils() {
        // Relies on isAvailable() caching its result, so later calls on this instance skip the
        // session test.
        if(!isAvailable()) throw new RuntimeException("QTDeprecatedUtils: This MovieToolkit could not be constructed.");
    }

    private boolean checked = false;

    /**
     * Tests if Quicktime is available on this system and caches the result into
     * the field <code>qt</code>.
     * The first time this method is called it takes a little longer, but subsequent
     * calls quickly return the cached result.
     */
    public boolean isAvailable() {
        // The check runs once per instance; later calls return the cached qt even if the first
        // check failed.
        if(checked==false) {
            checked = true;
            qt = false;
            try {
                QTSession.open();
                qt = true;
            } catch(Throwable e) {
                qt = false;
            } finally {
                try {
                    // The session is opened only to test for QT, so it is closed again right away,
                    // whether or not open succeeded.
                    QTSession.close();
                } catch(Throwable t) {
                    if(qt) System.out.println("QTDeprecatedUtils: Strangely enough: only the QTSession.close() command produced an error:");
                    else System.out.println("QTDeprecatedUtils: Could not open or close a QT Session:");
                }
            }
        }
        return qt;
    }

    String[] readableFileTypes = new String[] { "moov","mov","avi","dvc","mpg","mpeg" };

    /* (non-Javadoc)
	 * @see com.obberex.animation.MovieToolkit#getReadableFileTypes()
	 */
    public String[] getReadableFileTypes() { return readableFileTypes; }

    String[] fileTypes = new String[] { "mov","avi","dvc" };

    /* (non-Javadoc)
	 * @see com.obberex.animation.MovieToolkit#getWriteableFileTypes()
	 */
    public String[] getWriteableFileTypes() { return fileTypes; }

    /* (non-Javadoc)
	 * @see com.obberex.animation.MovieToolkit#getFrameImporter()
	 */
    public FrameImporter getFrameImporter() { return MiscQT.getFrameImporter(); }

    /* (non-Javadoc)
	 * @see com.obberex.animation.MovieToolkit#changeMovieSettings(java.lang.String, java.lang.String, java.awt.Frame, com.t4l.animation.Animation)
	 */
    public boolean changeMovieSettings(String type,String settings,Frame host,Animation animation) {
        boolean success = false;
        try {
            QTSession.open();
            MovieExporter exporter = MiscQT.getMovieExporter(type,settings,true,null);
            success = true;
            exporter.disposeQTObject();
        } catch(Exception e) {
            // success is still false here, since it is set only after the exporter is obtained
            // without error.
            return success;
        } finally {
            QTSession.close();
        }
        return success;
    }

    /* (non-Javadoc)
	 * @see com.obberex.animation.MovieToolkit#captureMovie(java.awt.Frame, int, int, com.obberex.FileListener)
	 */
    public void captureMovie(Frame frame,int width,int height,FileListener listener) {
    }

    /* (non-Javadoc)
	 * @see com.obberex.animation.MovieToolkit#exportMovie(com.t4l.animation.Animation, com.t4l.swing.TaskDescription, java.lang.String, java.lang.String, boolean, java.io.File)
	 */
    public String exportMovie(Animation animation,TaskDescription taskDescription,String fileTypeString,String settings,boolean promptSettings,File destFile) {
        String message;
        try {
            QTSession.open();
            // With no destination given the user is asked for one; a null answer cancels the task
            // and leaves through the catch below.
            if(destFile==null) destFile = MiscFileDialog.saveFileDialog(null,null,animation.getName(),fileTypeString);
            if(destFile==null) {
                taskDescription.cancel();
                throw new UserCancelledException();
            }
            try {
                // Clears an existing destination before export; a failure here is reported as the
                // returned message rather than thrown.
                if(destFile.exists()) {
                    destFile.delete();
                    destFile.createNewFile();
                }
            } catch(Throwable t) {
                ErrorManager.println(t);
                return t.toString();
            }
            // The movie is first built in a temporary file and then exported into destFile, after
            // which the temporary file is removed.
            File tempFile = FileManager.createTempFile(-1,null,"movie",null,true);


            MovieExporter exporter = MiscQT.getMovieExporter(fileTypeString,settings,promptSettings,null);
            QTFile file = MiscQT.getQTFile(tempFile,true);
            // creator 'TVOD'
            Movie theMovie = Movie.createMovieFile(file,kMoviePlayer,createMovieFileDeleteCurFile|createMovieFileDontCreateResFile);
            QTVideoData.addVideoTrack(theMovie, animation,taskDescription,null);
            for(int i = 0; i<animation.getAudioTrackCount(); i++) {
                QTSoundData.addAudioTrackToMovie(animation.getAudioTrack(i),theMovie,true,null);
            }
            QTFile f = MiscQT.getQTFile(destFile,false);
            f.createNewFile();
            theMovie.setActive(true);
            convertMovie(f,theMovie,taskDescription,exporter);
            tempFile.delete();
            return null;
        } catch(Exception ex) {
            // After a cancel, the exception is treated as the normal way out and no message is
            // returned.
            if(taskDescription!=null && taskDescription.isFinished()) return null;
            ex.printStackTrace();
            try {
                // Only exceptions whose message is a bare number become a QT error text; any other
                // message makes parseInt fail, and that exception's own message is returned
                // instead.
                int errorNumber = Integer.parseInt(ex.getLocalizedMessage());
                message = "A quicktime error occurred: "+QTException.errorCodeToString(errorNumber)+" ("+errorNumber+")";
            } catch(Exception exc) {
                return exc.getLocalizedMessage();
            }
        } finally {
            QTSession.close();
        }
        return message;
    }

    /* (non-Javadoc)
	 * @see com.obberex.animation.MovieToolkit#shutdown()
	 */
    public void shutdown() {
        MiscQT.shutdown();
    }

    /** Converts the movies listed in the File list to the dest file.
     *  <p> This method will concatenate movies together (movie[out] = movie[1]+movie[2]+movie[3]...),
     *  and if they are not the same type of file, then the file will be converted to the destination file type.
     *
     *  <p>Note that this method may return a String with an error message if the conversion does not successfully occur.
     *  If the conversion was a success, this method will return null.
     *
     *  @param sourceFiles the video files to convert.
     *  @param fileTypeString the file type that we want the movie to be converted to.  This should match
     *   one of the values in <code>getWriteableFileTypes()</code>.
     *  @param exportSettings the export settings to use
     *  @param taskDescription a <code>TaskDescription</code> to show a progress bar or to be cancelled.
     *  @param exporterObject the object returned from <code>MiscQT.getMovieExporter(String type, String exportSettings, boolean promptSettings, short[] mediaTypes)</code>, it need not be of the type <code>MovieExporter</code> so the non-QT classes can compile.  If this parameter is null, then an exporter is created from <code>fileTypeString</code> and <code>exportSettings</code>.
     *  @param promptSettings whether to bring up a dialog box so the user can select the export settings or not.
     */
    public String convertMovie(File destFile,File[] sourceFiles,String fileTypeString,String exportSettings,TaskDescription taskDescription,Object exporterObject,boolean promptSettings) {
        Exception ex = null;
        try {
            taskDescription.setNote("Preparing:");

            destFile.createNewFile();
            QTSession.open();
            // The destination is created on disk before the session opens so the QTFile wraps an
            // existing file.
            QTFile exportFile = new QTFile(MiscQT.getQTFile(destFile,true));
            // sourceFiles must hold at least one file; the first one is the movie that the later
            // ones are appended to.
            Movie theMovie = MiscQT.readMovie(sourceFiles[0]);
            // The cast fails when exporterObject is not a MovieExporter; that exception is then
            // reported as the returned message.
            MovieExporter exporter = (MovieExporter) exporterObject;
            if(exporter==null) {
                exporter = MiscQT.getMovieExporter(fileTypeString,exportSettings,promptSettings,null);
            }
            for(int i = 1; i<sourceFiles.length; i++) {
                // The loop starts at 1, so progress runs from 100/(n-1) up to 100; with three
                // files it reports 50 then 100. With a single source file the loop body never
                // runs, so the division by zero cannot happen.
                taskDescription.setProgress((100*i)/(sourceFiles.length-1));
                // Checked before reading each file so a cancel stops the concatenation between
                // files rather than after all of them.
                if(taskDescription.isFinished()) throw new Exception("User cancelled.");
                Movie newMovie = MiscQT.readMovie(sourceFiles[i]);

                // Appends the whole of newMovie to the end of theMovie, so after the loop theMovie
                // holds sourceFiles[0] followed by every later file in order.
                newMovie.insertSegment(theMovie, 0, newMovie.getDuration(), theMovie.getDuration());
            }
            if(exporter!=null) {
                convertMovie(exportFile,theMovie,taskDescription,exporter);
            } else {
                taskDescription.setNote("Processing:");
                taskDescription.setProgress(0);
                theMovie.setProgressProc(getMovieProgress(taskDescription,"Writing:"));
                // creator 'TVOD'
                theMovie.flatten(1,exportFile,kMoviePlayer,-1,Integer.MIN_VALUE,-1,exportFile.getName());
            }
        } catch(Exception e) {
            // A failure after the task was cancelled is not reported, so the method returns null
            // for a user cancel.
            if(!taskDescription.isFinished()) {
                ex = e;
                ex.printStackTrace();
            }
        } finally {
            QTSession.close();
        }
        if(ex!=null) {
            if(ex instanceof QTException) {
                return ((QTException) ex).errorCodeToString();
            } else {
                String name = ex.getClass().getName();
                // Keeps only the simple class name; a top-level class with no package gives
                // lastIndexOf -1, and +1 makes that the whole name.
                name = name.substring(name.lastIndexOf(".")+1);
                return name+": "+ex.getLocalizedMessage();
            }
        } else return null;
    }

    private MovieProgress getMovieProgress(final TaskDescription feedback,final String note) {
        return new MovieProgress() {
            public int execute(Movie m, int msg, int whatOperation, float percentDone) {
                // -27: abort the operation
                if(feedback!=null && feedback.isFinished()) return -27;
                try {
                    if(feedback!=null) {
                        if(note==null) feedback.setNote("Converting:");
                        else feedback.setNote(note);
                        feedback.setProgress((int) (percentDone*100f));
                    }
                } catch(Throwable t) { t.printStackTrace(); }
                return 0;
            }
        };
    }

    /**
     * Exports the whole movie, from time 0 through its full duration, into destFile, and reports
     * progress to feedback.
     */
    void convertMovie(QTFile destFile,Movie theMovie,TaskDescription feedback,MovieExporter exporter) throws Exception {
        MovieProgress mp = getMovieProgress(feedback,null);
        exporter.setProgressProc(mp);
        exporter.toFile(destFile,theMovie,(quicktime.std.movies.Track)null,0,theMovie.getDuration());
    }
}
