package com.t4l;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A place to keep things for a short while: objects stored under a key that
 * expire when not put again in time, and int arrays handed back for reuse.
 */
public class Closet {
	/** How long an object put without a time stays, in milliseconds. */
	public static final int DEFAULT_LIFETIME = 2000;

	/** At most this many int arrays are kept for reuse. */
	private static final int MAX_ARRAYS = 16;

	/**
	 * Guarded by the class lock through the synchronized put and get. intArrays has its own lock,
	 * so reusing arrays never waits on the map.
	 */
	private static final Map<Object, Entry> entries = new HashMap<Object, Entry>();

	private static final ArrayList<int[]> intArrays = new ArrayList<int[]>();

	private static class Entry {
		Object value;
		SoftReference<Object> ref;
		long expires;

		/**
		 * A cleared soft reference reads as null, and purge then drops the entry.
		 */
		Object get() {
			return ref != null ? ref.get() : value;
		}
	}

	public static void put(Object key, Object value) {
		put(key, value, DEFAULT_LIFETIME, false);
	}

	/**
	 * Stores value under key for lifetime milliseconds.
	 * @param soft if true the value is only softly held, so memory shortage can free it sooner.
	 */
	public static synchronized void put(Object key, Object value, int lifetime, boolean soft) {
		// Purging on every put and get takes the place of a timer. Expired entries stay in memory
		// until the next call.
		purge();
		// Putting null removes the key.
		if (value == null) {
			entries.remove(key);
			return;
		}
		Entry e = new Entry();
		if (soft)
			e.ref = new SoftReference<Object>(value);
		else
			e.value = value;
		// The time runs from the last put. Put at 1000 with the default lifetime: present up to
		// 3000, gone from 3001.
		e.expires = System.currentTimeMillis() + lifetime;
		entries.put(key, e);
	}

	/** The object stored under key, or null if there is none or it expired. */
	public static synchronized Object get(Object key) {
		purge();
		Entry e = entries.get(key);
		return e == null ? null : e.get();
	}

	private static void purge() {
		long t = System.currentTimeMillis();
		Iterator<Entry> i = entries.values().iterator();
		while (i.hasNext()) {
			Entry e = i.next();
			if (e.expires < t || e.get() == null)
				i.remove();
		}
	}

	/** An int array of exactly the given length; its contents are not cleared. */
	public static int[] getIntArray(int length) {
		synchronized (intArrays) {
			for (int i = 0; i < intArrays.size(); i++) {
				// Only an exact length matches. The match is removed so it is not handed out
				// twice.
				if (intArrays.get(i).length == length)
					return intArrays.remove(i);
			}
		}
		return new int[length];
	}

	/** Hands an array back for reuse; the caller must not use it afterwards. */
	public static void putIntArray(int[] array) {
		if (array == null)
			return;
		synchronized (intArrays) {
			// An array given back twice is kept once; otherwise two callers could get the same
			// array.
			for (int i = 0; i < intArrays.size(); i++) {
				if (intArrays.get(i) == array)
					return;
			}
			// When the pool is full, the oldest array is dropped to make room for the newest.
			if (intArrays.size() >= MAX_ARRAYS)
				intArrays.remove(0);
			intArrays.add(array);
		}
	}
}
