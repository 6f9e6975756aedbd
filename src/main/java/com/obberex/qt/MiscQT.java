/*
 * Static helpers around the QuickTime for Java API: resolving files as QTFiles, reading movies,
 * building and configuring movie exporters, exporting with progress reporting, and streaming a
 * movie's frames and audio to a consumer. Exporter settings travel as hex strings.
 * getMovieExporter and loadExporter look them up first in roaming preferences, then through
 * getDefaultExportSettings in a "defaultQT.prefs" properties file, and getSettingsBytes turns
 * either form back into bytes for an AtomContainer. The frame importer opens its own QTSession and
 * closes it in a finally block, while shutdown closes every session still open, under syncObject.
 */
package com.obberex.qt;

import com.obberex.animation.FrameImporter;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;

import java.awt.Dimension;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.qd.QDGraphics;
import quicktime.std.StdQTConstants;
import quicktime.std.comp.Component;
import quicktime.std.movies.Atom;
import quicktime.std.movies.AtomContainer;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieController;
import quicktime.std.movies.MovieProgress;
import quicktime.std.movies.media.GenericMedia;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.MusicMedia;
import quicktime.std.movies.media.SoundMedia;
import quicktime.std.movies.media.VideoMedia;
import quicktime.std.qtcomponents.MovieExporter;
import quicktime.util.QTHandle;
import quicktime.vr.QTVRInstance;

/**
 * Implementing StdQTConstants lets the methods use constants such as kQTFileTypeMovie and
 * createMovieFileDeleteCurFile without qualification.
 */
public class MiscQT implements StdQTConstants {

  /**
   * Lock held by shutdown while it closes sessions; it is public so other code can serialize
   * QuickTime work against the same monitor.
   */
  public static Object syncObject = new Object();
  
  /**
   * The new temp file is resolved with shouldExist set, so getQTFile throws a QTException if
   * FileManager did not actually create it.
   */
  public static QTFile createTempFile(String suffix) throws IOException, QTException {
    File file = FileManager.createTempFile(-1, null, "qtmov", suffix, true);
    return getQTFile(file, true);
  }
  
  /**
   * Tries three ways to build the QTFile in turn, and a failed existence check counts as a failure
   * so the next form is tried. The forms are the File as given, its absolute form, and its file
   * URL with the five-character "file:" prefix cut off. Only when all three fail does it throw.
   */
  public static QTFile getQTFile(File f, boolean shouldExist) throws QTException {
    QTFile file;
    try {
      file = new QTFile(f);
      if(shouldExist && !file.exists()) throw new QTException("File doesn't exist.");
      return file;
    }catch(QTException e) { }
    
    try {
      file = new QTFile(f.getAbsoluteFile());
      if(shouldExist && !file.exists()) throw new QTException("File doesn't exist.");
      return file;
    }catch(QTException e) { }
    
    try {
      file = new QTFile(f.toURI().toURL().toString().substring(5));
      if(shouldExist && !file.exists()) throw new QTException("File doesn't exist.");
      return file;
    } catch (Exception e) { }
    
    throw new QTException("File could not be found: "+f);
  }
  
  public static void convertMovie(QTFile destFile, Movie theMovie, TaskDescription taskDescription, MovieExporter exporter, String monitorNote) throws Exception {
    MovieProgress mp = getMovieProgress(taskDescription, monitorNote);
    exporter.setProgressProc(mp);
    // Exports the whole movie, from time 0 to its full duration, with the progress callback
    // attached to the exporter.
    exporter.toFile(destFile, theMovie, null, 0, theMovie.getDuration());
    theMovie.setProgressProc(mp);
  }
  
  /**
   * The returned callback reports to taskDescription and cancels the QuickTime operation once the
   * task is finished; a null taskDescription only throttles.
   */
  public static MovieProgress getMovieProgress(final TaskDescription taskDescription, final String note) {
    return new MovieProgress() {
      public int execute(Movie m, int msg, int whatOperation, float percentDone) {
        if(taskDescription!=null && taskDescription.isFinished()) 
          return -128; //abort the operation
        
        try { 
          // Each callback sleeps 25 ms, which slows the operation and gives other threads time to
          // run.
          Thread.sleep(25);
        }catch(InterruptedException e) { 
          ErrorManager.println(e);
          Thread.yield();
        }
        
        try {
          //1: percent-done update
          if(msg==1 && taskDescription!=null) {
            taskDescription.setIndeterminate(false);
            if(note==null) taskDescription.setNote("Converting:");
            else taskDescription.setNote(note);
            // percentDone is a fraction, so 0.42 becomes a progress of 42; errors here are logged
            // rather than returned, so they never abort the export.
            taskDescription.setProgress((int)(percentDone * 100));
          }

        }catch(Throwable t) {
          ErrorManager.println(t);
        }
        return 0;
      }
    };
  }
  
