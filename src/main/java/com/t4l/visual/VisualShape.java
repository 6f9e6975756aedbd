/*
 * Models an editable vector shape as parallel per-path arrays of untransformed x and y points,
 * Joint tangent offsets and closed flags, from which outlines, stroked outlines and clipped areas
 * are derived lazily and held in transient caches. Every mutator that changes geometry, stroke or
 * clipping calls clearCachedInfo so the next outline request rebuilds through createShape, which
 * uses either the attached vectorizer's shape or a path iterator over the arrays. setShape parses
 * any java.awt Shape into the arrays in two passes, and transform moves the points while
 * accumulating an "applied transform" value that setTransform, removeTransform and
 * hasRectangularBounds read back. Painting fills first and strokes second, choosing between a
 * direct fill, a one-off scratch raster and a pooled fill-cache image that cache and uncache can
 * move to and from disk. Mutators return early while the member is locked, and a change listener
 * on the vectorizer switches createShape over to the vectorizer's shape.
 */
package com.t4l.visual;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.CanTransform;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.HasStroke;
import com.t4l.awt.HasVectorizer;
import com.t4l.awt.IsLine;
import com.t4l.awt.Joint;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.PolygonVectorizer;
import com.t4l.awt.SimpleVectorizer;
import com.t4l.awt.Vectorizer;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.tree.DocumentNode;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;
import com.welvovo.geom.TransformUtils;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/** A document entity that contains a shape to which an image or
 * fill can be applied.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class VisualShape extends VisualMember implements CanTransform, HasOptionalFill, HasStroke, HasVectorizer, IsLine, java.io.Serializable {

	// Compares only geometry: equal path counts, equal point counts per path, coordinates within
	// 0.0001 and equal joints; unlike isEquivalentTo it ignores closed flags and every stored
	// property. Example: two one-path shapes whose second x differs by 0.00005 are equal, by
	// 0.0002 are not.
	public static boolean shapeEquals(VisualShape s1, VisualShape s2) {
		if (s1.getPathCount() != s2.getPathCount())
			return false;
		for (int a = 0; a < s1.getPathCount(); a++) {
			if (s1.getPointCount(a) != s2.getPointCount(a))
				return false;
			// The bound uses s1's array length, which the point-count check just made equal to
			// s2's, so the index stays valid for both shapes.
			for (int b = 0; b < s1.xpoints[a].length; b++) {
				if (Math.abs(s1.xpoints[a][b] - s2.xpoints[a][b]) > 0.0001)
					return false;
				if (Math.abs(s1.ypoints[a][b] - s2.ypoints[a][b]) > 0.0001)
					return false;
				if (!s1.joints[a][b].equals(s2.joints[a][b]))
					return false;
			}
		}
		return true;
	}

	public static final long serialVersionUID = 8990107446245254421L;
	
	// VECTORIZER_KEY, VECTORIZER_IN_USE_KEY and FINISHED_KEY are read through getTransientValue,
	// while the fill, stroke and active flags are read through getValue and fall back to defaults
	// when absent.
	public static final String VECTORIZER_KEY = "vectorizer";
	public static final String VECTORIZER_IN_USE_KEY = "vectorizer in use";
	public static final String FILL_KEY = "fill";
	public static final String STROKE_FILL_KEY = "stroke fill";
	public static final String STROKE_KEY = "stroke";
	public static final String FILL_ACTIVE_KEY = "fill active";
	public static final String STROKE_ACTIVE_KEY = "stroke active";
	public static final String FINISHED_KEY = "finished";
	
	// This class is made up of many derived properties, and the derived properties
	// are handled here.  The core object properties are handled as keys in the
	// superclass.
	
	public static VisualShape convertVisualBox(StaxDocumentReader docReader, Hashtable resources, Cancellable cancellable) {
		// Loads a full shape from the reader, then returns a fresh shape whose outline is the
		// loaded shape's bounds, keeping only its fill and name and turning the stroke off.
		VisualShape vm = new VisualShape(docReader, resources, cancellable);
		// Re-setting the shape to its own outline with collapse on clears any applied transform
		// and closes paths whose ends meet before the bounds are taken.
		vm.setShape(vm.getUntransformedOutline(false), true);
		VisualShape vc = new VisualShape();
		vc.setFill(vm.getFill());
		vc.setStrokeActive(false);
		vc.setShape(vm.getBounds(), true);
		vc.setName(vm.getName());
		return vc;
	}
	
	/**
	 * The cached untransformed outline built from the points.
	 */
	protected transient GeneralPath cachedShape = null;
	// Stroked form of the untransformed outline, built by getStrokedShape(false) and returned
	// uncopied, so callers must not modify it.
	protected transient GeneralPath cachedStrokeShape = null;
	// Stroked form of the transformed outline, built by getStrokedShape(true); kept separately
	// from cachedStrokeShape because each depends on a different outline.
	protected transient GeneralPath cachedTransformedStrokeShape = null;
	// Intersection of the clipping with the fill outline, built on demand by intersects and
	// dropped by clearCachedInfo when clipping or geometry changes.
	protected transient Area clippedShape = null;
	// Intersection of the clipping with the transformed stroked shape, built on demand by
	// intersects.
	protected transient Area clippedStrokeShape = null;
	// Fill outline minus the clipping, built by getUnclippedShape; a copy is always handed out so
	// this instance stays intact.
	protected transient Area unclippedShape = null;

	/**
	 * Whether each path is closed.
	 */
	protected boolean closed[] = new boolean[0];

	/**
	 * A list of all the x control points of all the used paths in the vectorizer
	 * shape. NOTE: These points are untransformed.
	 */
	protected float[][] xpoints = new float[0][0];

	/**
	 * A list of all the y control points of all the used paths in the vectorizer
	 * shape. NOTE: These points are untransformed.
	 */
	protected float[][] ypoints = new float[0][0];

	/**
	 * The joints in the vectorizer shape.
	 */
	protected Joint[][] joints = new Joint[0][0];

	// a one-segment shape used to measure the distance to each segment
	private static VisualShape hitScratch = new VisualShape(new Line2D.Double(0, 0, 100, 100), false);

	// Finds the segment nearest to p by loading each pair of neighbouring points and their joints
	// into the shared one-segment hitScratch shape, flattening its outline and measuring squared
	// distance to every flattened piece. Returns {path, point}, where point is the segment's start
	// index, or null when there are no points at all. Points are read through getPoint, so p is
	// expected in the same transformed space.
	public int[] getHitInfo(Point2D p) {
		double pX = p.getX();
		double pY = p.getY();

		float f[] = new float[6];
		double oldX = 0;
		double oldY = 0;
		double minError = Double.MAX_VALUE;
		Line2D l = new Line2D.Double();
		int hitInfo[] = null;
		Point2D p2 = new Point2D.Double();

		for (int path = 0; path < getPathCount(); path++) {
			for (int point = 0; point < getPointCount(path); point++) {
				try {
					// Wraps the last point back to index 0, so the closing segment is measured for
					// every path; with 4 points, point 3 pairs with point 0.
					int i2 = (point + 1) % getPointCount(path);
					// p2 is reused for both reads because setPoint maps the value into its own
					// scratch point before storing it.
					hitScratch.setPoint(0, 0, getPoint(point, path, p2));
					hitScratch.setPoint(1, 0, getPoint(i2, path, p2));
					hitScratch.setJoint(0, 0, getJoint(point, path));
					hitScratch.setJoint(1, 0, getJoint(i2, path));
				} catch (NoninvertibleTransformException e) {
					// getPoint cannot fail with this exception, but hitScratch.setPoint inverts
					// its own transform, so a non-invertible transform there surfaces as a
					// RuntimeException.
					throw new RuntimeException(e.getMessage());
				}
				
				Shape s = hitScratch.getOutline(false);
				// A flatness of 0.1 turns curved joints into many short line pieces, so the
				// distance test below only ever measures straight pieces.
				PathIterator i = s.getPathIterator(null, .1);
				while (!i.isDone()) {
					int k = i.currentSegment(f);
					// MOVETO only records the start position; distances are taken from LINETO
					// pieces, each measured from the previous endpoint held in oldX and oldY.
					if (k == PathIterator.SEG_LINETO) {
						l.setLine(oldX, oldY, f[0], f[1]);
						double error = l.ptSegDistSq(pX, pY);
						// Strict less-than keeps the earlier segment on ties, so the lowest path
						// and point index win when two segments are equally close.
						if (error < minError) {
							hitInfo = new int[] { path, point };
							minError = error;
						}
					}
					oldX = f[0];
					oldY = f[1];
					i.next();
				}
			}
		}
		return hitInfo;
	}

	@Override
	public void outputXML(XMLStreamWriter writer, ResourceManager rm) throws XMLStreamException {
		// Forces the cached outline to be built and stored under the "shape" value before the
		// superclass writes the keys; a vectorizer other than SimpleVectorizer is hidden during
		// the write and restored in finally even if writing throws.
		getUntransformedOutline(true);
		Vectorizer v = getVectorizer();
		if (!(v instanceof SimpleVectorizer))
			setTransientValue(VECTORIZER_KEY, null);
		try {
			super.outputXML(writer, rm);
		} finally {
			setTransientValue(VECTORIZER_KEY, v);
		}
	}

	@Override
	public synchronized void outputXML(PrintStream out, String offset, ResourceManager rm) {
		// Same steps as the stream-writer form: refresh the stored "shape" value, hide a
		// non-simple vectorizer during the superclass write, restore it afterwards.
		getUntransformedOutline(true);
		Vectorizer v = getVectorizer();
		if (!(v instanceof SimpleVectorizer))
			setTransientValue(VECTORIZER_KEY, null);
		try {
			super.outputXML(out, offset, rm);
		} finally {
			setTransientValue(VECTORIZER_KEY, v);
		}
	}

	@Override
	public boolean contains(Point2D p) {
		if (!isVisible())
			return false;
		
		Shape clipping = getClipping();
		if (clipping != null)
			if (!clipping.contains(p))
				return false;
		if (isFillVisible()) { 
			Shape fillArea = getOutline(false);
			boolean b = fillArea.contains(p);
			if (b)
				return true;
		}
		if (isStrokeVisible()) {
			Shape strokeArea = getStrokedShape(); // just use boundary
			try {
				AffineTransform t = getTransform().createInverse();
				p = t.transform(p, null);
			} catch (NoninvertibleTransformException e) {
				// A non-invertible transform is treated as a broken invariant rather than as a
				// miss.
				throw new RuntimeException(
						"The transformation of a shape must be invertible.");
			}
			if (strokeArea.contains(p))
				return true;
		}
		return false;
	}

	@Override
	public boolean intersects(Rectangle2D r) {
		Shape s;
		Shape clipping = getClipping();
		if (isFillVisible()) {
			if (clipping == null) {
				if (getOutline(true).intersects(r))
					return true;
			} else {
				// The clipped area is built once and reused until clearCachedInfo drops it, since
				// Area intersection is costly for repeated hit tests.
				if (clippedShape == null) {
					clippedShape = new Area(clipping);
					Area o = new Area(getOutline(true));
					clippedShape.intersect(o);
				}
				if (clippedShape.intersects(r))
					return true;
			}
		}
		if (isStrokeVisible() || !isFillVisible()) {
			s = getStrokedShape();
			AffineTransform t = getTransform();
			s = t.createTransformedShape(s);
			if (clipping == null)
				return s.intersects(r);
			else {
				if (clippedStrokeShape == null) {
					clippedStrokeShape = new Area(clipping);
					Area o = new Area(s);
					clippedStrokeShape.intersect(o);
				}
				if (clippedStrokeShape.intersects(r))
					return true;
			}
		}
		return false;
	}

	// Returns the part of the fill outline lying outside the clipping, or null when there is no
	// clipping; the result is a new Area so callers may change it.
	public synchronized java.awt.geom.Area getUnclippedShape() {
		Shape clipping = getClipping();
		if (clipping == null)
			return null;
		if (unclippedShape == null) {
			unclippedShape = new Area(getOutline(false));
			unclippedShape.subtract(new Area(clipping));
		}
		return new Area(unclippedShape);
	}

	@Override
	public void setClipping(Shape shape, boolean includeTransform) {
		// Caches are cleared first because the clipped and unclipped areas all depend on the
		// clipping being replaced.
		clearCachedInfo();
		super.setClipping(shape, includeTransform);
	}

	// Treats the stroke as invisible when inactive, when its paint is null, when it is a Color
	// with alpha 0, or when it is one of the four listed gradient types whose colors all have
	// alpha 0. Any other paint type counts as visible. Example: gradient alphas {0, 0} give false,
	// {0, 10} give true.
	public boolean isStrokeVisible() {
		if (!isStrokeActive())
			return false;
		else {
			Paint p = getStrokePaint();
			if (p == null)
				return false;
			else {
				Color colors[] = null;
				if (p instanceof Color) {
					if (((Color)p).getAlpha() == 0)
						return false;
				} else if (p instanceof com.sun.glf.goodies.GradientPaintExt) {
					colors = ((com.sun.glf.goodies.GradientPaintExt)p).getColors();
				} else if (p instanceof com.sun.glf.goodies.RadialGradientPaintExt) {
					colors = ((com.sun.glf.goodies.RadialGradientPaintExt)p).getColors();
				} else if (p instanceof com.t4l.awt.CircularGradientPaintExt) {
					colors = ((com.t4l.awt.CircularGradientPaintExt)p).getColors();
				} else if (p instanceof com.t4l.awt.AngularGradientPaint) {
					colors = ((com.t4l.awt.AngularGradientPaint)p).getColors();
				}
				if (colors != null) {
					boolean invisible = true;
					for (int a = 0; a < colors.length; a++) {
						if (colors[a].getAlpha() > 0)
							invisible = false;
					}
					return !invisible;
				} else
					return true;
			}
		}
	}

	// Same visibility rules as isStrokeVisible, applied to the fill flag and fill paint; contains
	// and intersects use it to decide whether to test the fill outline.
	public boolean isFillVisible() {
		if (!isFillActive())
			return false;
		else {
			Paint p = getFill();
			if (p == null)
				return false;
			else {
				Color colors[] = null;
				if (p instanceof Color) {
					if (((Color)p).getAlpha() == 0)
						return false;
				} else if (p instanceof com.sun.glf.goodies.GradientPaintExt) {
					colors = ((com.sun.glf.goodies.GradientPaintExt)p).getColors();
				} else if (p instanceof com.sun.glf.goodies.RadialGradientPaintExt) {
					colors = ((com.sun.glf.goodies.RadialGradientPaintExt)p).getColors();
				} else if (p instanceof com.t4l.awt.CircularGradientPaintExt) {
					colors = ((com.t4l.awt.CircularGradientPaintExt)p).getColors();
				} else if (p instanceof com.t4l.awt.AngularGradientPaint) {
					colors = ((com.t4l.awt.AngularGradientPaint)p).getColors();
				}
				if (colors != null) {
					boolean invisible = true;
					for (int a = 0; a < colors.length; a++) {
						if (colors[a].getAlpha() > 0)
							invisible = false;
					}
					return !invisible;
				} else
					return true;
			}
		}
	}

	@Override
	public java.lang.String getXMLObjectType() {
		return "shape";
	}

	@Override
	public boolean isEquivalentTo(Object obj) {
		if (!(obj instanceof VisualShape))
			return false;
		if (obj == this)
			return true;
		VisualShape v = (VisualShape) obj;
		if (xpoints.length != v.xpoints.length)
			return false;
		for (int a = 0; a < xpoints.length; a++) {
			if (xpoints[a].length != v.xpoints[a].length)
				return false;
			if (closed[a] != v.closed[a])
				return false;
			for (int b = 0; b < xpoints[a].length; b++) {
				if (Math.abs(xpoints[a][b] - v.xpoints[a][b]) > 0.001)
					return false;
				if (Math.abs(ypoints[a][b] - v.ypoints[a][b]) > 0.001)
					return false;
				if (!joints[a][b].equals(v.joints[a][b]))
					return false;
			}
		}
		return super.isEquivalentTo(obj);
	}

	// Builds a shape from a document reader: cancellation is checked before and after loading, and
	// the lock is lifted for the duration so the locked-state guards in setShape and transform do
	// not skip the load.
	public VisualShape(StaxDocumentReader docReader, Hashtable resources, Cancellable cancellable) {
		super();
		if (cancellable != null)
			if (cancellable.isCancelled())
				throw new UserCancelledException();
		loadKeys(docReader, resources);
		boolean wasLocked = isLocked();
		setLocked(false);
		Object obj = getValue("shape");
		// The "shape" value may be a URL; its downloaded text is parsed by MiscAWT.inputShape, and
		// any failure is reported to ErrorManager rather than thrown, leaving the shape empty.
		if (obj instanceof java.net.URL) {
			try {
				String s = new String(
						com.t4l.io.MiscIO
								.download((java.net.URL) obj, null));
				setShape(MiscAWT.inputShape(s), true);
			} catch (Exception e) {
				com.t4l.error.ErrorManager.println(e);
			}
		} else {
			// The transient shadow image path is read before setShape and written back afterwards
			// when it was present.
			String s = (String) getTransientValue("shadow image path");
			setShape((Shape) getValue("shape"), true);
			if (s != null)
				setTransientValue("shadow image path", s);
		}
		// transform moves the points by the loaded transform and accumulates it as the applied
		// transform; setTransform with identity then applies the inverse of that applied
		// transform, leaving the applied transform back at identity.
		this.transform(getTransform());
		setTransform(new AffineTransform());
		// Marks the shape finished, visible and not driven by its vectorizer; collapse is not
		// repeated because setShape already collapsed.
		finish(false);
		setLocked(wasLocked);
		if (cancellable != null)
			if (cancellable.isCancelled())
				throw new UserCancelledException();
	}

	// Same load sequence as the reader constructor, but reading keys from an XMLTag.
	public VisualShape(XMLTag tag, Hashtable resources, Cancellable cancellable) {
		super();
		if (cancellable != null)
			if (cancellable.isCancelled())
				throw new UserCancelledException();
		loadKeys(tag, resources);
		boolean wasLocked = isLocked();
		setLocked(false);
		Object obj = getValue("shape");
		if (obj instanceof URL) {
			InputStream in = null;
			try {
				String s = new String(MiscIO.download((URL) obj, null));
				setShape(MiscAWT.inputShape(s), true);
			} catch (Exception e) {
				ErrorManager.println(e);
				try {
					in.close();
				} catch (Exception e2) {
				}
			}
		} else {
			String s = (String) getTransientValue("shadow image path");
			setShape((Shape) getValue("shape"), true);
			if (s != null)
				setTransientValue("shadow image path", s);
		}
		this.transform(getTransform());
		setTransform(new AffineTransform());
		finish(false);
		setLocked(wasLocked);
		if (cancellable != null)
			if (cancellable.isCancelled())
				throw new UserCancelledException();
	}

	// XMLTag form of convertVisualBox: the returned shape is the loaded shape's bounds with its
	// fill and name, stroke off.
	public static VisualShape convertVisualBox(XMLTag tag, Hashtable resources, Cancellable cancellable) {
		VisualShape vm = new VisualShape(tag, resources, cancellable);
		vm.setShape(vm.getUntransformedOutline(false), true);
		VisualShape vc = new VisualShape();
		vc.setFill(vm.getFill());
		vc.setStrokeActive(false);
		vc.setShape(vm.getBounds(), true);
		vc.setName(vm.getName());
		return vc;
	}
	
	// Copies each cached geometry from s as a clone rather than sharing it, because
	// translateMember and transform modify cached paths in place and would otherwise move the
	// other shape's caches too.
	protected synchronized void cloneCachedInfo(VisualShape s) {
		if (s.cachedShape == null) {
			cachedShape = null;
		} else {
			cachedShape = (java.awt.geom.GeneralPath) s.cachedShape.clone();
		}
		if (s.cachedStrokeShape == null) {
			cachedStrokeShape = null;
		} else {
			cachedStrokeShape = (java.awt.geom.GeneralPath) s.cachedStrokeShape
					.clone();
		}
		if (s.strokedOutline == null) {
			strokedOutline = null;
		} else {
			strokedOutline = (java.awt.geom.GeneralPath) s.strokedOutline
					.clone();
		}
		if (s.cachedTransformedStrokeShape == null) {
			cachedTransformedStrokeShape = null;
		} else {
			cachedTransformedStrokeShape = (java.awt.geom.GeneralPath) s.cachedTransformedStrokeShape
					.clone();
		}
		if (s.clippedShape == null) {
			clippedShape = null;
		} else {
			clippedShape = (java.awt.geom.Area) s.clippedShape.clone();
		}
		if (s.unclippedShape == null) {
			unclippedShape = null;
		} else {
			unclippedShape = (java.awt.geom.Area) s.unclippedShape.clone();
		}
		if (s.clippedStrokeShape == null) {
			clippedStrokeShape = null;
		} else {
			clippedStrokeShape = (java.awt.geom.Area) s.clippedStrokeShape
					.clone();
		}
		needsToCache = s.needsToCache;
	}

	public synchronized boolean isPathClosed(int path) {
		return closed[path];
	}

	// Changing the closed flag invalidates the vectorizer's shape as the source, so createShape
	// rebuilds from the arrays.
	public synchronized void setPathClosed(int path, boolean b) {
		if (isLocked())
			return;
		closed[path] = b;
		setTransientValue(VECTORIZER_IN_USE_KEY, Boolean.FALSE);
		clearCachedInfo();
	}

	// Drops every derived outline and area, flags needsToCache and dirty, and releases the fill
	// cache image. Every change to points, joints, closed flags, stroke or clipping must pass
	// through here, otherwise outlines, hit tests and painting keep using stale geometry.
	protected synchronized void clearCachedInfo() {
		cachedShape = null;
		strokedOutline = null;
		cachedStrokeShape = null;
		cachedTransformedStrokeShape = null;
		needsToCache = true;
		setDirty(true);
		clippedShape = null;
		unclippedShape = null;
		clippedStrokeShape = null;
		strokedOutline = null;
		cachedStrokeShape = null;
		setFillCacheDirty();
	}
	
	@Override
	public synchronized void assign(Object c) {
		if (c instanceof VisualShape) {
			super.assignMember((VisualMember) c, false);
			VisualShape v = (VisualShape) c;
			cloneCachedInfo(v);
			setDirty(true);
			xpoints = new float[v.xpoints.length][];
			ypoints = new float[v.ypoints.length][];
			joints = new Joint[v.joints.length][];
			closed = new boolean[v.closed.length];
			for (int a = 0; a < v.xpoints.length; a++) {
				closed[a] = v.closed[a];
				xpoints[a] = new float[v.xpoints[a].length];
				System.arraycopy(v.xpoints[a], 0, xpoints[a], 0,
						v.xpoints[a].length);
				ypoints[a] = new float[v.ypoints[a].length];
				System.arraycopy(v.ypoints[a], 0, ypoints[a], 0,
						v.ypoints[a].length);
				joints[a] = new Joint[v.joints[a].length];
				System.arraycopy(v.joints[a], 0, joints[a], 0,
						v.joints[a].length);
			}
			// give this copy its own texture paint instance
			if (getFill() instanceof CachingTexturePaint) {
				setFill((Paint) ((CachingTexturePaint) getFill()).clone());
			}
		} else {
			throw new IllegalArgumentException(
					"Was expecting a VisualShape, instead received a "
							+ c.getClass().getName());
		}
	}

	// An absent value means finished, so only shapes created from a vectorizer start unfinished.
	public synchronized boolean isFinished() {
		Boolean b = (Boolean) getTransientValue(FINISHED_KEY);
		if (b == null)
			return true;
		return b.booleanValue();
	}
	
	public synchronized void finish(boolean collapse) {
		// Finishing also forces the shape visible and detaches createShape from the vectorizer's
		// shape.
		setTransientValue(FINISHED_KEY, Boolean.TRUE);
		if (collapse)
			collapse();
		setValue("visible", Boolean.TRUE, true);
		setTransientValue(VECTORIZER_IN_USE_KEY, Boolean.FALSE, true);
	}

	// Removes one point by building arrays one shorter and copying the parts before and after it.
	// Example: deleting index 2 from 5 points copies indices 0-1, then 3-4 into slots 2-3. An
	// out-of-range index prints the indices and path length, then rethrows.
	public synchronized void deletePoint(int point, int path) {
		if (isLocked())
			return;
		setTransientValue(VECTORIZER_IN_USE_KEY, Boolean.FALSE);
		clearCachedInfo();
		float x[], y[];
		Joint j[];
		x = xpoints[path];
		y = ypoints[path];
		j = joints[path];
		float newX[] = new float[x.length - 1];
		float newY[] = new float[y.length - 1];
		Joint newJ[] = new Joint[j.length - 1];
		try {
			System.arraycopy(x, 0, newX, 0, point);
			System.arraycopy(x, point + 1, newX, point, newX.length - point);
			System.arraycopy(y, 0, newY, 0, point);
			System.arraycopy(y, point + 1, newY, point, newY.length - point);
			System.arraycopy(j, 0, newJ, 0, point);
			System.arraycopy(j, point + 1, newJ, point, newJ.length - point);
		} catch (ArrayIndexOutOfBoundsException e) {
			System.err.println("Working with point index: " + point + " on path index: " + path + "\nExisting number of points on path " + path + " = " + xpoints[path].length);
			throw e;
		}
		xpoints[path] = newX;
		ypoints[path] = newY;
		joints[path] = newJ;
	}

	// Removes one path from all four parallel arrays using the same before-and-after copy as
	// deletePoint, keeping their lengths equal.
	public synchronized void deletePath(int path) {
		if (isLocked())
			return;
		setTransientValue(VECTORIZER_IN_USE_KEY, Boolean.FALSE);
		clearCachedInfo();
		// The closed flags are shortened together with the point arrays.
		boolean[] newC = new boolean[closed.length - 1];
		System.arraycopy(closed, 0, newC, 0, path);
		System.arraycopy(closed, path + 1, newC, path, newC.length - path);
		float[][] newX = new float[xpoints.length - 1][];
		float[][] newY = new float[ypoints.length - 1][];
		Joint[][] newJ = new Joint[joints.length - 1][];
		System.arraycopy(xpoints, 0, newX, 0, path);
		System.arraycopy(xpoints, path + 1, newX, path, newX.length - path);
		System.arraycopy(ypoints, 0, newY, 0, path);
		System.arraycopy(ypoints, path + 1, newY, path, newY.length - path);
		System.arraycopy(joints, 0, newJ, 0, path);
		System.arraycopy(joints, path + 1, newJ, path, newJ.length - path);
		xpoints = newX;
		ypoints = newY;
		joints = newJ;
		closed = newC;
	}

	// Appends an empty open path at the end of every parallel array; points are then added with
	// addPoint using the new last index.
	public synchronized void addPath() {
		if (isLocked())
			return;
		float[][] newX = new float[xpoints.length + 1][];
		float[][] newY = new float[ypoints.length + 1][];
		Joint[][] newJ = new Joint[joints.length + 1][];
		boolean[] newC = new boolean[closed.length + 1];
		System.arraycopy(xpoints, 0, newX, 0, xpoints.length);
		System.arraycopy(ypoints, 0, newY, 0, ypoints.length);
		System.arraycopy(joints, 0, newJ, 0, joints.length);
		System.arraycopy(closed, 0, newC, 0, closed.length);
		newX[newX.length - 1] = new float[0];
		newY[newY.length - 1] = new float[0];
		newJ[newJ.length - 1] = new Joint[0];
		newC[newC.length - 1] = false;
		xpoints = newX;
		ypoints = newY;
		joints = newJ;
		closed = newC;
	}

	// Appends to the end of the path without adjusting neighbours and returns the new point's
	// index, which equals the old point count.
	public synchronized int addPoint(int path, float x, float y) {
		int index = xpoints[path].length;
		addPoint(path, index, x, y, false);
		return index;
	}

	// Inserts a point at index, shifting later points up. With adjustNeighbors set on a closed
	// path, or on an interior index from 1 to the length, the segment between the neighbours is
	// split at the place nearest (x, y) so the curve keeps its shape; otherwise the new point gets
	// a default Joint.
	public synchronized void addPoint(int path, int index, float x, float y,
			boolean adjustNeighbors) {
		if (isLocked())
			return;
		setTransientValue(VECTORIZER_IN_USE_KEY, Boolean.FALSE);
		clearCachedInfo();
		// handle the Joint at [index] and of
		// the other joints which has been moved
		Joint newJoint = new Joint();
		// Index equal to the length on an open path makes right wrap to 0, so the neighbours are
		// the last and first points.
		if ((adjustNeighbors && closed[path])
				|| (adjustNeighbors && index > 0 && index <= xpoints[path].length)) {
			int left = (index - 1 + xpoints[path].length)
					% xpoints[path].length;
			int right = (index + xpoints[path].length) % xpoints[path].length;

			Joint leftJoint = joints[path][left];
			Joint rightJoint = joints[path][right];

			// When both neighbours are sharp the segment is straight and no tangent adjustment is
			// needed; the new point keeps its default joint.
			if (!leftJoint.isSharp() || !rightJoint.isSharp()) { 

				double x0 = xpoints[path][left];
				double x1 = xpoints[path][right];
				double dx0 = leftJoint.dx2;
				double dx1 = rightJoint.dx1;

				double y0 = ypoints[path][left];
				double y1 = ypoints[path][right];
				double dy0 = leftJoint.dy2;
				double dy1 = rightJoint.dy1;

				// Cubic Hermite coefficients for the segment: P(0) = x0, P(1) = x1, P'(0) = dx0
				// (left's outgoing offset) and P'(1) = dx1 (right's incoming offset), so P(t) = a
				// t^3 + b t^2 + c t + d.
				double xa = (-2 * x1 + dx1 + dx0 + 2 * x0);
				double xb = (3 * x1 - dx1 - 2 * dx0 - 3 * x0);
				double xc = (dx0);
				double xd = (x0);

				double ya = (-2 * y1 + dy1 + dy0 + 2 * y0);
				double yb = (3 * y1 - dy1 - 2 * dy0 - 3 * y0);
				double yc = (dy0);
				double yd = (y0);

				// now, do a search to find the point on the line closest to [x,y]
				
				Line2D l = new Line2D.Double();
				double bestT = -1;
				double minError = Double.MAX_VALUE;
				// Samples chords of width 0.05 starting at t = 0 and keeps the chord start whose
				// squared distance to (x, y) is smallest, so bestT is accurate only to that step.
				for (double t = 0; t <= .95; t += .05) {
					double t2 = t + .05;
					l.setLine(xa * t * t * t + xb * t * t + xc * t + xd, ya * t
							* t * t + yb * t * t + yc * t + yd, xa * t2 * t2 * t2
							+ xb * t2 * t2 + xc * t2 + xd, ya * t2 * t2 * t2 + yb
							* t2 * t2 + yc * t2 + yd);
					
					double error = l.ptSegDistSq(x, y);
					if (bestT < 0 || error < minError) {
						minError = error;
						bestT = t;
					}
				}

				// derive the new node's control offsets from the curve's
				// tangent at bestT, and shorten the neighbors' offsets to match

				double midDx = 3 * xa * bestT * bestT + 2 * xb * bestT + xc;
				double midDy = 3 * ya * bestT * bestT + 2 * yb * bestT + yc;

				// Splitting a Hermite curve at bestT rescales tangents: the new point's incoming
				// offset is the derivative times bestT and its outgoing one the derivative times
				// (1 - bestT). Example: bestT = 0.5 halves the midpoint derivative on both sides.
				newJoint = new Joint((float) (midDx * bestT),
						(float) (midDy * bestT), (float) (midDx * (1 - bestT)),
						(float) (midDy * (1 - bestT)));

				// The left neighbour's outgoing offset shrinks by bestT and the right neighbour's
				// incoming offset by (1 - bestT), matching the shorter sub-segments on each side.
				joints[path][left] = new Joint(leftJoint.dx1, leftJoint.dy1,
						(float) (dx0 * bestT), (float) (dy0 * bestT));
				joints[path][right] = new Joint((float) (dx1 * (1 - bestT)),
						(float) (dy1 * (1 - bestT)), rightJoint.dx2,
						rightJoint.dy2);
			}
		}

		// Copies with a gap at index; example: [A, B, C] with index 1 becomes [A, new, B, C].
		float[] newX = new float[xpoints[path].length + 1];
		float[] newY = new float[ypoints[path].length + 1];
		Joint[] newJ = new Joint[joints[path].length + 1];
		if (index != 0) {
			System.arraycopy(xpoints[path], 0, newX, 0, index);
			System.arraycopy(ypoints[path], 0, newY, 0, index);
			System.arraycopy(joints[path], 0, newJ, 0, index);
		}
		newX[index] = x;
		newY[index] = y;
		newJ[index] = newJoint;

		System.arraycopy(xpoints[path], index, newX, index + 1,
				xpoints[path].length - index);
		System.arraycopy(ypoints[path], index, newY, index + 1,
				ypoints[path].length - index);
		System.arraycopy(joints[path], index, newJ, index + 1, joints[path].length
				- index);

		xpoints[path] = newX;
		ypoints[path] = newY;
		joints[path] = newJ;
	}
	
	/**
	* Gets the number of points in the specified path.
	*
	* @param path    The zero-based index specifying the path of interest.
	* @return <code>int</code> The number of points in the specified path.
	* @exception ArrayIndexOutOfBoundsException Thrown if the requested <code>path</code> does not exist.
	*/
	public synchronized int getPointCount(int path) {
		// Both bounds are checked explicitly so the exception message names the valid path count.
		if (path >= xpoints.length) {
			throw new ArrayIndexOutOfBoundsException(
					"Only " + xpoints.length + " paths available; illegal request for path " + path);
		} else if (path < 0) {
			throw new ArrayIndexOutOfBoundsException(
					"Path " + path + " must be non-negative."); 
		}
		return xpoints[path].length;
	}
	
	/** Gets the number of paths in the underlying shape.
	 * @return <code>int</code> The number of paths in the underlying shape.
	 */
	public synchronized int getPathCount() {
		return xpoints.length;
	}
	
	/**
	* Gets a point's untransformed coordinates.  The relevant <code>Point2D</code> object is created if necessary.
	*
	* @param pointNumber   Index of the point whose coordinates are to be returned.
	* @param pathNumber   Index of the path containing the point.
	* @param point   A <code>Point2D</code> object whose new value is to be determined (can be <code>null</code>).
	* @return <code>Point2D</code> The point whose coordinates have been returned.
	*/
	public synchronized Point2D getUntransformedPoint(int pointNumber, int pathNumber, Point2D point) {
		// Returns the raw stored coordinates without any transform; a Point2D.Float is allocated
		// when point is null, otherwise the given object is updated and returned.
		if (xpoints.length <= pathNumber) {
			throw new ArrayIndexOutOfBoundsException("Illegal path number: " + pathNumber + ".  Only " + xpoints.length + " path[s] exist.");
		} else if (0 > pathNumber) {
			throw new ArrayIndexOutOfBoundsException("Illegal path number: " + pathNumber + ".  Path number must be positive.");
		} else if (xpoints[pathNumber].length <= pointNumber) {
			throw new ArrayIndexOutOfBoundsException("Illegal point number: " + pointNumber + ".  Only " + xpoints[pathNumber].length + " points exist.");
		} else if (0 > pointNumber) {
			throw new ArrayIndexOutOfBoundsException("Illegal point number: " + pointNumber + ".  Point number must be positive.");
		}
		if (point == null) {
			point = new Point2D.Float();
		}
		point.setLocation(xpoints[pathNumber][pointNumber], ypoints[pathNumber][pointNumber]);
		return point;
	}
	
	@Override
	public void trimProperties() {
		super.trimProperties();
		if (getFill().equals(defaultFill))
			setValue(FILL_KEY, null, true);
		if (isFillActive())
			setValue(FILL_ACTIVE_KEY, null, true);
		if (isFinished())
			setValue(FINISHED_KEY, null, true);
		if (isStrokeActive())
			setValue(STROKE_ACTIVE_KEY, null, true);
		if (getStrokePaint().equals(defaultStrokeFill))
			setValue(STROKE_FILL_KEY, null, true);
		if (getStroke().equals(defaultStroke))
			setValue(STROKE_KEY, null, true);
		if (!isOriginalVectorizerInUse())
			setValue(VECTORIZER_IN_USE_KEY, null, true);
		if (getAppliedTransform().isIdentity())
			setValue(APPLIED_TRANSFORM_KEY, null, true);
	}

	// Writes superclass data and then the four geometry arrays in a fixed order that readObject
	// must match; the transient caches are not written and come back null, so they are rebuilt on
	// first use.
	private void writeObject(ObjectOutputStream out) throws IOException {
		super.writeObjectData(out);
		out.writeObject(xpoints);
		out.writeObject(ypoints);
		out.writeObject(joints);
		out.writeObject(closed);
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		super.readObjectData(in);
		xpoints = (float[][]) in.readObject();
		ypoints = (float[][]) in.readObject();
		joints = (Joint[][]) in.readObject();
		closed = (boolean[]) in.readObject();
	}

	@Override
	public synchronized boolean hasRectangularBounds() {
		AffineTransform appliedTransform = getAppliedTransform();
		double[] d = new double[6];
		appliedTransform.getMatrix(d);
		if (Math.abs(d[1]) < 0.0001 && Math.abs(d[2]) < 0.0001)
			return true;
		return false;
	}

	// Accumulated transform the stored points have already been moved by; transform adds to it and
	// setShape with resetTransform clears it.
	private static final String APPLIED_TRANSFORM_KEY = "applied transform";

	// Returns a copy, or a new identity when unset, so callers such as transform can modify the
	// result without touching the stored value.
	public AffineTransform getAppliedTransform() {
		AffineTransform t = (AffineTransform) getValue(APPLIED_TRANSFORM_KEY);
		if (t == null)
			return new AffineTransform();
		else
			return (AffineTransform) t.clone();
	}

	private void setAppliedTransform(AffineTransform t) {
		setValue(APPLIED_TRANSFORM_KEY, t);
	}

	// Applies t times the inverse of the applied transform so that afterwards the applied
	// transform equals t. Example: applied scale 2 and target scale 3 give a step of scale 1.5,
	// and 1.5 times 2 is 3. A null t means identity; any exception is printed and the shape is
	// left as it was at that point.
	public void setTransform(AffineTransform t) {
		try {
			if (t == null)
				t = new AffineTransform();
			AffineTransform i = getAppliedTransform().createInverse();
			AffineTransform completeTransform = (AffineTransform) t.clone();
			completeTransform.concatenate(i);
			transform(completeTransform);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Replaces rotation and shear with an axis-aligned placement of the same size and centre:
	// three corners of the untransformed bounds are mapped through the applied transform to
	// measure width and height, and the centre is mapped likewise. Example: a 10 by 10 square
	// rotated 45 degrees becomes an unrotated 10 by 10 square on the same centre.
	public void removeTransform() {
		try {
			Rectangle2D untransformedBounds = MiscAWT.getBounds(getOutline(false),
					getAppliedTransform().createInverse(), null);
			Point2D oldP1 = new Point2D.Double(untransformedBounds.getX(),
					untransformedBounds.getY());
			Point2D oldP2 = new Point2D.Double(untransformedBounds.getX()
					+ untransformedBounds.getWidth(), untransformedBounds.getY());
			Point2D oldP3 = new Point2D.Double(untransformedBounds.getX(),
					untransformedBounds.getY() + untransformedBounds.getHeight());
			AffineTransform t = getAppliedTransform();
			Point2D newP1 = t.transform(oldP1, null);
			Point2D newP2 = t.transform(oldP2, null);
			Point2D newP3 = t.transform(oldP3, null);
			double width = newP1.distance(newP2);
			double height = newP1.distance(newP3);
			Point2D center = new Point2D.Double(untransformedBounds.getCenterX(),
					untransformedBounds.getCenterY());
			center = t.transform(center, center);
			newP1 = new Point2D.Double(center.getX() - width / 2, center.getY()
					- height / 2);
			newP2 = new Point2D.Double(center.getX() + width / 2, center.getY()
					- height / 2);
			newP3 = new Point2D.Double(center.getX() - width / 2, center.getY()
					+ height / 2);
			setTransform(AffineTransformUtils.createTransform(oldP1, oldP2, oldP3, newP1,
					newP2, newP3));
		} catch (NoninvertibleTransformException e) {
			e.printStackTrace();
		}
	}

	@Override
	public float getRotation() {
		// Degrees derived from the applied transform, not from the current points.
		return (float) Math.toDegrees(AffineTransformUtils
				.getRotationAngle(getAppliedTransform()));
	}

	// Moves the points, fill, stroke paint and clipping by t and accumulates t into the applied
	// transform; the identity transform returns at once without touching anything.
	public synchronized void transform(AffineTransform t) {
		if (t.isIdentity())
			return;
		Object scaleFill = getDocument().getValue("alt.key.state");
		if (scaleFill == null)
			scaleFill = Boolean.FALSE;
		transformFill(t);
		if (isStrokeActive() && getStrokePaint() != null) {
			Paint paint = getStrokePaint();
			setStrokePaint(MiscAWT.transform(paint, t));
		}
		VisualGroup g = getParentGroup(this);
		// Inside a table or a clip-art group the stroke width scales with the shape: sqrt of
		// |determinant| is the linear scale factor, so scaling by 2 in both axes gives determinant
		// 4 and doubles the width.
		if (getParent() instanceof VisualTable
				|| (g != null && g.isClipArt())) {
			float f = (float) Math.sqrt(Math.abs(t.getDeterminant()));
			if (f > 0)
				com.t4l.awt.action.SetStrokeAction.multiplyStrokeWidth(f, this);
		}
		Shape c = getClipping();
		if (c != null) {
			c = t.createTransformedShape(c);
			setClipping(c, false);
		}
		// The outline is first taken back to the frame before the applied transform, then mapped
		// forward by the new applied transform, so the net mapping of the points is t.
		Shape s = getUntransformedOutline(false);
		AffineTransform applied = getAppliedTransform();
		try {
			s = applied.createInverse().createTransformedShape(s);
		} catch (NoninvertibleTransformException e) {
			throw new RuntimeException(e.getMessage());
		}
		applied.preConcatenate(t);
		// A singular combined transform cannot be inverted later, so it is rejected before any
		// point changes.
		if (applied.getDeterminant() == 0)
			throw new RuntimeException(
					"Illeagal transform trying to be set... go to the corner.");
		s = applied.createTransformedShape(s);
		// resetTransform false keeps the applied value for the following line, and considerJoints
		// true keeps the joint types when the structure is unchanged.
		setShape(s, true, false, true);
		setAppliedTransform(applied);
		GeneralPath theShape = cachedShape;
		if (cachedShape != null)
			theShape.transform(t);
		clearCachedInfo();
		cachedShape = theShape;
		setDirty(true);
	}

	// Maps the fill paint through MiscAWT.transform so patterns and gradients follow the shape;
	// setFill marks the fill cache dirty.
	protected void transformFill(AffineTransform t) {
		Paint paint = getFill();
		Paint newPaint = MiscAWT.transform(paint, t);
		setFill(newPaint);
	}

	// Untransformed point mapped through getTransform(), written into point, or into a new point
	// when null.
	public synchronized Point2D getPoint(int pointNumber, int pathNumber,
			Point2D point) {
		point = getUntransformedPoint(pointNumber, pathNumber, point);
		getTransform().transform(point, point);
		return point;
	}

	// Scratch point reused by setPoint to hold the inverse-mapped coordinates; access is guarded
	// by the synchronized setter.
	private Point2D p;

	// Maps a transformed point back through the inverse of getTransform() and stores it; throws
	// when that transform cannot be inverted.
	public synchronized void setPoint(int pointNumber, int pathNumber,
			Point2D point) throws NoninvertibleTransformException {
		if (isLocked())
			return;
		AffineTransform inverse = getTransform().createInverse();
		if (p == null)
			p = new Point2D.Double();
		inverse.transform(point, p);
		setUntransformedPoint(pointNumber, pathNumber, p);
	}

	// Moves smaller than 0.0001 on both axes are ignored without clearing caches, and invalid
	// indices are swallowed by the catch so the call simply does nothing. Values are stored as
	// float.
	public synchronized void setUntransformedPoint(int pointNumber,
			int pathNumber, Point2D point) {
		if (isLocked())
			return;
		try {
			if (Math.abs(xpoints[pathNumber][pointNumber]
					- point.getX()) < 0.0001
					&& Math.abs(ypoints[pathNumber][pointNumber]
							- point.getY()) < 0.0001)
				return;
		} catch (Exception e) {
			return;
		}
		setTransientValue(VECTORIZER_IN_USE_KEY, Boolean.FALSE);
		clearCachedInfo();
		xpoints[pathNumber][pointNumber] = (float) point.getX();
		ypoints[pathNumber][pointNumber] = (float) point.getY();
	}

	// An equal joint is ignored so caches and the vectorizer flag stay as they are.
	public synchronized void setJoint(int pointNumber, int pathNumber, Joint j) {
		if (isLocked())
			return;
		if (joints[pathNumber][pointNumber].equals(j))
			return;
		clearCachedInfo();
		setTransientValue(VECTORIZER_IN_USE_KEY, Boolean.FALSE);
		joints[pathNumber][pointNumber] = j;
	}

	public synchronized void setJoint(int pointNumber, int pathNumber,
			float dx1, float dy1, float dx2, float dy2, int type) {
		if (isLocked())
			return;
		if (joints[pathNumber][pointNumber].equals(dx1, dy1, dx2, dy2))
			return;
		clearCachedInfo();
		setTransientValue(VECTORIZER_IN_USE_KEY, Boolean.FALSE);
		joints[pathNumber][pointNumber] = new Joint(dx1, dy1, dx2, dy2, type);
	}

	public synchronized Joint getJoint(int pointNumber, int pathNumber) {
		return joints[pathNumber][pointNumber];
	}

	// Fill defaults to active when the value is absent.
	public synchronized boolean isFillActive() {
		Boolean b = (Boolean) getValue(FILL_ACTIVE_KEY);
		if (b == null)
			return true;
		return b.booleanValue();
	}

	// Unchanged values return early; otherwise the fill cache and derived geometry are dropped
	// because painting depends on this flag.
	public synchronized void setFillActive(boolean b) {
		if (isLocked())
			return;
		if (b == isFillActive())
			return;
		setValue(FILL_ACTIVE_KEY, new Boolean(b));
		setFillCacheDirty();
		clearCachedInfo();
		setDirty(true);
	}

	// Common form: clears any applied transform and rebuilds joints without keeping their previous
	// types.
	public synchronized void setShape(Shape shape, boolean collapse) {
		setShape(shape, collapse, true, false);
	}
	
	/** Sets the shape.  Depending on the situation, the joint types of the 
	 * points along the shape are preserved or not.
	 * @param shape The <code>Shape</code> which should be used to set the fixed-points of this object.
	 * @param collapse <code>true</code> if paths whose last point meets the first point should be closed.
	 * @param resetTransform <code>true</code> if any existing transforms should be removed.  Set to <code>true</code> in the common case.
	 * @param considerJoints <code>true</code> if the existing joint types should be kept where the path structure is unchanged.
	 */
	public synchronized void setShape(Shape shape, boolean collapse,
			boolean resetTransform, boolean considerJoints) {
		if (isLocked())
			return;
		// clear out any prior transform that may have existed
		if (resetTransform) {
			// With the applied transform removed, the new points define the shape directly in
			// untransformed space.
			setValue(APPLIED_TRANSFORM_KEY, null);
		}
		int[][] j = null;
		if (considerJoints) {
			j = new int[joints.length][];
			for (int a = 0; a < joints.length; a++) {
				j[a] = new int[joints[a].length];
				for (int b = 0; b < joints[a].length; b++) {
					j[a][b] = joints[a][b].getType();
				}
			}
		}
		clearCachedInfo();
		// A null shape leaves four empty arrays and skips collapse.
		if (shape == null) {
			xpoints = new float[0][0];
			ypoints = new float[0][0];
			joints = new Joint[0][0];
			closed = new boolean[0];
			return;
		}
		float f[] = new float[6];
		int k = -1;
		int paths[] = new int[0];
		// First pass only counts nodes per subpath: MOVETO starts a count of 1 and each LINETO,
		// QUADTO or CUBICTO adds one, while SEG_CLOSE adds none. Example: MOVETO, LINETO, CUBICTO,
		// CLOSE gives one path of 3 nodes.
		PathIterator i = shape.getPathIterator(new AffineTransform());
		while (!i.isDone()) {
			k = i.currentSegment(f);
			if (k == PathIterator.SEG_MOVETO) {
				int p2[] = new int[paths.length + 1];
				System.arraycopy(paths, 0, p2, 0, paths.length);
				paths = p2;
				paths[paths.length - 1] = 1;
			} else if (k == PathIterator.SEG_LINETO
					|| k == PathIterator.SEG_QUADTO
					|| k == PathIterator.SEG_CUBICTO) {
				paths[paths.length - 1]++;
			}
			i.next();
		}
		xpoints = new float[paths.length][];
		ypoints = new float[paths.length][];
		joints = new Joint[paths.length][];
		closed = new boolean[paths.length];
		for (int a = 0; a < paths.length; a++) {
			xpoints[a] = new float[paths[a]];
			ypoints[a] = new float[paths[a]];
			joints[a] = new Joint[paths[a]];
		}
		i = shape.getPathIterator(new AffineTransform());
		int currentRun = -1;
		float cx = 0, cy = 0;
		int currentNode = 0;
		while (!i.isDone()) {
			k = i.currentSegment(f);
			if (k == PathIterator.SEG_MOVETO) {
				// Every subpath starts open; only collapse marks a path closed, when its first and
				// last points coincide.
				currentRun++;
				currentNode = 0;
				xpoints[currentRun][currentNode] = f[0];
				ypoints[currentRun][currentNode] = f[1];
				joints[currentRun][currentNode] = new Joint();
				closed[currentRun] = false;
				cx = f[0];
				cy = f[1];
			} else if (k == PathIterator.SEG_LINETO) {
				// A straight segment gives the new node a default joint and leaves the previous
				// node's outgoing offset unchanged.
				currentNode++;
				xpoints[currentRun][currentNode] = f[0];
				ypoints[currentRun][currentNode] = f[1];
				joints[currentRun][currentNode] = new Joint();
				cx = f[0];
				cy = f[1];
			} else if (k == PathIterator.SEG_QUADTO) {
				// For a quadratic curve the end tangents are 2 times (control minus start) and 2
				// times (end minus control); the previous node keeps its incoming offset and
				// receives the first as outgoing, the new node gets the second as incoming.
				currentNode++;
				xpoints[currentRun][currentNode] = f[2];
				ypoints[currentRun][currentNode] = f[3];
				joints[currentRun][currentNode - 1] = new Joint(
						joints[currentRun][currentNode - 1].dx1,
						joints[currentRun][currentNode - 1].dy1,
						-2 * cx + 2 * f[0], -2 * cy + 2 * f[1]);
				joints[currentRun][currentNode] = new Joint(-2 * f[0] + 2 * f[2],
						-2 * f[1] + 2 * f[3], 0, 0);
				cx = f[2];
				cy = f[3];
			} else if (k == PathIterator.SEG_CUBICTO) {
				if (joints[currentRun].length == 0) {
					throw new IllegalStateException(
							"Illegal PathIterator sequence: it did not begin with a SEG_MOVETO.");
				}
				// Cubic end tangents are 3 times (c1 minus start) and 3 times (end minus c2),
				// matching the Hermite form addPoint uses. Example: start (0,0), controls (10,0)
				// and (20,10), end (20,20) give outgoing (30,0) and incoming (0,30).
				currentNode++;
				xpoints[currentRun][currentNode] = f[4];
				ypoints[currentRun][currentNode] = f[5];
				joints[currentRun][currentNode - 1] = new Joint(
						joints[currentRun][currentNode - 1].dx1,
						joints[currentRun][currentNode - 1].dy1,
						-3 * cx + 3 * f[0], -3 * cy + 3 * f[1]);
				joints[currentRun][currentNode] = new Joint(-3 * f[2] + 3 * f[4],
						-3 * f[3] + 3 * f[5], 0, 0);
				cx = f[4];
				cy = f[5];
			}
			i.next();
		}
		// Old joint types are reapplied only when the path count and every path's point count
		// match; a joint whose type cannot be applied keeps the newly built joint.
		if (considerJoints && joints.length == j.length) {
			for (int a = 0; a < joints.length; a++) {
				if (joints[a].length == j[a].length) {
					for (int b = 0; b < joints[a].length; b++) {
						try {
							joints[a][b] = new Joint(joints[a][b], j[a][b]);
						} catch (Exception e) {
							// this should never happen when we're dealing with
							// simple joints, but when
							// we're dealing with very complex joints, it's OK.
						}
					}
				}
			}
		}
		if (collapse)
			collapse();
	}

	// Starts unfinished and driven by the vectorizer; it is visible at once unless the vectorizer
	// is a SimpleVectorizer.
	public VisualShape(Vectorizer vectorizer) {
		this();
		setVectorizer(vectorizer);
		setVisible(!(vectorizer instanceof SimpleVectorizer));
		setTransientValue(FINISHED_KEY, Boolean.FALSE);
	}

	// Reacts to every vectorizer change: while a polygon vectorizer has fewer than 2 points the
	// fill is switched off, with the earlier fill state saved once under FILL_WAS_ON; later
	// changes restore that saved state. Each change marks the vectorizer as the outline source for
	// createShape.
	class VectorizerListener implements ChangeListener, Serializable {
		public static final String FILL_WAS_ON = "fill was on before";

		public void stateChanged(ChangeEvent e) {
			Vectorizer v = getVectorizer();
			if (v instanceof PolygonVectorizer && v.size() < 2) {
				if (getTransientValue(FILL_WAS_ON) == null) {
					setTransientValue(FILL_WAS_ON, new Boolean(isFillActive()));
				}
				setFillActive(false);
			} else {
				Boolean b = (Boolean) getTransientValue(FILL_WAS_ON);
				if (b != null) {
					setFillActive(b.booleanValue());
				}
			}
			setTransientValue(VECTORIZER_IN_USE_KEY, Boolean.TRUE);
		}
	}

	ChangeListener vectorizerListener = new VectorizerListener();

	// True only for a single path of exactly two points whose facing offsets (first point's
	// outgoing, second point's incoming) are all zero, so the segment is straight.
	public synchronized boolean isLine() {
		if (xpoints.length != 1)
			return false;
		if (xpoints[0].length != 2)
			return false;
		if (joints[0][0].dx2 == 0 && joints[0][0].dy2 == 0 && joints[0][1].dx1 == 0
				&& joints[0][1].dy1 == 0) {
			return true;
		}
		return false;
	}

	// The stored value may be a Vectorizer or a URL; a URL is read into a SimpleVectorizer that
	// replaces the stored value, so loading happens once. A failed load is reported and then
	// raised as a RuntimeException.
	public synchronized Vectorizer getVectorizer() {
		Object v = getTransientValue(VECTORIZER_KEY);
		if (v == null)
			return null;
		else if (v instanceof Vectorizer) {
			return (Vectorizer) v;
		} else {
			try {
				java.io.InputStream in = ((URL) v).openStream();
				SimpleVectorizer d = new SimpleVectorizer(in);
				in.close();
				setTransientValue(VECTORIZER_KEY, d);
				return d;
			} catch (java.io.IOException e) {
				com.t4l.error.ErrorManager.println(e);
			}
			throw new RuntimeException("The vectorizer could not be loaded.");
		}
	}

	public synchronized boolean isOriginalVectorizerInUse() {
		Boolean b = (Boolean) getTransientValue(VECTORIZER_IN_USE_KEY);
		if (b == null)
			return false;
		return b.booleanValue();
	}

	/**
	 * Passes in a vectorizer which can be used to describe the shape of this
	 * object.
	 */
	public synchronized void setVectorizer(Vectorizer v) {
		if (isLocked())
			return;
		Vectorizer myCurrentVectorizer = this.getVectorizer();
		if (myCurrentVectorizer != null) {
			myCurrentVectorizer.removeChangeListener(vectorizerListener);
		}
		setTransientValue(VECTORIZER_KEY, v);
		v.addChangeListener(vectorizerListener);
		setShape(v.getShape(), false);
		setTransientValue(VECTORIZER_IN_USE_KEY, Boolean.TRUE);
	}

	/**
	 * Creates a VisualShape with the given shape.
	 */
	public VisualShape(Shape shape, boolean shouldCollapse) {
		this();
		setShape(shape, shouldCollapse);
	}

	// Field initializers run first, then assign copies the stored members, caches and arrays from
	// v.
	public VisualShape(VisualShape v) {
		assign(v);
	}

	public synchronized DocumentNode cloneNode() {
		return new VisualShape(this);
	}

	// Getters return these defaults when the values are absent, and trimProperties removes stored
	// values equal to them.
	static final Paint defaultFill = new Color(235, 235, 235);
	static final Paint defaultStrokeFill = Color.black;

	// Defaults are stored explicitly so a new shape holds fill and stroke values from the start.
	public VisualShape() {
		setFill(defaultFill);
		setStrokePaint(defaultStrokeFill);
	}

	public VisualShape(Shape shape) {
		this(shape, false);
	}
	// Shapes are leaf nodes: they accept no children.
	public boolean canAcceptChild(DocumentNode n) {
		return false;
	}

	public boolean getAllowsChildren() {
		return false;
	}

	// Unchanged values return early; otherwise the combined outline-plus-stroke caches are dropped
	// because they depend on this flag.
	public synchronized void setStrokeActive(boolean b) {
		if (isLocked())
			return;
		if (b == isStrokeActive())
			return;
		setValue(STROKE_ACTIVE_KEY, new Boolean(b));
		clearCachedInfo();
	}

	public synchronized boolean isStrokeActive() {
		Boolean b = (Boolean) getValue(STROKE_ACTIVE_KEY);
		if (b == null)
			return true;
		return b.booleanValue();
	}

	public synchronized Paint getStrokePaint() {
		Paint p = (Paint) getValue(STROKE_FILL_KEY);
		if (p == null)
			return defaultStrokeFill;
		return p;
	}

	// Stroke paint does not change geometry, so only the dirty flag is set and the cached outlines
	// stay valid.
	public synchronized void setStrokePaint(Paint paint) {
		if (isLocked())
			return;
		setValue(STROKE_FILL_KEY, paint);
		setDirty(true);
	}

	// 3-unit butt-capped, mitre-joined stroke with a mitre limit of 10.
	static final Stroke defaultStroke = new java.awt.BasicStroke(3.0f,
			java.awt.BasicStroke.CAP_BUTT, java.awt.BasicStroke.JOIN_MITER, 10);

	public synchronized Stroke getStroke() {
		Stroke stroke = (Stroke) getValue(STROKE_KEY);
		if (stroke == null) {
			return defaultStroke;
		}
		return stroke;
	}

	// An equal stroke returns early; a different one changes the stroked geometry, so caches are
	// cleared.
	public synchronized void setStroke(Stroke stroke) {
		if (isLocked())
			return;
		Stroke currentStroke = getStroke();
		if (currentStroke != null) { // if the current stroke is null, then
			// continue on (this will probably arise from a
			// deserialization)
			if (currentStroke.equals(stroke))
				return;
		}
		setValue(STROKE_KEY, stroke);
		clearCachedInfo();
	}

	// Mirrors every point about the vertical centre line of r: x' = 2 r.x + w - x. Example: r.x =
	// 10, w = 20 maps x = 12 to 28. Joints and both paints are mirrored to match.
	public synchronized void flipHorizontal(Rectangle2D r) {
		if (isLocked())
			return;
		float x = (float) r.getX();
		float w = (float) r.getWidth();
		for (int a = 0; a < xpoints.length; a++) {
			for (int b = 0; b < xpoints[a].length; b++) {
				float d = xpoints[a][b] - x;
				xpoints[a][b] = x + w - d;
				joints[a][b] = joints[a][b].flipHorizontal();
			}
		}
		setValue(FILL_KEY, flipPaintHorizontal(getFill(), r));
		setValue(STROKE_FILL_KEY, flipPaintHorizontal(getStrokePaint(), r));
		setTransientValue(VECTORIZER_IN_USE_KEY, Boolean.FALSE);
		clearCachedInfo();
	}

	// Mirrors every point about the horizontal centre line of r: y' = 2 r.y + h - y, with joints
	// and both paints mirrored to match.
	public synchronized void flipVertical(Rectangle2D r) {
		if (isLocked())
			return;
		float y = (float) r.getY();
		float h = (float) r.getHeight();
		for (int a = 0; a < xpoints.length; a++) {
			for (int b = 0; b < xpoints[a].length; b++) {
				float d = ypoints[a][b] - y;
				ypoints[a][b] = y + h - d;
				joints[a][b] = joints[a][b].flipVertical();
			}
		}
		setValue(FILL_KEY, flipPaintVertical(getFill(), r));
		setValue(STROKE_FILL_KEY, flipPaintVertical(getStrokePaint(), r));
		setTransientValue(VECTORIZER_IN_USE_KEY, Boolean.FALSE);
		clearCachedInfo();
	}

	// Outline and its stroked shape appended into one non-zero path, built by
	// getUntransformedOutline(true) when the stroke is active.
	protected transient GeneralPath strokedOutline;

	// The transformed form strokes getOutline(false) and the untransformed form strokes the cached
	// untransformed outline; each result is cached separately.
	public synchronized Shape getStrokedShape(boolean withTransform) {
		if (withTransform)
			return getStrokedShape(getOutline(false), withTransform);
		else
			return getStrokedShape(getUntransformedOutline(false), withTransform);
	}

	public synchronized Shape getStrokedShape() {
		return getStrokedShape(false);
	}

	// Once a cache exists it is returned directly and the outline argument is ignored, so callers
	// must not modify the returned path.
	private synchronized Shape getStrokedShape(Shape outline,
			boolean withTransform) {
		Shape s;
		if (withTransform) {
			if (cachedTransformedStrokeShape == null) {
				s = getStroke().createStrokedShape(outline);
				if (s instanceof GeneralPath)
					cachedTransformedStrokeShape = (GeneralPath) s;
				else
					cachedTransformedStrokeShape = new GeneralPath(s);
			}
			return cachedTransformedStrokeShape;
		} else {
			if (cachedStrokeShape == null) {
				s = getStroke().createStrokedShape(outline);
				if (s instanceof GeneralPath)
					cachedStrokeShape = (GeneralPath) s;
				else
					cachedStrokeShape = new GeneralPath(s);
			}
			return cachedStrokeShape;
		}
	}

	public synchronized void setFill(Paint p) {
		setFill(p, true);
	}

	/**
	 * setFill
	 * Does the same thing as the other setFill method, except that it only
	 * calls setDirty if flagAsDirty is true.
	 */
	public synchronized void setFill(Paint p, boolean flagAsDirty) {
		// Locked shapes ignore the change; the fill cache is always invalidated, while the dirty
		// flag is optional so translateFill can move the paint without marking the member changed.
		if (isLocked())
			return;
		setValue(FILL_KEY, p);
		setFillCacheDirty();
		if (flagAsDirty)
			setDirty(true);
	}

	// Returns the pooled cache image and clears the key that marks a disk copy, so the next paint
	// or cache call rebuilds the fill image.
	private void setFillCacheDirty() {
		fillCacheDirty = true;
		if (fillCache != null) {
			com.t4l.image.ImageUtilities.checkinImage(fillCache);
			fillCache = null;
		}
		setTransientValue(FILL_CACHE_KEY, null);
	}

	public synchronized Paint getFill() {
		Paint p = (Paint) getValue(FILL_KEY);
		if (p == null)
			return defaultFill;
		else
			return p;
	}

	@Override
	protected void translateFill(double dx, double dy) {
		setFill(MiscAWT.translate(getFill(), dx, dy), false);
	}

	@Override
	public synchronized void translateMember(double dx, double dy) {
		if (isLocked())
			return;
		if (cachedShape != null)
			cachedShape.transform(AffineTransform.getTranslateInstance(dx, dy));
		if (cachedStrokeShape != null)
			cachedStrokeShape.transform(AffineTransform.getTranslateInstance(dx, dy));
		if (strokedOutline != null)
			strokedOutline.transform(AffineTransform.getTranslateInstance(dx, dy));
		if (getVectorizer() != null)
			getVectorizer().translate((float) dx, (float) dy, false);
		if (clippedShape != null)
			clippedShape.transform(AffineTransform.getTranslateInstance(dx, dy));
		if (clippedStrokeShape != null)
			clippedStrokeShape.transform(AffineTransform.getTranslateInstance(dx, dy));
		if (unclippedShape != null)
			unclippedShape.transform(AffineTransform.getTranslateInstance(dx, dy));

		for (int a = 0; a < xpoints.length; a++) {
			for (int b = 0; b < xpoints[a].length; b++) {
				xpoints[a][b] += dx;
				ypoints[a][b] += dy;
			}
		}
		setDirty(true);
	}

	// shrinks newBounds so the stroked shape stays within the canvas.
	@Override
	public Rectangle2D getScalingTransform(Rectangle2D oldBounds,
			Rectangle2D newBounds) {
		VisualCanvas c = getCanvas();
		// No canvas or no active stroke means nothing to keep inside, so newBounds is returned
		// unchanged; so is it when the current stroked shape already extends past the canvas
		// bounds.
		if (c == null)
			return newBounds;
		Rectangle2D canvasBounds = c.getBounds();
		if (!isStrokeActive())
			return newBounds;

		double x1 = newBounds.getX();
		double y1 = newBounds.getY();
		double x2 = newBounds.getX() + newBounds.getWidth();
		double y2 = newBounds.getY() + newBounds.getHeight();
		AffineTransform myTransform = getTransform();

		Stroke stroke = getStroke();

		GeneralPath originalShape = new GeneralPath();
		originalShape.append(getStrokedShape().getPathIterator(myTransform, .1f),
				false);
		originalShape.append(getUntransformedOutline(false).getPathIterator(myTransform, .1f), false);
		if (!canvasBounds.contains(originalShape.getBounds()))
			return newBounds;

		// Safe cast: getUntransformedOutline always returns a new GeneralPath copy, so scratch
		// transforms never touch the cache.
		GeneralPath original = (GeneralPath) getUntransformedOutline(false);
		GeneralPath scratch = new GeneralPath();
		boolean repeat = true;
		// Each loop maps the untransformed outline from oldBounds to the trial bounds, strokes and
		// flattens it, and moves one edge inward by 0.5 until the stroked bounds fit; this one
		// pulls the right edge in. newBounds is changed in place.
		while (repeat) {
			newBounds.setRect(x1, y1, x2 - x1, y2 - y1);
			AffineTransform newTransform = AffineTransformUtils.createTransform(oldBounds, newBounds);
			scratch.reset();
			scratch.append(original, false);
			scratch.transform(newTransform);
			Shape scratch2 = stroke.createStrokedShape(scratch);
			scratch.reset();
			scratch.append(scratch2.getPathIterator(null, .1f), false); // the current shape we have in newBounds.getSize()
			Rectangle2D scratchRect = scratch.getBounds();
			repeat = scratchRect.getX() + scratchRect.getWidth() > canvasBounds
					.getX()
					+ canvasBounds.getWidth();
			// The step happens after the test, so the loop ends one step too far; the x2 increment
			// below undoes it for the right edge.
			x2 = x2 - .5;
		}

		x2 = x2 + .5;
		repeat = true;
		// Pulls the left edge right until the stroked shape no longer starts left of the canvas.
		while (repeat) {
			newBounds.setRect(x1, y1, x2 - x1, y2 - y1);
			AffineTransform newTransform = AffineTransformUtils.createTransform(oldBounds, newBounds);
			scratch.reset();
			scratch.append(original, false);
			scratch.transform(newTransform);
			Shape scratch2 = stroke.createStrokedShape(scratch);
			scratch.reset();
			scratch.append(scratch2.getPathIterator(null, .1f), false); // the current shape we have in newBounds.getSize()
			Rectangle2D scratchRect = scratch.getBounds();
			repeat = scratchRect.getX() < canvasBounds.getX();
			x1 = x1 + .5;
		}

		repeat = true;
		// Pulls the top edge down until the stroked shape no longer starts above the canvas.
		while (repeat) {
			newBounds.setRect(x1, y1, x2 - x1, y2 - y1);
			AffineTransform newTransform = AffineTransformUtils.createTransform(oldBounds, newBounds);
			scratch.reset();
			scratch.append(original, false);
			scratch.transform(newTransform);
			Shape scratch2 = stroke.createStrokedShape(scratch);
			scratch.reset();
			scratch.append(scratch2.getPathIterator(null, .1f), false); // the current shape we have in newBounds.getSize()
			Rectangle2D scratchRect = scratch.getBounds();
			repeat = scratchRect.getY() < canvasBounds.getY();
			y1 = y1 + .5;
		}

		repeat = true;
		// Pulls the bottom edge up until the stroked shape no longer ends below the canvas.
		while (repeat) {
			newBounds.setRect(x1, y1, x2 - x1, y2 - y1);
			AffineTransform newTransform = AffineTransformUtils.createTransform(oldBounds, newBounds);
			scratch.reset();
			scratch.append(original, false);
			scratch.transform(newTransform);
			Shape scratch2 = stroke.createStrokedShape(scratch);
			scratch.reset();
			scratch.append(scratch2.getPathIterator(null, .1f), false); // the current shape we have in newBounds.getSize()
			Rectangle2D scratchRect = scratch.getBounds();
			repeat = scratchRect.getY() + scratchRect.getHeight() > canvasBounds.getY()
					+ canvasBounds.getHeight();
			y2 = y2 - .5;
		}

		x2 = x2 + .5;

		return super.getScalingTransform(oldBounds, newBounds);
	}

	// With the vectorizer flag set, the outline is the vectorizer's shape wrapped as a
	// GeneralPath. Otherwise a dirty member or a non-GeneralPath "shape" value causes a rebuild
	// from the point arrays through VisualShapePathIterator, which is stored back as "shape"; a
	// clean stored path is reused.
	protected synchronized GeneralPath createShape() {
		Boolean b = (Boolean) getTransientValue(VECTORIZER_IN_USE_KEY);
		if (b != null && b.booleanValue()) {
			Shape shape = getVectorizer().getShape();
			java.awt.geom.GeneralPath p = null;
			if (shape instanceof java.awt.geom.GeneralPath)
				p = (java.awt.geom.GeneralPath) shape;
			else
				p = new java.awt.geom.GeneralPath(shape);
			return p;
		} else {
			if (isDirty() || !(getValue("shape") instanceof GeneralPath)) {
				GeneralPath g = new GeneralPath();
				PathIterator p = new VisualShapePathIterator(this);
				g.append(p, true);
				setValue("shape", g);
				return g;
			} else {
				return (GeneralPath) getValue("shape");
			}
		}
	}

	// Closes each path whose first and last points coincide within 0.0001: the first point takes
	// the last point's incoming offset, keeps its own outgoing one, and the last point is deleted.
	// Example: (0,0), (5,0), (5,5), (0,0) becomes a closed three-point path.
	protected synchronized void collapse() {
		Point2D p1 = new Point2D.Float();
		Point2D p2 = new Point2D.Float();
		for (int a = 0; a < getPathCount(); a++) {
			getPoint(0, a, p1);
			getPoint(getPointCount(a) - 1, a, p2);
			double dx = p1.getX() - p2.getX();
			if (dx < 0)
				dx = -dx;
			double dy = p1.getY() - p2.getY();
			if (dy < 0)
				dy = -dy;
			if (dx < 0.0001 && dy < 0.0001) {
				Joint j1 = getJoint(getPointCount(a) - 1, a);
				Joint j2 = getJoint(0, a);
				setJoint(0, a, new Joint(j1.dx1, j1.dy1, j2.dx2, j2.dy2));
				deletePoint(getPointCount(a) - 1, a);
				this.setPathClosed(a, true);
			}
		}
	}

	@Override
	public synchronized Shape getUntransformedOutline(boolean includeStroke) {
		if (cachedShape == null) {
			cachedShape = createShape();
		}
		setValue("shape", cachedShape);
		if (includeStroke && this.isStrokeActive()) {
			if (strokedOutline == null) {
				strokedOutline = new GeneralPath(java.awt.geom.GeneralPath.WIND_NON_ZERO);
				strokedOutline.append(cachedShape, true);
				strokedOutline.append(getStrokedShape(), true);
			}
			return new GeneralPath(strokedOutline);
		}
		return new GeneralPath(cachedShape);
	}

	@Override
	public GeneralPath getUntransformedOutline(boolean includeStroke,
			GeneralPath dest) {

		if (cachedShape == null)
			cachedShape = createShape();
		GeneralPath[] shapesToMerge = (includeStroke && isStrokeActive()) ? new GeneralPath[] {
				(GeneralPath) getStrokedShape(), cachedShape }
				: new GeneralPath[] { cachedShape };
		if (dest == null) {
			if (shapesToMerge.length > 0) {
				dest = new GeneralPath(shapesToMerge[0]);
			} else {
				dest = new GeneralPath();
			}
			for (int a = 1; a < shapesToMerge.length; a++) {
				dest.append(shapesToMerge[a], false);
			}
		} else {
			dest.reset();
			for (int a = 0; a < shapesToMerge.length; a++) {
				dest.append(shapesToMerge[a], false);
			}
		}
		return dest;
	}

	@Override
	public synchronized void paintMember(float frame, Graphics2D g) {
		paintMemberFill(g);
		paintMemberStroke(g);
	}
	
	// Pooled image of the fill masked to the outline, sized to the outline bounds; fillCacheDirty
	// marks it as needing a repaint.
	transient BufferedImage fillCache = null;
	transient boolean fillCacheDirty = true;

	// Transient key recording that the fill cache has a disk copy written by cache().
	private static final String FILL_CACHE_KEY = "fill.cache";

	static {
		// preload the resources needed to run this class
		Vectorizer v = new com.t4l.awt.SimpleVectorizer();
		v.addPoint(0, 0);
		v.addPoint(100, 100);
		VisualShape s = new VisualShape(v);
		try {
			java.io.ObjectOutputStream out = new ObjectOutputStream(
					new ByteArrayOutputStream());
			s.writeObject(out);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	// Chooses one of three routes. A Color fill, a quality resolution hint or bounds under 50 by
	// 50 fill directly. Bounds under 200 by 200 with an opaque stroke render the paint into a
	// scratch image drawn under a clip. Anything else uses the fill cache, falling back to a
	// direct fill when none exists. Example: a 300 by 80 gradient uses the cache, 120 by 80 with
	// an opaque black stroke uses the scratch route.
	private void paintMemberFill(Graphics2D g) {
		if (isFillActive() && !isLine()) {
			System.currentTimeMillis();
			boolean simpleFill;
			Paint fill = getFill();
			Shape s = getUntransformedOutline(false);
			Rectangle b = s.getBounds();
			Object resolutionHint = g.getRenderingHint(KEY_RESOLUTION);
			simpleFill = fill instanceof Color
					|| VALUE_RESOLUTION_QUALITY.equals(resolutionHint)
					|| (b.getWidth() < 50 && b.getHeight() < 50);
			if (simpleFill) {
				g.setPaint(fill);
				g.fill(s);
			} else if (b.getWidth() < 200 && b.getHeight() < 200
					&& hasOpaqueStroke()) {
				AffineTransform at = AffineTransform.getTranslateInstance(-b.x, -b.y);
				BufferedImage scratch = ImageUtilities.checkoutImage(
						(int) b.getWidth(), (int) b.getHeight(),
						BufferedImage.TYPE_INT_ARGB);
				// Translating by minus the bounds origin makes raster pixel (0,0) correspond to
				// the outline's top-left corner at (b.x, b.y).
				PaintContext context = fill.createContext(null, null, null, at, null);
				Raster r = context.getRaster(0, 0, scratch.getWidth(), scratch
						.getHeight());
				scratch.getRaster().setDataElements(0, 0, r);
				// The clip is restored afterwards so later drawing on g is not limited to this
				// outline.
				Shape oldClip = g.getClip();
				g.clip(s);
				g.drawImage(scratch, b.x, b.y, null);
				g.setClip(oldClip);
				ImageUtilities.checkinImage(scratch);
			} else {
				createFillCache();
				if (fillCache != null) {
					drawImage(g, fillCache, b, null);
				} else {
					g.setPaint(fill);
					g.fill(s);
				}
			}
		}
	}

	// Requires an active stroke whose paint reports full opacity.
	private boolean hasOpaqueStroke() {
		return isStrokeActive()
				&& getStrokePaint().getTransparency() == Transparency.OPAQUE;
	}

	// Repaints the fill image only when the fill is active, the shape is not a line, and the cache
	// is dirty or missing; Color or null fills are painted directly and never cached. Empty bounds
	// are forced to 1 by 1 so image checkout always gets a positive size.
	private void createFillCache() {
		if (isFillActive() && !isLine() && (fillCacheDirty || fillCache == null)) {
			Paint fill = getFill();
			if (fill instanceof Color || fill == null)
				return;
			Shape s = getUntransformedOutline(false);
			Rectangle b = s.getBounds();
			if (b.width <= 0 || b.height <= 0) {
				b.width = 1;
				b.height = 1;
			}
			// A clean but released cache is reloaded from disk through uncache; a failed load
			// falls through to repainting.
			if (!fillCacheDirty) {
				if (fillCache != null) {
					ImageUtilities.checkinImage(fillCache);
				}
				try {
					fillCache = uncache(null, FILL_CACHE_KEY);
					return;
				} catch (Exception e) {
				}
			}
			// A pooled image is reused when the size matches, otherwise it is returned and one of
			// the new size is checked out.
			if (fillCache == null) {
				fillCache = ImageUtilities.checkoutImage(b.width, b.height,
						BufferedImage.TYPE_INT_ARGB);
			} else if (b.width != fillCache.getWidth()
					|| b.height != fillCache.getHeight()) {
				// the fillCache changed its size.
				ImageUtilities.checkinImage(fillCache);
				fillCache = ImageUtilities.checkoutImage(b.width, b.height,
						BufferedImage.TYPE_INT_ARGB);
			}
			boolean painted = false;
			Graphics2D g2 = new com.obberex.graphics.OptimizedGraphics2D(fillCache
					.createGraphics()); 
			// Clearing, filling the outline in black, then switching to SrcIn turns the outline
			// into a mask, so the paint drawn next lands only inside it with anti-aliased edges
			// from qualityHints.
			g2.setComposite(AlphaComposite.Clear);
			g2.fillRect(0, 0, b.width, b.height);
			g2.setComposite(AlphaComposite.SrcOver);
			g2.setRenderingHints(ImageUtilities.qualityHints);
			g2.translate(-b.x, -b.y);
			g2.setColor(Color.black);
			g2.fill(s);
			g2.setComposite(AlphaComposite.SrcIn);
			if (fill instanceof CachingTexturePaint) {
				CachingTexturePaint p = (CachingTexturePaint) fill;
				Rectangle2D r = p.getAnchorRect();
				// A texture anchored at the origin and covering at least the member's width and
				// height is drawn straight from its image instead of going through a PaintContext.
				if (Math.abs(r.getX()) < .001 && Math.abs(r.getY()) < .001
						&& r.getX() + r.getWidth() - this.getWidth() > -.001
						&& r.getY() + r.getHeight() - this.getHeight() > -.001) {
					g2.drawImage(p.getImage(), b.x, b.y, null);
					painted = true;
				}
			}
			if (!painted) {
				AffineTransform at = AffineTransform.getTranslateInstance(-b.x, -b.y);
				BufferedImage scratch = ImageUtilities.checkoutImage(b.width, b.height,
						BufferedImage.TYPE_INT_ARGB);
				PaintContext context = fill.createContext(null, null, null, at, null);
				Raster r = context.getRaster(0, 0, scratch.getWidth(), scratch
						.getHeight());
				scratch.getRaster().setDataElements(0, 0, r);
				g2.drawImage(scratch, b.x, b.y, null);
				ImageUtilities.checkinImage(scratch);
			}
			g2.dispose();
			fillCacheDirty = false;
		}
	}

	// A stroke of exactly BasicStroke class, or a Graphics2D whose class name contains SVG, draws
	// the outline with the stroke itself. A dashed BasicStroke subclass fills the stroked outline
	// in device space under an identity transform; any other stroke fills the cached stroked
	// shape.
	private void paintMemberStroke(Graphics2D g) {
		Stroke stroke = getStroke();
		if (isStrokeActive() && stroke != null) {
			g.setPaint(this.getStrokePaint());
			if (stroke.getClass().equals(BasicStroke.class)
					|| g.getClass().getName().indexOf("SVG") != -1) {
				Shape s = getUntransformedOutline(false);
				g.setStroke(stroke);
				g.draw(s);
				return;
			} else if (stroke instanceof BasicStroke) {
				// if this stroke has a dash pattern, fill the stroked shape
				// in device space instead of drawing it with the stroke.
				BasicStroke b = (BasicStroke) stroke;
				float[] f = b.getDashArray();
				if (f != null) {
					AffineTransform t = g.getTransform();
					Shape outline = getStrokedShape();
					outline = t.createTransformedShape(outline);
					g.setTransform(new AffineTransform());
					g.fill(outline);
					g.setTransform(t);
					return;
				}
			}
			Shape outline = getStrokedShape();
			g.fill(outline);
		}
	}

	@Override
	public void cache() {
		if (getFill() instanceof CachingTexturePaint && !isInPlaybackMode()) {
			((CachingTexturePaint) getFill()).cache();
		}
		if (!isInPlaybackMode() && getTransientValue(FILL_CACHE_KEY) == null
				&& !(getParent() instanceof VisualGroup)) {
			createFillCache();
		}
		if (fillCache != null) {
			if (!isInPlaybackMode() && isDirty()) {
				long id = getUniqueID();
				try {
					File cacheFile = com.t4l.io.FileManager.createTempFile(id, null,
							"vs", "bkg", true);
					cache(cacheFile, fillCache, null, FILL_CACHE_KEY);
				} catch (IOException e) {
				}
			}
			ImageUtilities.checkinImage(fillCache);
			fillCache = null;
		}
		super.cache();
	}

	@Override
	public void uncache() {
		if (getFill() instanceof CachingTexturePaint) {
			((CachingTexturePaint) getFill()).uncache();
		}
		if (isDirty()) {
			createShape();
		}
		super.uncache();
	}

	@Override
	public void setUntransformedBounds(Rectangle2D bounds) {
		Rectangle2D origBounds = getUntransformedBounds();
		this.transform(TransformUtils.createAffineTransform(
				origBounds, bounds));
	}

	@Override
	public boolean isObjectAnimationSupported() {
		return true;
	}

}
