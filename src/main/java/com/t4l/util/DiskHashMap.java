/*
 * Keeps keys in memory and each value either serialized into a private random-access file or,
 * failing that, held as the object itself in memory. The index maps each key to its file location
 * or to the object. put writes a value at the end of the file, and get reads it back into a new
 * object on every call. Every public map method is synchronized on the map. On serialization the
 * map writes its keys and values, and reading it back rebuilds a new temp file by replaying put.
 */
package com.t4l.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A map that keeps its keys in memory and its values in a file, read back when they
 * are asked for. Values must be Serializable. Without a file (or if it cannot be
 * written) the values are kept in memory.
 */
public class DiskHashMap<K, V> extends AbstractMap<K, V> implements Serializable {
	private static final long serialVersionUID = 1L;

	/** For each key: a long[]{offset, length} in the file, or the value itself when kept in memory. */
	private transient HashMap<K, Object> index = new HashMap<K, Object>();
	private transient File file;
	private transient RandomAccessFile raf;

	public DiskHashMap() {
		this(createTempFile());
	}

	/**
	 * Opening the file truncates it to zero length. If opening fails, or the file is null, raf
	 * stays null and every value is kept in memory.
	 */
	public DiskHashMap(File file) {
		this.file = file;
		if (file != null) {
			try {
				raf = new RandomAccessFile(file, "rw");
				raf.setLength(0);
				file.deleteOnExit();
			} catch (IOException e) {
				raf = null;
			}
		}
	}

	private static File createTempFile() {
		try {
			return File.createTempFile("diskmap", ".tmp");
		} catch (IOException e) {
			return null;
		}
	}

	public synchronized int size() {
		return index.size();
	}

	public synchronized boolean containsKey(Object key) {
		return index.containsKey(key);
	}

	@SuppressWarnings("unchecked")
	public synchronized V get(Object key) {
		// A long[] in the index is a file location; any other value is the stored object itself.
		Object o = index.get(key);
		if (o instanceof long[])
			return (V) read((long[]) o);
		return (V) o;
	}

	public synchronized V put(K key, V value) {
		// Reads the previous value first, from disk if needed, so it can be returned.
		V old = get(key);
		Object stored = value;
		if (raf != null && value instanceof Serializable) {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				ObjectOutputStream out = new ObjectOutputStream(bytes);
				out.writeObject(value);
				out.close();
				// Each write is appended at the end of the file. For example, a first value of 120
				// bytes is recorded as {0, 120}, and a following 80-byte value as {120, 80}.
				long offset = raf.length();
				raf.seek(offset);
				raf.write(bytes.toByteArray());
				stored = new long[] { offset, bytes.size() };
			} catch (IOException e) {
				stored = value;
			}
		}
		index.put(key, stored);
		return old;
	}

	public synchronized V remove(Object key) {
		V old = get(key);
		// Only the index entry is dropped; the value's bytes stay in the file.
		index.remove(key);
		return old;
	}

	public synchronized void clear() {
		index.clear();
	}

	private Object read(long[] place) {
		try {
			// The recorded length is cast to int, so one value must fit in a single byte array.
			// Any read or class failure is rethrown as a RuntimeException.
			byte[] b = new byte[(int) place[1]];
			raf.seek(place[0]);
			raf.readFully(b);
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public Set<Map.Entry<K, V>> entrySet() {
		return new AbstractSet<Map.Entry<K, V>>() {
			public int size() {
				return DiskHashMap.this.size();
			}

			public Iterator<Map.Entry<K, V>> iterator() {
				final Iterator<K> keys = index.keySet().iterator();
				return new Iterator<Map.Entry<K, V>>() {
					K last;

					public boolean hasNext() {
						return keys.hasNext();
					}

					public Map.Entry<K, V> next() {
						last = keys.next();
						// The entry holds a copy read at iteration time; setValue writes the new
						// value through put, so the map sees the change.
						return new SimpleEntry<K, V>(last, get(last)) {
							private static final long serialVersionUID = 1L;

							public V setValue(V value) {
								super.setValue(value);
								return put(getKey(), value);
							}
						};
					}

					public void remove() {
						// Removing through the key iterator drops the index entry directly.
						keys.remove();
					}
				};
			}
		};
	}

	/** Writes every key and value, so the map can be read back whole. */
	private synchronized void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeInt(index.size());
		for (K key : index.keySet()) {
			out.writeObject(key);
			// Values are read back from the file, so the stream holds the objects themselves, not
			// file locations.
			out.writeObject(get(key));
		}
	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Transient fields come back null, so the index and file must be recreated before the
		// replayed puts can store anything.
		index = new HashMap<K, Object>();
		file = createTempFile();
		if (file != null) {
			try {
				raf = new RandomAccessFile(file, "rw");
				file.deleteOnExit();
			} catch (IOException e) {
				raf = null;
			}
		}
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			K key = (K) in.readObject();
			V value = (V) in.readObject();
			put(key, value);
		}
	}
}
