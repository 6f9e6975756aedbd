package com.t4l.awt;

import java.awt.Shape;
import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.ArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Turns a list of input points (e.g. mouse positions) into a shape. Listeners hear about every
 * change of the points.
 */
public abstract class Vectorizer implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * points and times are parallel lists: entry i of times is when point i came in. Every change
	 * touches both under the lock.
	 */
	protected ArrayList<Point2D.Float> points = new ArrayList<Point2D.Float>();

	protected ArrayList<Long> times = new ArrayList<Long>();

	/**
	 * Transient, so a deserialized copy has no listeners. The list is made on the first
	 * addChangeListener.
	 */
	private transient ArrayList<ChangeListener> listeners;

	public void addPoint(float x, float y) {
		addPoint(x, y, System.currentTimeMillis());
	}

	/** Adds a point that was input at the given time (in milliseconds). */
	public void addPoint(float x, float y, long when) {
		synchronized (this) {
			points.add(new Point2D.Float(x, y));
			times.add(when);
		}
		// Listeners are told outside the lock, so they may call back into this object.
		fireChangeListeners();
	}

	public void removePoint(int i) {
		synchronized (this) {
			points.remove(i);
			times.remove(i);
		}
		fireChangeListeners();
	}

	/** Removes the last point, if there is one. */
	public void removePoint() {
		synchronized (this) {
			if (points.size() == 0)
				return;
		}
		removePoint(size() - 1);
	}

	public synchronized int size() {
		return points.size();
	}

	public synchronized Point2D getPoint(int i) {
		// Copies, so callers cannot move the stored points.
		return (Point2D) points.get(i).clone();
	}

	public synchronized Point2D[] getPoints() {
		Point2D[] p = new Point2D[points.size()];
		for (int a = 0; a < p.length; a++)
			p[a] = (Point2D) points.get(a).clone();
		return p;
	}

	/** Moves every point; listeners are told only if notify is true. */
	public void translate(float dx, float dy, boolean notify) {
		synchronized (this) {
			for (Point2D.Float p : points)
				p.setLocation(p.x + dx, p.y + dy);
		}
		if (notify)
			fireChangeListeners();
	}

	/** The shape made from the current points. */
	public abstract Shape getShape();

	public synchronized void addChangeListener(ChangeListener l) {
		if (listeners == null)
			listeners = new ArrayList<ChangeListener>();
		if (!listeners.contains(l))
			listeners.add(l);
	}

	public synchronized void removeChangeListener(ChangeListener l) {
		if (listeners != null)
			listeners.remove(l);
	}

	protected void fireChangeListeners() {
		ChangeListener[] l;
		synchronized (this) {
			if (listeners == null)
				return;
			// Listeners run on a copy taken under the lock, so one may add or remove listeners
			// while being told.
			l = listeners.toArray(new ChangeListener[listeners.size()]);
		}
		ChangeEvent e = new ChangeEvent(this);
		for (int a = 0; a < l.length; a++)
			l[a].stateChanged(e);
	}
}
