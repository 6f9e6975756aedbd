/*
 * Plays audio entries through dsj filter graphs, caching one graph per entry ID in the shared
 * static movies table. getMovie creates a graph for the entry's file on demand, seeks it to zero
 * and pauses it. queueClip creates one early and parks it in soundQueue, and play and playClip
 * take from there first. play waits until the entry's scheduled time, then hands off to playClip,
 * which builds a playback plan and runs a PlaybackThread that seeks, plays and finally disposes of
 * the graph. stop records a per-file timestamp that a still-waiting play checks before starting;
 * the clip-editing methods only print a message and a stack trace and return false.
 */
package com.t4l.ds;

import com.t4l.UserCancelledException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioToolkit;
import com.t4l.audio.AudioUtilities;
import com.t4l.error.ErrorManager;
import com.t4l.util.Strings;

import de.humatic.dsj.DSFilterInfo;
import de.humatic.dsj.DSFiltergraph;

import java.awt.Shape;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JFrame;
import javax.swing.event.ChangeListener;

/** Aiming to implement an AudioToolkit based on DirectShow. */
public class DSAudioToolkit implements AudioToolkit
{
   // Track the movies we're working with, keyed by the entry's unique ID number.
   static Hashtable movies = new Hashtable();
   static DSFilterInfo[][] devices;

   public boolean copyClip(AudioEntry audio, double startTime, double duration)
   {
      System.err.println("Cannot do DSAudioToolkit.copyClip()");
      Thread.dumpStack();
      return false;
   }

   public AudioEntry createAudioEntry(File file, String name) throws Exception
   {
      // No graph is opened here; the file is first read when a graph is requested for the entry.
      return new AudioEntry(0.0, file, name);
   }

   public boolean cutClip(AudioEntry audio, double startTime, double duration)
   {
      System.err.println("Cannot do DSAudioToolkit.cutClip()");
      Thread.dumpStack();
      return false;
   }

   public boolean deleteClip(AudioEntry audio, double startTime, double duration) throws Exception
   {
      System.err.println("Cannot do DSAudioToolkit.deleteClip()");
      Thread.dumpStack();
      return false;
   }

   public String getDataType(AudioEntry audio)
   {
      // Opening a graph is the whole test: any file dsj can open reports "sound", and one it
      // cannot open gives null.
      DSFiltergraph graph = getMovie(audio, true);
      if (graph != null)
         return "sound";
      return null;
   }

   public Shape getWaveform(AudioEntry e)
   {
      return null;
   }

   public double getNaturalDuration(AudioEntry audio) throws Exception
   {
      DSFiltergraph graph = getMovie(audio, true);
      // getDuration is treated as milliseconds, so 2500 becomes 2.5 seconds; 0 is returned when no
      // graph can be opened.
      if (graph != null)
         return graph.getDuration() / 1000.0;
      return 0;
   }

   String[] readableTypes = { "wav", "au", "mp3", "mpg3", "wave", "aifc", "midi", "mid", "mp4", "mpg4", "m4a" };

   /**
    * The same array is returned on every call, so callers share it.
    */
   public String[] getReadableFileTypes()
   {
      return readableTypes;
   }

   public boolean pasteClip(AudioEntry audio, double insertionPoint)
   {
      System.err.println("Cannot do DSAudioToolkit.pasteClip()");
      Thread.dumpStack();
      return false;
   }

   public boolean play(final AudioEntry audio, boolean blocking, final long startTime, final double duration)
         throws Exception
   {
      // A queued graph is removed as it is taken, so each queued graph serves one playback only.
      DSFiltergraph graph = (DSFiltergraph) soundQueue.remove(audio);
      if (graph == null)
         graph = getMovie(audio, true);
      if (graph == null)
         return false;

      // A one-element array lets the Runnable pass an exception back to a blocking caller.
      final Exception[] error = new Exception[1];
      Runnable r = new Runnable() {
         public void run()
         {
            long startedWaitingTime = System.currentTimeMillis();
            // startTime is added to the entry's start in milliseconds and compared with the system
            // clock, so it acts as a system-time base; for example, a base T and an entry starting
            // at 1.5 s wake at T + 1500.
            long shouldStartTime = (long) (audio.getStartTime() * 1000 + startTime);
            while (System.currentTimeMillis() < shouldStartTime)
            {
               try
               {
                  // An interrupted sleep only yields, and the loop recomputes the remaining wait.
                  Thread.sleep(shouldStartTime - System.currentTimeMillis());
               }
               catch (Exception e)
               {
                  Thread.yield();
               }
            }

            // If we called stop() while we were asleep, don't try to play
            if (startedWaitingTime < stopLastCalledAt(audio))
               return;

            // How late the wake-up was is passed as the start position, scaled by rate, so
            // playback catches up; 30 ms late at rate 2 starts at 0.06.
            long offset = System.currentTimeMillis() - shouldStartTime;
            try
            {
               double offsetSeconds = ((double) offset) / 1000.0;
               float rate = audio.getRate();
               playClip(audio, shouldStartTime, offsetSeconds * rate, 0, duration * rate, rate, true, null);
            }
            catch (Exception e)
            {
               ErrorManager.println(e);
               error[0] = e;
            }

         }
      };

      if (blocking)
      {
         // Blocking mode runs on the caller's thread and rethrows; in non-blocking mode errors are
         // only logged.
         r.run();
         if (error[0] != null)
            throw error[0];
      }
      else
      {
         Thread playThread = new Thread(r);
         playThread.start();
      }

      return true;
   }

   long delay = 50;

