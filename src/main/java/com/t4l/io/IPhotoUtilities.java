/*
 * Reads the photo library's AlbumData.xml from the user's Pictures folder, parses it into a plist
 * map, trims it down, and answers album and image lookups from that trimmed map. Each lookup
 * method calls initialize() first, which checks the file and then runs loadIPhoto either inline or
 * as a queued job. The trimmed map is serialized to a temp file whose path and the XML's CRC are
 * stored in preferences, so an unchanged file is later deserialized instead of re-parsed. All
 * state is static and shared: plist, playlistXML, inited and fatalError.
 */
package com.t4l.io;

import com.t4l.Closet;
import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.job.JobManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.CollectionFactory;
import com.t4l.util.DiskHashMap;
import com.t4l.xml.PlistParser;
import com.t4l.xml.XMLParser;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.SwingUtilities;

public class IPhotoUtilities {

	/**
	 * Returns false on Windows or after a failed load. Otherwise it builds the library path once,
	 * caches it in playlistXML, and re-checks on each call that the file exists and is readable,
	 * so a library added later is still noticed.
	 */
	public static boolean isIPhotoAvailable(){
		if (OSTricks.usingWindows)
			return false;

		if (fatalError)
			return false;
		
		if (Debugger.isDebugging()) {
			if (playlistXML == null && SwingUtilities.isEventDispatchThread()) {
				System.err.println("IPhotoUtilities.isIPhotoAvailable is being called for the first time from the event dispatch thread. This can cause a slight pause when checking for the existence of a file and should be avoided.");
				Thread.dumpStack();
			}
		}
		
		String xmlPath = SystemConfiguration.getUserHomePath() + File.separator
		+ "Pictures" + File.separator + IPHOTONAME + " Library"
		+ File.separator + "AlbumData.xml";

		if (playlistXML == null) {
			playlistXML = new BetterFile(xmlPath);
		}

		return playlistXML.exists() && playlistXML.canRead();
	}

	/**
	 * Null until loadIPhoto succeeds and again after reset(). Once loaded, it is the trimmed map
	 * built by cleanPlist or read back from the disk cache.
	 */
	private static Map plist = null;
	
	private static BetterFile playlistXML;
	/**
	 * Set only in loadIPhoto's finally block. A missing file returns before that block, so the
	 * next call retries the load.
	 */
	private static boolean inited = false;
	/**
	 * Set when loading throws. isIPhotoAvailable then returns false for the rest of the run, so
	 * initialize never loads again; reset() does not clear it.
	 */
	static boolean fatalError = false;

	public static final String IPHOTONAME = "iPhoto";

	// some keys
	public static final String APPLICATIONVERSION = "Application Version";

	public static final String ARCHIVEPATH = "Archive Path";
	
	public static final String ALBUMS = "List of Albums";

		public static final String ALBUMNAME = "AlbumName";

		public static final String ALBUMTYPE = "Album Type";

		public static final String KEYLIST = "KeyList";

	public static final String MASTERIMAGELIST = "Master Image List";

		public static final String CAPTION = "Caption";

		public static final String COMMENT = "Comment";

		public static final String IMAGEPATH = "ImagePath";

		public static final String THUMBPATH = "ThumbPath";

		
		
	public static void initialize() {
		initialize(false);
	}

	/**
	 * With lazy set, the load is queued on JobManager.initializer and plist stays null for now. A
	 * later non-lazy initialize() calls loadIPhoto directly; because that method is synchronized,
	 * the caller waits for any running job and then sees inited already true.
	 */
	public static void initialize(boolean lazy) {
		if (inited)
			return;

		// if it fails here, try again, so later changes will be recognized
		if (!isIPhotoAvailable())
			return;
		
		Runnable loadIPhotoRunnable = new Runnable() {

			public void run() {
				loadIPhoto();
			}

		};

		if (lazy) {
			JobManager.initializer.addJob(loadIPhotoRunnable);
		} else {
			loadIPhotoRunnable.run();
		}

	}

	/**
	 * The next lookup reloads the file or the disk cache. playlistXML and fatalError are kept.
	 */
	public static void reset() {
		inited = false;
		plist = null;
	}

