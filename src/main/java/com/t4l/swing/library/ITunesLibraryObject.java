/*
 * Models one node of a three-level media library tree read through ITunesUtilities: a root
 * container, playlist containers under it, and tracks under each playlist. The constructor used
 * decides the level, and parent == null marks the root, which lists its non-empty playlists sorted
 * by numeric ID. Tracks carry an info map whose "Location" entry becomes either a File or an
 * ExtendedURL. Each node lazily builds and caches one Swing label, a preview-icon label for
 * containers or a file label for tracks. Search walks playlist names and the string fields of
 * every track in ITunesUtilities.listTracks.
 */
package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.OSTricks;
import com.t4l.html.HTMLUtils;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.image.ImageUtilities;
import com.t4l.io.ITunesUtilities;
import com.t4l.io.MiscIO;
import com.t4l.net.ExtendedURL;
import com.t4l.swing.FileLabel;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SortedListModel;
import com.t4l.util.StringSearch;
import com.t4l.util.Strings;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

public class ITunesLibraryObject implements ResourceObject {
	/**
	 * Global switch read by isMissing; while it is false, a track whose label has no readable
	 * local file is reported missing and its label is disabled.
	 */
	public static boolean ALLOW_STREAMING_FILES = false;
	String name;
	String ID;
	Map info;
	boolean isContainer = false;
	ITunesLibraryObject parent;

	LibraryPanel library;
	ResourceLabel label;

	/**
	 * Root constructor: it has no ID and no parent, so getLibraryKey returns KEY_ITUNES and
	 * listChildren lists playlists; a null name falls back to a fixed default in getName.
	 */
	public ITunesLibraryObject(LibraryPanel library, String name) {
		this.library = library;
		this.name = name;
		isContainer = true;
	}

	/**
	 * Playlist node: ID is a playlist ID, and the display name is looked up from it.
	 */
	public ITunesLibraryObject(LibraryPanel library, String ID,
			ITunesLibraryObject parent) {
		this.library = library;
		this.ID = ID;
		this.name = ITunesUtilities.getPlayListName(ID);
		this.parent = parent;
		isContainer = true;
	}

	/**
	 * Track node: ID is a track ID whose info map is fetched here, and the display name is read
	 * from its "Name" entry. If the lookup yields null, reading the name throws, which
	 * listChildren catches in order to skip the track.
	 */
	public ITunesLibraryObject(LibraryPanel library, String name, String ID,
			ITunesLibraryObject parent) {
		this.library = library;
		this.parent = parent;
		this.ID = ID;
		this.info = ITunesUtilities.getTrack(ID);
		this.name = (String) info.get("Name");
		isContainer = false;
	}

	public String getName() {
		if (name == null)
			name = "iTunes";
		return name;
	}

	/**
	 * Only the root, which has no ID, maps to a library key; playlists and tracks return null.
	 */
	public String getLibraryKey() {
		if (ID == null)
			return LibraryPanel.KEY_ITUNES;
		return null;
	}

	public boolean isResourceContainer() {
		return isContainer;
	}

	public ResourceObject[] listChildren(SortedListModel lm,
			Cancellable cancellable) {
		if (!isResourceContainer()) {
			return null;
		}

		// The root has no tracks of its own, so its children are playlists. The TreeSet orders
		// them by numeric ID and leaves out playlists with no tracks, unlike getChildCount, which
		// counts all of them.
		if (parent == null) {
			String[] playLists = ITunesUtilities.listPlayLists();
			TreeSet children = new TreeSet(playlistComparator);
			for (int i = 0; i < playLists.length; i++) {
				ITunesLibraryObject childPlaylist = new ITunesLibraryObject(
						library, playLists[i], this);
				if (childPlaylist.getChildCount() > 0)
					children.add(childPlaylist);
			}
			return (ITunesLibraryObject[]) children
					.toArray(new ITunesLibraryObject[children.size()]);
		}

		String[] trackIDs = ITunesUtilities.getPlayListTracks(ID);
		// With a list model, tracks are pushed into it through the panel one by one and null is
		// returned; without one, an array is built below. Cancellation returns null at the next
		// track.
		if (lm != null) {
			for (int i = 0; i < trackIDs.length; i++) {
				if (cancellable != null && cancellable.isCancelled()) {
					return null;
				}
				try {
					ITunesLibraryObject o = new ITunesLibraryObject(library,
							trackIDs[i], trackIDs[i], this);
					library.addToList(lm, o, null, cancellable);
				} catch (Throwable t) {
					continue;
				}
			}
			return null;
		}
		ITunesLibraryObject r[] = new ITunesLibraryObject[trackIDs.length];
		for (int i = 0; i < trackIDs.length; i++) {
			if (cancellable != null && cancellable.isCancelled()) {
				return null;
			}
			try {
				ITunesLibraryObject o = new ITunesLibraryObject(library,
						trackIDs[i], trackIDs[i], this);
				r[i] = o;
			} catch (Throwable t) {
				continue;
			}
		}
		return r;
	}