  public static MovieExporter getMovieExporter(String fileTypeString, String settingsName, boolean promptUser, Vector disposables) throws Exception {
    boolean noChange = true;
    if(settingsName!=null) settingsName = settingsName.toLowerCase();
    if(fileTypeString!=null) fileTypeString = fileTypeString.toLowerCase();
    // Preference key layout: for "AVI" with settings "High" the key becomes "qtexporter.avi.high";
    // with no settings name it is just "qtexporter.avi".
    String key = "qtexporter."+fileTypeString;
    fileTypeString = fileTypeString.toLowerCase();
    if(settingsName!=null) key += "."+settingsName;
    
    MovieExporter exporter = loadExporter(key, fileTypeString, disposables);

    
    // A true result from the dialog (it was cancelled) leaves the stored preferences untouched;
    // noChange stays true when no dialog is shown.
    if(promptUser) noChange = exporter.doUserDialog(null, null, 0, 0);
    
    if(!noChange) { //save user settings
      // The settings bytes are stored as hex; loadExporter still reads older values that were
      // stored as a String built with the default charset.
      String newString = new String(Hex.encodeHex(exporter.getExportSettingsFromAtomContainer().getBytes()));
      // Persists the chosen settings under the same key, so the next loadExporter call for this
      // key restores them.
      PreferenceManager.roaming.setString(key, newString);
      PreferenceManager.roaming.save();
    }

    return exporter;
  }
  
  
  /**
   * Chooses the file type by substring, checking "dvc" before "avi", so "myavi" selects AVI and
   * any other string falls back to a QuickTime movie.
   */
  public static MovieExporter createMovieExporter(String fileTypeString) throws QTException {
    fileTypeString = fileTypeString.toLowerCase();
    int componentType = 1936746868; //'spit'
    int componentSubType = kQTFileTypeMovie;
  
    int fileType = kQTFileTypeMovie; // default
    if(fileTypeString.indexOf("dvc")!=-1) {
      //'dvc!' file type
      fileType = componentSubType = 1685480225;
    }else if(fileTypeString.indexOf("avi")!=-1) { 
      fileType = 1449547552; //kQTFileTypeAVI
      componentSubType = 1449547552; //kQTFileTypeAVI
    }
    
    MovieExporter exporter = null;
    
    
    
    try {
      exporter = new MovieExporter(fileType);
      
    }catch(Exception e) {
      System.err.println("MiscQT: An error occurred when I tried to initialize the default \""+fileTypeString+"\" settings.");
      
      try {
        // If the file-type constructor fails, the exporter is built from an explicit component
        // type and subtype instead; if that also fails, the second error is thrown.
        Component component = new Component(componentType, componentSubType);
        exporter = new MovieExporter(component);
        System.err.println("Error was resolved.");
        
      }catch(QTException ex) {
        System.err.println("MiscQT: Attempt to manually override Component construction also failed.  The first error below describes the manual-override error; the second describes the general constructor error...");
        ex.printStackTrace();
        throw ex;
      }
    }
    return exporter;
  }
  
