/*
 * Exports an animation to a video file through a dsj Java source graph, and opens movie files for
 * frame import through DSFrameImporter. The constructor throws when DSMiddleMan reports that dsj
 * is not working. exportMovie paints each frame into an offscreen image, copies it to the graph's
 * drawing surface and submits it once for each output frame its length covers. It then adds a
 * filter for each audio entry with a positive duration before stopping and disposing of the graph.
 * main runs this export on a DummyAnimation.
 */
package com.t4l.ds;

import com.obberex.swing.io.IOLocation;
import com.t4l.animation.Animation;
import com.t4l.animation.DummyAnimation;
import com.t4l.animation.FrameImporter;
import com.t4l.animation.MovieToolkit;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.error.ErrorManager;
import com.t4l.io.location.FileLocation;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;

import de.humatic.dsj.DSFilterInfo;
import de.humatic.dsj.DSGraph;
import de.humatic.dsj.JavaSourceFilter;
import de.humatic.dsj.JavaSourceGraph;

import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

/** DSMovieToolkit is a MovieToolkit implementation that uses DirectShow via DSJ. */
public class DSMovieToolkit implements MovieToolkit
{
   /** Creates a new instance of DSMovieToolkit */
   public DSMovieToolkit()
   {
      if (!DSMiddleMan.isDSJavaWorking())
         throw new RuntimeException("DSMovieToolkit: This MovieToolkit could not be constructed.");
   }

   public boolean changeMovieSettings(String type, String settings, Frame host, Animation animation, PreferenceManager prefs)
   {
      return false;
   }

   public IOLocation exportMovie(Animation animation, TaskDescription taskDescription, String fileTypeString, String settings,
         boolean promptSettings, IOLocation loc, PreferenceManager prefs)
   {
      // A destination file is only taken from a FileLocation.
      File destFile = null;
      if (loc instanceof FileLocation)
         destFile = ((FileLocation) loc).getFile();

      // The listener ignores every event; it only fills the listener argument of
      // createJavaSourceGraph.
      PropertyChangeListener pcl = new PropertyChangeListener()
      {

         public void propertyChange(PropertyChangeEvent event)
         {
         }
         
      };
      
      DSFilterInfo filterInfo = DSFilterInfo.createFileInfo(destFile.getAbsolutePath());
      filterInfo.setPreferredFormat(-2);
      
      
      // Average frames per unit of the animation's length; for example, 48 frames over a length of
      // 4 give 12.
      float fps = (float)(animation.getFrameCount() / animation.getLength());
      int timeScale = animation.getPreferredTimeScale();
      
      JavaSourceGraph sourceGraph = DSGraph.createJavaSourceGraph(4, 1, animation.getWidth(), animation.getHeight(), fps, destFile.getAbsolutePath(), filterInfo, true, pcl);
      
      // Frame counts below use the rate the graph reports, not the fps requested.
      float frameRate = sourceGraph.getFrameRate();
      
      int curTime = 0;      
      
      // draw each frame of the animation into an offscreen image first
      Graphics2D g2;
      sourceGraph.getDrawingSurface();
      // One ARGB image is reused for every frame. Each frame is painted into it first and then
      // copied to the graph's drawing surface.
      BufferedImage bi = new BufferedImage(animation.getWidth(), animation.getHeight(), BufferedImage.TYPE_INT_ARGB);
      
      for (int i = 0; i < animation.getFrameCount(); i++)
      {
         int length = animation.getFrameLength(i, timeScale);
         // Both ends are rounded on the running total, so rounding never drifts; at timeScale 600
         // and 30 fps, two 30-unit frames give round(1.5)-0 = 2 and then round(3.0)-round(1.5) =
         // 1, 3 in total for 60 units.
         int framesToWrite = Math.round((curTime + length) * frameRate / timeScale) - Math.round(curTime * frameRate / timeScale);
         System.err.println("Frame: " + i + " of " + animation.getFrameCount() + " (" + length + ")");
         
         g2 = bi.createGraphics();
         animation.paint(g2,i);
         g2.dispose();
         
         Graphics2D fg2 = sourceGraph.getDrawingSurface();
         
         // The painted frame is drawn at the surface's origin, at full size.
         fg2.drawImage(bi,0,0,null);
         
         // submit the frame once per video frame that its length covers
         for (int frame = 0; frame < framesToWrite; frame++) {
            sourceGraph.submitFrame();
            sourceGraph.step(1);
         }
         // curTime accumulates in timeScale units and feeds the next frame's rounding.
         curTime += length;
      }
      bi.flush();
      
      // Now let's look for audio
      for (int i = 0; i < animation.getAudioTrackCount(); i++)
      {
         AudioTrack track = animation.getAudioTrack(i);
         for (int i2 = 0; i2 < track.getAudioEntryCount(); i2++)
         {
            // Entries of zero or negative duration add no audio.
            if (track.getAudioEntry(i2).getDuration() > 0)
            {
               AudioEntry entry = track.getAudioEntry(i2);
               DSFilterInfo audioFilter = DSFilterInfo.createFileInfo(entry.getFile().getAbsolutePath());
               // The start time is cast to int, so a fractional part is dropped; 2.7 becomes 2.
               sourceGraph.setTimeValue((int)entry.getStartTime());
               sourceGraph.addFilterToGraph(audioFilter);
            }
         }
      }
      
      sourceGraph.stop();
      sourceGraph.dispose();
      
      return null;
   }

   public FrameImporter getFrameImporter(File file)
   {
      FrameImporter fi = null;
      try {
         // A file that cannot be opened is logged, and null is returned.
         fi = new DSFrameImporter(file);
      } catch (Exception e) {
         ErrorManager.println(e);
      }
      return fi;
   }

   public String[] getReadableFileTypes()
   {
      return new String[] { "wmv", "asf", "flv", "avi", "mp4", "mpg", "mpeg", "divx", "dv", "3gp" };
   }

   public String[] getWriteableFileTypes()
   {
      return null;
   }

   public void shutdown()
   {
   }
   

   /**
    * Writes test.avi to the working directory and then exits the JVM.
    */
   public static void main(String[] args)
   {
      DummyAnimation animation = new DummyAnimation();
      DSMovieToolkit tk = new DSMovieToolkit();
      
      FileLocation loc = new FileLocation(new File("test.avi"));
      
      tk.exportMovie(animation,null,"avi","",false,loc,null);
      System.exit(0);
   }
   
}
