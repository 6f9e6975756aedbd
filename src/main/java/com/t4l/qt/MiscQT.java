/*
 * Static QuickTime for Java helpers that turn files into QTFile objects, build a MovieExporter for
 * a file type, keep its export settings as hex strings, and export movies to fresh temp files. For
 * settings, getMovieExporter forms a key of the form "qt.export.<name>.<type>.<first word of OS
 * name>", and loadExporter creates the exporter and applies bytes from the user's
 * PreferenceManager or, if none are stored there, from the bundled defaultQT.prefs Properties
 * loaded once at class init. The audio helpers open a movie read-only, export it to a temp file,
 * and return that file or null, then schedule a delayed QuickTime memory reclaim in which only the
 * latest request runs. shutdown closes QuickTime sessions while holding the shared syncObject
 * lock.
 */
package com.t4l.qt;

import com.obberex.qt.QTAudio;
import com.t4l.OSTricks;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.io.MiscFile;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.StdQTConstants;
import quicktime.std.comp.Component;
import quicktime.std.movies.Atom;
import quicktime.std.movies.AtomContainer;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieProgress;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.SoundMedia;
import quicktime.std.qtcomponents.MovieExporter;
import quicktime.util.QTHandle;

/**
 * Static helpers for QuickTime for Java: temp files, movie exporters, export
 * settings and audio conversion.
 */
public class MiscQT implements StdQTConstants
{
    /**
     * Public lock object; shutdown holds it while closing sessions, so other code that
     * synchronizes on it cannot run alongside that loop.
     */
    public static Object syncObject = new Object();

    /**
     * Makes a temp file with the given suffix and wraps it via getQTFile with shouldExist true, so
     * it throws QTException unless FileManager has left the file on disk.
     */
    public static QTFile createTempFile(String suffix) throws IOException,
            QTException
    {
        File file = FileManager.createTempFile(-1, null, "qtmov", suffix, true);
        return getQTFile(file, true);
    }

    /**
     * Tries three forms of the path in turn: the File as given, its absolute form, then its file
     * URL with the 5-character scheme prefix cut off. A form wins only if QTFile accepts it and,
     * when shouldExist is true, the file exists. With shouldExist false, the first form is
     * returned unless the constructor throws.
     */
    public static QTFile getQTFile(File f, boolean shouldExist)
            throws QTException
    {
        QTFile file;
        try
        {
            file = new QTFile(f);
            if (shouldExist && !file.exists())
            {
                // Throwing inside the try sends control to the catch below, so a missing file also
                // moves on to the next path form instead of failing at once.
                throw new QTException("File doesn't exist.");
            }
            return file;
        } catch (QTException e)
        {
            try
            {
                file = new QTFile(f.getAbsoluteFile());
                if (shouldExist && !file.exists())
                {
                    throw new QTException("File doesn't exist.");
                }
                return file;
            } catch (QTException e1)
            {
                try
                {
                    // For example, "file:/tmp/a.mov" becomes "/tmp/a.mov". A URL conversion
                    // failure is swallowed here like a QTException.
                    file = new QTFile(f.toURI().toURL().toString().substring(5)); // file:/
                    if (shouldExist && !file.exists())
                    {
                        throw new QTException("File doesn't exist.");
                    }
                    return file;
                } catch (Exception e2)
                {
                }
            }
        }

        // Reached only when all three forms have failed.
        throw new QTException("File could not be found: " + f);
    }

    /**
     * Exports the whole movie to out through the given exporter. Progress is reported through the
     * task description. If the task is marked finished, the progress callback returns a nonzero
     * value to the exporter.
     */
    public static void convertMovie(QTFile out, Movie theMovie,
            final TaskDescription taskDescription, MovieExporter exporter,
            String monitorNote) throws Exception
    {
        MovieProgress mp = getMovieProgress(taskDescription, monitorNote);
        exporter.setProgressProc(mp);
        if (taskDescription != null)
        {
            taskDescription.setNote(Strings
                    .Get("MiscQT.StepMessageConverting"));
            taskDescription.setIndeterminate(true);
        }
        // Exports from time 0 to the movie's full duration; any failure propagates to the caller.
        exporter.toFile(out, theMovie, null, 0, theMovie.getDuration());
        theMovie.setProgressProc(mp);
    }

