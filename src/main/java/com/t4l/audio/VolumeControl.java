package com.t4l.audio;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A master volume for a group of audio entries. Each entry plays at the volume it had when it
 * was added times the master volume; removing the entries gives them back their own volume.
 */
public class VolumeControl
{
	private float volume = 1;
	private final Map<AudioEntry, Float> entries = new LinkedHashMap<AudioEntry, Float>();
	private final Vector<ChangeListener> listeners = new Vector<ChangeListener>();

	public synchronized void add(AudioEntry entry)
	{
		// Null and repeated entries are ignored; a second add would record the already scaled
		// volume as the entry's own.
		if (entry == null || entries.containsKey(entry))
			return;
		float own = entry.getVolume();
		entries.put(entry, Float.valueOf(own));
		// For example, own volume 0.8 with a master volume of 0.5 plays at 0.4.
		entry.setVolume(own * volume);
	}

	public void add(AudioEntry[] list)
	{
		for (int i = 0; i < list.length; i++)
			add(list[i]);
	}

	/** Removes every entry, restoring its own volume, and returns them. */
	public synchronized AudioEntry[] removeAll()
	{
		AudioEntry[] list = entries.keySet().toArray(new AudioEntry[entries.size()]);
		for (int i = 0; i < list.length; i++)
			list[i].setVolume(entries.get(list[i]).floatValue());
		entries.clear();
		return list;
	}

	public float get()
	{
		return volume;
	}

	/** Sets the master volume, from 0 (silent) to 1 (each entry's own volume). */
	public void set(float v)
	{
		// For example, 1.5 becomes 1 and -0.2 becomes 0.
		v = Math.max(0, Math.min(1, v));
		synchronized (this)
		{
			// No event is sent when the volume is unchanged.
			if (v == volume)
				return;
			volume = v;
			for (Map.Entry<AudioEntry, Float> e : entries.entrySet())
				e.getKey().setVolume(e.getValue().floatValue() * volume);
		}
		// Listeners are told outside the lock, using a copy, so they may add or remove listeners.
		ChangeEvent event = new ChangeEvent(this);
		for (ChangeListener l : new Vector<ChangeListener>(listeners))
			l.stateChanged(event);
	}

	public void addChangeListener(ChangeListener l)
	{
		if (!listeners.contains(l))
			listeners.add(l);
	}

	public void removeChangeListener(ChangeListener l)
	{
		listeners.remove(l);
	}
}
