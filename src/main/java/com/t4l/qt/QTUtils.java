/*
 * Implements the MovieToolkit imports and exports on top of QuickTime for Java. exportMovie drives
 * the main path: it may offer to switch a music-bearing export to a .mov name, then builds a
 * temporary full-quality movie from the animation's video and audio. It converts or flattens that
 * movie into a second temporary file, optionally merges MIDI music and an iPod conversion, and
 * finally moves the result to a local, FTP or stream-written destination. convertVideo runs the
 * same conversion on an existing file, and getDescription exports a bundled sample to report the
 * formats an export setting produces. exportMovie, convertVideo, changeMovieSettings and the WMV
 * probe bracket their QuickTime work with QTSession.open and close, disposing collected QTObjects
 * first; static fields cache the WMV probe result, the silent WAV entry and the sample movie
 * across instances.
 */
package com.t4l.qt;

import com.obberex.qt.QTSoundData;
import com.obberex.swing.io.IOLocation;
import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.animation.FrameImporter;
import com.t4l.animation.MovieToolkit;
import com.t4l.audio.AudioEntry;
import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.export.LocationFileWriterDestination;
import com.t4l.io.FileManager;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.io.location.ftp.FTPLocation;
import com.t4l.mac.jni.MacIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Dimension;
import java.awt.Frame;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Vector;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.io.QTIOException;
import quicktime.std.StdQTConstants;
import quicktime.std.image.CodecName;
import quicktime.std.image.CodecNameList;
import quicktime.std.movies.Movie;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.GenericMedia;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.SoundDescription;
import quicktime.std.movies.media.SoundMedia;
import quicktime.std.movies.media.VideoMedia;
import quicktime.std.qtcomponents.MovieExporter;

/**
 * Each instance keeps its own file type arrays, while the probe result, silent audio entry and
 * sample movie are static and shared by all instances.
 */
public class QTUtils implements MovieToolkit {

    /**
     * Passing this as settings together with the mov type makes exportMovie flatten the movie
     * instead of running a MovieExporter.
     */
    public static final String BEST_MOVIE = "BEST MOVIE";

    /**
     * Shared across calls and instances; it stays null after a failed build, so the next
     * getSilentWavEntry call tries again.
     */
    private static AudioEntry silentWavEntry = null;

    /**
     * Lazily copies the bundled silence.wav resource to a file and wraps it in an AudioEntry,
     * returning null after logging when the resource cannot be read or the entry cannot be built;
     * createFullQualityMovie uses it on Windows only.
     */
    protected static AudioEntry getSilentWavEntry() {
	if (silentWavEntry == null) {
	    try {
		// copy the bundled "silence.wav" resource to a file
		InputStream in = QTUtils.class.getResource("silence.wav").openStream();
		File silenceFile = MiscIO.readFileFromInputStream(null, in, -1, "WAV");
		in.close();
		
		// build an audio entry from this silent file
		silentWavEntry = new AudioEntry(silenceFile);
	    } catch (Exception e) {
		ErrorManager.println(e);
		silentWavEntry = null;
		System.err.println("Could not create silent WAV for QT Export");
	    }
	}
	return silentWavEntry;
    }

    /**
     * Instance field initializers, including readableFileTypes, run before this check, so the WMV
     * probe can already have run when the RuntimeException is thrown.
     */
    public QTUtils() {
	if (!QTMiddleMan.isQTJavaWorking()) throw new RuntimeException("QTUtils: This MovieToolkit could not be constructed.");
    }
    public void shutdown() {
	MiscQT.shutdown();
    }
    /**
     * getWriteableFileTypes hands out this array itself, not a copy.
     */
    String[] writableFileTypes = { "mov", "avi", "dvc", "mpg4" };
    /**
     * Built once per instance; on a Mac the first instance can trigger the WMV probe, which opens
     * a QuickTime session.
     */
    String[] readableFileTypes = createReadableTypes();

    private String[] createReadableTypes() {
	Vector<String> v = new Vector<String>();
	v.add("moov");
	v.add("mov");
	v.add("avi");
	v.add("dvc");
	v.add("mpg");
	v.add("mpg4");
	v.add("mpeg");
	v.add("3gp");
	v.add("mp4");
	// wmv is listed only when QuickTime could actually open the bundled WMV sample.
	if(supportsWMV()) v.add("wmv");
	return v.toArray(new String[v.size()]);
    }