	/**
	 * Synchronized, with inited checked again inside, so concurrent callers load only once. The
	 * XML's CRC is taken first because it decides whether the cached map can be used.
	 */
	private static synchronized void loadIPhoto() {
		long start = System.currentTimeMillis();

		if (inited)
			return;
				
		String xmlPath = SystemConfiguration.getUserHomePath() + File.separator
				+ "Pictures" + File.separator + IPHOTONAME + " Library"
				+ File.separator + "AlbumData.xml";
		
		if (playlistXML == null) {
			playlistXML = new BetterFile(xmlPath);
		}

		// Returns without touching inited, so a library that appears later is still picked up.
		if (!playlistXML.exists() || !playlistXML.canRead()) {
			return;
		}

		long crc = MiscIO.getCRC(playlistXML);

		FileInputStream fis = null;
		try {

			Map loaded = loadPersistentMap(crc);

			if (loaded != null) {
				plist = loaded;
			} else {

				fis = new FileInputStream(playlistXML);
				
				XMLParser parser = new IPhotoXMLParser(fis);
				PlistParser listparser = new IPhotoPlistParser();
				plist = listparser.plistFromData(parser);

				// Trimming happens before savePersistentMap, so the cache holds only the reduced
				// map.
				plist = cleanPlist(plist);
				
				savePersistentMap(crc);
			}
			
			System.out.println("iPhoto loaded: "
					+ (System.currentTimeMillis() - start) + "ms");
			int count = CollectionFactory.countKeys(plist);
			System.out.println("  " + count + " values");

		} catch (Exception e) {
			// Any failure, including a ClassCastException from cleanPlist on unexpected XML,
			// disables loading for the rest of the run.
			fatalError = true;
			ErrorManager.println(e);
			return;
		} finally {
			// Marked as initialized even after a failure, so there is no retry until reset().
			inited = true;

			if (fis != null) {
				try {
					fis.close();
				} catch (Exception ee) {
				}
			}
		}
	}
	
	/**
	 * Parses a fixed local file and prints the top-level entries of the trimmed map, without
	 * touching preferences or the cache.
	 */
	public static void main (String[] args) throws Exception{
		//just a test area.
		playlistXML = new BetterFile("c:\\Users\\user\\Downloads\\AlbumData1.xml");
		FileInputStream fis = new FileInputStream(playlistXML);
		
		XMLParser parser = new IPhotoXMLParser(fis);
		System.out.println(parser.getTags().toString());
		PlistParser listparser = new IPhotoPlistParser();
		plist = listparser.plistFromData(parser);

		plist = cleanPlist(plist);
		Iterator iter = plist.entrySet().iterator();
		while (iter.hasNext()){
			Map.Entry e = (Map.Entry)iter.next();
			System.out.println(e.getKey() + " - " + e.getValue());
		}
		fis.close();

	}

	/**
	 * Preference keys holding the cache file's path and the CRC of the XML it was built from.
	 */
	private static String DISKMAP_KEY = "iphoto.diskmap";
	private static String DISKMAP_CRC_KEY = "iphoto.diskmap.crc";

	/**
	 * Loads the cached plist named in the preferences, if its CRC matches.
	 */
	private static Map loadPersistentMap(long crc) {
		// Returns null, which makes the caller re-parse, when there are no preferences, when the
		// stored CRC differs or is unset (default -1), or when the cache file is missing or
		// unreadable.
		if (PreferenceManager.shared == null)
			return null;

		long savedCRC = PreferenceManager.shared.getLong(DISKMAP_CRC_KEY, -1);

		if (savedCRC != crc)
			return null;

		File savedFile = PreferenceManager.shared.getFile(DISKMAP_KEY, null);

		// a CRC of 0 is possible, oddly enough.
		if (savedCRC <= -1 || savedFile == null || !savedFile.canRead()) {
			return null;
		}

		try {

			long startTime = System.currentTimeMillis();

			ObjectInputStream input = new ObjectInputStream(
					new FileInputStream(savedFile));

			// The cast expects what savePersistentMap wrote, a DiskHashMap produced by cleanPlist.
			// Any other object throws, is logged below, and leads to a re-parse.
			DiskHashMap oldDict = (DiskHashMap) input.readObject();
			input.close();

			//touch every key once to force a read
			Set keys = oldDict.keySet();
			Iterator keyIter = keys.iterator();
			while (keyIter.hasNext()){
				Object key = keyIter.next();
				oldDict.get(key);
			}

			System.out.println("Loaded iPhoto from " + savedFile + " "
					+ oldDict.size() + ": "
					+ (System.currentTimeMillis() - startTime));

			return oldDict;
		} catch (Exception e) {
			ErrorManager.println(e);
		}

		return null;
	}