   /**
    * Plays part of an AudioEntry on a background playback thread, clamping the rate to the range -1 to 2.
    */
   public boolean playClip(AudioEntry audio, long systemStartingTime, double startTime, double intervalStart,
         double intervalStop, float playbackRate, boolean doLooping, ChangeListener listener) throws Exception
   {
      DSFiltergraph movie = (DSFiltergraph) soundQueue.remove(audio);
      if (movie == null)
         movie = getMovie(audio, true);
      final DSFiltergraph graph = movie;
      if (graph == null)
         return false;

      AudioUtilities.AudioPlaybackPlan plan = AudioUtilities.makeAudioPlaybackPlan(audio, systemStartingTime, startTime,
            intervalStart, intervalStop, playbackRate, doLooping);

      if (plan.rate < -1)
         plan.rate = -1;
      else if (plan.rate > 2)
         plan.rate = 2;
      // The rate is set once before the thread starts, so every interval of the plan plays at the
      // clamped value.
      graph.setRate(plan.rate);

      
      Thread playback = new AudioUtilities.PlaybackThread(plan, audio.getFile(), listener)
      {
         double thisIntervalStart;
         double thisIntervalEnd;

         public double getProgress() throws Exception
         {
            // Progress is the fraction through the current interval; for an interval of 2 to 6
            // seconds, a graph time of 4000 gives 0.5.
            double current = graph.getTime() / 1000.0;
            return (current - thisIntervalStart) / (thisIntervalEnd - thisIntervalStart);
         }

         public Object getProgressSource() throws Exception
         {
            return graph;
         }

         public void startPlayback(double intervalStartTime, double intervalEndTime) throws Exception
         {
            thisIntervalStart = intervalStartTime;
            thisIntervalEnd = intervalEndTime;

            // The seek is in milliseconds, and the fractional part is truncated.
            graph.setTimeValue((int) (intervalStartTime * 1000));
            graph.play();

         }

         public void stopPlayback() throws Exception
         {
            // The graph is disposed of and dropped from the cache, so the next request for this
            // entry builds a new one.
            graph.stop();
            graph.dispose();
            removeMovie(audio);
         }
      };
      playback.start();
      return true;
   }

   public AudioEntry record(JFrame host) throws UnsupportedOperationException, UnsupportedEncodingException
   {
      DSAudioCaptureDialog dialog;
      try
      {
         dialog = new DSAudioCaptureDialog(host);
      }
      catch (Exception e)
      {
         System.err.println("The following error occurred when I tried to initialize the sound recorder:");
         ErrorManager.println(e);
         throw new UnsupportedOperationException(e.getLocalizedMessage());
      }

      dialog.show();
      File file = dialog.getFile();
      dialog = null;
      // A null file means the dialog was cancelled, while a file that is not on disk is reported
      // as unsupported.
      if (file == null)
         throw new UserCancelledException();
      else if (!file.exists())
         throw new UnsupportedOperationException();
      return new AudioEntry(0.0, file, Strings.Get("QTAudioToolkit.DefaultRecordedAudioName"));
   }

   public void shutdown()
   {
      // Every cached graph is stopped and disposed of before its key is removed.
      Enumeration keys = movies.keys();
      while (keys.hasMoreElements())
      {
         Object key = keys.nextElement();
         Object value = movies.get(key);
         if (value instanceof DSFiltergraph)
         {
            DSFiltergraph graph = (DSFiltergraph) value;
            graph.stop();
            graph.dispose();
         }
         movies.remove(key);
      }
   }

   public boolean stop(AudioEntry audio) throws Exception
   {
      // create is false, so stopping an entry with no cached graph does nothing and returns false.
      DSFiltergraph graph = getMovie(audio, false);
      if (graph != null)
      {
         long t = System.currentTimeMillis();
         // The timestamp is keyed by file, so every entry that shares the file sees the stop.
         stopLastTable.put(audio.getFile(), new Long(t));
         graph.stop();
         graph.dispose();
         removeMovie(audio);
         return true;
      }
      return false;
   }

   private static Hashtable stopLastTable = new Hashtable();

   public static long stopLastCalledAt(AudioEntry e)
   {
      return stopLastCalledAt(e.getFile());

   }

   public static long stopLastCalledAt(File f)
   {
      // 0 means never stopped, so any waiting play started later than it.
      Long l = (Long) stopLastTable.get(f);
      if (l == null)
         return 0;
      else
         return l.longValue();
   }

   private DSFiltergraph getMovie(AudioEntry audio, boolean create)
   {
      Long ID = new Long(audio.getID());
      Object m = movies.get(ID);
      if (m != null)
      {
         if (m instanceof DSFiltergraph)
            return (DSFiltergraph) m;
         else
            movies.remove(ID);
      }
      else if (create)
      {
         try
         {
            // Any failure while building the graph is swallowed and reported as null.
            DSFiltergraph newGraph = DSFiltergraph.createDSFiltergraph(audio.getFile().getAbsolutePath(), 2, null);
            // Seeking to zero and pausing leaves the graph ready to start without further setup.
            newGraph.setTimeValue(0);
            newGraph.pause();
            movies.put(ID, newGraph);
            return newGraph;
         }
         catch (Exception e)
         {
            return null;
         }
      }
      return null;
   }

   private void removeMovie(AudioEntry audio)
   {
      Long ID = new Long(audio.getID());
      movies.remove(ID);
   }

   /**
    * Keyed by the AudioEntry object itself, unlike movies, which is keyed by ID.
    */
   private final Hashtable soundQueue = new Hashtable();

   public void clearQueue()
   {
      soundQueue.clear();
   }

   public boolean queueClip(AudioEntry audio)
   {
      try
      {
         DSFiltergraph graph = getMovie(audio, true);
         if (graph == null)
            return false;
         // The graph stays in movies as well, so stop can still find it while it is queued.
         soundQueue.put(audio, graph);
         return true;
      }
      catch (Throwable e)
      {
         return false;
      }
   }

}