	/**
	 * Returns -1 for tracks, the number of all playlists for the root, and the track count for a
	 * playlist; listChildren uses it to hide empty playlists.
	 */
	public int getChildCount() {
		if (!isResourceContainer()) {
			return -1;
		}

		if (parent == null) {
			String[] playLists = ITunesUtilities.listPlayLists();
			return playLists.length;
		}

		String[] trackIDs = ITunesUtilities.getPlayListTracks(ID);
		return trackIDs.length;
	}

	public Object getObject() {
		if (isResourceContainer())
			return new TrackListFile(this);

		String path = (String) info.get("Location");
		if (path.startsWith("file://localhost")) {
			path = path.substring(16, path.length());

			path = HTMLUtils.decode(path, true);
			return new File(path);
		}
		URL url = null;
		try {
			url = new URL(path);
		} catch (Exception e) {
		}
		return new ExtendedURL(url);
	}

	public ResourceObject getParentObject() {
		return parent;
	}

	/**
	 * Builds the label once and caches it. label is assigned before isMissing runs because
	 * isMissing reads the file back through getResourceLabel; with the order reversed, each call
	 * would build a new label and recurse.
	 */
	public ResourceLabel getResourceLabel() {
		if (label == null) {
			if (isResourceContainer()) {
				label = new ITunesLibraryResourceLabel(this);
			} else {
				label = new ITunesLibraryFileLabel(this);
				label.setEnabled(label.isEnabled() && !isMissing());
			}
		}
		return label;
	}

	/**
	 * Label for the root and for playlists, holding a preview image chosen once in the
	 * constructor.
	 */
	class ITunesLibraryResourceLabel extends ResourceLabel implements
			LibraryResourceLabel {

		ITunesLibraryObject lo;
		BufferedImage preview;

		public ITunesLibraryResourceLabel(ITunesLibraryObject lo) {
			this.lo = lo;
			setText(lo.getName());

			boolean playlistIcon = false;
			BufferedImage bi = null;
			// On Windows, bi comes from the icon of a fixed install path or from
			// getDirectoryImage(null). On other systems bi is still null, so the block below picks
			// a folder image from the app bundle path, or from a relative "Music Folder" path when
			// the bundle is absent.
			if (lo.parent == null) {
				String p = "Music Folder";
				File ipf = null;
				if (OSTricks.usingWindows) {
					ipf = new File("C:\\Program Files\\iTunes\\iTunes.exe");
					if (ipf.exists())
						bi = ImageUtilities.getFileIconImage(ipf);
					if (bi == null) {
						bi = FileLabel.getDirectoryImage(null);
					}
				} else {
					ipf = new File("/Applications/iTunes.app");
				}
				if (bi == null) {
					if (ipf == null || !ipf.exists()) {
						ipf = new File(p);
					}
					if (ipf.isDirectory())
						bi = FileLabel.getDirectoryImage(ipf);
					else
						bi = FileLabel.getDirectoryImage(null);
				}
			} else {
				bi = ITunesUtilities.getPlaylistIcon(lo.ID);
				playlistIcon = bi != null;
				if (bi == null) {
					bi = FileLabel.getDirectoryImage(null);
				}
			}

			// On the Mac, images other than playlist icons are scaled to 128x128. Otherwise an
			// image of at most 64x64 is centered unscaled on a 64x64 canvas, e.g. 32x48 gives
			// offsets nx = 16 and ny = 8; anything larger is scaled to 64x64.
			if (OSTricks.usingMac && !playlistIcon) {
				preview = ImageUtilities.createScaledImage(bi, 128, 128, true,
						true);
			} else {
				if (bi.getWidth() <= 64 && bi.getHeight() <= 64) {
					int nx = (int) ((64 - bi.getWidth()) * .5);
					int ny = (int) ((64 - bi.getHeight()) * .5);

					preview = ImageUtilities.checkoutImage(64, 64);
					Graphics2D g2 = preview.createGraphics();
					g2.setRenderingHints(ImageUtilities.qualityHints);
					// Clearing first leaves the margins around the centered icon transparent.
					g2.setComposite(AlphaComposite.Clear);
					g2.fillRect(0, 0, 64, 64);
					g2.setComposite(AlphaComposite.SrcOver);
					g2.drawImage(bi, nx, ny, null);
					g2.dispose();
				} else {
					preview = ImageUtilities.createScaledImage(bi, 64, 64,
							true, true);
				}
			}
		}

		public Object getObject() {
			return lo.getObject();
		}

		public BufferedImage getPreview() {
			return preview;
		}

		protected boolean _isContainer() {
			return lo.isResourceContainer();
		}

		public boolean isUpdated() {
			return true;
		}

		public boolean updateIcon() {
			return false;
		}

		public void dispatchEvent(MouseEvent me) {
		}

		public ResourceObject getLibraryObject() {
			return lo;
		}

		public LocalizedMenuItem[] getContextualMenuItems() {
			return null;
		}

		/**
		 * Containers report that they can't be dragged.
		 */
		public boolean isDraggable() {
			return !lo.isResourceContainer();
		}

	}

