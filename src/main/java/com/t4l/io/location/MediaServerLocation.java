/*
 * Exposes entries from a media server as a browsable tree. Each location wraps an ExtendedURL
 * whose named entries supply the name, icon, thumbnail source and parent. A URL containing a query
 * string counts as a directory. Listing one passes its URL to MediaServer.parseURL, adapting the
 * caller's cancellable to the interface that method expects, and turns each returned ExtendedURL
 * into a child location. Leaves can be read as a stream from their URL, while writing, deleting,
 * renaming and mkdir throw. Two locations are equal when their URL strings match.
 */
package com.t4l.io.location;

import com.obberex.image.Thumbnail;
import com.obberex.swing.BasicCancellable;
import com.obberex.swing.Cancellable;
import com.obberex.swing.io.AbstractLocation;
import com.obberex.swing.io.IOLocation;
import com.t4l.util.WatchableVector;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.net.ExtendedURL;
import com.t4l.swing.library.MediaServer;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MediaServerLocation extends AbstractLocation {
   /**
    * Supplies every value the location reports: getName, getURL and the icon, thumbsrc and parent
    * entries all read from it.
    */
   ExtendedURL url;

   public MediaServerLocation(ExtendedURL url) {
      this.url = url;
   }
   
   /**
    * Wraps the result of getIconImage; returns null when that image is absent.
    */
   public Icon getIcon(Cancellable cancellable) {
      BufferedImage bi = this.getIconImage();
      if (bi == null) return null;
      return new ImageIcon(bi);
   }

    protected BufferedImage getIconImage() {
      // The icon entry is read as a URL string; a load failure is logged and yields null, just
      // like a missing entry.
      if (this.url.get("icon") != null) {
         try {
            URL thumbURL = new URL((String) this.url.get("icon"));
            return ImageUtilities.createBufferedImage(thumbURL);
         }
         catch (Exception e) { ErrorManager.println(e); }
      }
      return null;
    }

   public BufferedImage getThumbnail(Dimension size, Cancellable cancellable) {
      // Prefers the thumbsrc image. If it is absent or fails to load, it falls back to the icon
      // image, and it returns null when neither exists.
      if (this.url.get("thumbsrc") != null) {
         try {
            URL thumbURL = new URL((String) this.url.get("thumbsrc"));
            BufferedImage bi = ImageUtilities.createBufferedImage(thumbURL);
            return Thumbnail.scale(bi, size, false);
         }
         catch(Exception e) { ErrorManager.println(e); }
      }
      BufferedImage bi = getIconImage();
      if (bi != null) {
         return Thumbnail.scale(bi, size, false);
      }
      return null;
   }

   private static String getParameterList(Locale locale) {
      // Only the language code varies, e.g. a French locale gives
      // "/query.xml?&locale=en_US&root_cat=templates&category=fr".
      String language = locale.getLanguage();
      return "/query.xml?"+"&locale=en_US"+"&root_cat=templates"+"&category="+language;
   }

   public MediaServerLocation(String name) {
      // The query string makes this root report isDirectory true. The name is set on the wrapped
      // URL afterwards because the delegated constructor call must come first.
      this(new ExtendedURL("http://library.example"+getParameterList(Strings.getDefaultStrings().getLocale())));
      this.url.setName(name);
   }

   @Override
   protected boolean isDirectoryThumbnailSupported(){
      return false;
   }
   @Override
   protected void listChildren2(WatchableVector dest, final BasicCancellable cancellable) {
      // Adapts the caller's BasicCancellable to the com.t4l.Cancellable that parseURL takes,
      // forwarding cancel and isCancelled directly.
      Vector urls = MediaServer.parseURL(this.getURL(), this, new com.t4l.Cancellable(){
         // Remembers the ActionListener created for each ChangeListener, so removeCancelListener
         // can hand the same wrapper back to the underlying cancellable.
         Hashtable map = new Hashtable();
         public void cancel() {
            cancellable.cancel();
         }
         public boolean isCancelled() {
            return cancellable.isCancelled();
         }
         public void removeCancelListener(final ChangeListener l) {
            ActionListener actionListener = (ActionListener)map.get(l);
            cancellable.removeCancelListener(actionListener);

         }
         public void addCancelListener(final ChangeListener l) {
            // A listener that is already registered is ignored, so it is wrapped and notified only
            // once.
            if(map.containsKey(l)) return;
            ActionListener actionListener = new ActionListener(){
               public void actionPerformed(ActionEvent e) {
                  // Turns the action notification into a ChangeEvent for the wrapped listener.
                  l.stateChanged(new ChangeEvent(this));
               }
            };
            map.put(l, actionListener);
            cancellable.addCancelListener(actionListener);
         }
      });
      // When parseURL gives no results, dest is left unchanged.
      if (urls == null) return;
      for (int i = 0; i < urls.size(); i++) {
         // Cancelling returns before addAll, so a cancelled listing adds nothing to dest rather
         // than a partial list.
         if (cancellable != null && cancellable.isCancelled()) return;
         ExtendedURL url = (ExtendedURL) urls.get(i);
         MediaServerLocation newLoc = new MediaServerLocation(url);
         // Replaces each ExtendedURL in place, so the same vector can be added to dest in one
         // call.
         urls.setElementAt(newLoc, i);
      }
      dest.addAll(urls);
   }
   public String toString() {
      return "MediaServerLocation[ url = \""+this.url.getURL().toString()+"\" name = \""+this.getName()+"\" ]";
   }
   public boolean canRead() { return true; }
   public boolean canWrite() { return false; }
   public InputStream createInputStream() throws IOException {
      return this.getURL().openStream();
   }
   public OutputStream createOutputStream() throws IOException {
      throw new IOException("unsupported operation");
   }
   public void delete() throws IOException { throw new IOException("unsupported operation"); }
   public boolean exists() {return true;}
   public IOLocation getChild(String name) throws IOException {
      // Lists children with a fresh BasicCancellable and matches names ignoring case; returns null
      // when none matches.
      WatchableVector v = new WatchableVector();
      this.listChildren(v, new BasicCancellable());
      for (int i = 0; i < v.size(); i++) {
         IOLocation loc = (IOLocation) v.get(i);
         if (loc.getName().equalsIgnoreCase(name)) return loc;
      }
      return null;
   }
   public long getModificationDate() { return 0; }
   public String getName() { return this.url.getName(); }
   public IOLocation getParent() {
      // The parent entry may hold an ExtendedURL, a URL or a location. The first two are wrapped
      // in new locations, an existing location is returned as is, and anything else gives null.
      Object p = url.get("parent");
      if (p == null) return null;
      else if (p instanceof ExtendedURL) return new MediaServerLocation((ExtendedURL) p);
      else if (p instanceof URL) return new MediaServerLocation(new ExtendedURL((URL) p));
      else if (p instanceof MediaServerLocation) return (MediaServerLocation) p;
      return null;
   }
   public String getPath() { return this.url.getURL().toString(); }
   public boolean equals(Object obj) {
      if (!(obj instanceof MediaServerLocation)) return false;
      MediaServerLocation l = (MediaServerLocation) obj;
      // Compares full URL strings, so two locations with different names but the same URL are
      // equal.
      return l.getURL().toString().equals(this.getURL().toString());
   }
   public URL getURL() { return this.url.getURL(); }
   public boolean isAlias() { return false; }
   /**
    * A URL ending in "/query.xml?&category=en" is a directory, while one without a question mark
    * is a leaf.
    */
   public boolean isDirectory() { return this.urlIsQuery(this.url.getURL()); }
   public boolean isHidden() {return false;}
   public boolean isSearchable() { return true; }
   public long length() { return 0; }
   public void mkdir() throws IOException { throw new IOException("unsupported operation"); }
   public IOLocation setName(String s) throws IOException {
      throw new IOException("unsupported operation");
   }
   private boolean urlIsQuery(URL u) {
      String s = u.toString();
      return s.indexOf("?") != -1;
   }
}