    /**
     * Guard for the cached probe result; it is set only on a Mac, where the probe runs.
     */
    private static boolean checkedWMV = false;
    private static boolean supportsWMV = false;
    /**
     * Created lazily by getDescription and reused by every later call and instance; sampleMovie
     * also serves as the lock that serializes exports from it.
     */
    static File sampleFile;
    static Movie sampleMovie;

    /**
     * Probes WMV support by copying the bundled tiny_test.wmv to a temp file and opening it with
     * QuickTime, treating any Throwable as unsupported. The answer is cached after the first
     * probe, so the session is opened for this check only once.
     */
    public static boolean supportsWMV() {

	// Non-Mac platforms return false at once without touching the cache flags.
	if (!OSTricks.usingMac) return false;

	if (checkedWMV) return supportsWMV;
	try {
	    QTSession.open();
	    File file = FileManager.createTempFile(-1, null, null, "wmv", true);
	    URL url = QTUtils.class.getResource("tiny_test.wmv");
	    InputStream in = url.openStream();
	    FileOutputStream out = new FileOutputStream(file);
	    MiscIO.readInputStream(out, in, null, -1);
	    out.close();
	    in.close();
	    Movie m = MiscQT.readMovie(file);
	    m.disposeQTObject();
	    supportsWMV = true;
	    // The temp copy is deleted only when the movie opened successfully.
	    file.delete();
	} catch (Throwable t) {
	    System.err.println("WMV files cannot be read.  (Flip4Mac does not appear to be installed.)");
	    supportsWMV = false;
	} finally {

	    QTSession.close();

	    // Marked as checked in finally, so a failed probe is not repeated either.
	    checkedWMV = true;

	}
	return supportsWMV;

    } 

    public String[] getReadableFileTypes() {
	return readableFileTypes;
    }

    public String[] getWriteableFileTypes() {
	return writableFileTypes;
    }

    /**
     * Returns null when the file's type is not readable or when the importer cannot be
     * constructed; in the second case the error is logged.
     */
    public FrameImporter getFrameImporter(File file) {
	String fileType = MiscIO.getFileType(file, true);
	String[] types = getReadableFileTypes();
	boolean hit = false;
	// The listed types are lowercased, while the file type is compared exactly as getFileType
	// returns it.
	for (int a = 0; a < types.length; a++) if (types[a].toLowerCase().equals(fileType)) hit = true;
	if (!hit) return null;

	try {
	    return new QTFrameImporter(file);
	} catch (Exception e) {
	    ErrorManager.println(e);
	    return null;
	}
    }    
    
    /**
     * Builds the exporter with a false third argument and returns its export settings bytes,
     * decoded with the platform default charset; any failure yields null.
     */
    public String getAtomData(String type, String settings, PreferenceManager prefs) {
	try {
	    MovieExporter exporter = MiscQT.getMovieExporter(type, settings, false, prefs);
	    return new String(exporter.getExportSettingsFromAtomContainer().getBytes());
	} catch (Exception e) {
	    return null;
	}
    }

    /**
     * Reports whether calling getMovieExporter with its third argument true changed the stored
     * preference string. The key is the settings string when given, otherwise qtexporter plus the
     * type; for example, type mov with null settings reads qtexporter.mov before and after. Errors
     * are logged and give false.
     */
    public boolean changeMovieSettings(String type, String settings, Frame host, Animation animation, PreferenceManager prefs) {
	boolean returnValue = false;

	Exception error = null;
	try {
	    QTSession.open();
	    String prefKey = "qtexporter." + type;
	    if (settings != null) prefKey = settings;
	    String oldValue = prefs.getString(prefKey, null);
	    MiscQT.getMovieExporter(type, settings, true, prefs);
	    String newValue = prefs.getString(prefKey, null);
	    // Both null gives false and exactly one null gives true. When both are present, the result
	    // is whether the stored setting string has changed.
	    if (oldValue == null && newValue == null) returnValue = false;
	    else if (oldValue == null || newValue == null) returnValue = true;
	    else returnValue = !oldValue.equals(newValue);
	} catch (Exception e) {
	    error = e;
	} finally {
	    QTSession.close();
        }

	// The error is logged only after the finally block has closed the session.
	if (error != null) {
	    ErrorManager.println(error);
	}
	return returnValue;
    }

