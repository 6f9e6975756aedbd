/*
 * Models a node in an iPhoto tree whose role is set by the constructor used: the root (no parent,
 * no photo ID), an album (a parent but no photo ID), or a photo (a photo ID whose metadata map is
 * loaded from IPhotoUtilities). Only the root and albums are containers; the root lists albums, an
 * album lists its files, and search matches album names and every metadata field of all photos
 * with StringSearch.weightedSearch. Found entries either go into a SortedListModel through
 * LibraryPanel.addToList or are returned as an array. The inner label class chooses text, preview
 * and thumbnail by role.
 */
package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.io.BetterFile;
import com.t4l.io.IPhotoUtilities;
import com.t4l.io.MiscIO;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SortedListModel;
import com.t4l.util.StringSearch;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class IPhotoLibraryObject implements ResourceObject {

	String name;
	String photoID;
	Map photoInfo;
	IPhotoLibraryObject parent;
	LibraryPanel library;
	Comparator defaultComparator;
	
	public IPhotoLibraryObject(LibraryPanel library, String name) {
		this.library = library;
		this.name = name;
	}
	
	public IPhotoLibraryObject(LibraryPanel library, String name, IPhotoLibraryObject parent) {
		this.library = library;
		this.name = name;
		this.parent = parent;
	}

	/**
	 * The name argument is overwritten by the photo's Caption entry; an unknown ID throws
	 * NullPointerException naming the ID.
	 */
	public IPhotoLibraryObject(LibraryPanel library, String name, String photoID, IPhotoLibraryObject parent) {
		this.library = library;
		this.parent = parent;
		this.photoID = photoID;
		photoInfo = IPhotoUtilities.getPhoto(photoID);
		if (photoInfo==null) throw new NullPointerException("\""+photoID+"\" was missing");
		this.name = (String)photoInfo.get("Caption");
	}

	public String getLibraryKey() {
		// Only containers report the iPhoto key; photos return null.
		if (photoID==null) return LibraryPanel.KEY_IPHOTO;
		return null;
	}
	
	public String getName() {
		// A null name falls back to "iPhoto" and is stored in the field.
		if (name==null) name = "iPhoto";
		return name;
	}

	public boolean isResourceContainer() {
		return photoID==null;
	}

	public ResourceObject[] listChildren(SortedListModel listModel, Cancellable cancellable) {
		if (!isResourceContainer()) return null;
		// At the root, albums are returned as an array even when a model is given, and the
		// cancellable is not checked.
		if (parent==null) {		//list albums
			String[] albums = IPhotoUtilities.listAlbums();
			IPhotoLibraryObject[] result = new IPhotoLibraryObject[albums.length];
			for (int i = 0; i<albums.length; i++) {
				result [i] = new IPhotoLibraryObject(library, albums[i], this);
			}
			return result;
		}
		String[] files = IPhotoUtilities.listFiles(getName());
		if (listModel!=null) {
			for (int i = 0; i<files.length; i++) {
				// Cancelling returns null, dropping any children already made in this call.
				if (cancellable!=null && cancellable.isCancelled()) return null;
				// Each file entry serves as both name and photo ID; the photo constructor then
				// replaces the name with its caption.
				IPhotoLibraryObject child = new IPhotoLibraryObject(library, files[i], files[i], this);
				library.addToList(listModel, child, null, cancellable);
			}
			return null;
		} else {
			IPhotoLibraryObject[] result = new IPhotoLibraryObject[files.length];
			for (int i = 0; i<files.length; i++) {
				if (cancellable!=null && cancellable.isCancelled()) return null;
				IPhotoLibraryObject child = new IPhotoLibraryObject(library, files[i], files[i], this);
				result [i] = child;
			}
			return result;
		}
	}

	/**
	 * Gives the album's file list, or null at the root.
	 */
	private String[] getChildList() {
		if (parent==null) return null;
		return IPhotoUtilities.listFiles(getName());
	}

	public int getChildCount() {
		// Returns -1 both for photos and for any exception from the iPhoto queries.
		if (!isResourceContainer()) return -1;
		try {
			if (parent==null) {		//list albums
				String[] albums = IPhotoUtilities.listAlbums();
				return albums.length;
			} else {
				String[] files = IPhotoUtilities.listFiles(getName());
				return files.length;
			}
		} catch (Exception e) {
			return -1;
		}
	}

	public Object getObject() {
		if (isResourceContainer()) {
			// Containers hand out an IPhotoAlbumFile wrapping this entry; photos hand out the File
			// at their ImagePath.
			return new IPhotoAlbumFile(this);
		}
		String path = (String)photoInfo.get("ImagePath");
		return new File(path);
	}

	public ResourceObject getParentObject() {
		return parent;
	}

	public ResourceLabel getResourceLabel() {
		return new IPhotoLibraryFileLabel(this);
	}

	class IPhotoLibraryFileLabel extends LibraryFileLabel {

		private BufferedImage preview;
		
		public IPhotoLibraryFileLabel(IPhotoLibraryObject lo) {
			super(lo,IPhotoLibraryObject.this.library);

			if (lo.isResourceContainer()) {
				initialize(null, null);
				text = lo.getName();
				tip = text;

				if (lo.parent==null) {
					String p = IPhotoUtilities.getArchivePath();
					// The root's preview is taken from the iPhoto application bundle if it exists,
					// otherwise from the archive path, and from the default folder image if the
					// chosen path is not a directory.
					File ipf = new File("/Applications/iPhoto.app");
					if (!ipf.exists()) ipf = new File(p);
					if (ipf.isDirectory()) {
						preview = getPreviewImage(getDirectoryImage(ipf));
					} else {
						preview = getPreviewImage(getDirectoryImage(null));
					}
				} else {
					// Albums use their iPhoto icon, looked up by album name, with the default
					// folder image as fallback.
					BufferedImage b = IPhotoUtilities.getAlbumIcon(text);
					if (b!=null) {
						preview = getPreviewImage(b);
					} else {
						preview = getPreviewImage(getDirectoryImage(null));
					}
				}

				setText(text);
				setToolTipText(tip);
				setUpdated(true);
			} else {
				// Photo labels show the caption as text and tooltip and are initialized with the
				// image file from ImagePath.
				showText = true;
				String caption = (String)lo.getPhotoInfo().get("Caption");
				String path = (String)lo.getPhotoInfo().get("ImagePath");
				initialize(new File(path),null);
				text = lo.getName();
				tip = text;
				setText(caption);
				setToolTipText(caption);
			}
			}

		protected String formatText(String name, String def) {
			return name;
		}

		public boolean isDraggable() {
			return !lo.isResourceContainer();
		}
		
		public boolean isContainer() {
			return lo.isResourceContainer();
		}

		public BetterFile getThumbnailFile() {
			// Photos prefer iPhoto's own thumbnail at ThumbPath when it exists and is readable;
			// otherwise the superclass chooses.
			if (lo.isResourceContainer()) return super.getThumbnailFile();
	        String path = (String)photoInfo.get("ThumbPath");
	        BetterFile thumb = new BetterFile(path);
	        if (thumb.exists() && thumb.canRead()) return thumb;
	        return super.getThumbnailFile();
		}

	}

	public ResourceObject[] searchChildren(String query, SortedListModel listModel, boolean recursive, boolean exactMatchesOnly, Cancellable cancellable) {
		Vector children = new Vector();
		if (parent==null) {//list albums
			String[] albums = IPhotoUtilities.listAlbums();
			for (int i = 0; i<albums.length; i++) {
				int w = StringSearch.weightedSearch(query, albums[i],true);
				// With exactMatchesOnly only a weight of 0 is accepted; otherwise any non-negative
				// weight is, so a weight of 2 passes only the loose search and -1 never passes.
				if ((exactMatchesOnly && w==0) || (!exactMatchesOnly && w>=0)) {
					ResourceObject lo = new IPhotoLibraryObject(library, albums[i], this);
					if (listModel!=null && library!=null) {
						library.addToList(listModel, lo, null, cancellable);
					} else {
						children.add(lo);
					}
				}
			}
			// Cancelling returns what was collected so far; entries already sent to the model are
			// not in that array.
			if (cancellable!=null && cancellable.isCancelled()) return (ResourceObject[])children.toArray(new ResourceObject[children.size()]);
		}
		// The photo search runs from any container and scans every photo from listAllFiles, not
		// only those in this album.
		Vector addedImages = new Vector();
		Map images = IPhotoUtilities.listAllFiles();
		Set imageKeys = images.keySet();
		Iterator i = imageKeys.iterator();
		while (i.hasNext()) {
			String imageKey = (String)i.next();
			Map image = (Map)images.get(imageKey);
			if (image!=null) {
				Set keys = image.keySet();
				Iterator iter = keys.iterator();
				while (iter.hasNext()) {
					String k = (String)iter.next();
					String searchable = null;
					// ImagePath is matched by file name without its suffix, ThumbPath is skipped,
					// and every other field is matched by its String value.
					if (k.equalsIgnoreCase("ImagePath")) {
						searchable = MiscIO.getFileNameWithoutSuffix((String)image.get(k));
					} else if (!k.equalsIgnoreCase("ThumbPath")) {
						searchable = (String)image.get(k);
					}
					if (searchable!=null) {
						int w = StringSearch.weightedSearch(query, searchable,true);
						if ((exactMatchesOnly && w==0) || (!exactMatchesOnly && w>=0)) {
							String name = (String)image.get("Caption");
							// An entry is built for each matching field, but addedImages lets each
							// photo through once, so a photo whose caption and path both match is
							// added only once.
							ResourceObject lo = new IPhotoLibraryObject(library, name, imageKey, this);
							if (!addedImages.contains(imageKey)) {
								addedImages.add(imageKey);
								if (listModel!=null && library!=null) {
									library.addToList(listModel, lo, null, cancellable);
								} else {
									children.add(lo);
								}
							}
						}
					}
				}
			}
			if (cancellable!=null && cancellable.isCancelled()) return (ResourceObject[])children.toArray(new ResourceObject[children.size()]);
		}
		return (ResourceObject[])children.toArray(new ResourceObject[children.size()]);
	}
	
	public Map getPhotoInfo() {
		return photoInfo;
	}

	/**
	 * Returns null, so no sort order is given for children.
	 */
	public Comparator getSortOrderForChildren() {
		return null;
	}

	public boolean isMissing() {
		return false;
	}

	/**
	 * Stays -1 until setWeight is called.
	 */
	int weight = -1;
	public int getWeight() { return weight; }
	public void setWeight(int weight) { this.weight = weight; }

}
