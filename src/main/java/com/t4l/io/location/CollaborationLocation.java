/*
 * Models collaboration groups as entries in a location tree. A Directory is built with a network
 * and an optional filter. Each time it lists children it asks the network for the available groups
 * and wraps each one as a leaf CollaborationLocation whose parent is that directory. Leaves carry
 * the group listing and draw their thumbnail from the group icon. They reject every stream,
 * rename, delete and mkdir call with an IOException. The directory itself has no listing, so its
 * name is only the localized directory title.
 */
package com.t4l.io.location;

import com.obberex.swing.BasicCancellable;
import com.obberex.swing.Cancellable;
import com.obberex.swing.io.AbstractLocation;
import com.obberex.swing.io.IOLocation;
import com.t4l.util.WatchableVector;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.t4l.collaboration.CollaborationGroupListing;
import com.t4l.collaboration.CollaborationNetwork;
import com.t4l.i18n.LocalizedString;
import com.t4l.ib.pixie.collaboration.PixieCollaborationIcons;
import com.t4l.image.ImageUtilities;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;

/** A location representing a single collaboration group. The nested
 *  Directory lists the groups available on a collaboration network.
 *  The name of a group location combines the group name and the owning user.
 */
public class CollaborationLocation extends AbstractLocation {
   /**
    * Bare group name as passed in; getName appends the owner to it when a listing is present.
    */
   protected final String name;
   protected final IOLocation parent;
   protected final CollaborationNetwork collaborationNetwork;
   /**
    * Null for a Directory, and getName relies on that to return the plain name without an owner.
    */
   protected final CollaborationGroupListing listing;
   /**
    * Its localized text becomes the name of every Directory, since the Directory constructor
    * always passes it.
    */
   public static final LocalizedString.Basic groupName = new LocalizedString.Basic("CollaborationDirectoryName");

   @Override
   protected boolean isDirectoryThumbnailSupported(){
      return false;
   }
   public static class Directory extends CollaborationLocation {
      /**
       * Optional; null keeps every group the network returns.
       */
      private final Predicate<? super CollaborationGroupListing> filter;
      public Directory(CollaborationNetwork collabNetwork, Predicate<? super CollaborationGroupListing> filter) {
         super(null, collabNetwork, null, groupName.getLocalizedText());
         // Rejects a missing network here because listChildren2 calls it unconditionally and
         // passes it on to every leaf.
         if(collabNetwork==null) throw new NullPointerException();
         this.filter = filter;
      }

      @Override
      public String getPath() {
         return "collaboration_collection";
      }

      @Override
      public boolean canWrite() {
         return false;
      }

      @Override
      public boolean isDirectory() {
         return true;
      }

      @Override
      public IOLocation getChild(String nm) throws java.io.IOException {
         WatchableVector v = new WatchableVector();
         listChildren(v, null);
         for(int i = 0; i<v.size(); i++) {
            IOLocation loc = (IOLocation)v.get(i);
            if(loc.getName().equals(nm)) return loc;
         }
         return null;
      }

      @Override
      public boolean isSearchable() {
         return true;
      }

      public IOLocation[] getChildren(BasicCancellable cancellable) {
         flush();
         return super.getChildren(cancellable);
      }

      @Override
      protected void listChildren2(com.t4l.util.WatchableVector dest, com.obberex.swing.BasicCancellable cancellable) {
         List<? extends CollaborationGroupListing> listings = null;
         // Checked exceptions from the network are wrapped in a RuntimeException with the original
         // as cause, and runtime exceptions pass through unchanged. Either way nothing is added to
         // dest on failure.
         try {
            listings = collaborationNetwork.listAvailableGroups();
            if(filter != null) {
               // Copies the filtered view into a new list so the indexed loop below can use size
               // and get.
               listings = Lists.newArrayList(Iterables.filter(listings, filter));
            }
         } catch (Exception e) {
            if(e instanceof RuntimeException) throw (RuntimeException)e;
            RuntimeException e2 = new RuntimeException();
            e2.initCause(e);
            throw e2;
         }

         for(int i = 0; i<listings.size(); i++) {
            final CollaborationGroupListing listing = listings.get(i);
            // Each leaf gets this directory as parent and the bare group name; its getName then
            // adds the owner.
            final CollaborationLocation loc = new CollaborationLocation(this, this.collaborationNetwork, listing,listing.getGroupName());
            dest.add(loc);
         }
      }
   }
   public CollaborationLocation(IOLocation parent, CollaborationNetwork collaborationNetwork, CollaborationGroupListing listing, String name) {
      this.parent = parent;
      this.name = name;
      this.collaborationNetwork = collaborationNetwork;
      this.listing = listing;
   }

   public CollaborationNetwork getCollaborationNetwork() {
      return collaborationNetwork;
   }

   public CollaborationGroupListing getCollaborationGroupListing() {
      return this.listing;
   }

   public String getPath(){
      // Built from getName, so a leaf's path includes the owner too, e.g.
      // "collaboration_name:Design \nuser1".
      return "collaboration_name:"+this.getName();
   }
   public BufferedImage getThumbnail(Dimension size, Cancellable cancellable) {
      // Looks up the image for the listing's group icon and scales it to the requested width and
      // height.
      final BufferedImage image = PixieCollaborationIcons.getIconImage(this.listing.getGroupIcon());
      return ImageUtilities.createScaledImage(image, size.width, size.height, true, false);
   }
   public String getName() {
      if(this.listing==null) return this.name;
      // A group "Design" owned by user "user1" is named "Design \nuser1", putting the owner on a
      // second line.
      return this.name+" \n"+this.listing.getOwner().getUserName();
   }
   public boolean canWrite(){
      return true;
   }
   public boolean isDirectory() {
      return false;
   }

   public IOLocation getParent() { return parent; }
   public IOLocation getChild(String nm) throws java.io.IOException {
      return null;
   }

   public void mkdir() throws IOException { throw new IOException("unsupported operation"); }

   public URL getURL() { return null; }

   public IOLocation setName(String s) throws IOException {
      throw new IOException("unsupported operation");
   }
   public InputStream createInputStream() throws IOException {
      throw new IOException("unsupported operation");
   }
   public OutputStream createOutputStream() throws IOException {
      throw new IOException("unsupported operation");
   }
   public long length() {
      return 1;
   }

   public void delete() throws IOException { throw new IOException("unsupported operation"); }

   public boolean exists() {return true;}

   @Override
   protected void listChildren2(WatchableVector dest, BasicCancellable cancellable) {
   }

   public long getModificationDate() { return 0; }

   public boolean isHidden() {return false;}

   public boolean isSearchable() { return false; }
   public boolean isAlias() { return false; }
   public boolean canRead() { return true; }
}
