/*
 * Wraps a copy of any shape in a GeneralPath and serializes it as the text from MiscAWT.toString.
 * On reading, the text is parsed back into a path with MiscAWT.inputShape. Every Shape query is
 * passed straight to that path.
 */
package com.t4l.awt;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/** A copy of any shape that can be serialized (as the text of MiscAWT.toString(Shape)). A null shape gives an empty path. */
public class SerializableShape implements Shape, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so default serialization skips it and only the text written by writeObject is
	 * stored.
	 */
	private transient GeneralPath path;

	public SerializableShape(Shape s) {
		path = new GeneralPath();
		// With false, every subpath of the source keeps its own moveTo and is not joined to the
		// previous one.
		if (s != null)
			path.append(s, false);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(MiscAWT.toString(path));
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// The round trip needs inputShape to parse exactly what toString writes, or the restored
		// path differs.
		path = new GeneralPath(MiscAWT.inputShape((String) in.readObject()));
	}

	public Rectangle getBounds() {
		return path.getBounds();
	}

	public Rectangle2D getBounds2D() {
		return path.getBounds2D();
	}

	public boolean contains(double x, double y) {
		return path.contains(x, y);
	}

	public boolean contains(Point2D p) {
		return path.contains(p);
	}

	public boolean intersects(double x, double y, double w, double h) {
		return path.intersects(x, y, w, h);
	}

	public boolean intersects(Rectangle2D r) {
		return path.intersects(r);
	}

	public boolean contains(double x, double y, double w, double h) {
		return path.contains(x, y, w, h);
	}

	public boolean contains(Rectangle2D r) {
		return path.contains(r);
	}

	public PathIterator getPathIterator(AffineTransform at) {
		return path.getPathIterator(at);
	}

	public PathIterator getPathIterator(AffineTransform at, double flatness) {
		return path.getPathIterator(at, flatness);
	}

	/**
	 * Shows the same text that serialization writes.
	 */
	public String toString() {
		return "SerializableShape[" + MiscAWT.toString(path) + "]";
	}
}
