/*
 * Keeps a per-key list of up to 50 recently opened files in roaming preferences, with one shared
 * instance per key handed out by get. documentOpened writes a path and timestamp into slots named
 * prefKey plus an index from 1 to 50, then notifies change listeners. getRecentFiles reads those
 * slots back, drops entries whose file is gone or whose date won't parse, sorts newest first, and
 * trims the result by age and depth. clearRecentFiles empties every slot, and because all state
 * lives in the preferences, every instance for the same key sees the same slots.
 */
package com.t4l.doc;

import com.t4l.OSTricks;
import com.t4l.io.NaturalFileComparator;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.jni.WinJNI;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class RecentDocumentList
{
	static Hashtable	table		= new Hashtable();
	/**
	 * A null preference key is stored under this sentinel, since Hashtable rejects null keys.
	 */
	private static Object	NULL_KEY	= new Integer(0);

	public static RecentDocumentList get()
	{
		return get(null);
	}

	public static RecentDocumentList get(String preferenceKey)
	{
		Object key = null;
		if (preferenceKey == null)
			key = NULL_KEY;
		else
			key = preferenceKey;
			
		// The first call for a key creates the list and later calls return that same instance, so
		// listeners added through one caller are notified for changes made through another.
		RecentDocumentList list = (RecentDocumentList) table.get(key);
		if (list == null)
		{
			list = new RecentDocumentList(preferenceKey);
			table.put(key, list);
		}
		return list;
	}

	/**
	 * Orders entries by date descending so the most recent file comes first; for example, dates
	 * 300, 100 and 200 sort as 300, 200, 100.
	 */
	static Comparator	dateComparator	= new Comparator()
										{
											public int compare(Object o1, Object o2)
											{
												FileEntry first = (FileEntry) o1, second = (FileEntry) o2;
												int result;

												if (first.date < second.date)
													result = 1;
												else if (first.date > second.date)
													result = -1;
												else
													result = 0;

												return result;
											}

											public boolean equals(Object obj)
											{
												if (obj == this)
													return true;
												else
													return false;
											}

										};

	String			prefKey;
	final String			originalKey;
	Vector			changeListeners	= new Vector();

	private RecentDocumentList(String key)
	{
		originalKey = key;
		
		// For key "docs", slot 3 is stored as "protected.docs.recentFile3" and its timestamp as
		// "protected.docs.recentFile3Date"; a null key drops the middle part.
		if (key == null)
			prefKey = "protected.recentFile";
		else
			prefKey = "protected." + key + ".recentFile";
	}

	/**
	 * Returns the key that was passed into the constructor of this recent file list.
	 * 
	 * @return the key
	 */
	public String getKey()
	{
		return originalKey;
	}
	
	public void documentOpened(File file)
	{
		documentOpened(file, System.currentTimeMillis());
	}

	public void documentOpened(File file, long when)
	{
		long minimumDate = 0;
		int minimumIndex = -1;

		String filePath = file.getAbsolutePath();

		if (OSTricks.usingWindows)
			WinJNI.addToRecentFiles(file.getAbsolutePath());

		// First pass: take the first empty slot, or the slot already holding this path, so a
		// reopened file only gets a new timestamp instead of a duplicate entry.
		for (int i = 1; i <= 50; i++)
		{
			String fileKey = prefKey + i;
			String fileName = PreferenceManager.roaming.getString(fileKey, null);
			if (fileName == null || fileName.equals(filePath))
			{
				PreferenceManager.roaming.setString(fileKey, filePath);
				PreferenceManager.roaming.setLong(fileKey + "Date", when);
				fireChangeListeners();
				return;
			}
			else
			{
				// Meanwhile the loop tracks the slot with the oldest parsable timestamp as the
				// eviction candidate; a missing or unparsable date throws inside the try and that
				// slot is skipped.
				String fileDate = PreferenceManager.roaming.getString(fileKey + "Date", null);
				try
				{
					long time = Long.parseLong(fileDate);
					if (minimumIndex == -1)
					{
						minimumIndex = i;
						minimumDate = time;
					}
					else if (time < minimumDate)
					{
						minimumDate = time;
						minimumIndex = i;
					}
				}
				catch (Exception e)
				{
				}
			}
		}

		// Reached only when all 50 slots hold other paths, so the slot found to be oldest is
		// overwritten.
		String fileKey = prefKey + minimumIndex;

		PreferenceManager.roaming.setString(fileKey, filePath);
		PreferenceManager.roaming.setLong(fileKey + "Date", when);

		fireChangeListeners();
	}
	
	public void addChangeListener(ChangeListener listener)
	{
		if (!changeListeners.contains(listener))
			changeListeners.add(listener);
	}
	
	public void removeChangeListener(ChangeListener listener)
	{
		changeListeners.remove(listener);
	}

	protected void fireChangeListeners()
	{
		// Each listener gets its own event, and an exception thrown by one listener is printed
		// without stopping the rest.
		for (int i = 0; i < changeListeners.size(); i++)
		{
			try
			{
				ChangeListener listener = (ChangeListener) changeListeners.get(i);
				listener.stateChanged(new ChangeEvent(this));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public File[] getRecentFiles(int depth, long tolerance, boolean alphabetizeFiles)
	{
		Vector entries = new Vector();

		for (int i = 1; i <= 50; i++)
		{
			String fileName = PreferenceManager.roaming.getString(prefKey + i, null);
			String fileDate = PreferenceManager.roaming.getString(prefKey + i + "Date", null);

			File file = null;
			if (fileName != null)
				file = new File(fileName);

			long date = -1;
			boolean dateLoaded = false;
			try
			{				
				date = Long.parseLong(fileDate);
				dateLoaded = true;
			}
			catch (Exception e)
			{
			}

			// A slot is returned only if its path exists on disk and its date parses; other slots
			// are left in the preferences untouched.
			if (file != null && file.exists() && dateLoaded)
				entries.add(new FileEntry(file, date));
		}

		FileEntry[] sorted = (FileEntry[]) entries.toArray(new FileEntry[entries.size()]);
		Arrays.sort(sorted, dateComparator);

		// Tolerance is a maximum age in milliseconds, and zero or less disables it. With 3600000,
		// an entry opened two hours ago is nulled out, and the survivors are compacted into kept
		// in their newest-first order.
		if (tolerance > 0)
		{
			long myDate = System.currentTimeMillis();
			int ctr = 0;
			for (int i = 0; i < sorted.length; i++)
			{
				if (myDate - sorted[i].date > tolerance)
					sorted[i] = null;
				else
					ctr++;
			}

			FileEntry[] kept = new FileEntry[ctr];

			ctr = 0;

			for (int i = 0; i < sorted.length; i++)
			{
				if (sorted[i] != null)
					kept[ctr++] = sorted[i];
			}

			sorted = kept;
		}
		
		// Depth cuts the list after the age filter, so the newest entries survive, and
		// alphabetizing only reorders the files that made the cut.
		File[] files = new File[Math.min(depth, sorted.length)];

		for (int i = 0; i < files.length; i++)
			files[i] = sorted[i].file;

		if (alphabetizeFiles)
			Arrays.sort(files, new NaturalFileComparator());
				
		return files;
	}

	public void clearRecentFiles()
	{
		boolean changed = false;
		
		for (int i = 1; i <= 50; i++)
		{
			// The boolean from setString is what decides whether listeners are notified, so they
			// fire only when it reports a change for at least one slot.
			if (PreferenceManager.roaming.setString(prefKey + i, null))
				changed = true;

			if (PreferenceManager.roaming.setString(prefKey + i + "Date", null))
				changed = true;
		}
		
		if (changed)
			fireChangeListeners();
	}
}