	/**
	 * Each save writes to a new temp file and then records its path followed by the CRC. Failures
	 * are only logged, so the next start simply parses again.
	 */
	private static void savePersistentMap(long crc) {
		if (PreferenceManager.shared == null)
			return;

		try {
			File tempFile = FileManager.createTempFile(-1, null, "iphoto",
					"tmp", false);
			ObjectOutput output = new ObjectOutputStream(
					new FileOutputStream(tempFile));
			output.writeObject(plist);
			output.close();
			PreferenceManager.shared.setFile(DISKMAP_KEY, tempFile);
			PreferenceManager.shared.setLong(DISKMAP_CRC_KEY, crc);

		} catch (Exception e) {
			ErrorManager.println(e);
		}
	}

	
	/**
	 * Names come back in album order, duplicates kept. Albums without a name become "Untitled" and
	 * non-map entries are skipped. The result is an empty array when nothing is loaded or the
	 * album list is absent.
	 */
	public static String [] listAlbums() {
		initialize();

		if (plist == null)
			return new String[0];

		//IPhoto Albums
		
		Object albumsValue = plist.get(ALBUMS);
		if (albumsValue == null || !(albumsValue instanceof ArrayList)) {
			return new String[0];
		}
		
		Vector ret = new Vector();
		
		ArrayList albumList = (ArrayList)albumsValue;
		
		Iterator i = albumList.iterator();
		while (i.hasNext()){
			Object item = i.next();
			if (item instanceof Map){
				Map album = (Map)item;
				String name = "Untitled";
				if (album.get(ALBUMNAME) != null){
					name = (String)album.get(ALBUMNAME);
				}
				ret.add(name);
			}
		}
		return (String [])ret.toArray(new String[ret.size()]);
	}

	/**
	 * 
	 * @param albumName
	 * @return Returns a String [] of the photo keys in the album
	 */
	public static String [] listFiles(String albumName){
		
		// A lazy load that hasn't run yet is forced to finish here before reading plist.
		initialize();

		if (plist == null)
			return new String[0];

		//IPhoto Albums
		
		Object albumsValue = plist.get(ALBUMS);
		if (albumsValue == null || !(albumsValue instanceof ArrayList)) {
			return new String[0];
		}
		
		Vector ret = new Vector();
		
		ArrayList albumList = (ArrayList)albumsValue;
		
		Iterator i = albumList.iterator();
		while (i.hasNext()){
			Object item = i.next();
			if (item instanceof Map){
				Map album = (Map)item;

				// Matching ignores case, and keys from every matching album are appended. For
				// example, albums "Trip" with keys [a, b] and "trip" with [c] give [a, b, c].
				if (albumName.equalsIgnoreCase((String)album.get(ALBUMNAME))
						&& album.get(KEYLIST) != null){
					ArrayList keys = (ArrayList)album.get(KEYLIST);
					Iterator iter = keys.iterator();
					while (iter.hasNext()){
						String key = (String)iter.next();
						ret.add(key);
					}
				}
			}
		}
		return (String [])ret.toArray(new String[ret.size()]);

	}