  public static FrameImporter getFrameImporter() {
    return new FrameImporter() {
      // The consumer receives, in order: a Dimension, the time scale, the number of interesting
      // times, a Vector of AudioTracks, and then one Object[]{image, duration} per frame.
      public void importFrames(final List buffer, String parentPath) throws java.lang.Exception {
        int limit;
        Exception e = null;
        // With limit at 1, each frame waits until the consumer has drained the buffer to at most
        // one entry, which keeps one frame in flight at a time.
        limit = 1;
        try {
          if(parentPath.startsWith("file:")) parentPath = parentPath.substring(5);

          //pull off filename
          String name = parentPath.substring(parentPath.lastIndexOf(File.separatorChar)+1);


          QTSession.open();
          Movie movie = MiscQT.readMovie(new File(parentPath));
          int timeScale = movie.getTimeScale();

          Dimension d = new Dimension(movie.getBounds().getWidth(), movie.getBounds().getHeight());
          buffer.add(d);
          buffer.add(new Integer(timeScale));


          Set timeline = new TreeSet();
          
          Vector adjusters = new Vector();

          //handle the Audio in the QT movie
          QTFile audioFile1 = MiscQT.createTempFile("mov");
          // Scratch movie that collects all sound and music tracks; the delete-current-file flag
          // replaces any file already at that path.
          Movie audioMovie = Movie.createMovieFile(audioFile1, kMoviePlayer /*'TVOD'*/, createMovieFileDeleteCurFile);
          int t = 0;

          Media[] media = new Media[movie.getTrackCount()];
          int totalDuration = movie.getDuration();
          final MovieController controller = new MovieController(movie);

          for(int i = 0; i<media.length; i++) {
            media[i] = movie.getIndTrack(i+1).getMedia();
            if(media[i]==null) System.out.println("media["+i+"]: null");
            else System.out.println("media["+i+"]: "+media[i].getClass().getName());
          }

          // Sorts each track into audio copied to the scratch movie, a video adjuster, or a QTVR
          // adjuster for generic media; a failed QTVR setup is logged and skipped.
          for(int i = 0; i<media.length; i++) {
            int oldSize = adjusters.size();

            if(media[i] instanceof SoundMedia || media[i] instanceof MusicMedia) {
              com.t4l.qt.QTSoundData soundData = new com.t4l.qt.QTSoundData(media[i]);
              // Sound is placed at the track's own offset, so audio that starts late in the source
              // keeps its timing in the extracted movie.
              soundData.addToMovie(audioMovie, media[i].getTrack().getOffset(), -1.0, 1f, null, false, 1f);
              media[i] = null;
              // Nulling the media and bumping oldSize both keep the fallback below from adding an
              // adjuster for an audio track.
              oldSize++;
              
            }else if(media[i] instanceof VideoMedia){
              com.t4l.qt.QTVideoAdjuster adjuster = new com.t4l.qt.QTVideoAdjuster(media[i]);
              adjusters.add(adjuster);
              
            }else if(media[i] instanceof GenericMedia) {
              try {
                if(!QTSession.isVRInitialized()) QTSession.initializeVR();
                QTVRInstance qtvr = new QTVRInstance(media[i].getTrack(), controller);
                com.t4l.qt.QTVRAdjuster adjuster = new com.t4l.qt.QTVRAdjuster(qtvr);
                adjusters.add(adjuster);
              
              }catch(Throwable error) {
                System.err.println("Ignoring the following error:");
                ErrorManager.println(error);
              }
            }
            
            // Any non-audio track that got no adjuster above, including a generic track whose QTVR
            // setup failed, gets a QTUnknownAdjuster.
            if(adjusters.size()==oldSize && media[i]!=null) {
              //if in doubt, try to at least set the minAlpha correctly.
              com.t4l.qt.QTMovieAdjuster adjuster = new com.t4l.qt.QTUnknownAdjuster(media[i]);
              adjusters.add(adjuster);
            }
          }
          
          QTFile audioFile2 = null;
          // Audio is flattened into a second file only when some audio was added; the scratch file
          // is deleted either way.
          if(audioMovie.getDuration()>0) {
            audioFile2 = MiscQT.createTempFile("mov");
            audioMovie.flatten(0, audioFile2, kMoviePlayer /*'TVOD'*/, -1, createMovieFileDeleteCurFile, -1, "Captured Audio");
          }
          audioFile1.delete();
          
          // The TreeSet orders the times and merges duplicates reported by several adjusters; time
          // 0 is added only when some adjuster exists.
          if(adjusters.size()>0) timeline.add(new Integer(0));//always include the first frame
          for(int i = 0; i<adjusters.size(); i++) {
            timeline.addAll(((com.t4l.qt.QTMovieAdjuster)adjusters.get(i)).getInterestingTimes(timeScale, totalDuration));
          }
          
          
          
          //cache the time intervals
          Integer[] interestingTimes = (Integer[]) timeline.toArray(new Integer[timeline.size()]);

          buffer.add(new Integer(timeline.size()));


          Vector audioTracks = new Vector();
          if(audioFile2!=null) {
            double audioDuration = audioMovie.getDuration();
            double audioTimescale = audioMovie.getTimeScale();
            AudioTrack track = new AudioTrack();
            // The entry's length is in seconds: a duration of 1200 at a time scale of 600 gives
            // 2.0.
            track.addAudioEntry(new AudioEntry(0, audioFile2, name, audioDuration/audioTimescale));
            audioTracks.add(track);
          }
          buffer.add(audioTracks);


          // A zero-size movie gets no frames, only the header entries and the audio tracks.
          if(d.width > 0 && d.height > 0) {
            QTImage qtImage = null;
            int counter = 0;

            movie.setActive(true);
            long sleepTime = 0;
            long getPictTime = 0;
            long drawTime = 0;
            long updateTime = 0;

            qtImage = new QTImage(d);


            //attach to offscreen graphics companion object
            QDGraphics offScreenGraphics = qtImage.getQDGraphics();


            //set movie, controller attach to offscreen graphics
            movie.setGWorld(offScreenGraphics, null);
            // The movie and controller both render into the QTImage's offscreen QDGraphics, which
            // updateImage then reads back.
            controller.activate(offScreenGraphics, true);
            controller.setPort(offScreenGraphics);


            //decide if we will content with just 0 or 1 alpha
            int minAlpha = 0;
            for(int i = 0; i<adjusters.size(); i++) {
              com.t4l.qt.QTMovieAdjuster adjuster = (com.t4l.qt.QTMovieAdjuster)adjusters.get(i);
              // Takes the largest minimum alpha any adjuster asks for; with no adjusters it stays
              // 0.
              minAlpha = Math.max(minAlpha, adjuster.getMinimumAlpha());
            }
            qtImage.setMinimumAlpha(minAlpha);
            
            // Runs once per interesting time plus one extra pass at totalDuration, so three
            // interesting times yield four frames; with no adjusters no frames are produced.
            while(counter <= interestingTimes.length && adjusters.size()>0) {
              long startTime = System.currentTimeMillis();
              
              if(counter < interestingTimes.length) t = interestingTimes[counter].intValue();
              else if(counter == interestingTimes.length) t = totalDuration; 
              else //shouldn't happen
                throw new RuntimeException("Invalid index: "+t+" (not between 0 and "+(interestingTimes.length-1)+")");
             
              for(int i = 0; i<adjusters.size(); i++) { //adjust the movie
                com.t4l.qt.QTMovieAdjuster adjuster = (com.t4l.qt.QTMovieAdjuster)adjusters.get(i);
                // Every adjuster sets its part of the movie state for time t before the image is
                // captured.
                adjuster.adjustMovie(controller, movie, t, totalDuration, timeScale);
              }
              
              getPictTime += (System.currentTimeMillis() - startTime);
              startTime = System.currentTimeMillis();

              // A fixed 50 ms pause lets the movie settle; the loop below then blocks until the
              // consumer has drained the buffer.
              try { Thread.sleep(50); } catch(Exception ex) { Thread.yield(); }

              //wait until the buffer has been drained
              while(limit != -1 && buffer.size() > limit) {
                try { Thread.sleep(50); } catch(Exception ex) { Thread.yield(); }
              }

              sleepTime += (System.currentTimeMillis() - startTime);
              startTime = System.currentTimeMillis();

              qtImage.updateImage();

              drawTime += (System.currentTimeMillis() - startTime);
              startTime = System.currentTimeMillis();

              counter++;
              Object[] data = new Object[2];
              data[0] = qtImage.getImage();
              // data[1] is the duration until the next interesting time, e.g. times {0, 300, 900}
              // give 300 after the first frame and 600 after the second; the frame at the last
              // interesting time lasts until the movie end, and the frame at the movie end carries 0.
              if(counter < interestingTimes.length) data[1] = new Integer(interestingTimes[counter].intValue()-t);
              else if(counter == interestingTimes.length) data[1] = new Integer(totalDuration-t);
              else data[1] = new Integer(0);

              buffer.add(data);

              updateTime += (System.currentTimeMillis() - startTime);
            }
            qtImage.setRecycling(false);
          }
          controller.deactivate();
          controller.disposeQTObject();
          movie.setActive(false);
          movie.disposeQTObject();




        } catch(java.lang.Exception ex) { e = ex; }
        finally { QTSession.close(); }

        if(e != null) throw e;
      }};
  }
  