	/**
	 * Label for tracks: the superclass runs its availability checks on getObject, then this
	 * constructor binds the location and builds an HTML tooltip from the track's info map.
	 */
	class ITunesLibraryFileLabel extends LibraryFileLabel {

		BufferedImage preview;
		ITunesLibraryObject lo;

		public ITunesLibraryFileLabel(ITunesLibraryObject lo) {
			super(lo, ITunesLibraryObject.this.library);
			this.lo = lo;

			if (lo.isResourceContainer()) {
				initialize(null, null);
			} else {
				showText = true;
				String caption = (String) lo.getInfo().get("Name");
				String path = (String) lo.getInfo().get("Location");
				String artist = (String) lo.getInfo().get("Artist");
				String album = (String) lo.getInfo().get("Album");

				// A local file is disabled when it is absent, unreadable or has an unsupported
				// suffix; other locations are bound as URLs without these checks.
				if (path.startsWith("file://localhost")) {
					path = path.substring(16, path.length());

					path = HTMLUtils.decode(path, true);
					File f = new File(path);
					initialize(f, null);
					if (!f.exists()
							|| !f.canRead()
							|| !ITunesLibraryObject.this.library.isFileSuffixSupported(MiscIO
									.getSuffix(f))) {
						setEnabled(false);
					}
				} else {
					URL url = null;
					try {
						url = new URL(path);
					} catch (Exception e) {
					}
					initialize(null, new ExtendedURL(url));
				}
				text = lo.getName();
				setText(caption);

				String tip = null;
				String nl = Strings.Get("ITunesLibraryObject.Name");
				String al = Strings.Get("ITunesLibraryObject.Artist");
				String rl = Strings.Get("ITunesLibraryObject.Album");
				// The tooltip always shows the name and adds the artist when present. The album
				// appears only together with an artist, so an album without an artist is left out.
				if (artist != null && album != null) {
					tip = "<html><body  leftmargin=4 topmargin=4 marginwidth=4 marginheight=4><b>"
							+ nl
							+ ":</b> "
							+ caption
							+ "<br><b>"
							+ al
							+ ":</b> "
							+ artist + "<br><b>" + rl + ":</b> " + album+"</body></html>";
						
				} else if (artist != null) {
					tip = "<html><body  leftmargin=4 topmargin=4 marginwidth=4 marginheight=4><b>"
							+ nl
							+ ":</b> "
							+ caption
							+ "<br><b>"
							+ al
							+ ":</b> " + artist+"</body></html>";
						
				} else {
					tip = "<html><body  leftmargin=4 topmargin=4 marginwidth=4 marginheight=4><b>"
							+ nl + ":</b> " + caption+"</body></html>";
						
				}
				// Clearing the cache before setToolTipText makes getToolTipText rebuild from the
				// new text even when it equals the previous text.
				tooltip = null;
				setToolTipText(tip);
			}
		}

		/**
		 * The display text is the name as given; def is not consulted.
		 */
		protected String formatText(String name, String def) {
			return name;
		}