	/**
	 * Copies the master image map into a new map and skips null entries. It returns an empty map
	 * when nothing is loaded, but null when the image list is missing or not a map.
	 */
	public static Map listAllFiles(){
		initialize();

		if (plist == null)
			return CollectionFactory.getHashMap();

		Object imagesValue = plist.get(MASTERIMAGELIST);
		if (imagesValue == null || !(imagesValue instanceof Map)) {
			return null;
		}

		Map images = (Map)imagesValue;
		Map ret = CollectionFactory.getHashMap();
		
		Set keys = images.keySet();
		Iterator i = keys.iterator();
		while (i.hasNext()){
			Object key = i.next();
			Map image = (Map)images.get(key);
			if (image != null)
				ret.put(key, image);
		}
		
		return ret;
	}
	
	/**
	 * A known id returns its caption, which is null if it has none. An unknown id returns the id
	 * itself.
	 */
	public static String getCaption(String id){
		initialize();
		if (plist == null)
			return null;
		
		// The image map is looked up in Closet first, falling back to plist. It is then stored in
		// Closet again on every call.
		Object imagesValue = Closet.get(MASTERIMAGELIST);
		if (imagesValue == null)
			imagesValue = plist.get(MASTERIMAGELIST);
		
		if (imagesValue == null || !(imagesValue instanceof Map)) {
			return null;
		}
		Closet.put(MASTERIMAGELIST, imagesValue, 500, true);
		
		Map images = (Map)imagesValue;
		if (images.get(id) != null){
			Map image = (Map)images.get(id);
			return (String)image.get(CAPTION);
		}

		//unknown images fall back to their id
		return id;
	}
	
	/**
	 * Same lookup path as getCaption, but an unknown id yields null. The returned map is the
	 * stored entry itself, not a copy.
	 */
	public static Map getPhoto(String id){
		initialize();
		if (plist == null)
			return null;
		
		Object imagesValue = Closet.get(MASTERIMAGELIST);
		if (imagesValue == null)
			imagesValue = plist.get(MASTERIMAGELIST);
		
		if (imagesValue == null || !(imagesValue instanceof Map)) {
			return null;
		}
		Closet.put(MASTERIMAGELIST, imagesValue, 500, true);
		
		Map images = (Map)imagesValue;
		if (images.get(id) != null){
			return (Map)images.get(id);
		}

		return null;

		
		
	}
	
	/**
	 * Builds a DiskHashMap backed by a temp file and keeps only the version, the archive path,
	 * each album's name, type and key list, and each image's caption, comment, image path and
	 * thumbnail path. If the temp file can't be created, f is passed as null.
	 */
	private static Map cleanPlist(Map plist){
		
		File f = null;
		try{
			f = FileManager.createTempFile(-1, null, "iphoto", "tmp", false);
		}catch (IOException ignore){
		}
		
		Map newPlist = new DiskHashMap(f);
		
		if (plist.containsKey(APPLICATIONVERSION)){
			newPlist.put(APPLICATIONVERSION, plist.get(APPLICATIONVERSION));
		}
		if (plist.containsKey(ARCHIVEPATH)){
			newPlist.put(ARCHIVEPATH, plist.get(ARCHIVEPATH));
		}
		
		Object albumsValue = plist.get(ALBUMS);
		if (albumsValue != null){
			ArrayList newAlbums = new ArrayList();
			ArrayList albumList = (ArrayList)albumsValue;
			Iterator i = albumList.iterator();
			while (i.hasNext()){
				Object item = i.next();
				if (item instanceof Map){
					Map newAlbum = CollectionFactory.getHashMap();
					Map album = (Map)item;
					if (album.get(ALBUMNAME) != null){
						newAlbum.put(ALBUMNAME, album.get(ALBUMNAME));
					}
					// A "Master" key is turned into the type "Master", but an explicit Album Type
					// is put afterwards and wins. For example, Master plus Album Type "Regular"
					// gives "Regular".
					if (album.get("Master") != null){
						newAlbum.put(ALBUMTYPE, "Master");
					}
					if (album.get(ALBUMTYPE) != null){
						newAlbum.put(ALBUMTYPE, album.get(ALBUMTYPE));
					}
					if (album.get(KEYLIST) != null){
						newAlbum.put(KEYLIST, album.get(KEYLIST));
					}
					newAlbums.add(newAlbum);
				}
			}
			newPlist.put(ALBUMS, newAlbums);
		}
		
		Object ilist = plist.get(MASTERIMAGELIST);
		if (ilist != null){
			Map newImages = CollectionFactory.getHashMap();
			// The image list and each image must be Hashtables, as produced by the plist parser.
			// Anything else throws, and loadIPhoto treats that as fatal.
			Hashtable images = (Hashtable)ilist;
			Set imageKeys = images.keySet();
			Iterator iter = imageKeys.iterator();
			while (iter.hasNext()){
				Object key = iter.next();
				Map newImage = CollectionFactory.getHashMap();
				Hashtable image = (Hashtable)images.get(key);
				
				if (image.get(CAPTION) != null){
					newImage.put(CAPTION, image.get(CAPTION));
				}
				
				if (image.get(COMMENT) != null){
					newImage.put(COMMENT, image.get(COMMENT));
				}
				
				if (image.get(IMAGEPATH) != null){
					newImage.put(IMAGEPATH, image.get(IMAGEPATH));
				}
				
				if (image.get(THUMBPATH) != null){
					newImage.put(THUMBPATH, image.get(THUMBPATH));
				}
				
				newImages.put(key, newImage);
			}
			newPlist.put(MASTERIMAGELIST, newImages);
		}
		
		return newPlist;
	}
	
