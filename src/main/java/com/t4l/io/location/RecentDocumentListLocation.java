/*
 * Presents a recent-documents list as a read-only directory of file locations. The key picks which
 * RecentDocumentList to use and which localized string names the location. Listing asks that list
 * for recent files and wraps the non-temporary ones in FileLocation. Every stream, delete, rename
 * and mkdir call throws an IOException, and the location has no parent or URL.
 */
package com.t4l.io.location;

import com.obberex.swing.BasicCancellable;
import com.obberex.swing.io.AbstractLocation;
import com.obberex.swing.io.IOLocation;
import com.t4l.util.WatchableVector;
import com.t4l.doc.RecentDocumentList;
import com.t4l.io.FileManager;
import com.t4l.util.Strings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Vector;

public class RecentDocumentListLocation extends AbstractLocation {
   RecentDocumentList list;
   String name;
   public RecentDocumentListLocation() {
      this(null);
   }
   public String getRecentListKey(){
      return list.getKey();
   }
   public RecentDocumentListLocation(String key) {
      // An empty key is treated like null, so both select the default list and the name
      // "recentDocList.name". A key such as "fonts" reads "recentDocList.fonts.name" instead.
      if(key!=null && key.length()==0) key = null;
      this.list = RecentDocumentList.get(key);
      if(key==null) {
         this.name = Strings.Get("recentDocList.name");
      }else {
         this.name = Strings.Get("recentDocList."+key+".name");
      }
   }
   @Override
   protected boolean isDirectoryThumbnailSupported(){
      return false;
   }

   @Override
   protected void listChildren2(WatchableVector dest, BasicCancellable cancellable) {
      // files used within the last two weeks (in milliseconds)
      File files[] = this.list.getRecentFiles(10, 1209600000L, false);
      Vector locs = new Vector();
      // Temp files are skipped, and the loop stops once ten locations have been collected.
      for(int i = 0; i<files.length && locs.size()<10; i++) {
         if(FileManager.isTempFile(files[i])) continue;
         locs.add(new FileLocation(files[i]));
      }
      dest.addAll(locs);
   }

   public boolean canRead(){ return true; }
   public boolean canWrite() { return false; }
   public InputStream createInputStream() throws IOException { throw new IOException(); }
   public OutputStream createOutputStream() throws IOException { throw new IOException(); }
   public void delete() throws IOException { throw new IOException(); }
   public boolean exists() { return true; }
   public IOLocation getChild(String name) throws IOException {
      // Searches getChildren by name ignoring case and returns null when nothing matches.
      IOLocation locs[] = this.getChildren(new BasicCancellable());
      for(int i = 0; i<locs.length; i++) {
         if(locs[i].getName().equalsIgnoreCase(name)) return locs[i];
      }
      return null;
   }
   public long getModificationDate() { return 0; }
   public String getName() { return this.name; }
   public IOLocation getParent() { return null; }
   public String getPath(){
      // Built from the stored name, e.g. a name of "Recent" gives "recent:Recent".
      return "recent:"+this.name;
   }
   public URL getURL() { return null; }
   public boolean isAlias() { return true; }
   public boolean isDirectory() { return true; }
   public boolean isHidden() { return false; }
   public boolean isSearchable() { return false; }
   public long length() { return 0; }
   public void mkdir() throws IOException { throw new IOException(); }
   public IOLocation setName(String s) throws IOException { throw new IOException(); }

}