		public boolean isContainer() {
			return lo.isResourceContainer();
		}
	}

	/**
	 * At the root, playlists are matched by name. Then, on any node, every string field of every
	 * listed track is matched, except "Location" and "Track Type". With exactMatchesOnly only
	 * weight 0 counts; otherwise any weight of 0 or more counts. Results go into lm through the
	 * panel when both lm and library are set, and the returned array is then empty; otherwise they
	 * are collected and returned.
	 */
	public ResourceObject[] searchChildren(String query, SortedListModel lm,
			boolean recursive, boolean exactMatchesOnly, Cancellable cancellable) {
		Vector children = new Vector();
		if (parent == null) {
			String[] playLists = ITunesUtilities.listPlayLists();
			for (int i = 0; i < playLists.length; i++) {
				int weight = StringSearch.weightedSearch(query, ITunesUtilities
						.getPlayListName(playLists[i]), true);
				if ((exactMatchesOnly && weight == 0)
						|| (!exactMatchesOnly && weight >= 0)) {
					ResourceObject lo = new ITunesLibraryObject(library,
							playLists[i], this);
					if (lm != null && library != null)
						library.addToList(lm, lo, null, cancellable);
					else
						children.add(lo);
				}
			}
			// Cancellation is checked only after a whole pass, so a cancelled search still
			// finishes the current loop over playlists or tracks.
			if (cancellable != null && cancellable.isCancelled())
				return (ResourceObject[]) children
						.toArray(new ResourceObject[children.size()]);
		}

		Vector addedImages = new Vector();
		Map images = ITunesUtilities.listTracks();
		if (images != null) {
			Set imageKeys = images.keySet();
			for (Iterator i = imageKeys.iterator(); i.hasNext();) {
				String imageKey = (String) i.next();
				Map image = (Map) images.get(imageKey);
				if (image == null)
					continue;
				Set keys = image.keySet();
				for (Iterator iter = keys.iterator(); iter.hasNext();) {
					String k = (String) iter.next();
					String searchable = null;
					if (!k.equalsIgnoreCase("Location")
							&& !k.equalsIgnoreCase("Track Type")
							&& image.get(k) instanceof String) {
						searchable = (String) image.get(k);
					}
					if (searchable != null) {
						int weight = StringSearch.weightedSearch(query,
								searchable, true);
						if ((exactMatchesOnly && weight == 0)
								|| (!exactMatchesOnly && weight >= 0)) {
							String name = (String) image.get("Name");
							ResourceObject lo = new ITunesLibraryObject(
									library, name, imageKey, this);
							// A track that matches on several fields is added once, keyed by its
							// track ID.
							if (!addedImages.contains(imageKey)) {
								addedImages.add(imageKey);
								if (lm != null && library != null)
									library
											.addToList(lm, lo, null,
													cancellable);
								else
									children.add(lo);
							}
						}
					}
				}
			}
			if (cancellable != null && cancellable.isCancelled())
				return (ResourceObject[]) children
						.toArray(new ResourceObject[children.size()]);
		}
		return (ResourceObject[]) children
				.toArray(new ResourceObject[children.size()]);
	}

	public Map getInfo() {
		return info;
	}

	public Comparator getSortOrderForChildren() {
		return null;
	}

	static Comparator<ITunesLibraryObject> playlistComparator = new Comparator<ITunesLibraryObject>() {

		// IDs are parsed as long, so a non-numeric ID throws NumberFormatException. Equal IDs
		// compare as 0, so the TreeSet in listChildren keeps only one of them.
		public int compare(ITunesLibraryObject lhs, ITunesLibraryObject rhs) {
			// sorting based on playlist ID
			long lhsID = Long.parseLong(lhs.ID);
			long rhsID = Long.parseLong(rhs.ID);

			if (lhsID < rhsID)
				return -1;
			else if (lhsID == rhsID)
				return 0;
			else
				return 1;
		}

	};

	/**
	 * Only tracks are checked, and only while streaming is disallowed. A track counts as missing
	 * when its label has no file, or when that file is absent or unreadable.
	 */
	public boolean isMissing() {
		if (!isContainer && !ALLOW_STREAMING_FILES) {
			File f = ((FileLabel) getResourceLabel()).getFile();
			return f == null || !f.exists() || !f.canRead();
		} else
			return false;
	}

	/**
	 * Search weight, -1 until a caller sets it.
	 */
	int weight = -1;

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

}