  /**
   * A stored preference wins over the prefs-file default; with neither, the exporter keeps its
   * built-in settings.
   */
  public static MovieExporter loadExporter(String key, String fileTypeString, Vector disposables) throws QTException {
    
    MovieExporter exporter = createMovieExporter(fileTypeString);
    
    //load the user prefs or defaults
    String s = null;
    if(key==null) {
      System.err.println("MiscQT: There were no existing movie settings for the key \""+key+"\".");
      s = getDefaultExportSettings(fileTypeString);
    }else {
      s = PreferenceManager.roaming.getString(key, null);
      if(s==null) s = getDefaultExportSettings(fileTypeString);
    }
    if(s==null) {
      //there are no default settings
      return exporter;
    }
    
    try {
      //copy out of the prefs into an atom container, then back into the exporter
      byte[] t = getSettingsBytes(s);
      AtomContainer ac = new AtomContainer();
      // Setting data on atom 0 sizes the container, and the copy is then bounded by the smaller of
      // the container size and the byte count.
      ac.setAtomData(new Atom(0) , t);
      int size = Math.min(ac.getSize(), t.length);             
      ac.copyFromArray(0, t, 0, size);
      exporter.setExportSettingsFromAtomContainer(ac);
      System.out.println("MiscQT: I successfully loaded the settings: \""+key+"\".");

    }catch(Exception e) {
      ErrorManager.println(e);
      System.err.println("MiscQT: An error occurred trying to load settings for \""+key+"\".  I used the default settings and kept going.");
    }
    
    
    return exporter;
  }
  
