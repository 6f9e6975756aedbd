/*
 * Encodes an Animation into a QuickTime movie's video track. addVideoTrack creates a track and its
 * VideoMedia with a time scale of 600, runs addVideoSample between beginEdits and endEdits, and
 * then inserts the whole media at the start of the track. addVideoSample draws each frame through
 * paintAnimationInGWorld into a QDGraphics, compresses it with a CSequence, and adds it as one
 * sample with the frame's own duration. At the end it either frees the native objects itself or
 * passes them to the caller's disposables list.
 */
package com.t4l.qt;

import com.t4l.animation.Animation;
import com.t4l.awt.MiscAWT;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Vector;

import quicktime.QTObject;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.StdQTConstants;
import quicktime.std.image.CSequence;
import quicktime.std.image.CodecComponent;
import quicktime.std.image.CompressedFrameInfo;
import quicktime.std.image.ImageDescription;
import quicktime.std.movies.Movie;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.VideoMedia;
import quicktime.util.QTHandle;
import quicktime.util.RawEncodedImage;

public class QTVideoData
   implements StdQTConstants
   {
      public static void addVideoTrack(Movie theMovie, Animation anim, TaskDescription taskDescription, Vector<QTObject> disposables) 
      throws Exception
         {
            int kNoVolume = 0; // video media has no volume
            // Units per second; anim.getFrameLength converts each frame's length into these units.
            int kVidTimeScale = 600;
            
            // create a video track & a video media and add the session's frames
            Track vidTrack = theMovie.addTrack(anim.getWidth(), anim.getHeight(), kNoVolume);
            VideoMedia vidMedia = new VideoMedia(vidTrack, kVidTimeScale);
            vidMedia.beginEdits();
            addVideoSample(vidMedia, anim, taskDescription, kVidTimeScale, disposables);
            vidMedia.endEdits();
            
            // insert the video media into the video track
            int kTrackStart = 0; // we start the track at its beginning (not at the beginning of the movie)
            int kMediaTime = 0; // we play the media from its beginning
            int kMediaRate = 1; // we play the media at default speed
            // The track receives the media's full duration, which is the sum of all the sample
            // durations added above.
            vidTrack.insertMedia(kTrackStart, kMediaTime, vidMedia.getDuration(), kMediaRate);
         }
      
      /**
       * Reuses one compressed-data handle, which is sized for the worst case, for every frame.
       * Each frame must have a positive duration, except that a zero-length last frame is given
       * 1/24 second; any other zero or negative duration throws.
       */
      public static void addVideoSample(VideoMedia vidMedia, Animation anim, TaskDescription taskDescription, int kVidTimeScale, Vector<QTObject> disposables) 
      throws Exception
         {
               QDRect rect = new QDRect(anim.getWidth(), anim.getHeight());
               QDGraphics gw = new QDGraphics(rect);
               
               // 1023 is the maximum codec quality, 1919706400 the 'rle ' codec type
               int size = quicktime.std.image.QTImage.getMaxCompressionSize(gw,	rect, gw.getPixMap().getPixelSize(), 1023, 1919706400, CodecComponent.anyCodec);
               QTHandle imageHandle = new QTHandle(size, true);
               RawEncodedImage compressedImage = RawEncodedImage.fromQTHandle(imageHandle);
               CSequence seq = new CSequence(gw,
                                             rect,
                                             gw.getPixMap().getPixelSize(),
                                             1919706400,
                                             CodecComponent.bestFidelityCodec,
                                             1023,   // spatial quality
                                             1023,	// temporal quality
                                             anim.getFrameCount(),
                                             null,	// no color table
                                             0);	// flags
               ImageDescription desc = seq.getDescription();

               // for each bitmap, add one frame of data
               for ( int i = 0;  i < anim.getFrameCount(); i++)
                  {
                     if(taskDescription != null)
                        {
                           taskDescription.checkCancellation();
                           taskDescription.setProgress(i+1, anim.getFrameCount());
                           taskDescription.setNote(Strings.Get("QTVideoData.StepMessage") +  " "  + (i+1));
                        }
                     // The returned QDGraphics replaces gw, so each compression and the final
                     // disposal use whichever instance the painter returned.
                     gw = paintAnimationInGWorld(anim, gw, i);
                     CompressedFrameInfo info = seq.compressFrame(gw, rect, StdQTConstants.codecFlagUpdatePrevious, compressedImage);
                     // A similarity of 0 marks a key frame; every other frame is added with
                     // mediaSampleNotSync.
                     boolean isKeyFrame = (info.getSimilarity() == 0);
                     
                     int duration = anim.getFrameLength(i, kVidTimeScale);
                     // The time scale is 600, so a zero-length last frame becomes 600 / 24 = 25
                     // units.
                     if(duration == 0 && anim.getFrameCount() - 1 == i)
                        duration = kVidTimeScale / 24;
                     if(duration > 0)
                        {
                           try
                              {
                                 // Each sample is taken from offset 0 of the shared handle, with
                                 // the byte count that compressFrame reported for this frame.
                                 vidMedia.addSample(imageHandle,
                                                    0,
                                                    info.getDataSize(),
                                                    duration,
                                                    desc,
                                                    1,
                                                    isKeyFrame ?
                                                       0 :
                                                          StdQTConstants.mediaSampleNotSync);
                              }
                           catch(Exception e)
                              {
                                 // Prints the frame's figures to standard error, then rethrows the
                                 // original exception.
                                 System.err.println("frame: " + i + "/" + anim.getFrameCount());
                                 System.err.println("info.getDataSize(): " + info.getDataSize());
                                 System.err.println("duration: " + duration);
                                 System.err.println("kVidTimeScale: " + kVidTimeScale);
                                 System.err.println("isKeyFrame: " + isKeyFrame);
                                 throw e;
                              }
                        }
                     else
                        {
                           System.err.println("duration = " + duration);
                           throw new RuntimeException("At least 1 frame had a zero or negative duration.");
                        }
                  }
                  // With no list given, the objects are freed here; otherwise the caller must
                  // dispose them, presumably after the movie that uses them is finished.
                  if(disposables == null)
                     {
                        gw.disposeQTObject();
                        imageHandle.disposeQTObject();
                        compressedImage.disposeQTObject();
                        seq.disposeQTObject();
                        desc.disposeQTObject();
                     }
                  else
                     {
                        disposables.add(gw);
                        disposables.add(imageHandle);
                        disposables.add(compressedImage);
                        disposables.add(seq);
                        disposables.add(desc);
                     }
         }   

      /**
       * Shared rendering hints applied to every painted frame.
       */
      static RenderingHints qualityHints = MiscAWT.getQualityHints();

      /**
       * Borrows an ARGB image from the ImageUtilities pool, paints the requested frame into it
       * with quality hints, and copies it into gw through QTImage.paintImageInGWorld, returning
       * the QDGraphics that call gives back. The finally block returns the image to the pool even
       * when painting fails.
       */
      public static QDGraphics paintAnimationInGWorld(Animation anim, QDGraphics gw, int frame) 
      throws Exception
         {
            Dimension d = new Dimension(anim.getWidth(), anim.getHeight());
            BufferedImage image = ImageUtilities.checkoutImage(d.width, d.height, BufferedImage.TYPE_INT_ARGB, true);
            try
               {
                  Graphics2D g = image.createGraphics();
                  g.setRenderingHints(qualityHints);
                  anim.paint(g, frame);
                  g.dispose();
                  gw = QTImage.paintImageInGWorld(image, gw);
               }
            finally
               {
                  ImageUtilities.checkinImage(image);
               }
            return gw;
         }
   }