	/**
	 * Uses the first album whose name matches, ignoring case. A null type maps to the library
	 * icon, and unknown types such as "Master" keep the default album icon. If the image can't be
	 * created, the search goes on to later albums before the message below is printed.
	 */
	public static BufferedImage getAlbumIcon(String albumName) {
		initialize();
		if (plist == null)
			return null;
		String version = (String)plist.get(APPLICATIONVERSION);
		Object albumsValue = plist.get(ALBUMS);
		if (albumsValue == null || !(albumsValue instanceof ArrayList)) {
			return null;
		}
		
		ArrayList albumList = (ArrayList)albumsValue;
		Iterator i = albumList.iterator();
		while (i.hasNext()){
			Object item = i.next();
			if (item instanceof Map){
				Map album = (Map)item;
				String name = (String)album.get(ALBUMNAME);

				if (albumName.equalsIgnoreCase(name)){
					String type = (String)album.get(ALBUMTYPE);
					
					String icon = "sl-icon_album.png";
					
					if (type == null){
						icon = "sl-icon_library.png";
					}else if (type.equals("Special Roll")){
						icon = "sl-icon_roll.png";
					}else if (type.equals("Special Month")){
						icon = "sl-icon_cal.png";
					}else if (type.equals("Smart")){
						icon = "sl-icon_smartAlbum.png";
					}else if (type.equals("Regular")){
						icon = "sl-icon_album.png";
					}else if (type.equals("Book")){
						icon = "sl-icon_book.png";
					}else if (type.equals("Slideshow")){
						icon = "sl-icon_slideshow.png";
					}
					
					// The path is resolved relative to this class's package, so the icons must sit
					// under com/t4l/io/resources/iphotoicons.
					URL url = IPhotoUtilities.class.getResource("resources/iphotoicons/" + icon);
					if (url == null)
						return null;
					
					java.awt.image.BufferedImage image = ImageUtilities.createBufferedImage(url);
					if (image != null){
						return image;
					}
					
				}
			}
		}
		System.err.println("IPhotoUtils (Version " + version + "): Couldn't find default icon for " + albumName);
		return null;

	}

	/**
	 * Uses the archive path from the plist when one is loaded. A missing value, or the strings
	 * "null" and "(null)" in any case, falls back to the default library folder under Pictures.
	 */
	public static String getArchivePath(){
		initialize();
		
		String archivePath = null;
		
		if (plist != null) {
			archivePath = (String)plist.get(ARCHIVEPATH);
		}

		if (archivePath == null || archivePath.equalsIgnoreCase("null") || archivePath.equalsIgnoreCase("(null)")) {
			archivePath = SystemConfiguration.getUserHomePath() + File.separator
				+ "Pictures" + File.separator + IPHOTONAME + " Library";
		}
		return archivePath;
		
	}
}
