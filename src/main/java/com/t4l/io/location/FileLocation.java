/*
 * Extends the base file location with richer thumbnails. A directory first tries a directory
 * image. Otherwise, or when that image is absent, it tries a preview of the file, then a default
 * image chosen by file suffix, and finally the inherited thumbnail. Each image found is scaled to
 * the requested size.
 */
package com.t4l.io.location;

import com.obberex.image.Thumbnail;
import com.obberex.swing.Cancellable;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.FileLabel;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;

public class FileLocation extends com.obberex.swing.io.FileLocation {
   public FileLocation(File file) {
      super(file);
   }
   @Override
   public com.obberex.swing.io.FileLocation create(File file) {
      return new FileLocation(file);
   }
   @Override
   public BufferedImage getThumbnail(Dimension d, Cancellable cancellable) {
      if(isDirectory()) {
         BufferedImage img = FileLabel.getDirectoryImage(this.file);
         if(img!=null) {
            img = Thumbnail.scale(img, d, false);
            return img;
         }
      }

      try {
         BufferedImage img = ImageUtilities.getPreviewImage(getFile());
         if(img!=null) {
            img = Thumbnail.scale(img, d, false);
            return img;
         }

         // The suffix is the text after the last dot, e.g. "archive.tar.gz" gives "gz"; a name
         // with no dot keeps it empty.
         String suffix = "";
         String name = this.file.getName();
         int i = name.lastIndexOf('.');
         if(i!=-1) {
            suffix = name.substring(i+1);
         }
         img = FileLabel.getDefaultFileTypeImage(suffix, this.file);
         if(img!=null) {
            return Thumbnail.scale(img, d, false);
         }

         return super.getThumbnail(d, cancellable);
      }catch(Exception e) {
         // A failure in the preview or suffix steps is printed, and the inherited thumbnail is
         // used instead.
         e.printStackTrace();
         return super.getThumbnail(d, cancellable);
      }
   }

   public int hashCode() {
      return file.hashCode();
   }

   public String toString() {
      return "T4L.FileLocation[ "+getFile().getAbsolutePath()+" ]";
   }
}