  public static String getDefaultExportSettings(String fileType) {
    try {
    
      //load up the prefs file
      URL url = MiscQT.class.getResource("defaultQT.prefs");
      File file = null;
      if(url==null) {
        file = MiscIO.findFile("defaultQT.prefs", System.out);
        
        if(file==null) {
          System.err.println("Could not locate the resource \"defaultQT.prefs\".  Default QT settings will be used; unless you specifically change these settings your movie quality will be rather poor.");
          return null;
        }
        try {
          url = file.toURI().toURL();
        } catch (MalformedURLException e) {
          ErrorManager.println(e);
          return null;
        }
      }

      Properties p = new Properties();
      InputStream in = url.openStream();
      p.load(in);
      in.close();
      
      //figure out what key will unlock the right settings
      String os = System.getProperty("os.name");
      // Only the first word of os.name is kept: "Mac OS X" with type "avi" gives the key
      // "qt.export.defaults.avi.Mac".
      if(os.indexOf(" ")!=-1) os = os.substring(0, os.indexOf(" "));
      String key = "qt.export.defaults."+fileType+"."+os;

      //check to see if we have QT 6 or not
      if(QTSession.getMajorVersion() < 6) {
        String pre6Key = key+"5";
        if(p.containsKey(pre6Key)) return (String)p.get(pre6Key);
      }
      
      
      if(p.containsKey(key)) return (String)p.get(key);
      else {
        //no value exists, so we will add one.
        if(file!=null) {
          if(!file.canWrite()) {
            JOptionPane.showMessageDialog(null, "Although the file \"defaultQT.prefs\" exists, I can't write to it.\nSo the default QT settings will be used.");
            return null;
          }
          int choice = JOptionPane.showConfirmDialog(null, "There are no default settings for \""+fileType+"\".\nWould you like to create them now?", "Default Options", JOptionPane.YES_NO_OPTION);
          if(choice==JOptionPane.YES_OPTION) {

            choice = JOptionPane.showConfirmDialog(null, "Would you like to create two settings:\nOne for QT v6+, and one for earlier versions?", "Default Options", JOptionPane.YES_NO_OPTION);
            // One exporter serves both dialogs, so the second dialog starts from whatever was
            // chosen in the first.
            MovieExporter e = createMovieExporter(fileType);

            if(choice==JOptionPane.YES_OPTION) {
              JOptionPane.showMessageDialog(null, "You are about to be presented with two dialogs. The first dialog will be for\nearlier versions (pre-6) of QT, the second is for v6+");

              //pre-v6
              e.doUserDialog(null, null, 0, 0);
              p.setProperty(key+"5", new String(Hex.encodeHex(e.getExportSettingsFromAtomContainer().getBytes())));
            }


            //prompt for current version
            e.doUserDialog(null, null, 0, 0);
            String s = new String(Hex.encodeHex(e.getExportSettingsFromAtomContainer().getBytes()));
            p.setProperty(key, s);
            // Rewrites the whole prefs file with the loaded properties plus the new keys.
            FileOutputStream out = new FileOutputStream(file);
            p.store(out, "qt.export.defaults");
            out.close();
            System.err.println("New preferences saved: "+file.getAbsolutePath());
            
            return s;
          }else return null;
        }else {
          System.err.println("There are no settings in \"defautlQT.prefs\" for the key \"key\".  The default QT settings will be used; unless you specifically adjust these settings, your movie quality will be poor.");
          return null;
        }
      }
    }catch(Throwable t) {
      ErrorManager.println(t);
    }
    return null;
  }
  
