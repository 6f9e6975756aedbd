package com.t4l.awt;

import java.awt.RenderingHints;
import java.util.HashMap;

/** RenderingHints keys made from names; a name always gives the same key. Any value is allowed. */
public class CustomRenderingHintsKey extends RenderingHints.Key {
	/**
	 * Keys are never removed, so a name always maps to the same key and id.
	 */
	private static final HashMap<String, CustomRenderingHintsKey> keys = new HashMap<String, CustomRenderingHintsKey>();

	private static int counter = 0;

	private final String name;

	private CustomRenderingHintsKey(String name, int id) {
		super(id);
		this.name = name;
	}

	/**
	 * Synchronized so two threads never make two keys, or reuse an id, for one name.
	 */
	public static synchronized RenderingHints.Key getKey(String name) {
		CustomRenderingHintsKey k = keys.get(name);
		if (k == null) {
			k = new CustomRenderingHintsKey(name, counter++);
			keys.put(name, k);
		}
		return k;
	}

	public boolean isCompatibleValue(Object val) {
		return true;
	}

	public String toString() {
		return name;
	}
}