    /**
     * Returns { video description, audio description, Dimension or null }, with both strings
     * defaulting to Unknown when anything fails. It exports the bundled sample movie with the
     * requested type and settings into a temp file, then reopens that file and reads its track
     * formats and bounds.
     */
    public Object[] getDescription(String fileType, String settings, PreferenceManager prefs) {
	String[] strs = { "Unknown", "Unknown" };
	Object[] returnValue = new Object[3];
	returnValue[0] = strs[0];
	returnValue[1] = strs[1];

	Vector<QTObject> disposables = new Vector<QTObject>();

	try {
	    // if the reference movie doesn't exist, then create it:
	    if (sampleFile == null) {
		// sampleFile and sampleMovie are built together only when sampleFile is still null, so
		// later calls reuse the movie that is already open.
		sampleFile = FileManager.createTempFile(-1, null, "sample", "MOV", false);
		InputStream in = QTUtils.class.getResource("tiny_test.MOV").openStream();
		MiscIO.readFileFromInputStream(sampleFile, in, -1, "MOV");
		in.close();
		sampleMovie = MiscQT.readMovie(sampleFile);
	    }

	    String suffix = fileType;
	    // On Windows only the temp file suffix is mapped, MPG4 to MP4 and DVC to DV; the exporter
	    // below still receives the original fileType.
	    if (suffix.equalsIgnoreCase("MPG4") && OSTricks.usingWindows) suffix = "MP4";
	    else if (suffix.equalsIgnoreCase("DVC") && OSTricks.usingWindows) suffix = "DV";
	    File f = FileManager.createTempFile(-1, null, "sample", suffix, false);

	    // make a tiny sample movie in the specified file type
	    synchronized(sampleMovie) {
		// The export runs while holding sampleMovie's lock, so concurrent callers never export the
		// shared movie at the same time.
		MovieExporter exporter = MiscQT.getMovieExporter(fileType, settings, false, prefs);
		MiscQT.convertMovie(MiscQT.getQTFile(f, true), sampleMovie, null, exporter, "");
	    }

	    // now figure out its format info!
	    Movie tempMovie = MiscQT.readMovie(f);
	    // The file is reopened so that its bounds and track formats come from what the exporter
	    // actually wrote.
	    Dimension d = new Dimension(tempMovie.getBounds().getWidth(), tempMovie.getBounds().getHeight());
	    // Index 2 is set only when the width differs from 81 and the height differs from 57; for
	    // example, 81 by 100 or 320 by 57 leaves it null, while 320 by 240 stores the Dimension.
	    if (d.width != 81 && d.height != 57) returnValue[2] = d;
	    getDescription(tempMovie, strs);

	    returnValue[0] = strs[0];
	    returnValue[1] = strs[1];

	    // The temp movie joins disposables only on this path, and the finally block disposes it
	    // after the return value is fixed.
	    disposables.add(tempMovie);
	    return returnValue;
	} catch (Exception e) {
	    ErrorManager.println(e);
	} finally {
	    // Dispose failures are ignored so that one bad object does not stop the rest from being
	    // released.
	    for (int a = 0; a < disposables.size(); a++) {
		try { disposables.get(a).disposeQTObject(); } catch (Exception e) { }
	    }
	}
	// Reached only after an exception, returning the Unknown defaults with a null dimension.
	return returnValue;
    }
    /**
     * Fills returnValue[0] with the video format and returnValue[1] with the audio format by
     * walking tracks from 1 to the track count, since QuickTime track indices are 1-based. Later
     * tracks and later sample descriptions overwrite earlier ones, so the last recognized one of
     * each kind wins.
     */
    private void getDescription(Movie movie, String[] returnValue) throws QTException {
	boolean foundAnyAudio = false;
	for (int trInd=1;trInd<=movie.getTrackCount();trInd++){
	    Track t = movie.getTrack(trInd);
	    Media qtMedia = t.getMedia();
	    int subType = qtMedia.getHandlerDescription().subType;
	    if (subType == StdQTConstants.VideoMediaType) {
		VideoMedia vm = (VideoMedia) qtMedia;
		int nCount = vm.getSampleDescriptionCount();
		for (int nDescription = 1; nDescription <= nCount; nDescription++) {
		    String format = vm.getImageDescription(nDescription).getName();
		    // When a description has no name, the codec list is searched for an entry whose type
		    // matches that of image description 1, and that entry's type name is used.
		    if (format == null || format.equals("")) {
			int sourceCodec = vm.getImageDescription(1).getCType();
			CodecNameList codecList = new CodecNameList(1);
			int codecCount = codecList.getCount();
			for (int a = 0; a < codecCount; a++) {
			    CodecName codec = codecList.getNth(a);
			    if (codec.getCType() == sourceCodec) {
				format= codec.getTypeName();
			    }
			}
		    }
		    // An empty or unresolved name leaves the previous value in place, which is Unknown by
		    // default.
		    if (format != null && !format.equals("")) returnValue[0] = format;
		}
	    }
	    else if (subType == StdQTConstants.MPEGMediaType) {
		returnValue[0] = "MPEG Video Data";
	    }
	    else if (subType == StdQTConstants.MusicMediaType) {
		returnValue[1] = "MIDI Music Data";
		foundAnyAudio = true;
	    }
	    else if (subType == StdQTConstants.SoundMediaType){
		foundAnyAudio = true;
		SoundMedia sm = (SoundMedia) qtMedia;
		int nCount = sm.getSampleDescriptionCount();
		for (int nDescription = 1; nDescription <= nCount; nDescription++) {
		    SoundDescription sd = sm.getSoundDescription(nDescription);
		    // Each sound description rebuilds the string from scratch; for example, 2 channels at
		    // 44100 gives the codec text followed by Stereo, 44.1 kHz.
		    returnValue[1] = QTSoundInfo.describe(sd) + ", ";
		    if (sd.getNumberOfChannels() == 1) returnValue[1] += "Mono, ";
		    else if (sd.getNumberOfChannels() == 2) returnValue[1] += "Stereo, ";
		    else returnValue[1] += sd.getNumberOfChannels() + " Channels, ";
		    // Dividing by 1000f turns Hz into a float kHz value, so 22050 prints as 22.05.
		    float rate = sd.getSampleRate() / 1000f;
		    returnValue[1] += rate + " kHz";
		}
	    }

	    // sometimes, it ain't recognized as a video or audio media, so try this:
	    if (qtMedia instanceof GenericMedia) {
		// GenericMedia is checked by its media OSType regardless of the branches above; m1v and
		// m2s set the video description, and any other type is only logged.
		int mediaType = ((GenericMedia)qtMedia).getMediaType();
		if (mediaType == quicktime.util.QTUtils.toOSType("m1v")) {
		    returnValue[0] = "MPEG-1 Video";
		} else if (mediaType == quicktime.util.QTUtils.toOSType("m2s")) {
		    returnValue[0] = "MPEG-2 Video";
		} else {
		    System.err.println("Unrecognized Type: \"" + quicktime.util.QTUtils.fromOSType(mediaType) + "\"");
		}
	    }
	}
	// MIDI music tracks also count as audio, so a music-only movie reports MIDI Music Data rather
	// than None.
	if (!foundAnyAudio) returnValue[1] = "None";
    }