    /**
     * Builds a progress callback that throttles each call with a short sleep and forwards progress
     * to the task description on the Swing event thread. If note is null, the generic converting
     * message is shown.
     */
    public static MovieProgress getMovieProgress(
            final TaskDescription taskDescription, final String note)
    {
        return new MovieProgress()
        {
            public int execute(Movie m, int msg, int whatOperation,
                    float percentDone)
            {
                // Once the task reports finished, -128 is returned instead of the usual 0, before
                // any UI update is made.
                if (taskDescription != null && taskDescription.isFinished())
                {
                    return -128;
                }
                try
                {
                    // This 25 ms pause runs on every callback, so it slows the export in exchange
                    // for fewer UI updates.
                    Thread.sleep(25);
                } catch (InterruptedException e)
                {
                    ErrorManager.println(e);
                    Thread.yield();
                }
                try
                {
                    // Only messages with code 1 update the UI; other message codes just sleep and
                    // return 0.
                    if (msg == 1 && taskDescription != null)
                    {
                        // The inner Runnable can only capture final locals, so the float parameter
                        // is copied.
                        final float pdone = percentDone;
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            public void run()
                            {

                                taskDescription.setIndeterminate(false);
                                if (note == null)
                                    taskDescription
                                            .setNote(Strings
                                                    .Get("MiscQT.StepMessageConverting"));
                                else
                                    taskDescription.setNote(note);
                                // percentDone is a fraction; for example, 0.375 becomes (int) 37.5
                                // = 37, truncated rather than rounded.
                                taskDescription.setProgress((int) (pdone * 100f));
                            }
                        });
                    }
                } catch (Throwable t)
                {
                    ErrorManager.println(t);
                }
                return 0;
            }
        };
    }

    /**
     * Returns an exporter with stored settings applied and, if promptUser is true, lets the user
     * edit them. New settings are saved to prefs only when the dialog returns false, the same
     * result that getDefaultExportSettings treats as not cancelled. fileTypeString must be
     * non-null for the key to be built.
     */
    public static MovieExporter getMovieExporter(String fileTypeString,
            String settingsName, boolean promptUser, PreferenceManager prefs)
            throws Exception
    {
        if (settingsName != null)
        {
            settingsName = settingsName.toLowerCase();
        }
        if (fileTypeString != null)
        {
            fileTypeString = fileTypeString.toLowerCase();
        }
        // Both inputs are lowercased first, so "MOV" and "mov" share one preference key.
        String key = createStandardKey(settingsName, fileTypeString);
        boolean noChange = true;
        MovieExporter exporter = loadExporter(key, fileTypeString, prefs);
        if (promptUser)
        {
            try
            {
                // The sample movie shown in the dialog is made once and cached in static QTUtils
                // fields. Any failure here is swallowed, so the dialog may get a null movie.
                if (QTUtils.sampleFile == null)
                {
                    QTUtils.sampleFile = FileManager.createTempFile(-1, null, "sample",
                            "MOV", false);
                    InputStream in = QTUtils.class.getResource("tiny_test.MOV").openStream();
                    MiscIO.readFileFromInputStream(QTUtils.sampleFile, in, -1,
                            "MOV");
                    in.close();
                    QTUtils.sampleMovie = readMovie(QTUtils.sampleFile);
                }
            } catch (Exception e)
            {
            }
            noChange = exporter.doUserDialog(QTUtils.sampleMovie, null, 0, 0);
        }

        // A true result from the dialog leaves prefs untouched.
        if (!noChange)
        {
            // The settings are stored as hex, like the bundled defaults. loadExporter still reads
            // older values that were stored as a String made with the platform charset.
            String newString = encodeHex(exporter
                    .getExportSettingsFromAtomContainer().getBytes());
            prefs.setString(key, newString);
            prefs.save();
        }
        return exporter;
    }

    /**
     * Maps a type string to an OSType and tries to build an exporter. It first uses the OSType
     * directly; if that fails and a component subtype is known, it uses a MovieExportType
     * component. Only QTExceptions are caught. If every candidate fails, it prints a message and
     * throws RuntimeException.
     */
    public static MovieExporter createMovieExporter(String fileTypeString)
            throws QTException
    {
        int componentType = MovieExportType;
        int componentSubType = MovieFileType;
        int fileType = MovieFileType;
        // Cuts text from a dot found at index 3 or later, so "mov.hq" becomes "mov", while ".mov"
        // or "ab.c" stay unchanged.
        if (fileTypeString.indexOf('.') >= 3)
        {
            fileTypeString = fileTypeString.substring(0, fileTypeString
                    .indexOf('.'));
        }
        String[] s;
        // OSTypes have four characters, so a 3-letter name is also tried padded with a space:
        // "avi" gives "avi", "AVI", "avi ", "AVI ".
        if (fileTypeString.length() == 3)
        {
            s = new String[] { fileTypeString.toLowerCase(),
                    fileTypeString.toUpperCase(),
                    fileTypeString.toLowerCase() + " ",
                    fileTypeString.toUpperCase() + " " };
        } else
        {
            s = new String[] { fileTypeString.toLowerCase(),
                    fileTypeString.toUpperCase() };
        }

        for (int i = 0; i < s.length; i++)
        {
            fileType = MovieFileType;
            // The substring checks are lowercase, so uppercase candidates such as "AVI" fall to
            // the else branch and go through toOSType. Each branch sets both fileType and
            // componentSubType, so no value carries over between iterations.
            if (s[i].indexOf("wav") != -1)
            {
                fileType = kQTFileTypeWave; // 'WAVE'
                componentSubType = -1;
            } else if (s[i].indexOf("dvc") != -1)
            {
                fileType = 1685480225; // 'dvc!'
                componentSubType = 1685480225; // 'dvc!'
            } else if (s[i].indexOf("avi") != -1)
            {
                fileType = 1449547552; // 'VfW '
                componentSubType = 1449547552; // 'VfW '
            } else if (s[i].indexOf("mov") != -1)
            {
                fileType = MovieFileType; // 'MooV'
                componentSubType = MovieFileType;
            } else if (s[i].indexOf("m4a") != -1)
            {
                fileType = MovieFileType; // 'MooV'
                componentSubType = MovieFileType;
            } else if (s[i].indexOf("m4v") != -1)
            {
                fileType = MovieFileType; // 'MooV'
                componentSubType = MovieFileType;
            } else
            {
                // Unknown names go straight to toOSType with no component fallback, because -1
                // skips that step.
                fileType = quicktime.util.QTUtils.toOSType(s[i]);
                componentSubType = -1;
            }

            MovieExporter exporter = null;
            try
            {
                exporter = new MovieExporter(fileType);
                return exporter;
            } catch (quicktime.QTException e)
            {
                try
                {
                    // The component fallback is used only for the dvc, avi, mov, m4a and m4v
                    // mappings. If it also fails, the next candidate string is tried.
                    if (componentSubType != -1)
                    {
                        Component component = new Component(componentType,
                                componentSubType);
                        exporter = new MovieExporter(component);
                        return exporter;
                    }
                } catch (quicktime.QTException ex)
                {
                }
            }
        }

        System.err.println("MiscQT could not create a MovieExporter for \""
                + fileTypeString + "\"");
        throw new RuntimeException("Unsupported file format \""
                + fileTypeString + "\"");
    }

    /**
     * The exporter is created before prefs are read, so an unsupported type throws before any
     * settings lookup. Settings come from prefs or else from the bundled defaults. If no bytes are
     * found, or applying them fails, the exporter is returned with QuickTime's own defaults.
     */
    public static MovieExporter loadExporter(String key, String fileTypeString,
            PreferenceManager prefs) throws QTException
    {
        MovieExporter exporter = createMovieExporter(fileTypeString);

        // A key that is already in full form comes back unchanged, so a key from getMovieExporter
        // is not prefixed twice.
        key = createStandardKey(key, fileTypeString);
        String s = prefs.getString(key, null);
        byte[] t = null;

        // When prefs hold nothing for the key, the bundled defaultQT.prefs is consulted with the
        // same full key.
        if (s == null)
            t = getDefaultExportSettings(fileTypeString, key, null);
        else
        {
            try
            {
                t = decodeHex(s);
            } catch (DecoderException e)
            {
                t = s.getBytes();
            }
        }

        // A null result means neither source has settings for this key.
        if (t == null)
            return exporter;

        try
        {
            // The bytes are stored as data of atom 0 and then copied over the container's
            // contents. The copy length is capped at the smaller of the container size and the
            // array length so it stays inside both.
            AtomContainer ac = new AtomContainer();
            ac.setAtomData(new Atom(0), t);
            int size = Math.min(ac.getSize(), t.length);
            ac.copyFromArray(0, t, 0, size);
            exporter.setExportSettingsFromAtomContainer(ac);
            System.out.println("MiscQT: I successfully loaded the settings: \""
                    + key + "\".");
            System.out.println(encodeHex(t));
        } catch (Exception e)
        {
            // The failure is logged and the exporter is kept, so an unreadable stored value does
            // not stop the export.
            ErrorManager.println(e);
            System.err
                    .println("MiscQT: An error occurred trying to load settings for \""
                            + key + "\".  I used the default settings and kept going.");
        }

        return exporter;
    }

    /**
     * Builds "qt.export.<name>.<type>.<os>" from a settings name and file type; for example, name
     * null and type "MOV" give "qt.export.defaults.mov." followed by the first word of the OS
     * name. A prefName that already passes isStandardKey is returned as is; otherwise fileType
     * must be non-null.
     */
    private static String createStandardKey(String prefName, String fileType)
    {
        if (prefName == null)
            prefName = "defaults";

        // If we've already given a full name, don't prepend anything just
        // return it
        if (isStandardKey(prefName))
            return prefName;

        // Both parts are lowercased so lookups ignore case.
        prefName = prefName.toLowerCase();
        fileType = fileType.toLowerCase();

        String os = OSTricks.getOSNameString();

        // Keep only the first word of the OS name
        if (os.indexOf(" ") != -1)
        {
            os = os.substring(0, os.indexOf(" "));
        }

        // create the key
        String key = SETTINGS_PREFIX + prefName + SEPARATOR + fileType
                + SEPARATOR + os;

        // On Mac OS X 10.3 or older, a key with the "103" suffix is used only if the bundled
        // defaults contain it; otherwise the plain key is kept.
        if (OSTricks.usingMac && OSTricks.getOS() <= OSTricks.MAC_10_3)
        {
            String osx103Key = key + OS_MAC_1034;
            if (defaultSettings.containsKey(osx103Key))
                return osx103Key;
        }

        return key;
    }

    /**
     * True when the key starts with the prefix and is followed by a non-empty name, a dot, a
     * non-empty type, a dot and a non-empty rest. For example, "qt.export.defaults.mov.Windows"
     * gives "defaults", "mov", "Windows".
     */
    private static boolean isStandardKey(String key)
    {
        int i = key.indexOf(SETTINGS_PREFIX);
        if (i != 0)
            return false;
        // The name and type are each cut at the next dot, so any further dots stay in the OS part.
        key = key.substring(SETTINGS_PREFIX.length());
        i = key.indexOf('.');
        if (i == -1)
            return false;
        String prefName = key.substring(0, i);
        key = key.substring(i + 1);
        i = key.indexOf('.');
        if (i == -1)
            return false;
        String fileType = key.substring(0, i);
        key = key.substring(i + 1);
        String os = key;
        // We don't bother verifying that os matches OSTricks.getOSNameString()

        if (prefName.length() <= 0 || os.length() <= 0 || fileType.length() <= 0)
        {
            return false;
        } else
        {
            return true;
        }
    }

    /**
     * Loaded once when the class initializes. createStandardKey and getDefaultExportSettings read
     * it through every later call.
     */
    private static Properties defaultSettings = loadDefaultSettings();

    /**
     * Reads the bundled defaultQT.prefs next to this class.
     */
    private static Properties loadDefaultSettings()
    {
        Properties _defaultSettings = new Properties();
        try
        {
            URL url = MiscQT.class.getResource("defaultQT.prefs");
            InputStream in = url.openStream();
            _defaultSettings.load(in);
            in.close();
        } catch (Exception e)
        {
            // Any error is logged and an empty or partly filled Properties object is returned, so
            // later lookups miss rather than throw.
            ErrorManager.println(e);
        }
        return _defaultSettings;
    }

    /**
     * This method loads default QuickTime export settings from the resource
     * "defaultQT.prefs".
     * 
     * @param fileType
     * @param name the name of the settings. This can be any item, including
     *            "defaults".
     * @param mov the movie shown in the settings dialog, may be null.
     * @return the settings bytes, if they were loaded successfully or null if
     *         not.
     */
    public static byte[] getDefaultExportSettings(String fileType, String name,
            Movie mov)
    {
        final boolean REWRITE_PREFS_FILE = false;

        try
        {
            File file = null;

            if (REWRITE_PREFS_FILE)
            {
                file = MiscFile.findFile("defaultQT.prefs", null, true, false,
                        true);
                if (file == null)
                {
                    throw new RuntimeException();
                }

                try
                {
                    InputStream in = new FileInputStream(file);
                    defaultSettings.clear();
                    defaultSettings.load(in);
                    in.close();
                } catch (Exception e)
                {
                    ErrorManager.println(e);
                    return null;
                }
            }

            // A name that is already a full key, as passed by loadExporter, is used as is; a plain
            // name or null is expanded for the current OS.
            String key = createStandardKey(name, fileType);

            // If we're running under a QuickTime older than 6 and we have a
            // key for it then return it.
            if (QTSession.getMajorVersion() < 6)
            {
                // For example, key "qt.export.defaults.mov.X" is first looked up as
                // "qt.export.defaults.mov.X5" when QuickTime's major version is below 6.
                String pre6Key = key + OS_MAC_QT_5;
                if (defaultSettings.containsKey(pre6Key))
                {
                    return decodeHex(defaultSettings.getProperty(pre6Key));
                }
            }

            // Existing key - return it
            if (defaultSettings.containsKey(key) && !REWRITE_PREFS_FILE)
            {
                System.out.println("MiscQT loaded the settings \"" + key
                        + "\"");
                // An odd-length or non-hex value throws DecoderException, which the outer catch
                // turns into null.
                return decodeHex(defaultSettings.getProperty(key));
            }

            // missing key and there's a file (ie can write) so create a new one
            if (file != null)
            {
                System.out
                        .println("MiscQT did not load the settings \"" + key
                                + "\"");

                if (!file.canWrite())
                {
                    JOptionPane
                            .showMessageDialog(null,
                                    "Although the file \"defaultQT.prefs\" exists, I can't write to it.\nSo the default QT settings will be used.");
                    return null;
                } else
                {
                    int choice = JOptionPane
                            .showConfirmDialog(
                                    null,
                                    "There are no default settings for \""
                                            + fileType
                                            + "\".\nWould you like to create them now?",
                                    "Default Options",
                                    JOptionPane.YES_NO_OPTION);
                    if (choice == JOptionPane.YES_OPTION)
                    {
                        MovieExporter e = createMovieExporter(fileType);
                        if (defaultSettings.containsKey(key))
                        {
                            byte t[];
                            try
                            {
                                t = decodeHex(defaultSettings.getProperty(key));
                                AtomContainer ac = new AtomContainer();
                                ac.setAtomData(new Atom(0), t);
                                int size = Math.min(ac.getSize(), t.length);
                                ac.copyFromArray(0, t, 0, size);
                                e.setExportSettingsFromAtomContainer(ac);
                            } catch (DecoderException e2)
                            {
                                e2.printStackTrace();
                            }
                        }
                        // A false result from the dialog means the user accepted. The new bytes
                        // are then stored as hex and written back to the located file.
                        boolean cancelled = e.doUserDialog(mov, null, 0, 0);
                        if (cancelled == false)
                        {
                            byte[] bytes = e
                                    .getExportSettingsFromAtomContainer()
                                    .getBytes();
                            defaultSettings.setProperty(key,
                                    encodeHex(bytes));
                            FileOutputStream out = new FileOutputStream(file);
                            defaultSettings.store(out, "qt.export.defaults");
                            out.close();
                            System.err.println("New preferences saved: "
                                    + file.getAbsolutePath());
                            return bytes;
                        } else
                        {
                            return decodeHex(defaultSettings
                                    .getProperty(key));
                        }
                    } else
                        return null;
                }
            } else
            {
                // With no located file there is nothing to write, so the caller falls back to
                // QuickTime's own settings.
                System.err
                        .println("There are no settings in \"defaultQT.prefs\" for the key \""
                                + key
                                + "\".  The default QT settings will be used; unless you specifically adjust these settings, your movie quality will be poor.");
                return null;
            }
        } catch (Throwable t)
        {
            // Every failure, including exceptions from QuickTime or decoding, is logged and ends
            // as null.
            ErrorManager.println(t);
            return null;
        }
    }

    /**
     * This declaration of SETTINGS_PREFIX must match what is found in the file
     * "defaultQT.prefs".
     */
    private static final String SETTINGS_PREFIX = "qt.export.";

    /**
     * This declaration of SEPARATOR must match what is found in the file
     * "defaultQT.prefs".
     */
    private static final char SEPARATOR = '.';

    /**
     * Key suffix for settings used on Mac OS X 10.3 and older. This
     * declaration must match what is found in the file "defaultQT.prefs".
     */
    private static final String OS_MAC_1034 = "103";

    /**
     * Key suffix for settings used with QuickTime versions older than 6. This
     * declaration must match what is found in the file "defaultQT.prefs".
     */
    private static final String OS_MAC_QT_5 = "5";

    /**
     * Closes every open QuickTime session and reports how many were closed.
     */
    public static void shutdown()
    {
        // The lock keeps two shutdown calls, or other users of syncObject, from running this loop
        // at the same time.
        synchronized (syncObject)
        {
            int ctr = 0;
            try
            {
                // Calls close until isInitialized is false and counts each call. An exception
                // stops the loop, but the count so far is still reported.
                while (QTSession.isInitialized())
                {
                    ctr++;
                    QTSession.close();
                }
            } catch (Throwable t)
            {
                t.printStackTrace();
            }
            if (ctr == 0)
            {
                System.out.println("No QuickTime sessions closed.");
            } else if (ctr == 1)
            {
                System.out.println("1 QuickTime session closed.");
            } else if (ctr > 1)
            {
                System.out.println(ctr + " QuickTime sessions closed.");
            }
        }
    }

    /**
     * Opens the movie read-only. The file must exist, because getQTFile is called with shouldExist
     * true.
     */
    public static Movie readMovie(File f) throws QTException, IOException
    {
        Movie theMovie = null;
        theMovie = Movie.fromFile(OpenMovieFile.asRead(MiscQT.getQTFile(f,
                true)));
        return theMovie;
    }

    /**
     * The quality string is passed on as the type argument of resampleAudioFile. If the resample
     * fails and returns null, the entry keeps its original file.
     */
    public static void resampleAudioEntry(AudioEntry entry, String quality)
    {
        File f = entry.getFile();
        File newAudio = resampleAudioFile(f, (quality));
        if (newAudio != null)
            entry.setFile(newAudio);
    }

    /**
     * Writes the movie's single sound track to a new temp WAV file, downsampled according to the
     * quality string, and returns that file. Any exception, including one from finding more than
     * one sound track, is logged and ends as null.
     */
    public static File extractAudioAsWAVFile(File inFile,
            String downsampleQuality)
    {
        try
        {
            OpenMovieFile omf = OpenMovieFile
                    .asRead(getQTFile(inFile, true));
            Movie mov = Movie.fromFile(omf);

            File outFile = FileManager.createTempFile(-1, null, "audio",
                    "wav", true);
            // The temp file is deleted and created again so the extraction starts from an empty
            // file.
            if (outFile.exists())
                outFile.delete();
            outFile.createNewFile();

            SoundMedia soundMedia = null;
            // QuickTime track indexes start at 1, so loop index 0 asks for track 1.
            for (int trackIndex = 0; trackIndex < mov.getTrackCount(); trackIndex++)
            {
                Track track = mov.getTrack(trackIndex + 1);
                Media media = track.getMedia();
                if (media instanceof SoundMedia)
                {
                    if (soundMedia != null)
                        throw new RuntimeException("too many tracks");
                    soundMedia = (SoundMedia) media;
                }
            }

            // High, medium and low map to 44100, 22050 and 11025. Any other string, including
            // null, leaves -1.
            int downsampleRate = -1;
            if (AudioUtilities.VALUE_QUALITY_HIGH.equals(downsampleQuality))
                downsampleRate = 44100;
            else if (AudioUtilities.VALUE_QUALITY_MED.equals(downsampleQuality))
                downsampleRate = 22050;
            else if (AudioUtilities.VALUE_QUALITY_LOW.equals(downsampleQuality))
                downsampleRate = 11025;

            // If the movie has no sound track, soundMedia is still null here.
            QTAudio.extractAudioAsWaveFile(soundMedia, outFile, downsampleRate);
            return outFile;
        } catch (Exception e)
        {
            ErrorManager.println(e);
            return null;
        }

    }

    /**
     * Exports the movie to a temp WAV file using the bundled default settings for fileType. If
     * none are found, the user is shown the settings dialog instead. It returns null if the
     * exporter rejects the movie or any step throws.
     */
    public static File resampleAudioFile(File f, String fileType)
    {
        // This is an identity check, so only the AudioUtilities constant itself, not an equal
        // string built elsewhere, is sent to the m4a overload.
        if (fileType == AudioUtilities.VALUE_M4A_DEFAULT)
            return resampleAudioFile(f, AudioUtilities.VALUE_M4A_DEFAULT, "m4a");

        try
        {
            OpenMovieFile omf = OpenMovieFile
                    .asRead(getQTFile(f, true));
            Movie mov = Movie.fromFile(omf);
            File outFile = FileManager.createTempFile(-1, null, "audio",
                    "wav", true);
            if (outFile.exists())
                outFile.delete();
            outFile.createNewFile();
            QTFile dest = getQTFile(outFile, true);
            MovieExporter exporter = new MovieExporter(kQTFileTypeWave);
            // A null fileType skips the defaults lookup and goes straight to the dialog.
            byte[] settings = (fileType == null ? null
                    : getDefaultExportSettings(fileType, null, null));
            if (settings != null)
            {
                AtomContainer ac = AtomContainer.fromQTHandle(new QTHandle(
                        settings));
                exporter.setExportSettingsFromAtomContainer(ac);
            } else
            {

                // The dialog result is not checked; whatever settings are in place after it closes
                // are used.
                exporter.doUserDialog(mov, null, 0, 0);
            }
            try
            {
                // A movie the exporter will not accept gives null, but the finally block still
                // schedules a reclaim.
                if (!exporter.validate(mov, null))
                {
                    return null;
                }

                // This callback always returns 0 and shows no progress.
                exporter.setProgressProc(new MovieProgress()
                {
                    public int execute(Movie m, int msg, int whatOperation,
                            float percentDone)
                    {
                        return 0;
                    }
                });
                exporter.toFile(dest, mov, null, 0, mov.getDuration());
                return outFile;
            } finally
            {
                // The reclaim runs on every path through this try, including the early null return
                // and exceptions.
                reclaimMemoryLater(true);
            }
        } catch (Exception e)
        {
            ErrorManager.println(e);
            return null;
        }
    }

    /**
     * Exports the movie with the movie exporter to a temp file with the given extension, and
     * accepts only the M4A default constant, compared by identity. Stored defaults are used if
     * present; otherwise the settings dialog is shown. It returns null on rejection or error.
     */
    public static File resampleAudioFile(File f, String fileType, String ext)
    {
        if (fileType != AudioUtilities.VALUE_M4A_DEFAULT)
            throw new IllegalArgumentException("Cannot export to type: "
                    + fileType);

        try
        {
            OpenMovieFile omf = OpenMovieFile
                    .asRead(getQTFile(f, true));
            Movie mov = Movie.fromFile(omf);
            File outFile = FileManager.createTempFile(-1, null, "audio",
                    ext, true);
            if (outFile.exists())
                outFile.delete();
            outFile.createNewFile();
            QTFile dest = getQTFile(outFile, true);
            MovieExporter exporter = new MovieExporter(kQTFileTypeMovie);
            // The defaults are looked up twice: once to test for null and again to apply them.
            if (fileType == null
                    || getDefaultExportSettings(fileType, null, mov) == null)
            {
                exporter.doUserDialog(mov, null, 0, 0);

            } else
            {
                AtomContainer ac = AtomContainer
                        .fromQTHandle(new QTHandle(getDefaultExportSettings(
                                fileType, null, mov)));
                exporter.setExportSettingsFromAtomContainer(ac);
            }
            if (exporter.validate(mov, null))
            {
                exporter.toFile(dest, mov, null, 0, mov.getDuration());
            } else
            {
                outFile = null;
            }

            // Unlike the WAV overload, a reclaim is scheduled only when no exception was thrown.
            reclaimMemoryLater(true);

            return outFile;
        } catch (Exception e)
        {
            ErrorManager.println(e);
            return null;
        }
    }

    /**
     * Each call starts a new thread that waits before reclaiming. Only the newest thread acts, so
     * several exports in quick succession lead to a single reclaim.
     */
    private static void reclaimMemoryLater(boolean inEDTThread)
    {
        Thread thread = new ReclaimMemoryThread(inEDTThread);
        thread.start();
    }

    /**
     * Blocks for at least ms milliseconds and ignores interrupts.
     */
    private static void delay(long ms)
    {
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < ms)
        {
            long elapsed = System.currentTimeMillis() - start;
            try
            {
                // The remaining time is recomputed on each pass, so an early wake-up sleeps again.
                // The minimum sleep is 1 ms.
                Thread.sleep(Math.max(1, ms - elapsed));
            } catch (InterruptedException e)
            {
            }
        }
    }

    /**
     * Waits one second, then runs QuickTime's reclaimMemory on the event thread or on itself, but
     * only if no newer thread of this class has been created in the meantime.
     */
    static class ReclaimMemoryThread extends Thread
    {
        public ReclaimMemoryThread(boolean inEDTThread)
        {
            super("timer to reclaim memory");
            this.inEDTThread = inEDTThread;
        }

        /**
         * Shared counter; after each construction it equals the number of threads created so far.
         */
        static long idCtr = 0;

        /**
         * For example, threads created at 0, 200 and 400 ms get ids 0, 1 and 2. The first two wake
         * at 1000 and 1200 ms, see that idCtr - 1 is 2, and return. Only id 2 reclaims, at about
         * 1400 ms, and only if no fourth thread has started by then.
         */
        long id = idCtr++;

        long delay = 1000;

        boolean inEDTThread = false;

        public void run()
        {
            delay(delay);
            // Only the most recently created thread reclaims memory
            if (id != idCtr - 1)
                return;
            // Every caller in this class passes true, so the reclaim is queued onto the Swing
            // event thread.
            if (inEDTThread)
            {
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        System.out
                                .println("Calling QTUtils.reclaimMemory on the EDT");
                        quicktime.util.QTUtils.reclaimMemory();
                        System.out
                                .println("Finished calling QTUtils.reclaimMemory");
                    }
                });

            } else
            {
                System.out
                        .println("Calling QTUtils.reclaimMemory off the EDT");
                quicktime.util.QTUtils.reclaimMemory();
                System.out.println("Finished calling QTUtils.reclaimMemory");
            }
        }
    };

    /**
     * Exports the movie with an exporter made directly from the OSType of fileType, using its own
     * default settings with no prefs or dialog. The result goes to a temp file with the given
     * extension. It returns null if the movie is rejected or any step throws.
     */
    public static File exportOSType(File f, String fileType, String ext)
    {
        // Converting the type string happens before the try, so a failure here propagates instead
        // of returning null.
        int osType = quicktime.util.QTUtils.toOSType(fileType);

        try
        {
            OpenMovieFile omf = OpenMovieFile
                    .asRead(getQTFile(f, true));
            Movie mov = Movie.fromFile(omf);
            File outFile = FileManager.createTempFile(-1, null, "audio",
                    ext, true);
            if (outFile.exists())
                outFile.delete();
            outFile.createNewFile();
            QTFile dest = getQTFile(outFile, true);
            MovieExporter exporter = new MovieExporter(osType);
            if (exporter.validate(mov, null))
            {
                exporter.toFile(dest, mov, null, 0, mov.getDuration());
            } else
            {
                outFile = null;
            }

            reclaimMemoryLater(true);

            return outFile;
        } catch (Exception e)
        {
            ErrorManager.println(e);
            return null;
        }
    }

    /**
     * Null passes through as null. Otherwise commons-codec turns each pair of hex digits into one
     * byte, so "0aff" gives {0x0A, 0xFF}. Odd length or a non-hex character throws
     * DecoderException.
     */
    private static byte[] decodeHex(String s) throws DecoderException
    {
        if (s == null)
            return null;
        return Hex.decodeHex(s.toCharArray());
    }

    /**
     * Null passes through as null. Each byte becomes two lowercase hex digits, so {0x0A, 0xFF}
     * gives "0aff", the form decodeHex reads back.
     */
    private static String encodeHex(byte[] bytes) throws DecoderException
    {
        if (bytes == null)
            return null;
        return new String(Hex.encodeHex(bytes));
    }
}
