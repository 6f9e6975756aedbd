/*
 * Decode-only toolkit that reads serialized Java objects from a Transferable and returns one whose
 * kind matches a requested type; it encodes nothing and reports no supporting class names.
 */
package com.t4l.datatransfer;

import com.t4l.Tech4Learning;
import com.t4l.error.ErrorManager;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.text.AttributedString;

public class DefaultJavaClipboardToolkit extends AbstractTransferableToolkit {
  
  public synchronized Object decodeTransferable(Transferable t, String[] preference) throws Exception{
    boolean wantsJavaObject = supportsPreferredType(preference, ClipboardManager.TYPE_JAVA_OBJECT);
    boolean wantsString = supportsPreferredType(preference, ClipboardManager.TYPE_PLAIN_TEXT);
    boolean wantsAttrString = supportsPreferredType(preference, ClipboardManager.TYPE_STYLED_TEXT);
    boolean wantsImage = supportsPreferredType(preference, ClipboardManager.TYPE_IMAGE);
    boolean wantsFiles = supportsPreferredType(preference, ClipboardManager.TYPE_FILES);
    boolean wantsImageFiles = supportsPreferredType(preference, ClipboardManager.TYPE_IMAGE_FILES);
    
    DataFlavor[] flavors = t.getTransferDataFlavors();
    // Only flavors whose MIME type starts with the serialized-object prefix are examined; an
    // exception on one flavor is logged and the scan moves on to the next.
    for (int i=0;i<flavors.length;i++)
      try {
        String mime = flavors[i].getMimeType();
        if (mime.startsWith("application/x-java-serialized-object")){
          Object obj = t.getTransferData(flavors[i]);
          if (obj instanceof String){
            String s = (String)obj;
            // An empty string ends the whole search with null, even if later flavors hold usable
            // data.
            if (s.length()==0) return null;
          } 
          
          // File data counts as image files only when every file passes the graphic-image filter;
          // otherwise it can still match TYPE_FILES below.
          if ((obj instanceof File || obj instanceof File[]) && wantsImageFiles){
            File[] files;
            if (obj instanceof File)
              files = new File[] { (File) obj };
            else
              files = (File[]) obj;
            
            boolean ok =true;
            for (int j=0;j<files.length && ok;j++)
              if (!Tech4Learning.getGraphicImageFileFilter().accept(files[j].getParentFile(),files[j].getName()))
                ok = false;
            
            if (ok)
              return obj;
          }
          
          if (obj instanceof String && wantsString)
            return obj;
          
          if (obj instanceof Image && wantsImage)
            return obj;
          if (obj instanceof AttributedString && wantsAttrString)
            return obj;
          
          if ((obj instanceof File || obj instanceof File[])  && wantsFiles)
            return obj;
          
          // TYPE_JAVA_OBJECT matches only objects that are none of the kinds handled above, so a
          // String or File is never returned as a generic Java object.
          if (wantsJavaObject && 
            !(obj instanceof String || obj instanceof AttributedString || obj instanceof Image ||
            obj instanceof File || obj instanceof File[]))
            return obj;
        }
      } catch (Throwable t2){
        ErrorManager.println(t2);
      }
      return null;
  }
  
  public java.util.Set getSupportingClassNames(DataFlavor[] flavors)
  { 
    return new java.util.TreeSet();
  }
  
  public Transferable encodeTransferable(Object o)
  {
    return null; // this toolkit only decodes
  }
  
}