    /**
     * Asks the user whether to switch the export to a .mov file. Answer 2 swaps destFile for a
     * sibling with the same base name and a .mov suffix, made unique by getUniqueFile. Answer 0
     * cancels, either through the task, returning null, or by throwing UserCancelledException when
     * no task is given. Any other answer keeps destFile.
     */
    public IOLocation chooseMusicCompatibleFile(TaskDescription taskDescription, IOLocation destFile, String fileTypeString) {

	// If the animation has music data, ask the user if they want to change the file type to ".mov":
	Frame owner = WindowManager.getForemostFrame();
	int choice = MessageDialog.showQuestionDialog(owner, Strings.Get("QTUtils.MIDIMessage", fileTypeString.toUpperCase()), 1, Strings.Get("QTUtils.Warning"));
	if (choice == 2) {
	    String newFilename = MiscIO.getFileNameWithoutSuffix(destFile.getName()) + ".mov";
	    IOLocation parent = destFile.getParent();
	    try {
		IOLocation newFile = parent.getChild(newFilename);
		newFile = MiscIO.getUniqueFile(newFile);
		destFile = newFile;
	    } catch (IOException e) {
		// The IOException is rethrown unchecked with itself as the cause, because the method
		// declares no checked exceptions.
		RuntimeException wrapper = new RuntimeException();
		wrapper.initCause(e);
		throw wrapper;
	    }
	} else if (choice == 0) {
	    if (taskDescription != null) {
		taskDescription.cancel();
		return null;
	    } else throw new UserCancelledException();
	}
	return destFile;
    }

