package com.obberex.qt;

import com.t4l.animation.Animation;
import com.t4l.swing.TaskDescription;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.Vector;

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

public class QTVideoData implements StdQTConstants {

  private static boolean reportedImageTypeError = false;
  public static boolean usingMac = System.getProperty("os.name").toUpperCase().indexOf("MAC") != -1;
  
  public static void addVideoTrack(Movie theMovie,Animation anim,TaskDescription taskDescription,Vector disposables) throws Exception {
    int kNoVolume = 0;
    int kVidTimeScale = anim.getPreferredTimeScale();
  
    Track vidTrack = theMovie.addTrack(anim.getWidth(),anim.getHeight(),kNoVolume);
    VideoMedia vidMedia = new VideoMedia(vidTrack,kVidTimeScale);
    vidMedia.beginEdits();
  
    addVideoSample(vidMedia,anim,taskDescription,kVidTimeScale,disposables);
  
    vidMedia.endEdits();
    int kTrackStart = 0;
    int kMediaTime = 0;
    int kMediaRate = 1;
    // The whole media duration is placed at track time 0 at normal rate, so the track plays the
    // frames back to back.
    vidTrack.insertMedia(kTrackStart, kMediaTime, vidMedia.getDuration(), kMediaRate);
  }
  
  public static void addVideoSample(VideoMedia vidMedia,Animation anim,TaskDescription taskDescription,int kVidTimeScale,Vector disposables) throws Exception {
    QDRect rect = new QDRect(anim.getWidth(),anim.getHeight());
    
    /*
     * The Java image has to be put into a GWorld before the rest of the
     * QTJava image APIs, including compression, can be used.
     */  
    QDGraphics gw = new QDGraphics(rect);
  
    /*
     * Figure out how much space a single compressed frame may need. This takes into account
     * the pixel depth, the codec, and the quality. It doesn't take into account
     * whether there is a mask for the image.
     * 1023 is the maximum quality; 1919706400 is the codec type 'rle '.
     */
    int size = quicktime.std.image.QTImage.getMaxCompressionSize(gw,rect,gw.getPixMap().getPixelSize(),1023,1919706400,CodecComponent.anyCodec);
    
    /*
     * Create the handle we will be compressing the images to.
     */
    QTHandle imageHandle = new QTHandle(size,true);
  
    /*
     * We will be compressing the image into the image handle buffer without ever decompressing it.
     * To do this, we need to define the buffer for the compressor to use:
     */
    RawEncodedImage compressedImage = RawEncodedImage.fromQTHandle(imageHandle);
    
    CSequence seq = new CSequence(gw,rect,gw.getPixMap().getPixelSize(),
        1919706400,CodecComponent.bestFidelityCodec,
        1023,1023,
        anim.getFrameCount(),
        null,0);
    ImageDescription desc = seq.getDescription(); 
  
    for(int frame = 0;frame<anim.getFrameCount();frame++) {
      if(taskDescription!=null) {
        if(taskDescription.isFinished()) {
          throw new Exception("User cancelled.");
        }
        // Progress counts the frame being written, e.g. frame 0 of 4 reports 25 and the last frame
        // reports 100.
        taskDescription.setProgress((frame+1)*100/anim.getFrameCount());
        taskDescription.setNote("Writing Movie:");
      }
    
      // The returned GWorld may differ from the one passed in, so the reassignment keeps
      // compression and disposal on the current one.
      gw = paintAnimationInGWorld(anim,gw,frame);
  
      CompressedFrameInfo info = seq.compressFrame(gw,rect,codecFlagUpdatePrevious,compressedImage);
      // A similarity of 0 means the frame was coded without reference to the previous one, so it
      // is stored as a sync sample; all other frames get mediaSampleNotSync.
      boolean isKeyFrame = info.getSimilarity()==0;
  
      int duration = anim.getFrameLength(frame,kVidTimeScale);
  
      // A zero-length frame is still compressed, so the sequence's previous-frame state advances,
      // but it is never added as a sample.
      if(duration!=0) {
        vidMedia.addSample(imageHandle,0,info.getDataSize(),duration,
            desc, 1, isKeyFrame? 0 : mediaSampleNotSync);
      }
    }
  
    //make sure these objects and handles get deleted:
    if(disposables==null) {
      gw.disposeQTObject();
      imageHandle.disposeQTObject();
      compressedImage.disposeQTObject();
      seq.disposeQTObject();
      desc.disposeQTObject();
    } else {
      disposables.add(gw);
      disposables.add(imageHandle);
      disposables.add(compressedImage);
      disposables.add(seq);
      disposables.add(desc);
    }
  }
  
  static Hashtable images = new Hashtable();
  static RenderingHints qualityHints;
  
  public static QDGraphics paintAnimationInGWorld(Animation anim,QDGraphics gw,int frame) throws Exception {
    // One BufferedImage per size is cached and shared across calls and never evicted; the lock
    // keeps two threads from painting into the same buffer.
    synchronized(images){
      Dimension dimension = new Dimension(anim.getWidth(),anim.getHeight());
      BufferedImage image = (BufferedImage)images.get(dimension);
      if(image==null) {
        // The buffer is reused without clearing, so anim.paint must cover the whole frame or
        // pixels from the previous frame remain.
        image = new BufferedImage(dimension.width,dimension.height,BufferedImage.TYPE_INT_RGB);
        images.put(dimension,image);
      }
      Graphics2D graphics = image.createGraphics();
      // The hints are built once, on first use, while the lock is held.
      if(qualityHints==null) {
        qualityHints = new RenderingHints(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        qualityHints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        qualityHints.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        qualityHints.put(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
        qualityHints.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        qualityHints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        qualityHints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        qualityHints.put(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        qualityHints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      }
      graphics.setRenderingHints(qualityHints);
      anim.paint(graphics,frame);
      gw = com.t4l.qt.QTImage.paintImageInGWorld(image, gw);
    }
    return gw;
  }
}
