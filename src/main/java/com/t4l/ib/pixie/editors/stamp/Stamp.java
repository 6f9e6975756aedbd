/*
 * Describes one stamp, built from an XML tag's child values, and sorts stamps by weight and then
 * by name with the natural comparator. load copies the stamp source, and a thumbnail when the
 * source gives no preview, into temp files. It runs under a lock and moves status from NOT_LOADED
 * through LOADING to LOADED, FAILED or CANCELLED, and later calls return at once. getFile and
 * getThumbnail throw until load has finished. The thumbnail image can be dropped with cache and
 * read back from thumbnailFile by uncache.
 */
package com.t4l.ib.pixie.editors.stamp;

import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.awt.Cacheable;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.io.NaturalStringComparator;
import com.t4l.net.ExtendedURL;
import com.t4l.swing.TaskDescription;
import com.t4l.xml.XMLTag;

import java.awt.image.BufferedImage;
import java.io.File;

public class Stamp implements LoadableResource, Cacheable, Comparable<Stamp> {
    
   /**
    * Serializes load, so a second caller waits for the first to finish and then returns without
    * downloading again.
    */
   private Object loadLock = new Object();
   
   boolean variableSize;
   boolean rotate;
   boolean fill;
   
   String name;
   String stampType;
   int weight;
   float distance;
   float speed;
   String src;
   String thumbSrc;

   File stampFile;
   File thumbnailFile;
   BufferedImage thumbnail;

   LoadableResource.Status status = LoadableResource.Status.NOT_LOADED;

   /**
    * Booleans default to false when their child tag is absent; the other fields take whatever the
    * getChildValue helpers return.
    */
   protected Stamp(XMLTag tag) {
      name = StampPainterEditor.getChildValue(tag, "name");
      weight = StampPainterEditor.getChildValueAsInt(tag, "weight");
      stampType = StampPainterEditor.getChildValue(tag, "stamp_type");
      variableSize = StampPainterEditor.getChildValueAsBoolean(tag, "variable_size", false);
      speed = StampPainterEditor.getChildValueAsFloat(tag, "speed");
      distance = StampPainterEditor.getChildValueAsFloat(tag, "distance");
      rotate = StampPainterEditor.getChildValueAsBoolean(tag, "rotate", false);
      fill = StampPainterEditor.getChildValueAsBoolean(tag, "fill", false);
      src = StampPainterEditor.getChildValue(tag, "src");
      thumbSrc =StampPainterEditor.getChildValue(tag, "thumbsrc");

   }

   public String toString() {
      return "Stamp[" + 
            " name = \"" + name + "\"" +
            " variableSize = " + variableSize + 
            " rotate = " + rotate + 
            " fill = " + fill + 
            " fillType = \"" + stampType + "\"" + 
            " weight = " + weight + 
            " distance = " + distance + 
            " speed = " + speed + 
            " src = \"" + src + "\"" + 
            " thumbSrc = \"" + thumbSrc + "\"" +
            " status = " + status +
            "]";
   }
   
   private static final NaturalStringComparator naturalComparator = new NaturalStringComparator();
   
   public int compareTo(Stamp s) {
      // Lower weight sorts first; weights 2 and 5 give -3. Equal weights fall back to comparing
      // names.
      int d = weight - s.weight;
      if(d != 0) {
         return d;
      }
      return naturalComparator.compare(name, s.name);
   }

  
   public boolean isVariableSize() {
      return variableSize;
   }

   public boolean isFilled() {
      return fill;
   }

   public boolean isRotated() {
      return rotate;
   }
   
   public String getStampType() {
      return stampType;
   }
   
   public float getSpeed() {
      return speed;
   }

   public float getDistance() {
      return distance;
   }

   /**
    * Hands the thumbnail to ImageUtilities and drops the reference; getThumbnail reads it again
    * from thumbnailFile when it is next needed.
    */
   public void cache() {
      ImageUtilities.checkinImage(thumbnail);
      thumbnail = null;
   }

   public LoadableResource.Status getStatus() {
      return status;
   }

   public File getFile() {
      // Also allowed after FAILED or CANCELLED, when stampFile is still null if the failure came
      // before the download finished.
      if(status != Status.LOADED && status != Status.FAILED && status != Status.CANCELLED) {
         throw new IllegalStateException("this method should not be called until load() completes");
      }
      return stampFile;
   }

   public void uncache() {
      thumbnail = ImageUtilities.createBufferedImage(thumbnailFile);
   }

   public boolean isCached() {
      // True whenever no image is held, including before the first getThumbnail call.
      return thumbnail == null;
   }

   public BufferedImage getThumbnail() {
      if(status != Status.LOADED && status != Status.FAILED && status != Status.CANCELLED) {
         throw new IllegalStateException("this method should not be called until load() completes");
      }
      // The thumbnail is read lazily from thumbnailFile on first use or after cache.
      if(isCached()) {
         uncache();
      }
      return thumbnail;
   }
   
   public String getName() {
      return name;
   }

   public void load(TaskDescription t) {
      synchronized(loadLock) {
         if(status == Status.LOADED || status == Status.FAILED || status == Status.CANCELLED) {
            return;
         }
         status = Status.LOADING;
         try {
            ExtendedURL url;
            if(src.startsWith("http://")) {
               url = new ExtendedURL(src);
            } else if(src.startsWith("com/t4l/")) {
               String s = src.substring("com/t4l/".length());
               url = new ExtendedURL(Tech4Learning.class.getResource(s));
            } else {
               throw new RuntimeException("unrecoginzed url \"" + src + "\"");
            }
            
            // The suffix is passed to the temp file so the downloaded copy keeps the source's
            // extension.
            String suffix = MiscIO.getSuffix(src, true);
            File destination = FileManager.createTempFile(
                  -1L, 
                  null, 
                  "stamp",
                  suffix,
                  true
                  );
            MiscIO.downloadURL(url.getAuthenticatingURL(), destination, t);
            stampFile = destination;
            
            // A preview embedded in the downloaded file is used when one is found; otherwise
            // thumbSrc is resolved and downloaded by the same prefix rules.
            thumbnailFile = ImageUtilities.getPreviewFileFromT4LFile(destination);
            
            if(thumbnailFile == null) {
               // we don't believe this is a t4l file
               
               suffix = MiscIO.getSuffix(thumbSrc, true);

               if(thumbSrc.startsWith("http://")) {
                  url = new ExtendedURL(thumbSrc);
               } else if(thumbSrc.startsWith("com/t4l/")) {
                  String s = thumbSrc.substring("com/t4l/".length());
                  url = new ExtendedURL(Tech4Learning.class.getResource(s));
               } else {
                  throw new RuntimeException("unrecognized url \"" + thumbSrc + "\"");
               }
               destination = FileManager.createTempFile(
                     -1L, 
                     null, 
                     "thumbnail",
                     suffix,
                     true
                     );
               MiscIO.downloadURL(url.getAuthenticatingURL(), destination, t);
               thumbnailFile = destination;
            } 
         } catch(UserCancelledException e) {
            status = Status.CANCELLED;
         } catch(Exception e) {
            System.err.println("src = " + src);
            e.printStackTrace();
            status = Status.FAILED;
         } finally {
            // Any run that did not fail or get cancelled ends in LOADED, so status never stays
            // LOADING after load returns.
            if(status != Status.FAILED && status != Status.CANCELLED) {
               status = Status.LOADED;
            }
         }
      }
   }
}