    /**
     * Exports the animation and returns the final location, or null when the user cancels in the
     * music dialog. Failures are logged, cancel the task and surface as a RuntimeException whose
     * message is localized for QuickTime errors.
     */
    public IOLocation exportMovie(Animation animation, TaskDescription taskDescription, String fileTypeString, String settings, boolean promptSettings, IOLocation destFile, PreferenceManager prefs) {
	Vector<QTObject> disposables = new Vector<QTObject>();
	// Lowercased once so that the later comparisons, the temp file suffix and the exporter lookup
	// all see the same form.
	fileTypeString = fileTypeString.toLowerCase();

	Exception error = null;
	boolean containsMusicData =  containsMusicData(animation);

	// If the animation has music data and is not a .mov, ask the user if they want to change the file type to ".mov":
	if (containsMusicData && !fileTypeString.equalsIgnoreCase("mov")) {
	    IOLocation compatible = chooseMusicCompatibleFile(taskDescription, destFile, fileTypeString);
	    if (compatible == null) return null;
	    // A different reference means the user chose the .mov alternative; the same reference
	    // means they kept the original type.
	    if (compatible != destFile) {
		fileTypeString = "mov";
		destFile = compatible;
	    }
	}
	if (destFile == null) throw new NullPointerException();

	// if the movie exists, delete it now:
	if (destFile.exists()) try {
	    // Any existing file at the destination is removed before conversion; if the delete fails,
	    // the export aborts with that failure as the cause.
	    destFile.delete();
	} catch (Exception e) {
	    RuntimeException wrapper = new RuntimeException();
	    wrapper.initCause(e);
	    throw wrapper;
	}

	try {
	    // The full-quality movie is built with audio type sound when music will be merged later by
	    // addMIDIData, and with null otherwise.
	    QTSession.open();
	    // create the full quality movie
	    Movie theMovie = createFullQualityMovie(animation, taskDescription, disposables, (containsMusicData && fileTypeString.equalsIgnoreCase("mov")) ? "sound" : null);
	    if (taskDescription != null) taskDescription.setNote(Strings.Get("MiscQT.StepMessageConverting"));
	    // The movie is activated for the conversion and deactivated again afterwards.
	    theMovie.setActive(true);
	    
	    // convert the movie to its final format:
	    QTFile convertedQTFile = getConvertedQTFile(fileTypeString);
	    // With BEST_MOVIE and mov, the full-quality movie is flattened straight into the converted
	    // file, with no exporter and no task passed for progress.
	    if (settings != null && settings.equals(QTUtils.BEST_MOVIE) && fileTypeString.toLowerCase().equals("mov")) {
		theMovie.flatten(0/*flags*/, convertedQTFile, StdQTConstants.kMoviePlayer/*creator*/, StdQTConstants.smSystemScript/*scriptTag*/, StdQTConstants.createMovieFileDeleteCurFile/*createQTFileFlags*/, -1/*resId*/, convertedQTFile.getName()/*resName*/);
	    } else {
		MovieExporter exporter = MiscQT.getMovieExporter(fileTypeString, settings, false, prefs);
		// Registered right away so that it is disposed even if the conversion throws.
		disposables.add(exporter);
		MiscQT.convertMovie(convertedQTFile, theMovie, taskDescription, exporter, null);
		// A cancellation seen after the conversion is raised as UserCancelledException, so the
		// catch block treats it as a cancel rather than an error.
		if (taskDescription != null && taskDescription.isCancelled()) throw new UserCancelledException();
	    }
	    theMovie.setActive(false);

	    // theMovie joins disposables only after a successful conversion.
	    disposables.add(theMovie);

	    // add 'midi' tracks to .mov files, if the animation contains music AND the output format is a .mov
	    if (containsMusicData && fileTypeString.equalsIgnoreCase("mov")) {
		// Music is merged only into mov output, matching the sound-only audio that was added
		// earlier for that case.
		addMIDIData(animation, disposables, convertedQTFile);
	    }

	    File finalFile = convertedQTFile;
	    // The iPod file replaces the converted file only when the Mac conversion reports success;
	    // otherwise the converted file is moved as it is.
	    if (isForIPod(fileTypeString, settings, animation)) {

		if (taskDescription != null) {
		    taskDescription.setIndeterminate(true);
		}

		File iPodFile = FileManager.createTempFile(-1, null, "movie", "m4v", true);

		// Convert for iPod compliance, if this activity is running on the Mac
		if (convertForIPod(convertedQTFile, iPodFile)) {
		    // iPodFile has now been replaced with an iPod-compliant .m4v
		    finalFile = iPodFile;
		}
	    }

	    // create the final destination, which may be a remote location:
	    destFile = moveToDestination(taskDescription, finalFile, destFile, animation, fileTypeString);
	} catch (Exception ex) {
	    // the task may already have been finished from somewhere else
	    if (taskDescription == null || !taskDescription.isFinished()) {
		// If the task was already finished elsewhere, the exception is dropped. A cancellation
		// cancels the task but is not recorded as an error, so no exception is thrown for it
		// afterwards.
		if (ex instanceof UserCancelledException) {
		    if (taskDescription != null) taskDescription.cancel();
		} else error = ex;
	    }
	    try {
		// After any exception the destination is removed, and errors from that delete are ignored.
		if (destFile != null) destFile.delete();
	    } catch (Exception e2) { }
	} finally {
	    // Objects are disposed in the order they were added, with failures logged rather than
	    // rethrown, and the session is closed last.
	    for (int a = 0; a < disposables.size(); a++) {
		try {
		    disposables.get(a).disposeQTObject();
		} catch (QTException e) {
		    System.err.println("The following exception occurred while trying to dispose a \"" + disposables.get(a).getClass().getName() + "\" object:");
		    ErrorManager.println(e);
		}
	    }
	    QTSession.close();
	}
	// Only non-cancel errors reach this point; the destination is deleted again before the message
	// is built.
	if (error != null) {
	    try { if (destFile != null && destFile.exists()) destFile.delete(); } catch (Exception e) { ErrorManager.println(e); }
	    ErrorManager.println(error);
	    String msg = error.getLocalizedMessage();
	    if (error instanceof QTException) {
		QTException qtError = (QTException) error;
		// Error code -2009 gets its own localized message, and other QuickTime errors get one
		// built from the code's name and number. Non-QuickTime errors keep their own localized
		// message.
		if (qtError.errorCode() == -2009) msg = Strings.Get("QTUtils.Error2009");
		else msg = Strings.Get("QTUtils.Error", QTException.errorCodeToString(qtError.errorCode()), qtError.errorCode());
	    }
	    if (taskDescription != null) taskDescription.cancel();
	    // The caller receives only the message text, wrapped in a new RuntimeException.
	    throw new RuntimeException(msg);
	}
	else return destFile;
    }
    /**
     * Converts an existing movie file to the requested type, using the exporter chosen by
     * settingsKey, and returns the converted temp file. It follows exportMovie's handling: a
     * cancellation is not raised as an error, QuickTime errors get localized messages, and the
     * session closes after disposal.
     */
    public static File convertVideo(File sourceFile, String fileTypeString, String settingsKey, TaskDescription taskDescription, PreferenceManager prefs) {
	QTFile convertedQTFile = null;
	Vector<QTObject> disposables = new Vector<QTObject>();
	fileTypeString = fileTypeString.toLowerCase();

	Exception error = null;
	try {
	    QTSession.open();
	    Movie theMovie = MiscQT.readMovie(sourceFile);
	    if (taskDescription != null) taskDescription.setNote(Strings.Get("MiscQT.StepMessageConverting"));
	    theMovie.setActive(true);
	    convertedQTFile = getConvertedQTFile(fileTypeString);
	    MovieExporter exporter = MiscQT.getMovieExporter(fileTypeString, settingsKey, false, prefs);
	    disposables.add(exporter);
	    MiscQT.convertMovie(convertedQTFile, theMovie, taskDescription, exporter, null);
	    if (taskDescription != null) taskDescription.checkCancellation();
	    theMovie.setActive(false);

	    disposables.add(theMovie);
	} catch (Exception ex) {
	    // the task may already have been finished from somewhere else
	    if (taskDescription == null || !taskDescription.isFinished()) {
		if (ex instanceof UserCancelledException) {
		    if (taskDescription != null) taskDescription.cancel();
		} else error = ex;
	    }
	} finally {
	    for (int a = 0; a < disposables.size(); a++) {
		try {
		    disposables.get(a).disposeQTObject();
		} catch (QTException e) {
		    System.err.println("The following exception occurred while trying to dispose a \"" + disposables.get(a).getClass().getName() + "\" object:");
		    ErrorManager.println(e);
		}
	    }
	    QTSession.close();
	}
	if (error != null) {
	    ErrorManager.println(error);
	    String msg = error.getLocalizedMessage();
	    if (error instanceof QTException) {
		QTException qtError = (QTException) error;
		if (qtError.errorCode() == -2009) msg = Strings.Get("QTUtils.Error2009");
		else msg = Strings.Get("QTUtils.Error", QTException.errorCodeToString(qtError.errorCode()), qtError.errorCode());
	    }
	    if (taskDescription != null) taskDescription.cancel();
	    throw new RuntimeException(msg);
	}
	else return convertedQTFile;
    }

