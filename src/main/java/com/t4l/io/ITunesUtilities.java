/*
 * Loads the iTunes library XML once and answers playlist and track queries from a reduced
 * in-memory copy. The XML path is fixed in the static block for Windows and Mac only. loadITunes
 * either reuses a serialized DiskHashMap, when the CRC stored in the shared preferences matches
 * the XML's current CRC, or parses the XML, trims it with cleanPlist and saves that result. Every
 * public query calls initialize() first and then reads the static plist, so a query made before a
 * lazily queued load has run performs the load on the calling thread.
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
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.SwingUtilities;

public class ITunesUtilities
{
	public static final String		IITUNESNAME			= "iTunes";

	public static final String		APPLICATIONVERSION	= "Application Version";

	public static final String		MUSICFOLDER			= "Music Folder";

	public static final String		TRACKS				= "Tracks";

	public static final String		PLAYLISTS			= "Playlists";

	public static final String		NAME				= "Name";

	public static final String		PLAYLISTITEMS		= "Playlist Items";

	public static final String		PLAYLISTID			= "Playlist ID";

	/**
	 * Built from pathToXML on first use and reused afterwards; it is never reset, so a path change
	 * after that has no effect.
	 */
	private static BetterFile		playlistXML			= null;

	public static final String		TRACKID				= "Track ID";

	public static final String		ARTIST				= "Artist";

	public static final String		ALBUM				= "Album";

	public static final String		TRACKTYPE			= "Track Type";

	public static final String		LOCATION			= "Location";

	public static final String		PLAYLISTTYPE		= "Type";

	private static final String		TYPE_LIBRARY		= "Library";

	private static final String		TYPE_MUSICSTORE		= "Music Store";

	private static final String		TYPE_PARTYSHUFFLE	= "Party Shuffle";

	private static final String		TYPE_PLAYLIST		= "Playlist";

	private static final String		TYPE_PODCAST		= "Podcast";

	private static final String		TYPE_PURCHASED		= "Purchased";

	private static final String		TYPE_RADIO			= "Radio";

	private static final String		TYPE_SMARTPLAYLIST	= "Smart Playlist";

	private static final String		TYPE_VIDEO			= "Video";

	/**
	 * Returns false after a failed load, or when no path was set for this OS (only Windows and Mac
	 * set one). Otherwise it checks the file on disk on every call, so the answer can change while
	 * the program runs.
	 */
	public static boolean isITunesAvailable()
	{
		if (fatalError)
		{
			return false;
		}
		if (pathToXML == null)
		{
			if (!OSTricks.usingLinux)
			{
				Thread.dumpStack();
			}
			return false;
		}
		// The first call creates the file object and touches the file system, which is why a debug
		// warning is printed when that happens on the event dispatch thread.
		if (Debugger.isDebugging() && (playlistXML == null) && SwingUtilities.isEventDispatchThread())
		{
			System.err
					.println("ITunesUtilities.isITunesAvailable is being called for the first time from the event dispatch thread. This can cause a slight pause when checking for the existence of a file and should be avoided.");
			Thread.dumpStack();
		}
		if (playlistXML == null)
		{
			playlistXML = new BetterFile(pathToXML);
		}
		return playlistXML.exists() && playlistXML.canRead();
	}

	/**
	 * Holds the trimmed library: version, music folder, playlists keyed by position string, and
	 * tracks. It stays null if the XML was unreadable or the load threw, and every query then
	 * returns an empty array or null.
	 */
	private static Map		plist		= null;

	/**
	 * Set only inside loadITunes, and set even when loading fails, so a failed load is not
	 * retried; main clears it to force repeated loads.
	 */
	private static boolean	inited		= false;

	private static String	pathToXML	= null;
	/**
	 * On any other OS pathToXML stays null, so isITunesAvailable returns false and nothing is ever
	 * loaded.
	 */
	static
	{
		if (OSTricks.usingWindows)
		{
			pathToXML = SystemConfiguration.mymusic + File.separator + "iTunes" + File.separator
					+ "iTunes Music Library.xml";
		}
		else if (OSTricks.usingMac)
		{
			pathToXML = SystemConfiguration.getUserHomePath() + File.separator + "Music" + File.separator + "iTunes"
					+ File.separator + "iTunes Music Library.xml";
		}
	}

	/**
	 * Set when loading throws; isITunesAvailable then returns false, so later initialize calls
	 * stop before trying again.
	 */
	static boolean			fatalError	= false;

	/**
	 * Preference key under which the path of the serialized cache file is stored; DISKMAP_CRC_KEY
	 * stores the XML CRC that cache was built from.
	 */
	private static String	DISKMAP_KEY		= "itunes.diskmap";

	private static String	DISKMAP_CRC_KEY	= "itunes.diskmap.crc";

	public static void initialize()
	{
		initialize(false);
	}

	/**
	 * With lazy true the load is queued on JobManager.initializer and the method returns at once;
	 * otherwise the load runs on the caller's thread. Because inited only changes inside
	 * loadITunes, a queued job and a direct call can both reach loadITunes, and its lock plus
	 * inited check makes the second one return without loading.
	 */
	public static void initialize(boolean lazy)
	{
		if (inited)
		{
			return;
		}
		if (!isITunesAvailable())
		{
			return;
		}
		Runnable loadITunesRunnable = new Runnable()
		{
			public void run()
			{
				loadITunes();
			}
		};
		if (lazy)
		{
			JobManager.initializer.addJob(loadITunesRunnable);
		}
		else
		{
			loadITunesRunnable.run();
		}
	}

	/**
	 * Timing harness that forces ten reloads, writing -1 under the CRC key in the roaming
	 * preferences before each, then ten more without that write, and exits.
	 */
	public static void main(String[] args)
	{
		SessionManager.initialize("ITunesSession Log", 1.0f, true);
		PreferenceManager.initialize("ITunesPrefs.pref", "sysclock.cfg");
		FileManager.initialize("ITunes tmp.log");
		for (int i = 0; i < 10; i++)
		{
			PreferenceManager.roaming.setLong(DISKMAP_CRC_KEY, -1);
			inited = false;
			initialize();
		}
		for (int i = 0; i < 10; i++)
		{
			inited = false;
			initialize();
		}
		System.exit(0);
	}

	/**
	 * Synchronized so concurrent initializers run one at a time; inited is checked again inside
	 * the lock for the caller that waited.
	 */
	private synchronized static void loadITunes()
	{
		long start = System.currentTimeMillis();
		if (inited)
		{
			return;
		}
		long startTime = System.currentTimeMillis();
		if (playlistXML == null)
		{
			playlistXML = new BetterFile(pathToXML);
		}
		// The file can vanish after the availability check; returning here leaves inited false, so
		// a later call tries again.
		if (!playlistXML.exists() || !playlistXML.canRead())
		{
			return;
		}
		// The CRC covers the whole file, so any edit to the library XML makes the cached map
		// unusable.
		long crc = MiscIO.getCRC(playlistXML);
		System.out.println("iTunes crc: " + (System.currentTimeMillis() - start));
		start = System.currentTimeMillis();
		FileInputStream fis = null;
		try
		{
			Map m = loadPersistentMap(crc);
			if (m != null)
			{
				plist = m;
			}
			else
			{
				fis = new FileInputStream(playlistXML);
				XMLParser parser = new ITunesXMLParser(fis);
				PlistParser listparser = new ITunesPlistParser();
				// plist must be assigned before savePersistentMap runs, because that method
				// serializes the static field rather than a parameter.
				plist = cleanPlist(listparser.plistFromData(parser));
				savePersistentMap(crc);
			}
			System.out.println("iTunes loaded: " + (System.currentTimeMillis() - startTime) + "ms");
			int c = CollectionFactory.countKeys(plist);
			System.out.println("  " + c + " values");
		}
		catch (Exception e)
		{
			fatalError = true;
			ErrorManager.println(e);
		}
		finally
		{
			// Runs on success and on failure alike, so callers never loop on a broken library.
			inited = true;
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (Exception e)
				{}
			}
		}
	}

	/**
	 * Returns null, which makes the caller reparse, when there are no shared preferences, the
	 * stored CRC differs from the current one, the stored value is negative, the file is missing
	 * or unreadable, or deserializing throws. Example: a stored CRC of 12345, an XML CRC of 12345
	 * and a readable file give the saved map; after the XML is edited its CRC differs and null
	 * comes back.
	 */
	private static Map loadPersistentMap(long crc)
	{
		if (PreferenceManager.shared != null)
		{
			long savedCRC = PreferenceManager.shared.getLong(DISKMAP_CRC_KEY, -1);
			if (savedCRC != crc)
			{
				return null;
			}
			File savedFile = PreferenceManager.shared.getFile(DISKMAP_KEY, null);
			if ((savedCRC > -1) && (savedFile != null) && savedFile.canRead())
			{
				try
				{
					long s = System.currentTimeMillis();
					ObjectInputStream in = new ObjectInputStream(new FileInputStream(savedFile));
					DiskHashMap oldDict = (DiskHashMap) in.readObject();
					in.close();
					// force it to load by touching every key
					Set keys = oldDict.keySet();
					for (Iterator i = keys.iterator(); i.hasNext();)
					{
						Object key = i.next();
						oldDict.get(key);
					}
					System.out.println("Loaded iTunes from " + savedFile + " " + oldDict.size() + ": "
							+ (System.currentTimeMillis() - s));
					return oldDict;
				}
				catch (Exception e)
				{
					ErrorManager.println(e);
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Writes the current plist to a new temp file and only then records its path and the CRC. If
	 * writing throws, neither preference is updated.
	 */
	private static void savePersistentMap(long crc)
	{
		if (PreferenceManager.shared != null)
		{
			try
			{
				File f = FileManager.createTempFile(-1, null, "itunes", "tmp", false);
				ObjectOutput out = new ObjectOutputStream(new FileOutputStream(f));
				out.writeObject(plist);
				out.close();
				PreferenceManager.shared.setFile(DISKMAP_KEY, f);
				PreferenceManager.shared.setLong(DISKMAP_CRC_KEY, crc);
			}
			catch (Exception e)
			{
				ErrorManager.println(e);
			}
		}
	}

	/**
	 * Builds a DiskHashMap backed by a temp file that keeps only the fields the queries read.
	 * Playlists are turned from an array into a map, and tracks keep their original keys with at
	 * most six fields each.
	 */
	private static Map cleanPlist(Map plist)
	{
		File f = null;
		try
		{
			f = FileManager.createTempFile(-1, null, "itunes", "tmp", false);
		}
		catch (java.io.IOException e)
		{}
		Map newPlist = new DiskHashMap(f);
		if (plist.containsKey(APPLICATIONVERSION))
		{
			newPlist.put(APPLICATIONVERSION, plist.get(APPLICATIONVERSION));
		}
		if (plist.containsKey(MUSICFOLDER))
		{
			newPlist.put(MUSICFOLDER, plist.get(MUSICFOLDER));
		}
		// Playlists are keyed by their index in the source array as a string, so the third entry
		// becomes "2". Entries without a Playlist ID or that are not maps are dropped, but they
		// still use up an index, so the keys can have gaps.
		Object playlistsObj = plist.get(PLAYLISTS);
		if (playlistsObj != null)
		{
			Map newLists = CollectionFactory.getHashMap();
			ArrayList lists = (ArrayList) playlistsObj;
			for (int i = 0; i < lists.size(); i++)
			{
				Object v = lists.get(i);
				if (v instanceof Map)
				{
					Map newList = CollectionFactory.getHashMap();
					Map list = (Map) v;
					Object id = list.get(PLAYLISTID);
					if (id != null)
					{
						newList.put(PLAYLISTID, id);
						if (list.get(NAME) != null)
						{
							newList.put(NAME, list.get(NAME));
						}
						if (list.get(PLAYLISTITEMS) != null)
						{
							ArrayList newItems = new ArrayList();
							ArrayList items = (ArrayList) list.get(PLAYLISTITEMS);
							for (Iterator itemIter = items.iterator(); itemIter.hasNext();)
							{
								Map iv = (Map) itemIter.next();
								if (iv.get(TRACKID) != null)
								{
									// Track IDs are stored as strings, for example a numeric 42
									// becomes "42", so the results of getPlayListTracks can be
									// passed straight to the String-based track lookups.
									newItems.add(iv.get(TRACKID).toString());
								}
							}
							newList.put(PLAYLISTITEMS, newItems);
						}
						// The first marker key present decides the type, in the order Master,
						// Smart Info, Podcasts, Purchased Music, Videos, with Playlist as the
						// fallback. A list carrying both Master and Videos therefore becomes
						// Library. Music Store, Party Shuffle and Radio are never assigned here.
						if (list.get("Master") != null)
						{
							newList.put(PLAYLISTTYPE, TYPE_LIBRARY);
						}
						else if (list.get("Smart Info") != null)
						{
							newList.put(PLAYLISTTYPE, TYPE_SMARTPLAYLIST);
						}
						else if (list.get("Podcasts") != null)
						{
							newList.put(PLAYLISTTYPE, TYPE_PODCAST);
						}
						else if (list.get("Purchased Music") != null)
						{
							newList.put(PLAYLISTTYPE, TYPE_PURCHASED);
						}
						else if (list.get("Videos") != null)
						{
							newList.put(PLAYLISTTYPE, TYPE_VIDEO);
						}
						else
						{
							newList.put(PLAYLISTTYPE, TYPE_PLAYLIST);
						}
						newLists.put(Integer.toString(i), newList);
					}
				}
			}
			newPlist.put(PLAYLISTS, newLists);
		}
		// Track entries that are not maps are skipped; the others keep their source key, so
		// lookups use the same keys as the XML's Tracks dictionary.
		Object tracksObj = plist.get(TRACKS);
		if (tracksObj != null)
		{
			Map newTracks = CollectionFactory.getHashMap();
			Map tracks = (Map) tracksObj;
			Set set = tracks.keySet();
			for (Iterator iter = set.iterator(); iter.hasNext();)
			{
				Object k = iter.next();
				Object v = tracks.get(k);
				if (v instanceof Map)
				{
					Map newTrack = CollectionFactory.getHashMap();
					Map track = (Map) v;
					if (track.get(TRACKID) != null)
					{
						newTrack.put(TRACKID, track.get(TRACKID));
					}
					if (track.get(NAME) != null)
					{
						newTrack.put(NAME, track.get(NAME));
					}
					if (track.get(ARTIST) != null)
					{
						newTrack.put(ARTIST, track.get(ARTIST));
					}
					if (track.get(ALBUM) != null)
					{
						newTrack.put(ALBUM, track.get(ALBUM));
					}
					if (track.get(TRACKTYPE) != null)
					{
						newTrack.put(TRACKTYPE, track.get(TRACKTYPE));
					}
					if (track.get(LOCATION) != null)
					{
						newTrack.put(LOCATION, track.get(LOCATION));
					}
					newTracks.put(k, newTrack);
				}
			}
			newPlist.put(TRACKS, newTracks);
		}
		return newPlist;
	}

	/**
	 * Returns the position keys, such as "0" and "2", not playlist names; their order follows the
	 * map's key set.
	 */
	public static String[] listPlayLists()
	{
		initialize();
		if (plist == null)
		{
			return new String[0];
		}
		Object playlistsObj = plist.get(PLAYLISTS);
		if ((playlistsObj == null) || !(playlistsObj instanceof Map))
		{
			return new String[0];
		}
		Vector ret = new Vector();
		Map playlists = (Map) playlistsObj;
		Set set = playlists.keySet();
		for (Iterator i = set.iterator(); i.hasNext();)
		{
			ret.add(i.next());
		}
		return (String[]) ret.toArray(new String[ret.size()]);
	}

	/**
	 * Returns null when nothing is loaded or the ID is unknown; the ID is a position key from
	 * listPlayLists.
	 */
	public static String getPlayListName(String ID)
	{
		initialize();
		if (plist == null)
		{
			return null;
		}
		Object playlistsObj = plist.get(PLAYLISTS);
		if ((playlistsObj == null) || !(playlistsObj instanceof Map))
		{
			return null;
		}
		Map playlists = (Map) playlistsObj;
		Object list = playlists.get(ID);
		if (list != null)
		{
			return (String) ((Map) list).get(NAME);
		}
		return null;
	}

	/**
	 * Copies the stored track ID strings into a new array, so changing the result does not touch
	 * plist; an unknown ID gives an empty array.
	 */
	public static String[] getPlayListTracks(String ID)
	{
		initialize();
		if (plist == null)
		{
			return new String[0];
		}
		Object playlistsObj = plist.get(PLAYLISTS);
		if ((playlistsObj == null) || !(playlistsObj instanceof Map))
		{
			return new String[0];
		}
		Vector ret = new Vector();
		Map playlists = (Map) playlistsObj;
		Object list = playlists.get(ID);
		if (list != null)
		{
			ArrayList items = (ArrayList) ((Map) list).get(PLAYLISTITEMS);
			if (items != null)
			{
				ret.addAll(items);
			}
		}
		return (String[]) ret.toArray(new String[ret.size()]);
	}

	/**
	 * Looks for the tracks map in Closet first and falls back to plist. Every successful call
	 * stores it in Closet again with the arguments 500 and true.
	 */
	public static Map getTrack(String ID)
	{
		initialize();
		if (plist == null)
		{
			return null;
		}
		Object tracksObj = Closet.get(TRACKS);
		if (tracksObj == null)
		{
			tracksObj = plist.get(TRACKS);
		}
		if ((tracksObj == null) || !(tracksObj instanceof Map))
		{
			return null;
		}
		Closet.put(TRACKS, tracksObj, 500, true);
		return (Map) ((Map) tracksObj).get(ID);
	}

	/**
	 * A missing track is logged and gives null; a track without a name passes through dumpMap,
	 * which does nothing, and then gives null.
	 */
	public static String getTrackName(String ID)
	{
		initialize();
		Map track = getTrack(ID);
		if (track == null)
		{
			System.err.println("Couldnt find track id " + ID);
			return null;
		}
		Object name = track.get(NAME);
		if (name == null)
		{
			dumpMap(track);
		}
		return (String) track.get(NAME);
	}

	/**
	 * Returns the shared tracks map itself, not a copy, so changes made through it alter what the
	 * other queries see.
	 */
	public static Map listTracks()
	{
		initialize();
		if (plist == null)
		{
			return null;
		}
		Object tracksObj = plist.get(TRACKS);
		if ((tracksObj == null) || !(tracksObj instanceof Map))
		{
			return null;
		}
		return (Map) tracksObj;
	}

	private static void dumpMap(Map map)
	{
	}

	/**
	 * Picks an icon file from the playlist's stored type and loads it from resources/itunesicons
	 * relative to this class's package. A type that matches no branch keeps playlist_icon.png, and
	 * a missing resource or an image that cannot be built gives null.
	 */
	public static BufferedImage getPlaylistIcon(String ID)
	{
		initialize();
		if (plist == null)
		{
			return null;
		}
		Object playlistsObj = plist.get(PLAYLISTS);
		if ((playlistsObj == null) || !(playlistsObj instanceof Map))
		{
			return null;
		}
		Map playlists = (Map) playlistsObj;
		Object list = playlists.get(ID);
		if (list != null)
		{
			String type = (String) ((Map) list).get(PLAYLISTTYPE);
			String icon = "playlist_icon.png";
			if (type.equals(TYPE_LIBRARY))
			{
				icon = "library_icon.png";
			}
			else if (type.equals(TYPE_MUSICSTORE))
			{
				icon = "musicstore_icon.png";
			}
			else if (type.equals(TYPE_PARTYSHUFFLE))
			{
				icon = "partyshuffle_icon.png";
			}
			else if (type.equals(TYPE_PLAYLIST))
			{
				icon = "playlist_icon.png";
			}
			else if (type.equals(TYPE_PODCAST))
			{
				icon = "podcast_icon.png";
			}
			else if (type.equals(TYPE_PURCHASED))
			{
				icon = "purchased_icon.png";
			}
			else if (type.equals(TYPE_RADIO))
			{
				icon = "radio_icon.png";
			}
			else if (type.equals(TYPE_SMARTPLAYLIST))
			{
				icon = "smartplaylist_icon.png";
			}
			else if (type.equals(TYPE_VIDEO))
			{
				icon = "video_icon.png";
			}
			URL url = ITunesUtilities.class.getResource("resources/itunesicons/" + icon);
			if (url == null)
			{
				return null;
			}
			BufferedImage b = ImageUtilities.createBufferedImage(url);
			if (b != null)
			{
				return b;
			}
		}
		return null;
	}
}