  /**
   * Matches case-insensitively and exactly, so "AVI" maps to AVI but "avi2" falls back to a movie
   * with a warning.
   */
  public static int getFileType(String s) {
    if(s.toLowerCase().equals("mov")) return kQTFileTypeMovie;
    else if(s.toLowerCase().equals("avi")) return kQTFileTypeAVI;
    else if(s.toLowerCase().equals("dvc")) return 1685480225; //'dvc!' file type
    else {
      System.err.println("MiscQT: Requested unknown file type: "+s+".  I returned kQTFileTypeMovie.");
      return kQTFileTypeMovie;
    }
  }
  
  public static void shutdown() {
    synchronized(syncObject) {
      int ctr = 0;
      try {
        // Closes sessions until none is initialized, counting how many closes it took to report
        // them.
        while(QTSession.isInitialized()) {
          ctr++;
          QTSession.close();
        }
      }catch(Throwable t) { t.printStackTrace(); }
      if(ctr==0) System.out.println("No QuickTime sessions closed.");
      else if(ctr==1) System.out.println("1 QuickTime session closed.");
      else if(ctr>1) System.out.println(ctr+" QuickTime sessions closed.");
    }
  }
  
  public static Movie readMovie(File f) throws QTException, IOException {
    Movie theMovie = null;
    try {
      // The file must exist; a QuickTime failure is logged and rethrown with its message folded
      // into the new exception.
      theMovie = Movie.fromFile(OpenMovieFile.asRead(getQTFile(f, true)));
      return theMovie;
      
    }catch(QTException e) { 
      ErrorManager.println(e);
      throw new QTException("The movie could not be read: "+e.toString());
    }
  }
  
  
  
  /** You need to supply the quality; it is used as the file type
   * when looking up the default export settings in defaultQT.prefs.
   */
  public static void resampleAudioEntry(AudioEntry entry, String quality) {
    try {
      File f = entry.getFile();
      OpenMovieFile omf = OpenMovieFile.asRead(MiscQT.getQTFile(f, true));
      Movie mov = Movie.fromFile(omf);
  
      File outFile = FileManager.createTempFile(-1, null, "audio", "wav", true);
      // The temp file is deleted and recreated empty, so the existence check in getQTFile passes
      // before the export writes to it.
      if(outFile.exists()) outFile.delete();
      outFile.createNewFile();
      QTFile dest = MiscQT.getQTFile(outFile, true);
  
      
      //do wav export
      MovieExporter exporter = new MovieExporter(kQTFileTypeWave);
      // Stored defaults for the quality key configure the WAV export; otherwise the user picks
      // settings in a dialog.
      if(quality!=null && MiscQT.getDefaultExportSettings(quality)!=null) {
        AtomContainer ac = AtomContainer.fromQTHandle(new QTHandle(getSettingsBytes(MiscQT.getDefaultExportSettings(quality))));
        exporter.setExportSettingsFromAtomContainer(ac);
        
      }else {
        exporter.doUserDialog(mov, null, 0, 0);
      }
      exporter.validate(mov, null);
      exporter.toFile(dest, mov, null, 0, mov.getDuration());
      quicktime.util.QTUtils.reclaimMemory();
      
      // The entry is pointed at the new WAV file only after the export finishes; any exception
      // leaves it on its original file.
      entry.setFile(outFile);
    }catch(Exception e) {}
  }

  /** Settings are stored as hex; older values stored as a String built with the default charset
   * are read back with the same charset. */
  private static byte[] getSettingsBytes(String s) {
    try {
      // "0a1f" decodes to two bytes; an odd-length or non-hex string raises DecoderException and
      // takes the fallback below.
      return Hex.decodeHex(s.toCharArray());
    }catch(DecoderException e) {
      return s.getBytes();
    }
  }
}