    /**
     * True only for m4v output that either uses the podcast setting or is no larger than 640 by
     * 480. For example, 800 by 600 qualifies only with settings podcast, while 640 by 480
     * qualifies with any settings.
     */
    private boolean isForIPod(String fileType, String settings, Animation animation) {
	return fileType.equals("m4v") && ("podcast".equals(settings) || (animation.getWidth() <= 640 && animation.getHeight() <= 480));
    }

    /**
     * Only the Mac conversion can succeed; on other platforms this returns false and the caller
     * keeps the original file.
     */
    private boolean convertForIPod(File originalFile, File iPodFile) throws IOException {
	boolean couldConvert = false;
	if (OSTricks.usingMac) {
	    couldConvert = MacIO.convertForIPod(originalFile.getAbsolutePath(), iPodFile.getAbsolutePath());
	}
	return couldConvert;
    }

    /**
     * Moves the converted temp file to dest and returns dest. A local destination is tried with
     * renameTo and an FTP destination is uploaded. Any other destination, or a failed rename, is
     * streamed through a LocationFileWriterDestination, after which the temp file is deleted; a
     * write failure propagates as an exception.
     */
    private IOLocation moveToDestination(TaskDescription taskDescription, File convertedQTFile, IOLocation dest, Animation animation, String fileTypeString) throws IOException {
	while (true) {
	    // Any existing destination is removed first so that the rename or upload starts from an
	    // empty target.
	    if (dest.exists()) dest.delete();

	    // try to move the file:
	    boolean moved = false;
	    if (dest instanceof FileLocation) {
		final File destFile = ((FileLocation)dest).getFile();
		// renameTo signals failure by returning false instead of throwing, for example across file
		// systems, and the streaming copy below then takes over.
		moved = convertedQTFile.renameTo(destFile);
	    } else if (dest instanceof FTPLocation) {
		if (taskDescription != null) {
		    taskDescription.setNote(Strings.Get("FTP.UploadingDialogMessage"));
		    taskDescription.setIndeterminate(true);
		}
		FTPLocation ftp = (FTPLocation) dest;
		ftp.getConnection().put(convertedQTFile.getAbsolutePath(), ftp.getPath(false), true);
		moved = true;
	    }

	    // If that failed, then simply write the bytes of data to the destination:
	    if (!moved) {
		// This location type gets an extension made of the lowercased application name followed by
		// .mov before writing.
		if (dest instanceof K12ShareProjectLocation) ((K12ShareProjectLocation)dest).setExtension(Application.getApplicationName().toLowerCase() + ".mov");
		LocationFileWriterDestination fileDest = new LocationFileWriterDestination(dest);
		fileDest.open();
		OutputStream out = fileDest.getOutputStream();
		try {
		    MiscIO.writeFileToOutputStream(convertedQTFile, out);
		    // moved is set only once the whole file has been written; an exception skips it and
		    // propagates after the streams are closed.
		    moved = true;
		} finally {
		    // Closing errors are printed and swallowed so that they do not replace an exception
		    // from the write.
		    try {
			out.close();
			fileDest.close();
		    } catch (IOException e) {
			e.printStackTrace();
		    }
		}
		// The temp file is deleted only after a completed copy.
		if (moved) convertedQTFile.delete();
	    }
	    if (moved) return dest;
	    else {
		if (taskDescription == null) return null;
		final String message = Strings.Get("QTUtils.CopyToFinalDestinationError1") + dest.getName() + Strings.Get("QTUtils.CopyToFinalDestinationError2");
		final File[] newDest = { null };
		dest = null;
		// ask the user for another destination
		MiscAWT.runInEventDispatchThread(true, new Runnable() {
		    public void run() {
			int choice = MessageDialog.showWarningDialog(null, message, 3);
			if (choice == 0) return;
			newDest[0] = MiscFileDialog.saveFileDialog(null, WindowManager.getForemostWindow(), Strings.Get("SaveMovieAs"), animation.getName(), fileTypeString);
		    }
		});
		if (newDest[0] == null) throw new UserCancelledException();
		dest = new FileLocation(newDest[0]);
	    }
	}
    }
    /**
     * Rebuilds the converted file with music added. The converted movie is renamed to a temp path
     * and opened there, each audio track's music data is added, and the movie is flattened back
     * into convertedQTFile. The open file and movie are handed to disposables for the caller to
     * release.
     */
    private void addMIDIData(Animation animation, Vector<QTObject> disposables, QTFile convertedQTFile) throws IOException, QTException, QTIOException {
	// Move the converted movie aside to a temp file and open it there
	QTFile mutedMovie = new QTFile(convertedQTFile);
	// The temp file is created and then deleted so that its unique name is free as the rename
	// target.
	File muted = FileManager.createTempFile(-1, null, "muted", "mov", true);
	muted.delete();
	mutedMovie.renameTo(muted);
	OpenMovieFile openFile = OpenMovieFile.asRead(MiscQT.getQTFile(muted, true));
	Movie theMovie = Movie.fromFile(openFile);
	// Only the music data type is added here; the other audio was already added with the sound
	// type before conversion.
	for (int a = 0; a < animation.getAudioTrackCount(); a++) QTSoundData.addAudioTrackToMovie(animation.getAudioTrack(a), theMovie, true, "music");

	// Flatten the movie, now with its music, back into the converted file
	convertedQTFile.createNewFile();
	// Flattening with createMovieFileDeleteCurFile writes the movie over the recreated
	// convertedQTFile, after which the muted copy is deleted.
	theMovie.flatten(0/*flags*/, convertedQTFile, StdQTConstants.kMoviePlayer/*creator*/, StdQTConstants.smSystemScript/*scriptTag*/, StdQTConstants.createMovieFileDeleteCurFile/*createQTFileFlags*/, -1/*resId*/, convertedQTFile.getName()/*resName*/);
	muted.delete();
	openFile.close();
	disposables.add(openFile);
	disposables.add(theMovie);
    }
    /**
     * Creates a fresh temp file with the given suffix and has QuickTime create an empty movie file
     * there, replacing any current file and creating no resource file. On failure it logs
     * diagnostics and rethrows; the path is printed either way.
     */
    private static QTFile getConvertedQTFile(String fileTypeString) throws Exception {
	File convertedFile = FileManager.createTempFile(-1, null, "movie", fileTypeString, true);
	QTFile convertedQTFile = MiscQT.getQTFile(convertedFile, false);
	try {
	    convertedQTFile.createMovieFile(StdQTConstants.kMoviePlayer, StdQTConstants.createMovieFileDeleteCurFile | StdQTConstants.createMovieFileDontCreateResFile);
	    return convertedQTFile;
	} catch (Exception e) {
	    ErrorManager.println(e);
	    System.err.println("** QT encountered the above error when trying to create the file: " + convertedQTFile + ":");
	    System.err.println("Exists: " + convertedQTFile.exists());
	    System.err.println("Absolute Path: " + convertedQTFile.getAbsolutePath());
	    throw e;
	} finally {
	    System.out.println("tried getConvertedQTFile " + convertedFile);
	}
    }
    /**
     * Builds the temporary full-quality movie that exportMovie converts: a new movie file in a
     * temp file with no suffix, the animation's video track via QTVideoData, then the audio. The
     * returned movie is not added to disposables here; the caller adds it.
     */
    private Movie createFullQualityMovie(Animation animation, TaskDescription taskDescription, Vector<QTObject> disposables, String audioType) throws IOException, QTException, Exception {
	File fullQualityFile = FileManager.createTempFile(-1, null, "movie", null, true);
	System.out.println("creating full quality at: " + fullQualityFile);
	QTFile fullQualityQTFile = MiscQT.getQTFile(fullQualityFile, true);
	Movie theMovie =  Movie.createMovieFile(fullQualityQTFile, StdQTConstants.kMoviePlayer, StdQTConstants.createMovieFileDeleteCurFile | StdQTConstants.createMovieFileDontCreateResFile);
	QTVideoData.addVideoTrack(theMovie, animation, taskDescription, disposables);

	if (taskDescription != null) {
	    // The progress note mentions audio only when the animation has audio files, and processing
	    // otherwise.
	    if (animation.getAudioFiles().length != 0)taskDescription.setNote(Strings.Get("QTUtils.StepMessageAudio"));
	    else taskDescription.setNote(Strings.Get("QTUtils.StepProcessing"));
	    taskDescription.setIndeterminate(true);
	}
	// on Windows, add the silent audio entry before the animation's audio
	if (OSTricks.usingWindows && getSilentWavEntry() != null)  QTSoundData.addAudioEntryToMovie(getSilentWavEntry(), theMovie, true, null);

	// add the audio data back to the movie for which we just created the video; a null audioType
	// adds every entry, "sound" leaves the music to addMIDIData:
	for (int a = 0; a < animation.getAudioTrackCount(); a++) QTSoundData.addAudioTrackToMovie(animation.getAudioTrack(a), theMovie, true, audioType);

	return theMovie;
    }

    /**
     * True when any audio track holds music data; the loop checks every track rather than stopping
     * at the first match.
     */
    private boolean containsMusicData(Animation animation) {
	boolean containsMusicData = false;
	for (int a = 0; a < animation.getAudioTrackCount(); a++)
	    if (animation.getAudioTrack(a).containsDataType("music"))
		containsMusicData = true;
	return containsMusicData;
    }
}
