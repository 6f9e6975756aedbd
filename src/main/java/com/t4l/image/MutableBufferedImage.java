/*
 * Extends BufferedImage with its own property table so properties can be added, changed or removed
 * after construction; the getters read only that table.
 */
package com.t4l.image;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.util.Hashtable;

/**
 * A BufferedImage whose properties can be changed after it is made.
 */
public class MutableBufferedImage extends BufferedImage {
	/**
	 * Hashtable forbids null keys and values, which is why the code never stores a null.
	 */
	private final Hashtable<String, Object> properties = new Hashtable<String, Object>();

	public MutableBufferedImage(int width, int height, int imageType) {
		super(width, height, imageType);
	}

	public MutableBufferedImage(ColorModel cm, WritableRaster raster, boolean isRasterPremultiplied, Hashtable<?, ?> properties) {
		super(cm, raster, isRasterPremultiplied, properties);
		if (properties != null) {
			for (java.util.Map.Entry<?, ?> e : properties.entrySet()) {
				// Only String keys are copied, since the property API is keyed by name; an Integer
				// key, for instance, is dropped.
				if (e.getKey() instanceof String && e.getValue() != null) this.properties.put((String) e.getKey(), e.getValue());
			}
		}
	}

	/**
	 * A null value removes the property.
	 */
	public void setProperty(String name, Object value) {
		if (value == null) properties.remove(name);
		else properties.put(name, value);
	}

	public Object getProperty(String name) {
		Object v = properties.get(name);
		// Absent names answer UndefinedProperty, as the Image API expects, rather than null.
		return v != null ? v : UndefinedProperty;
	}

	public String[] getPropertyNames() {
		return properties.isEmpty() ? null : properties.keySet().toArray(new String[properties.size()]);
	}
}
