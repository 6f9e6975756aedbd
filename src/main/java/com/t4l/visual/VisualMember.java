/*
 * Provides the abstract base for movable canvas objects. It keeps transform, alpha, visibility,
 * clipping, per-mouse-state looks, image filters and cursor as keyed values, and derives outlines
 * and bounds by passing the untransformed outline through the transform, the clipping and the
 * default look's elements. Painting either draws the member directly or draws an offscreen look
 * rendering that is cached per mouse state. The static createVisualMember overloads build members
 * from files, URLs, clipboard objects and XML, choosing by file type or the XML "type" attribute,
 * and then run the deprecation filters. setDirty drops the rendering and filter caches, and
 * softlinks are held as a transient list of IDs that addSoftlink rebuilds on each linked member.
 */
package com.t4l.visual;

import com.obberex.geom.Clipper;
import com.obberex.geom.RectangleReader;
import com.obberex.graphics.OptimizedGraphics2D;
import com.obberex.math.MathG;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.CanTransform;
import com.t4l.awt.EmptyShapeException;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasStroke;
import com.t4l.awt.HasTransparency;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.export.Exportable;
import com.t4l.geom.RectangularTransform;
import com.t4l.html.Hyperlink;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileLockedException;
import com.t4l.io.FileManager;
import com.t4l.io.MiscFile;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.UnsupportedFileException;
import com.t4l.net.AuthenticatingURL;
import com.t4l.net.ExtendedURL;
import com.t4l.obj.animation.ObjectAnimationSequence;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.MultiFilter;
import com.t4l.raster.looks.Look;
import com.t4l.raster.looks.LookEffect;
import com.t4l.raster.looks.LookElement;
import com.t4l.raster.looks.LookRendering;
import com.t4l.raster.looks.LookRenderingInfo;
import com.t4l.raster.looks.LookTransform;
import com.t4l.swing.TaskDescription;
import com.t4l.text.Paragraph;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.deprecated.AltTagDeprecationFilter;
import com.t4l.visual.deprecated.DeprecationFilter;
import com.t4l.visual.deprecated.ShadowDeprecationFilter;
import com.t4l.visual.deprecated.StatesDeprecationFilter;
import com.t4l.visual.effects.ManagedObjectAnimation;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;
import com.t4l.xml.XMLZipReader;
import com.t4l.xml.XMLZipSaxReader;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.datatransfer.DataFlavor;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.URL;
import java.text.AttributedString;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.media.jai.PerspectiveTransform;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultStyledDocument;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.lang.ObjectUtils;

/**
 * This is the base class for most individual, movable objects that can be placed
 * on the canvas like shapes, text boxes, or images.
 */
public abstract class VisualMember extends VisualComponent implements HasTransparency, Exportable {
	
	/**
	 * Attached to the three looks by loadKeys and setLook. Any property change on a look marks
	 * this member dirty, which discards the cached look renderings and, for a true flag, the
	 * filter cache table (see setDirty).
	 */
	PropertyChangeListener propertyListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			setDirty(true);
		}
	};
	
	/**
	 * Static and shared by every instance. cache() and _getFilterCachedImage both synchronize on
	 * it, so no two members convert or fill their filter cache tables at the same time.
	 */
	private static Object cachingLock = new Object();
	
	public static boolean ALWAYS_ACCEPT_CHILDREN = false;
	/**
	 * When true, createVisualMember tests for animation support before testing for images, and
	 * also accepts swf files read from disk.
	 */
	public static boolean SUPPORT_ANIMATIONS = false;
	public static final String LIBRARY_MEMBER = "library member";
	/**
	 * Shared table read by the file and URL forms of createVisualMember for the "name" and
	 * LIBRARY_MEMBER entries. It is cleared only after a creation succeeds, so the entries stay in
	 * place after a failed import.
	 */
	public static final Hashtable DRAG_HASHTABLE = new Hashtable();
	
	private transient GeneralPath recycledPath;
		
	public VisualMember() {
		// toggles the lock state; the net effect leaves it unchanged
		boolean isLocked = isLocked();
		setLocked(false);
		setLocked(isLocked);
	}
	
	/**
	 * Only an object animation that is both flagged active and named counts here; an enabled
	 * ObjectAnimationSequence alone does not make this return true.
	 */
	public boolean isAnimated() {
		if (isObjectAnimationActive()) return true;
		
		return false;
	}
	
	/**
	 * After the superclass reads the values, this resolves the "shadow" resource name through the
	 * resources table into an absolute path stored as the transient SHADOW_IMAGE_PATH. It then
	 * moves the "softlinks" value into softlinkIDs and attaches the dirty listener to each look.
	 * The XMLTag overload below performs the same three steps.
	 */
	public void loadKeys(StaxDocumentReader docReader, Hashtable resources) {
		super.loadKeys(docReader, resources);
		
		// resolve the shadow resource into a path
		String shadowResource = (String) getValue("shadow");
		if (shadowResource != null) {
			File file = null;
			String path = null;
			// The resource entry may be a URL, an AuthenticatingURL, a File or a plain path
			// string. Any other type, or a missing entry, leaves path null, so SHADOW_IMAGE_PATH
			// is not written.
			Object obj = resources.get(shadowResource);
			if (obj instanceof URL) {
				file = MiscFile.getFile((URL) obj);
			} else if (obj instanceof AuthenticatingURL) {
				file = MiscFile.getFile((AuthenticatingURL) obj);
			} else if (obj instanceof File) {
				file = (File) obj;
			} else if (obj instanceof String) {
				path = (String) obj;
			}
			if (file != null) path = file.getAbsolutePath();
			if (path != null) setTransientValue(SHADOW_IMAGE_PATH, path);
		}
		
		// The lock state is saved, cleared for the softlinks step and then restored, so the member
		// ends up locked or unlocked exactly as it was before loading.
		boolean wasLocked = isLocked();
		setLocked(false);
		if (getValue("softlinks") != null) {
			String s = (String) getValue("softlinks");
			// Each parsed ID is appended to softlinkIDs. The "softlinks" value is then removed, so
			// the IDs live only in the transient list until outputXML writes them back.
			long[] softlinks = XMLUtils.parseLongArray(s);
			if (softlinks.length > 0) {
				for (int i = 0; i < softlinks.length; i++) {
					softlinkIDs.add(new Long(softlinks[i]));
				}
			}
			setValue("softlinks", null);
		}
		setLocked(wasLocked);
		
		// getLook creates and stores a default Look when none was loaded, so all three states end
		// up with a Look that carries the listener.
		getLook(MouseState.DEFAULT).addPropertyChangeListener(propertyListener);
		getLook(MouseState.PRESSED).addPropertyChangeListener(propertyListener);
		getLook(MouseState.ROLLOVER).addPropertyChangeListener(propertyListener);
	}
	
	/**
	 * Same resolution of the shadow path, softlink IDs and look listeners as the streaming
	 * overload above, but working from a parsed XMLTag.
	 */
	public void loadKeys(XMLTag tag, Hashtable resources) {
		super.loadKeys(tag, resources);
		
		// resolve the shadow resource into a path
		String shadowResource = (String) getValue("shadow");
		if (shadowResource != null) {
			File file = null;
			String path = null;
			Object obj = resources.get(shadowResource);
			if (obj instanceof URL) {
				file = MiscFile.getFile((URL) obj);
			} else if (obj instanceof AuthenticatingURL) {
				file = MiscFile.getFile((AuthenticatingURL) obj);
			} else if (obj instanceof File) {
				file = (File) obj;
			} else if (obj instanceof String) {
				path = (String) obj;
			}
			if (file != null) path = file.getAbsolutePath();
			if (path != null) setTransientValue(SHADOW_IMAGE_PATH, path);
		}
		
		boolean wasLocked = isLocked();
		setLocked(false);
		if (getValue("softlinks") != null) {
			String s = (String) getValue("softlinks");
			long[] softlinks = XMLUtils.parseLongArray(s);
			if (softlinks.length > 0) {
				for (int i = 0; i < softlinks.length; i++) {
					softlinkIDs.add(new Long(softlinks[i]));
				}
			}
			setValue("softlinks", null);
		}
		setLocked(wasLocked);
		
		getLook(MouseState.DEFAULT).addPropertyChangeListener(propertyListener);
		getLook(MouseState.PRESSED).addPropertyChangeListener(propertyListener);
		getLook(MouseState.ROLLOVER).addPropertyChangeListener(propertyListener);
	}
	
	public static final String ALPHA_KEY = "alpha";
	public static final String TRANSFORM_KEY = "transform";
	public static final String VISIBLE_KEY = "visible";
	public static final String VISIBLE_FULLSCREEN_KEY = "visible.fullscreen";
	/**
	 * The stored shape is in untransformed member coordinates, because setClipping maps canvas
	 * shapes through the inverse transform. The stored value may also be a URL, which getClipping
	 * downloads and replaces.
	 */
	public static final String CLIPPING_SHAPE_VALUE = "clipping shape";
	
	/**
	 * The look for when the default state.
	 */
	public static final String LOOK_MOUSE_NULL = "look.default";
	
	/**
	 * The look for when the mouse is rolling over it.
	 */
	public static final String LOOK_MOUSE_ROLLOVER = "look.rollover";
	
	/**
	 * The look for when the mouse is pressed on it.
	 */
	public static final String LOOK_MOUSE_PRESSED = "look.pressed";
	
	public static final String BORDER_KEY = "border";
	public static final String BORDER_ACTIVE_KEY = "border on";
	public static final String FILTER_KEY = "filter";
	public static final String FILTER_ACTIVE_KEY = "filter active";
	public static final String FILTER_CACHED_IMAGE = "filtercache";
	public static final String CURSOR_KEY = "cursor";
	/**
	 * Held as a transient value, filled by loadKeys from the resources table and copied by
	 * assignMember.
	 */
	public static final String SHADOW_IMAGE_PATH = "shadow image path";
	public static final String OBJECT_ANIMATION_SEQUENCE = "obj anim seq";
	
	public abstract void assign(Object obj);
	
	/**
	 * Copies component state through assignComponent, then the shadow path and a fresh GeneralPath
	 * copy of the clipping, and empties the filter cache so no image from before the change is
	 * reused.
	 */
	public void assignMember(VisualComponent c, boolean cloneChildren) {
		// Only VisualMember sources are accepted; anything else throws before any state is copied.
		if (!(c instanceof VisualMember)) {
			throw new IllegalArgumentException("The argument should be a VisualMember, instead it was a " + c.getClass().getName());
		}
		
		assignComponent(c, cloneChildren);
		
		boolean wasLocked = c.isLocked();
		setLocked(false);
		
		// copy over the shadow image path
		VisualMember source = (VisualMember) c;
		setTransientValue(SHADOW_IMAGE_PATH, source.getTransientValue(SHADOW_IMAGE_PATH));
		
		Shape oldClipping = ((VisualMember) c).getClipping();
		if (oldClipping != null) {
			// includeTransform is false because the source's clipping is already in untransformed
			// coordinates; passing true would apply this member's inverse transform on top of it.
			setClipping(new GeneralPath(oldClipping), false);
		}
		
		// clear out the filter cache since the object has been changed.
		this.setTransientValue(CACHE_FILTER_KEY, null);
		
		setLocked(wasLocked);
		setDirty(true);
	}
	
	/**
	 * Identity returns true at once and non-members are never equivalent. Otherwise the superclass
	 * decides, after getLook has stored a Look for each state on both members.
	 */
	public boolean isEquivalentTo(Object obj) {
		if (!(obj instanceof VisualMember)) {
			return false;
		} else if (obj == this) {
			return true;
		} else {
			VisualMember m = (VisualMember) obj;
			
			// make sure every look exists on both members before comparing
			this.getLook(MouseState.DEFAULT);
			this.getLook(MouseState.PRESSED);
			this.getLook(MouseState.ROLLOVER);
			m.getLook(MouseState.DEFAULT);
			m.getLook(MouseState.PRESSED);
			m.getLook(MouseState.ROLLOVER);
			
			return super.isEquivalentTo(m);
		}
	}
	/**
	 * Bounds are inclusive, so 0 and 1 are both accepted. trimProperties removes the stored value
	 * again when it equals 1.
	 */
	public void setAlpha(float alpha) {
		if (alpha < 0 || alpha > 1) {
			throw new IllegalArgumentException("The alpha value (" + alpha + ") must be between zero and one.");
		} else {
			setValue(ALPHA_KEY, new Float(alpha));
		}
	}
	
	/**
	 * An absent value reads as 1.0, fully opaque.
	 */
	public float getAlpha() {
		Number n = (Number) getValue(ALPHA_KEY);
		if (n == null) return 1.0f;
		else return n.floatValue();
	}
	
	/**
	 * Returns the outline in member coordinates, before getTransform is applied; includeStroke
	 * selects whether the stroke is part of it.
	 */
	public abstract Shape getUntransformedOutline(boolean includeStroke);
	public Shape getOutline(boolean includeStroke) {
		GeneralPath gp = new GeneralPath();
		
		return getOutline(includeStroke, gp);
	}
	
	/**
	 * Fills dest, allocating a path when null, with the untransformed outline mapped through the
	 * transform. It then either clips that path or, when the default look is used, replaces it
	 * with the rectangle the look's non-effect elements produce. Returning dest lets callers reuse
	 * one path across calls.
	 */
	public GeneralPath getOutline(boolean includeStroke, GeneralPath dest) {
		if (dest == null) dest = new GeneralPath();
		
		getUntransformedOutline(includeStroke, dest);
		
		AffineTransform transform = getTransform();
		dest.transform(transform);
		
		// These bounds are measured before clipping; the look branch below works from them.
		Rectangle2D bounds = MiscAWT.getBounds(dest, null, null);
		
		Look look = this.getLook(MouseState.DEFAULT);
		Shape clipping = getClipping();
		
		// The clipping is applied to the path only when the look is unused, because a used look
		// replaces the path with its image rectangle anyway.
		boolean lookUsed = look.isUsed(bounds);
		
		if (clipping != null && !lookUsed) {
			// A non-null rectangle lets Clipper.clipToRect cut the path directly. A null result
			// falls back to intersecting Areas, with the clipping first mapped through the same
			// transform.
			Rectangle2D clippingBounds = RectangleReader.convert(clipping, transform);
			if (clippingBounds != null) {
				Shape clippedBody = Clipper.clipToRect(dest, clippingBounds);
				dest.reset();
				dest.append(clippedBody, false);
			} else {
				Area clippingArea = new Area(clipping);
				clippingArea.transform(transform);
				Area body = new Area(dest);
				body.intersect(clippingArea);
				dest.reset();
				dest.append(body, false);
			}
		}
		
		if (lookUsed) {
			// if there's a clipping rectangle and it has four corners, we
			// must perspective transform the transform corners to be
			// vertices of that clipping rectangle.
			if (clipping != null && look.getTransform().hasCorners()) {
				// it's necessary to clone this becuase we're about to mess
				// with the internal state of the look transform.
			    look = (Look) look.clone();
				
			    // The corners of the unclipped transformed bounds form the source quad and the
			    // look transform's stored corners the destination quad. The clipping rectangle's
			    // corners are sent through that projective map and become the clone's corners.
			    // Example: with bounds (0,0)-(100,100), corners at the same four points and
			    // clipping (0,0)-(50,100), the map is the identity and the new corners are (0,0),
			    // (50,0), (0,100) and (50,100).
			    Point2D oldTL = new Point2D.Double(bounds.getMinX(), bounds.getMinY());
			    Point2D oldTR = new Point2D.Double(bounds.getMaxX(), bounds.getMinY());
			    Point2D oldBL = new Point2D.Double(bounds.getMinX(), bounds.getMaxY());
			    Point2D oldBR = new Point2D.Double(bounds.getMaxX(), bounds.getMaxY());
			    
			    Point2D newTL = look.getTransform().getTopLeft();
			    Point2D newTR = look.getTransform().getTopRight();
			    Point2D newBL = look.getTransform().getBottomLeft();
			    Point2D newBR = look.getTransform().getBottomRight();
			    
			    PerspectiveTransform pt = PerspectiveTransform.getQuadToQuad(
		    		oldTL.getX(), oldTL.getY(),
		    		oldTR.getX(), oldTR.getY(),
					oldBL.getX(), oldBL.getY(),
					oldBR.getX(), oldBR.getY(),
					newTL.getX(), newTL.getY(),
					newTR.getX(), newTR.getY(),
					newBL.getX(), newBL.getY(),
					newBR.getX(), newBR.getY()
				);
		    
			    // MiscAWT.getBounds is given no transform here, so these are the bounds of the
			    // stored clipping shape as it is stored.
			    Rectangle2D clippedBounds = MiscAWT.getBounds(clipping, null, null);
			    
			    look.getTransform().setCorners(
		    		pt.transform(new Point2D.Double(clippedBounds.getX(), clippedBounds.getY()), null),
		    		pt.transform(new Point2D.Double(clippedBounds.getMaxX(), clippedBounds.getY()), null),
		    		pt.transform(new Point2D.Double(clippedBounds.getX(), clippedBounds.getMaxY()), null),
		    		pt.transform(new Point2D.Double(clippedBounds.getMaxX(), clippedBounds.getMaxY()), null)
    		    );
			    
			    bounds = clippedBounds;
			} else if (clipping != null) {
				Rectangle2D clippedBounds = MiscAWT.getBounds(clipping, null, null);
			    bounds = clippedBounds;
			}
			
			// Each non-effect element updates the rectangle held in info, in element order;
			// LookEffect elements are skipped, so effects do not enlarge the outline.
			LookRenderingInfo info = new LookRenderingInfo(bounds);
			
			LookElement[] elements = look.getElements();
			for (int i = 0; i < elements.length; i++) {
				if (!(elements[i] instanceof LookEffect)) {
					elements[i].applyBounds(info);
				}
			}
			
			// The outline becomes just the resulting image rectangle, and the shape's own contour
			// is discarded.
			dest.reset();
			
			Rectangle2D imageBounds = info.getImageBounds();
			dest.append(imageBounds, false);
		}
		
		return dest;
	}
	
	public abstract GeneralPath getUntransformedOutline(boolean includeStroke, GeneralPath dest);
	
	/**
	 * A URL value is downloaded, parsed with MiscAWT.inputShape, and the result stored back so
	 * later calls get the Shape directly. A failed download or parse prints the trace and stores
	 * null, which removes the clipping.
	 */
	public Shape getClipping() {
		Object obj = getValue(CLIPPING_SHAPE_VALUE);
		
		Shape shape = null;
		if (obj instanceof URL) {
			try {
				String s = new String(MiscIO.download(new AuthenticatingURL((URL) obj), null));
				shape = MiscAWT.inputShape(s);
			} catch (Exception e) {
				e.printStackTrace();
			}
			setValue(CLIPPING_SHAPE_VALUE, shape);
		} else {
			shape = (Shape) obj;
		}
		return shape;
	}
	
	/**
	 * The shape is taken in canvas coordinates and is stored relative to the member.
	 */
	public final void setClipping(Shape shape) {
		setClipping(shape, true);
	}
	
	/**
	 * With includeTransform set, the shape is mapped through the inverse transform, so the
	 * clipping follows the member when its transform changes later. For example, under
	 * translate(10,20) a canvas rectangle at (10,20) of size 5x5 is stored at (0,0). A
	 * non-invertible transform surfaces as a RuntimeException, and null clears the clipping.
	 */
	public void setClipping(Shape shape, boolean includeTransform) {
		if (shape != null && includeTransform) {
			AffineTransform t = getTransform();
			try {
				t = t.createInverse();
				shape = t.createTransformedShape(shape);
			} catch (NoninvertibleTransformException e) {
				throw new RuntimeException(e.getMessage());
			}
		}
		
		setValue(CLIPPING_SHAPE_VALUE, shape);
		setDirty(true);
	}
	
	/**
	 * Returns a copy, so callers may change it without altering the member; identity when none is
	 * stored. Changes must go back through setValue(TRANSFORM_KEY), which rejects a zero
	 * determinant.
	 */
	public AffineTransform getTransform() {
		AffineTransform t = (AffineTransform) getValue(TRANSFORM_KEY);
		if (t == null) return new AffineTransform();
		else return new AffineTransform(t);
	}
	
	public boolean getAllowsChildren() {
		return false;
	}
	
	/**
	 * Includes LookEffect elements such as the effect part of the default look;
	 * getBoundsWithoutEffects leaves them out.
	 */
	public final Rectangle2D getBounds() {
		return getBounds(true);
	}
	
	public final Rectangle2D getBoundsWithoutEffects() {
		return getBounds(false);
	}
	
	/**
	 * Lets callers holding a plain VisualComponent get effect-free bounds when the component is a
	 * member, and ordinary bounds otherwise.
	 */
	public static Rectangle2D getBoundsWithoutEffects(VisualComponent c) {
		if (c instanceof VisualMember) return ((VisualMember) c).getBoundsWithoutEffects();
		else return c.getBounds();
	}
	
	/**
	 * Transforms the stroked outline, clips it the same way getOutline does, and measures it. When
	 * the bounds are non-trivial and the default look is used, each look element (effects only if
	 * includeEffects) enlarges them to the image bounds. Unlike getOutline, the look test here
	 * uses the rendering info, and effects can be counted.
	 */
	private final Rectangle2D getBounds(boolean includeEffects) {
		GeneralPath shape = getUntransformedOutline(true, null);
		
		AffineTransform transform = getTransform();
		shape.transform(transform);
		
		Shape abstractShape = shape;
		
		Shape clipping = getClipping();
		if (clipping != null) {
			Rectangle2D clippingRect = RectangleReader.convert(clipping, transform);
			if (clippingRect != null) {
				abstractShape = Clipper.clipToRect(shape, clippingRect);
			} else {
				Area clippingArea = new Area(clipping);
				clippingArea.transform(transform);
				
				Area shapeArea = new Area(shape);
				shapeArea.intersect(clippingArea);
				
				abstractShape = shapeArea;
			}
		}
		
		Rectangle2D bounds;
		
		try {
			bounds = MiscAWT.getBounds(abstractShape, null, null);
		} catch (EmptyShapeException e) {
			// it's a unique corner case.  if the shape has a move (there are no other points), then we can just return a rectangle 0 by 0.  we don't support a path without a move.  that doesn't make any sense.
			
			PathIterator pathIterator = shape.getPathIterator(null);
			// Only the first segment of the unclipped shape is read. A lone move-to at (5,7)
			// yields a 0x0 rectangle at (5,7); any other first segment rethrows the exception.
			float[] coords = new float[6];
			int segmentType = pathIterator.currentSegment(coords);
			if (segmentType == PathIterator.SEG_MOVETO) {
				return new Rectangle2D.Float(coords[0], coords[1], 0, 0);
			} else {
				throw e;
			}
		}
		
		// getLook also stores a default Look when none exists, even when the trivial check below
		// returns first.
		Look look = this.getLook(MouseState.DEFAULT);
		
		// Bounds rejected by LookRenderingInfo.isTrivial are returned before any look element sees
		// them.
		if (LookRenderingInfo.isTrivial(bounds)) {
			return bounds;
		}
		
		LookRenderingInfo info = new LookRenderingInfo(bounds);
		
		if (look.isUsed(info)) {
			LookElement[] elements = look.getElements();
			for (int i = 0; i < elements.length; i++) {
				
				// if we're ignoring effects, don't use them
				if ((elements[i] instanceof LookEffect) && !includeEffects) continue;
				
				elements[i].applyBounds(info);
			}
		
			return info.getImageBounds();
		} else {
			return bounds;
		}
	}
	
	/**
	 * This gets the untransformed bounds.
	 * @return The untransformed bounds.
	 */
	public Rectangle2D getUntransformedBounds() {
		// Includes the stroke but ignores the transform, clipping and look.
		GeneralPath p = getUntransformedOutline(true, null);
		
		return MiscAWT.getBounds(p, null, null);
	}
	
	/**
	 * Rounds half up from the effect-inclusive bounds: a height of 10.4 gives 10 and 10.5 gives
	 * 11.
	 */
	public int getHeight() {
		return  (int) (this.getBounds().getHeight() + 0.5);
	}
	
	public int getWidth() {
		return (int) (this.getBounds().getWidth() + 0.5);
	}
	
	/**
	 * The most recent filtered image built or uncached by _getFilterCachedImage. It is checked out
	 * from the ImageUtilities pool, and cache() checks it back in.
	 */
	transient BufferedImage cachedImage;
	/**
	 * Under cachingLock, each in-memory BufferedImage in the filter table is passed to
	 * MiscAWT.cache and its table entry replaced by the result, which _getFilterCachedImage later
	 * reads back with MiscAWT.uncache when it is a File. The working image is then returned to the
	 * pool before the superclass caches its own state.
	 */
	public void cache() {
		synchronized(cachingLock) {
			
			/*
			 * The first step to caching is to save the images and place the
			 * serialized arrays in the hashtables.
			 */
			
			Hashtable cachedTable = (Hashtable) getTransientValue(CACHE_FILTER_KEY);
			if (cachedTable != null) {
				Enumeration keys = cachedTable.keys();
				while (keys.hasMoreElements()) {
					CachedImageKey key = (CachedImageKey) keys.nextElement();
					Object value = cachedTable.get(key);
					if (value instanceof BufferedImage) {
						BufferedImage bi = (BufferedImage) value;
						try {
							// The ID is the decimal concatenation of the unique ID, "000" and the
							// key's sequence number; unique ID 42 and key_id 3 give 420003. A
							// failure here is swallowed and leaves the image in the table.
							long id = Long.decode(getUniqueID() + "000" + key.key_id);
							cachedTable.put(key, MiscAWT.cache(id, bi));
							
							bi.flush();
							
							bi = null;
						} catch (Exception e) {
						}
					}
				}
				setTransientValue(CACHE_FILTER_KEY, cachedTable, true);
			}
			
			// After check-in the field is cleared, so the next filter request must uncache or
			// rebuild the image.
			if (cachedImage != null) {
				cachedImage.flush();
				ImageUtilities.checkinImage(cachedImage);
				
				cachedImage = null;
			}
		}
		
		super.cache();
	}
	
	/**
	 * False when the member is not attached to a canvas.
	 */
	protected boolean isInPlaybackMode() {
		return getCanvas() != null && getCanvas().vcpPlaybackMode();
	}
	
	/**
	 * Stored as a Boolean; an absent value reads as visible.
	 */
	public void setVisible(boolean b) {
		setValue(VISIBLE_KEY, new Boolean(b));
	}
	
	public void setVisibleInFullScreen(boolean b) {
		setValue(VISIBLE_FULLSCREEN_KEY, new Boolean(b));
	}
	
	public boolean isVisibleInFullScreen() {
		Boolean b = (Boolean) getValue(VISIBLE_FULLSCREEN_KEY);
		if (b == null) return true;
		else return b;
	}
	
	/**
	 * With corners on the default look, only the looks that have corners are given rect as their
	 * corner bounds, and the member geometry is left alone. Otherwise the non-effect elements are
	 * inverted in reverse order to find the untransformed bounds that the look would grow back
	 * into rect, and those bounds are applied with setUntransformedBounds.
	 */
	public void setBounds(Rectangle2D rect) {
		Look mainLook = getLook(MouseState.DEFAULT);
		
		if (mainLook.getTransform().hasCorners()) {
			Look[] looks = new Look[] { mainLook, getLook(MouseState.ROLLOVER), getLook(MouseState.PRESSED) };
			for (int z = 0; z < looks.length; z++) {
			    LookTransform transform = looks[z].getTransform();
			    if (transform.hasCorners()) {
			    	transform.setCornerBounds(rect);
			    }
			}
		} else {
			LookRenderingInfo info = new LookRenderingInfo(rect);
			LookElement[] elements = mainLook.getElements();
			// Reverse order undoes the forward applyBounds sequence from last to first. If the
			// only element widened bounds by 5 on every side, a rect at (0,0) sized 100x100 would
			// invert to (5,5) sized 90x90.
			for (int i = elements.length -1 ; i >= 0; i--) {
				if (!(elements[i] instanceof LookEffect)) {
					elements[i].applyInverseBounds(info);
				}
			}

			Rectangle2D inverseRect = info.getImageBounds();
			
			// A null result means the elements produced no inverse rectangle, which is reported as
			// an IllegalArgumentException.
			if (inverseRect == null) {
				throw new IllegalArgumentException();
			}
			
			try {
				setUntransformedBounds(inverseRect);
			} catch (RuntimeException ex) {
				// The requested rectangle, its inverse and the look are printed to standard error
				// before the exception is rethrown.
				System.err.println("setBounds: rect = " + rect);
				System.err.println("setBounds: inverseRect = " + inverseRect);
				System.err.println("setBounds: mainLook = " + mainLook);
				throw ex;
			}
	    }
	}

	public boolean isVisible() {
		Boolean b = (Boolean) getValue(VISIBLE_KEY);
		if (b == null) return true;
		else return b;
	}
	
	/**
	 * Paints with children and outside preview mode.
	 */
	public final void paint(float tick, Graphics g, boolean topleft) {
		paint(tick, g, topleft, true, false);
	}
	
	/**
	 * Hook for subclasses. Returning true means the subclass has handled the clipping itself; the
	 * default false makes paint clip the graphics with the clipping shape.
	 */
	public boolean paintClipping(Graphics2D g, Shape clippedShape) {
		return false;
	}
	
	/**
	 * Notifies that the parent VisualScrollPane of this object on a scrollbar change, so the children can adjust
	 * themselves appropriately.
	 */
	public void resizeToScrollingPane(Rectangle2D viewportBounds) {
		// this method intentionally left blank; most VisualMembers don't need to cope with this
	}
	
	/**
	 * Same as the tick form above, but with a choice of whether children are painted.
	 */
	public final void paint(float frame, Graphics g, boolean topleft, boolean includeChildren) {
		paint(frame, g, topleft, includeChildren, false);
	}
	
	/**
	 * Uses tick 0.0.
	 */
	public final void paint(Graphics g, boolean topleft, boolean includeChildren, boolean previewMode) {
		paint(0.0f, g, topleft, includeChildren, previewMode);
	}
	
	/**
	 * Three paths. An active object animation at a non-default tick paints itself through
	 * ManagedObjectAnimation. An enabled ObjectAnimationSequence at a non-default tick paints the
	 * matching frame. Otherwise normal painting runs: visibility and clip culling, the alpha
	 * composite, choice of mouse state, then either a cached or freshly built look rendering drawn
	 * as an image, or a direct paintMember.
	 */
	public void paint(float tick, Graphics g, boolean topleft, boolean includeChildren, boolean previewMode) {
		
		if (isObjectAnimationActive() && tick != VisualCanvas.DEFAULT_TICK) {
			ManagedObjectAnimation anim = getObjectAnimation();
			anim.paint(tick, g, topleft, includeChildren, previewMode);
		}
		else if (tick != VisualCanvas.DEFAULT_TICK &&
			isObjectAnimationSupported() &&
			getObjectAnimationSequence().isEnabled()) {
			ObjectAnimationSequence seq = getObjectAnimationSequence();
			// The tick is converted to a fraction of the sequence, with a flag taken from the
			// trigger type, and the sequence paints this member at that fraction.
			float fraction = seq.convertToFraction(tick, seq.getTriggerType() == 2);
			seq.paint((Graphics2D) g, this, fraction);
		}
		else {
			int tx, ty;

			if (!previewMode) {
				if (!isVisible()) return;
			}
			
			// Works on an OptimizedGraphics2D over a copy of g, so composite, transform and clip
			// changes stay off the caller's graphics. Every early return below disposes it.
			Graphics2D og = new OptimizedGraphics2D((Graphics2D) g.create());
			
			// make sure we're being asked to paint the same portion of the screen
			// as we would.  if not, exit all of the stuff and don't bother painting
			Rectangle r = getBounds().getBounds();
			tx = r.x;
			ty = r.y;

			if (topleft) {
				tx = 0;
				ty = 0;
			}
			
			if (getParent() instanceof VisualCanvas) {
				// when painted directly by the canvas, skip members outside
				// the current clip rectangle.
				if (!og.hitClip(tx, ty, r.width, r.height)) {
					og.dispose();
					return;
				}
			}
			
			// When the KEY_RENDER_OBJECTS hint asks for selected objects only, unselected members
			// draw nothing.
			if (og.getRenderingHint(KEY_RENDER_OBJECTS) != null && og.getRenderingHint(KEY_RENDER_OBJECTS).equals(VALUE_RENDER_SELECTED_OBJECTS)) {
				if (!isSelected()) {
					og.dispose();
					return;
				}
			}
			
	        // Sets the hint only on og when the caller gave none, so nested paint calls see an
	        // explicit value.
	        if (og.getRenderingHint(KEY_INCLUDE_CONTROLS) == null) {
	            og.setRenderingHint(KEY_INCLUDE_CONTROLS, VALUE_INCLUDE_CONTROLS_FALSE);
	        }
			
			// Outside preview mode, an alpha below 0.0001 counts as invisible and nothing is
			// drawn.
			if (!previewMode) {
				if (getAlpha() < 0.0001f) {
					og.dispose();
					return;
				}
	  		}
			
			// make sure that the alpha is taken into account.
			
			Composite oldComposite = og.getComposite();
			
			// The member alpha is multiplied into an existing AlphaComposite, keeping that
			// composite's rule: member 0.5 under a composite of 0.8 paints at 0.4. Any other
			// composite type throws after disposing og. Preview mode ignores member alpha.
			float effectiveAlpha = this.getAlpha();
			if (effectiveAlpha < 1 && !previewMode) {
				int renderRule = AlphaComposite.SRC_OVER;
				
				if (oldComposite instanceof AlphaComposite) {
					AlphaComposite ac = (AlphaComposite) oldComposite;
					if (ac.getRule() != AlphaComposite.SRC_OVER && ac.getRule() != 1) {
						og.dispose();
						throw new RuntimeException("When asked to paint, the VisualMember \"" + this + "\" was provided an AlphaComposite that was not a SRC_OVER composite.  The default method only supports SRC_OVER composites; you need to either provide a SRC_OVER composite or override the paint() method.");
					}
					
					effectiveAlpha *= ac.getAlpha();
					renderRule = ac.getRule();
				} else if (oldComposite != null) {
					og.dispose();
					throw new RuntimeException("When asked to paint, the VisualMember \"" + this + "\" was provided a \"" + oldComposite.getClass().getName() + ".  The default method only supports AlphaComposite.SRC_OVER composites; you need to either provide this composite or override the paint() method.");
				}
				
				og.setComposite(AlphaComposite.getInstance(renderRule, effectiveAlpha));
			}
			
			AffineTransform myTransform = new AffineTransform(og.getTransform());
			
			// keep the transform before the member's own translation and
			// transform are applied; the look rendering is drawn with it.
			AffineTransform originalTransform = new AffineTransform(myTransform);
			
			// In topleft mode the member moves by minus its bounds origin so that its top-left
			// lands at (0,0); its own transform is concatenated after that.
			if (topleft) {
				Rectangle2D memberBounds = getBounds();
				myTransform.translate(-memberBounds.getX(), -memberBounds.getY());
			}
			
			myTransform.concatenate(getTransform());
	
			Shape clippingShape = getClipping();
			
			og.setTransform(myTransform);
					
			// An explicit KEY_MOUSE_MODE hint wins. Otherwise a mouse location inside the member
			// gives PRESSED when the pressed hint is true and ROLLOVER when it is false or absent,
			// while no location or a point outside keeps DEFAULT.
			MouseState mode = MouseState.DEFAULT;
			MouseState mouseMode = (MouseState) og.getRenderingHint(KEY_MOUSE_MODE);
			if (mouseMode != null) {
				mode = mouseMode;
			} else {
				Point2D mouseLoc = (Point2D) og.getRenderingHint(KEY_MOUSE_LOCATION);
				Boolean pressed = (Boolean) og.getRenderingHint(KEY_MOUSE_PRESSED);
				if (mouseLoc != null) {
					if (pressed == null) pressed = Boolean.FALSE;
					if (contains(mouseLoc)) {
						if (pressed.booleanValue()) mode = MouseState.PRESSED;
						else mode = MouseState.ROLLOVER;
					}
				}
			}
			
			boolean needToPaintMember = true;
			// isLookUsed is also true when a filter is active, so filtered members are drawn
			// through this offscreen path as well.
			if (isLookUsed(mode)) {
				LookRendering rendering;
				
				try {
					// Renderings are cached per state under "look.rendering." followed by the
					// state name, and setDirty clears all three. An exception while uncaching is
					// logged and treated as a cache miss.
					rendering = uncacheRendering("look.rendering." + mode);
				} catch (Exception e) {
					ErrorManager.println(e);
					rendering = null;
				}
				
				// While any text box in this member's subtree is being edited, the cached
				// rendering is not used, so the edit shows up in a fresh rendering.
				VisualTextBox vtb = getEditingTextBox(this);
				if (vtb != null && vtb.isEditing()) {
					rendering = null;
				}
				
				if (rendering == null) {
					Look look = getLook(mode);
					AffineTransform t = getTransform();
					
					// The offscreen size is the transformed outline's bounds rounded up. The tiny
					// subtraction keeps rounding noise from adding a pixel: a width of
					// 100.00000001 becomes 100 rather than 101.
					Shape untransformedOutline = getUntransformedOutline(true);
					Rectangle2D bounds2D = MiscAWT.getBounds(untransformedOutline, t, null);
					int imageWidth = MathG.ceilInt(bounds2D.getWidth() - 0.0000001);
					int imageHeight = MathG.ceilInt(bounds2D.getHeight() - 0.0000001);
					
					Rectangle2D clippedBounds = null;
					if (clippingShape != null) {
						// we don't use MiscAWT.getTransformedBounds() here, because we need to make sure
						// the clipping rectangle doesn't overlap anything outside of the object.  it seems
						// foolish to be off by one pixel here.  in defense of this approach, our Shape.intersects()
						// call should be fast, so it's unlikely we really need much/any performance enhancements
						// in this area for normal files.
						Area clippingArea = new Area(clippingShape);
						Rectangle2D untransformedBounds = MiscAWT.getBounds(untransformedOutline, t, null);
						clippingArea.intersect(new Area(untransformedBounds));
						clippedBounds = clippingArea.getBounds2D();
					}
					
					// The image comes from the shared pool as TYPE_INT_ARGB and inherits og's
					// hints. The translate and transform map member coordinates into image pixels,
					// with the bounds origin at pixel (0,0).
					BufferedImage renderImage = ImageUtilities.checkoutImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB, true);
					Graphics2D renderGraphics = renderImage.createGraphics();
					renderGraphics.setRenderingHints((RenderingHints) og.getRenderingHints().clone());
					
					renderGraphics.translate(-bounds2D.getX(), -bounds2D.getY());
					renderGraphics.transform(t);
					renderGraphics.clip(clippingShape);
					
					// The member, and optionally its children, are painted into the image; an
					// active filter is applied to those pixels before the look sees them.
					paintMember(tick, renderGraphics);
					
					if (includeChildren) paintMemberChildren(tick, renderGraphics, previewMode);
					
					renderGraphics.dispose();
					
					if (isFilterActive()) renderImage = filterMember(renderImage);
					
					// The rendering records where the image sits in canvas space; its size is the
					// rounded-up integer size, not the exact bounds.
					rendering = new LookRendering(renderImage, true);
					Rectangle2D renderingBounds = new Rectangle2D.Double(bounds2D.getX(), bounds2D.getY(), imageWidth, imageHeight);
					rendering.setImageBounds(renderingBounds);

					// With a clipping, a look that has corners is cloned and its corners remapped
					// to the clipped area, as in getOutline, so the stored look is left unchanged.
					if (clippedBounds != null) {
						if (look.getTransform().hasCorners()) {
						    look = (Look) look.clone();
						    
						    Point2D oldTL = new Point2D.Double(renderingBounds.getMinX(), renderingBounds.getMinY());
						    Point2D oldTR = new Point2D.Double(renderingBounds.getMaxX(), renderingBounds.getMinY());
						    Point2D oldBL = new Point2D.Double(renderingBounds.getMinX(), renderingBounds.getMaxY());
						    Point2D oldBR = new Point2D.Double(renderingBounds.getMaxX(), renderingBounds.getMaxY());
						    
						    Point2D newTL = look.getTransform().getTopLeft();
						    Point2D newTR = look.getTransform().getTopRight();
						    Point2D newBL = look.getTransform().getBottomLeft();
						    Point2D newBR = look.getTransform().getBottomRight();
						    
						    PerspectiveTransform pt = PerspectiveTransform.getQuadToQuad(
					    		oldTL.getX(), oldTL.getY(),
					    		oldTR.getX(), oldTR.getY(),
								oldBL.getX(), oldBL.getY(),
								oldBR.getX(), oldBR.getY(),
								newTL.getX(), newTL.getY(),
								newTR.getX(), newTR.getY(),
								newBL.getX(), newBL.getY(),
								newBR.getX(), newBR.getY()
							);
						    
						    look.getTransform().setCorners(
					    		pt.transform(new Point2D.Double(clippedBounds.getX(), clippedBounds.getY()), null),
					    		pt.transform(new Point2D.Double(clippedBounds.getMaxX(), clippedBounds.getY()), null),
					    		pt.transform(new Point2D.Double(clippedBounds.getX(), clippedBounds.getMaxY()), null),
					    		pt.transform(new Point2D.Double(clippedBounds.getMaxX(), clippedBounds.getMaxY()), null)
					    	);
						}
						
						// The clipped bounds become relative to the rendering's origin: a
						// rendering at (40,30) with clipped bounds at (50,35) sized 20x10 gives
						// corners at (10,5) sized 20x10.
						clippedBounds.setFrame(
							clippedBounds.getX() - renderingBounds.getX(),
							clippedBounds.getY() - renderingBounds.getY(),
							clippedBounds.getWidth(),
							clippedBounds.getHeight()
						);
						rendering.setCorners(clippedBounds);
					}
					
					// text boxes with only a shadow or reflection get just the effect
					// and transform applied; the member itself is painted afterwards.
					if (!look.getBorder().isUsed() && !look.getEdge().isUsed() && look.getEffect().isUsed() &&
						(look.getEffect().isShadow() || look.getEffect().isReflection()) &&
						!look.getMask().isUsed() &&
						!look.getImageFilter().isUsed() && !isFilterActive() &&
						(this instanceof VisualTextBox)
					) {
						// Only the effect and the transform are applied to the rendering. The
						// "onlyShadow" marker later sets needToPaintMember, so the text box itself
						// is then drawn directly over the effect.
						look.getEffect().apply(rendering, false);
						look.getTransform().apply(rendering);
						
						rendering.set("onlyShadow", Boolean.TRUE);
					} else {
						// When corners are set, a look whose top-left and bottom-right lie within
						// 1 pixel of each other is not applied; corners at (10,10) and
						// (10.5,10.5), about 0.71 apart, leave the rendering as the plain image.
						LookTransform lt = look.getTransform();
						boolean hasContent;
						if (lt.hasCorners()) {
							hasContent = lt.getTopLeft().distance(lt.getBottomRight()) > 1; 
						} else {
							hasContent = true;
						}
						
						if (hasContent) {
							look.apply(rendering);
						}
					}
					
					// The new rendering is cached even when an editing text box forced the
					// rebuild.
					cacheRendering(rendering, "look.rendering." + mode);
				}
				
				// Drawn with the transform from before the member's own translation and transform,
				// since the rendering already contains the member transform and sits at
				// imageBounds in canvas space. In topleft mode it is shifted back by the image
				// origin.
				BufferedImage renderedImage = rendering.getImage(true);
				Graphics2D copy = (Graphics2D) og.create();
				try {
					copy.setTransform(originalTransform);
					
					Rectangle2D imageBounds = rendering.getImageBounds();

					float memberDX = (float) imageBounds.getX();
					float memberDY = (float) imageBounds.getY();
					
					if (topleft) {
						copy.translate(-memberDX, -memberDY);
					}
					
					VisualComponent.drawImage(copy, renderedImage, imageBounds, null);
					
					if (topleft) {
						copy.translate(memberDX, memberDY);
					}
				} finally {
					// Runs even when drawing throws: the image is detached and the rendering
					// flushed once drawn, and the graphics copy is disposed.
					rendering.setImage(null, true);
					rendering.flush();
					copy.dispose();
				}
				
				// After a look rendering the member is not painted again, unless the effect-only
				// text box marker asks for the body to be drawn on top.
				needToPaintMember = Boolean.TRUE.equals(rendering.get("onlyShadow"));
			}
			
			// Direct drawing: the clipping goes through the paintClipping hook, otherwise og is
			// clipped, and then the member and its children paint with the member transform in
			// place.
			if (needToPaintMember) {
				if (clippingShape != null) {
					if (!paintClipping(og, clippingShape)) {
						og.clip(clippingShape);
					}
				}
				
				this.paintMember(tick, og);
				if (includeChildren) this.paintMemberChildren(tick, og, previewMode);
			}
			               
			og.dispose();
		}
	}

	/**
	 * Depth-first search that tests the node itself before its children and returns the first text
	 * box found in editing state, or null.
	 */
	private VisualTextBox getEditingTextBox(DocumentNode node) {
		if (node instanceof VisualTextBox && ((VisualTextBox) node).isEditing()) {
			return (VisualTextBox) node;
		}
				
		for (int i = 0; i < node.getChildCount(); i++) {
			VisualTextBox vtb = getEditingTextBox(node.getChildAt(i));
			if (vtb != null) {
				return vtb;
			}
		}
		
		return null;
	}
	
	protected final void paintMemberChildren(Graphics g, boolean previewMode) {
		paintMemberChildren(0.0f, g, previewMode);
	}
	
	/**
	 * Each child paints on its own graphics copy, with topleft false and its children included.
	 * Every child must be a VisualMember, because each one is cast.
	 */
	protected void paintMemberChildren(float tick, Graphics g, boolean previewMode) {
		for (int i = 0; i < getChildCount(); i++) {

			Object child = getChildAt(i);

			Graphics2D childGraphics = (Graphics2D) g.create();
			((VisualMember) child).paint(tick, childGraphics, false, true, previewMode);
			childGraphics.dispose();
		}
	}
	
	/**
	 * Draws the member in its own coordinates; the graphics passed in already carries the member
	 * transform.
	 */
	public abstract void paintMember(float tick, Graphics2D g);
	
	public final void paintMember(Graphics2D g) {
		paintMember(0.0f, g);
	}
	
	/**
	 * The default reports the paint as cacheable in every mode.
	 */
	public boolean isPaintCacheable(boolean previewMode) {
		return true;
	}

	/**
	 * Converts the transform's rotation angle from radians to degrees.
	 */
	public float getRotation() {
		AffineTransform transform = this.getTransform();
		float theta = (float) Math.toDegrees(AffineTransformUtils.getRotationAngle(transform));
		return theta;
	}

	/**
	 * Clamps newBounds to the canvas rectangle from (0,0) to the canvas width and height, then
	 * changes and returns that same object. With a canvas 30 wide, (-10,5) sized 50x50 becomes
	 * (0,5) sized 30x50 if the canvas is at least 55 tall. The member must be attached to a
	 * canvas.
	 */
	public Rectangle2D getScalingTransform(Rectangle2D oldBounds, Rectangle2D newBounds) {
		this.getBounds();
		
		double x1 = newBounds.getX();
		double y1 = newBounds.getY();
		double x2 = newBounds.getX() + newBounds.getWidth();
		double y2 = newBounds.getY() + newBounds.getHeight();
		double canvasWidth = this.getCanvas().getWidth();
		double canvasHeight = this.getCanvas().getHeight();
		
		if (x1 < 0){ x1 = 0;}
		if (y1 < 0){ y1 = 0;}
		if (x2 > canvasWidth){ x2 = canvasWidth;}
		if (y2 > canvasHeight){ y2 = canvasHeight;}
		
		newBounds.setFrame(x1, y1, (x2-x1), (y2-y1));
		return newBounds;
	}
	
	/**
	 * Translates this member.  The offset is mapped through the inverse of
	 * the member's transform, then applied to the fill, stroke, clipping
	 * and the member itself.
	 */
	public void translate(double dx, double dy) {
		// A locked member, or a zero offset, returns before any change or thumbnail reset.
		if (this.isLocked()) return;
		
		if (dx == 0 && dy == 0) return;
		
		double[] d = new double[6];
		
		AffineTransform transform;
		
		try {
			transform = getTransform().createInverse();
		} catch (NoninvertibleTransformException e) {
			throw new RuntimeException(e.getLocalizedMessage());
		}
		// Only the linear part of the inverse is used, because the offset is a direction and not a
		// position. Under scale(2,2) the inverse halves it, so a canvas move of (10,0) becomes
		// (5,0) in member coordinates.
		transform.getMatrix(d);
		
		double x = dx;
		double y = dy;
		
		dx = x * d[0] + y * d[2];
		dy = x * d[1] + y * d[3];
		
		this.translateFill(dx, dy);
		this.translateStroke(dx, dy);
		this.translateClipping(dx, dy);
		this.translateMember(dx, dy);
		
		VisualCanvas vc = getCanvas();
		if (vc != null) {
			vc.clearThumbnails();
		}
	}
	
	/**
	 * The offset is already in member coordinates, so includeTransform is false to avoid mapping
	 * it a second time.
	 */
	protected void translateClipping(double dx, double dy) {
		Shape shape = getClipping();
		if (shape != null) {
			shape = MiscAWT.translate(shape, dx, dy);
			setClipping(shape, false);
		}
	}
	
	/**
	 * t acts in member coordinates. A null clipping stays null, since
	 * AffineTransform.createTransformedShape returns null for a null shape.
	 */
	protected void transformClipping(AffineTransform t) {
		Shape shape = getClipping();
		shape = t.createTransformedShape(shape);
		setClipping(shape, false);
	}
	
	public boolean canAcceptChild(DocumentNode n) {
		return true;
	}
	
	public boolean contains(Point2D p) {
		return contains(p, false);
	}
	
	/**
	 * An invisible member contains no point unless ignoreVisibility is set; the geometry test is
	 * left to the superclass.
	 */
	public boolean contains(Point2D p, boolean ignoreVisibility) {
		if (!ignoreVisibility && !isVisible()) return false;
		return super.contains(p);
	}
	
	/**
	 * Uses getOutline, so the clipping, or the look's image rectangle when a look is used, decides
	 * the hit.
	 */
	public boolean intersects(Rectangle2D r) {
		return this.getOutline(true).intersects(r);
	}
	
	/**
	 * Only members implementing HasStroke are affected; the stroke paint is shifted by the same
	 * member-space offset.
	 */
	protected void translateStroke(double dx, double dy) {
		
		if (this instanceof HasStroke) {
			HasStroke s = (HasStroke) this;
			s.setStrokePaint(MiscAWT.translate(s.getStrokePaint(), dx, dy));
		}
	}
	
	/**
	 * Returns true for any set of flavors.
	 */
	public static boolean accepts(DataFlavor[] flavors) {
		return true;
	}
	
	public boolean scalesProportionally() {
		return true;
	}
	
	/**
	 * Returns a VisualMember based on the file supplied.  This can throw
	 * an exception because there are all sorts of bad things that can
	 * happen with images and other file types that are supposed to exist,
	 * but don't.
	 */
	public static final VisualMember[] createVisualMember(File file, TaskDescription taskDescription) throws Exception {
		// No frame is passed, so no temporary progress task is created.
		return createVisualMember(file, taskDescription, null);
	}
	
	/**
	 * Creates objects from a file.
	 * @param file
	 * @param taskDescription
	 * @param frame 
	 * @return A single or multiple VisualMember array depending on the driver converting it in createVisualMember
	 * @throws Exception
	 */
	public static VisualMember[] createVisualMember(File file, TaskDescription taskDescription, ApplicationFrame frame) throws Exception {
		// The check fires only with a frame and no task description, which is the case where a
		// progress task may be created below.
		if (taskDescription == null && frame != null && SwingUtilities.isEventDispatchThread()) {
			throw new RuntimeException("This method cannot be called from the AWT thread, since it might invoke a modal dialog.");
		}
		
		// Files over 300 KB (307,200 bytes) get a temporary task when a frame exists and none was
		// passed; the finally block finishes it.
		int length = (int) file.length();
		
		TaskDescription tempTD = null;
		if (frame != null && taskDescription == null && length > 300*1024) {
			tempTD = frame.createTaskDescription(Strings.Get("importingFilesMessage1"), Strings.Get("importingFilesTitle"));
			tempTD.setMaximum(length);
			tempTD.setIndeterminate(false);
			tempTD.setNote(Strings.Get("importingFilesMessage2", ""));
			tempTD.setProgress(0);
			tempTD.setIndeterminate(true);
			taskDescription = tempTD;
		}
		
		VisualMember[] ret = null;
		
		Exception observedException = null;
		
		try
		{
			String type = MiscIO.getFileType(file, true);
			if(SUPPORT_ANIMATIONS && VisualAnimationMember.supportsFile(file)) {
				Repaintable r = null;
				if(frame != null) {
					r = frame.getRepaintableDelegate();
				}
				VisualMember m = VisualAnimationMember.createMember(file, r, taskDescription);
				if(m != null) ret = new VisualMember[] {m};
			} else if (ImageUtilities.supportsReadingFileType(type)) {
				// A failure building the image is logged and leaves ret null, which ends in the
				// UnsupportedFileException below.
				try {
					ret = new VisualMember[]{new VisualImage(file, taskDescription)};
				} catch (Exception e) {
					ErrorManager.println(e);
				}
			} else if(VisualAnimationMember.supportsFile(file)) {
				Repaintable r = null;
				if(frame != null) {
					r = frame.getRepaintableDelegate();
				}
				VisualMember m = VisualAnimationMember.createMember(file, r, taskDescription);
				if(m != null) ret = new VisualMember[] {m};
			} else if(type.equals("rtf")) {
				DefaultStyledDocument doc = new DefaultStyledDocument();
				FileInputStream in = new FileInputStream(file);
				try {
					// An IOException during the RTF read is ignored, so the text box gets whatever
					// was read before it.
					MiscAWT.getRTFEditorKit().read(in, doc, 0);
				} catch (IOException e) {
				} finally {
					in.close();
				}
				ret = new VisualMember[]{new VisualTextBox(doc)};
			} else if(SUPPORT_ANIMATIONS && type.equals("swf")) {
				// Returns at once, skipping the naming and drag-table steps below; the finally
				// block still finishes the temporary task.
				return new VisualMember[]{new VisualSWFMember(file)};
			} else if(type.equals("txt") || type.equals("text"))
			{
				ret = new VisualMember[]{new VisualTextBox(MiscIO.readFile(file).toString(), false)};
			} else if (type.equals("zip") || type.equals("jar")){
				// zip files aren't handled
				throw new UnsupportedFileException("Sorry, can't read file: " + file.getName(), file.getName());
			} else {
				// otherwise try to read it as an xml zip document
				
				try {
					long time = System.currentTimeMillis();
					DocumentNode[] roots;
					// The "sax.parsing" roaming preference chooses the streaming reader; otherwise
					// the tag reader is used, with the same arguments.
					if (PreferenceManager.roaming.getBoolean("sax.parsing", false)) {
						XMLZipSaxReader r = new XMLZipSaxReader(file, null, true, new String[] { "preview" }, true, taskDescription);
						r.read();
						roots = createVisualComponent(r.getDocumentReader(), r.resourceMap, false, true, taskDescription);
					} else {
						XMLZipReader r = new XMLZipReader(file, null, true, new String[] { "preview" }, true, taskDescription);
						r.read();
						roots = createVisualComponent(r.getMainTag(), r.resourceMap, false, taskDescription);
					}
					

					// Roots with a specific creator value, or a save path ending in "button",
					// whose internal_version is missing or below 0.15, have every text box inset
					// set to zero. Version 0.1 is stripped and 0.2 is not.
					for (int i = 0; i < roots.length; i++) {
						String creator = (String) roots[i].getValue("creator");
						Number internalVersion = (Number) roots[i].getValue("internal_version");
						String savePath = (String) roots[i].getValue("save_path");
						String suffix = (savePath == null ? null : MiscIO.getSuffix(savePath, true));
						
						boolean missingTextInsets = (internalVersion == null ? true : internalVersion.floatValue() < 0.15f);
						
						if (missingTextInsets && ("WebBlender".equals(creator) || "button".equals(suffix))) {
							stripTextInsets(roots[i]);
						}
					}
					
					time = System.currentTimeMillis() - time;
					// Loads over 120000 ms are logged in minutes; 150000 ms prints 2.5.
					if (time > 120000) {
						double minutes = ((double) time) / (1000*60);
						System.out.println("Loading a file took " + minutes + " min (" + file.getAbsolutePath() + ")");
					}
					VisualMember[] m = new VisualMember[roots.length];
					for (int i = 0; i < roots.length; i++) {
						// Every group root is marked as clip art, and also as a button when the
						// file passes the button file filter.
						if (roots[i] instanceof VisualGroup) {
							if (Tech4Learning.getButtonFileFilter().accept(file.getParentFile(), file.getName())) {
								roots[i].setValue("button", Boolean.TRUE);
							}
							
							((VisualGroup) roots[i]).setClipArt(true);
						}
						
						// A canvas root is cached first and then converted into a single member.
						if (roots[i] instanceof VisualCanvas) {
							((VisualCanvas) roots[i]).cache();
							m[i] = ((VisualCanvas) roots[i]).convertToVisualMember(true);
						} else if (roots[i] instanceof VisualMember) {
							m[i] = (VisualMember) roots[i];
						} else {
							throw new RuntimeException("I saw a \"" + roots[i].getClass().getName() + " and I was expecting a visual member...");
						}
					}
					
					// Null conversions are dropped. If every root converted to null, ret stays
					// null and the method ends in UnsupportedFileException.
					int nc = 0;
					for (int i = 0; i < m.length; i++) {
						if (m[i] != null) nc++;
					}
					if (nc > 0) {
						ret = new VisualMember[nc];
						nc = 0;
						for (int i = 0; i < m.length; i++) {
							if (m[i] != null) ret[nc++] = m[i];
						}
					}
				} catch (Exception e)
				{
					// A native parse error is held here and surfaces below only as a
					// FileLockedException; otherwise it is just logged. Cancellation raised inside
					// this block is caught here too, and the checkCancellation call after the
					// finally block gives it another chance to surface.
					observedException = e;
				}
			}
		} catch (UserCancelledException e)
		{
			throw e;
		} finally {
			if (tempTD != null) tempTD.finish();
		}
		
		if (taskDescription != null) taskDescription.checkCancellation();
		
		// The localized name is used only when it differs from the file name, and a "name" entry
		// in the drag table overrides it. Each member records its source file as a transient
		// value, and its lock state is restored afterwards.
		if (ret != null && ret.length > 0) {
			// localized filename
			String localizedName = MiscIO.getLocalizedFilename(file);
			if (localizedName.equals(file.getName())) localizedName = null;
			
			String dname = (String) DRAG_HASHTABLE.get("name");
			String library = (String) DRAG_HASHTABLE.get(LIBRARY_MEMBER);
			for (int i = 0; i < ret.length; i++) {
				boolean isLocked = ret[i].isLocked();
				ret[i].setLocked(false);
				if (localizedName != null) {
					ret[i].setName(localizedName);
				}
				ret[i].setTransientValue("source", file, true);
				if (dname != null) ret[i].setName(dname);
				if (library != null) {
					ret[i].setValue(LIBRARY_MEMBER, "true", true);
				}
				ret[i].setLocked(isLocked);
			}
			// Cleared only on success, so a failed import keeps the drag entries.
			DRAG_HASHTABLE.clear();
			return ret;
		} else {			
			// If there is a FileLockedException it is most likely the real error that occurred, since it causes the
			// parsing to fail with an unrelated error later. So, we check for it first.
			if (observedException instanceof FileLockedException) {
				throw observedException;
			}
			
			if (observedException != null) {
				ErrorManager.println(observedException);
			}
			
			// print some debugging info
			System.err.println("file: " + file.getAbsolutePath());
			System.err.println("canRead(): " + file.canRead());
			System.err.println(MiscIO.getFileType(file, true));
			throw new UnsupportedFileException("Unable to read file: \"" + file + "\"", file.getName());
		}
	}
	
	public static VisualMember[] createVisualMember(AuthenticatingURL url, TaskDescription taskDescription) throws Exception {
		// There is no three-argument URL overload, so this resolves to the Object form, which
		// routes back to the four-argument URL form with a null name.
		return createVisualMember(url, taskDescription, null);
	}
	
	/**
	 * The name comes from the argument, then the drag table's "name", then url.getFile(), and is
	 * shown in the download note. The type is taken from the URL. Images are downloaded to a
	 * temporary file first, and native documents are read directly. Native read errors are logged
	 * rather than rethrown.
	 */
	public static VisualMember[] createVisualMember(AuthenticatingURL url, String name, TaskDescription taskDescription, ApplicationFrame frame) throws Exception {
		if (taskDescription == null && frame != null && SwingUtilities.isEventDispatchThread()) {
			throw new RuntimeException("This method cannot be called from the AWT thread, since it might invoke a modal dialog.");
		}
		
		String dragname = (String) DRAG_HASHTABLE.get("name");
		if (name == null) {
			name = dragname;
			
			if (name == null) name = url.getFile();
		} 
		
		if(taskDescription != null) {
			taskDescription.setNote(Strings.Get("IO.DownloadingFileMessageColon", name));
		}
		
		VisualMember[] ret = null;
		
		String type = MiscIO.getFileType(url, true);
		
		if(SUPPORT_ANIMATIONS && VisualAnimationMember.supportsReadingFileType(type)) {
			Repaintable r = null;
			if(frame != null) {
				r = frame.getRepaintableDelegate();
			}
			VisualMember m = VisualAnimationMember.createMember(url, r, taskDescription);
			if(m != null) ret = new VisualMember[] {m};
		} else if (ImageUtilities.supportsReadingFileType(type)) {
			String urlString = url.toString();

			// The file name is the URL text after the last "/" with its suffix removed; it names
			// the temporary file, and the final loop renames the member whenever name is non-null.
			String fileName = urlString.substring(urlString.lastIndexOf("/") + 1);
			fileName = MiscIO.getFileNameWithoutSuffix(fileName);
			
			File file = FileManager.createTempFile(-1L, null, fileName, type, true);

			MiscIO.downloadURL(url, file, taskDescription);
			
			if (taskDescription != null) taskDescription.checkCancellation();
			VisualMember m = new VisualImage(file, null);
			m.setName(fileName);
			ret = new VisualMember[]{m};
		} else if(VisualAnimationMember.supportsReadingFileType(type)) {
			Repaintable r = null;
			if(frame != null) {
				r = frame.getRepaintableDelegate();
			}
			VisualMember m = VisualAnimationMember.createMember(url, r, taskDescription);
			if(m != null) ret = new VisualMember[] {m};
		} else if(type.equals("rtf")) {
			DefaultStyledDocument doc = new DefaultStyledDocument();
			InputStream in = url.openStream();
			try {
				MiscAWT.getRTFEditorKit().read(in, doc, 0);
			} catch (IOException e) {
			} finally {
				in.close();
			}
			ret = new VisualMember[]{new VisualTextBox(doc)};
		} else if(type.equals("txt") || type.equals("text"))
		{
			ret = new VisualMember[]{new VisualTextBox(MiscIO.readFile(url).toString(), false)};
		} else if (type.equals("zip") || type.equals("jar")){
			// zip files aren't handled
			throw new UnsupportedFileException("Sorry, can't read file: " + url.toString(), url.getFile());
		} else {
			
			// assume it's a native document
			try {
				DocumentNode[] roots;
				if (PreferenceManager.roaming == null || !PreferenceManager.roaming.getBoolean("sax.parsing", false)) {
					XMLZipReader r = new XMLZipReader(url, -1L, null, new String[] { "preview" }, taskDescription);
					r.read();
					roots = createVisualComponent(r.getMainTag(), r.resourceMap, false, taskDescription);
				} else {
					XMLZipSaxReader r = new XMLZipSaxReader(url, -1L, null, new String[] { "preview" }, taskDescription);
					r.read();
                    roots = createVisualComponent(r.getDocumentReader(), r.resourceMap, false, true, taskDescription);
				}
				
				// A null result from the reader returns null instead of throwing.
				if (roots == null) {
					return null;
				}
				
				for (int i = 0; i < roots.length; i++) {
					String creator = (String) roots[i].getValue("creator");
					Number internalVersion = (Number) roots[i].getValue("internal_version");
					String savePath = (String) roots[i].getValue("save_path");
					String suffix = (savePath == null ? null : MiscIO.getSuffix(savePath, true));
					
					boolean missingTextInsets = (internalVersion == null ? true : internalVersion.floatValue() < 0.15f);
					
					if (missingTextInsets && ("WebBlender".equals(creator) || "button".equals(suffix))) {
						stripTextInsets(roots[i]);
					}
				}
				
				VisualMember[] m = new VisualMember[roots.length];
				for (int i = 0; i < roots.length; i++) {
					if (roots[i] instanceof VisualCanvas) {
						m[i] = ((VisualCanvas) roots[i]).convertToVisualMember(true);
					} else if (roots[i] instanceof VisualMember) {
						m[i] = (VisualMember) roots[i];
					} else {
						throw new RuntimeException("I saw a \"" + roots[i].getClass().getName() + " and I was expecting a visual member...");
					}
				}
				ret = m;
			} catch (Exception e)
			{
				ErrorManager.println(e);
			}
		}
			
		// Applies the name and the library flag and clears the drag table on success. Otherwise
		// cancellation is checked first, and then the failure is reported.
		if (ret != null && ret.length > 0) {
			String library = (String) DRAG_HASHTABLE.get(LIBRARY_MEMBER);
			for (int i = 0; i < ret.length; i++) {
				if (name != null) ret[i].setName(name);
				if (library != null) {
					ret[i].setValue(LIBRARY_MEMBER, "true", true);
				}
			}
			DRAG_HASHTABLE.clear();
			return ret;
		} else {
			if (taskDescription != null) taskDescription.checkCancellation();
			throw new UnsupportedFileException("Sorry, can't read file: " + url.toString(), url.getFile());
		}
	}
	
	/**
	 * Recurses through the whole subtree and zeroes the insets of each text box it finds.
	 */
	private static void stripTextInsets(DocumentNode node) {
		if (node instanceof VisualTextBox) {
			VisualTextBox vtb = (VisualTextBox) node;
			vtb.setInsets(new Insets(0, 0, 0, 0));
		}
		
		for (int i = 0; i < node.getChildCount(); i++) {
			stripTextInsets(node.getChildAt(i));
		}
	}
	
	public static VisualMember[] createVisualMember(Object[] obj, TaskDescription td) throws Exception {
		return createVisualMember(obj, td, null);
	}
	
	/**
	 * Null entries are skipped, cancellation is checked before each entry, and the results are
	 * flattened in input order.
	 */
	public static VisualMember[] createVisualMember(Object[] obj, TaskDescription td, ApplicationFrame f) throws Exception {
		Vector results = new Vector();
		for (int i = 0; i < obj.length; i++) {
			if (td != null) td.checkCancellation();
			
			if (obj[i] != null) {
				VisualMember[] m = createVisualMember(obj[i], td, f);
				for (int j = 0; m != null && j < m.length; j++) {
					results.add(m[j]);
				}
			}
		}
		
		return (VisualMember[]) results.toArray(new VisualMember[results.size()]);
	}
	
	public static VisualMember[] createVisualMember(Object obj, TaskDescription td) throws Exception {
		return createVisualMember(obj, td, null);
	}
	
	public static VisualMember[] createVisualMember(Object obj, TaskDescription td, ApplicationFrame f) throws Exception {
		
		// a modal task dialog can't be put up from the AWT event dispatch thread
		if (td == null && f != null && SwingUtilities.isEventDispatchThread()) {
			throw new RuntimeException("This method cannot be called from the AWT thread, since it might invoke a modal dialog.");
		}
		
		// Nested arrays are unwrapped: a one-element array is replaced by its element, so an array
		// holding an array holding a file becomes that file. A longer array becomes a Vector for
		// the List branch, and an empty one yields an empty result.
		while (obj instanceof Object[]) {
			Object[] array = (Object[]) obj;
			if (array.length == 1) {
				obj = array[0];
			} else {
				Vector items = new Vector(array.length);
				for (int i = 0; i < array.length; i++) {
					items.add(array[i]);
				}
				
				obj = items;
			}
		}
		
		// A null input throws a NullPointerException with a message.
		if (obj == null) {
			throw new NullPointerException("There was no data provided to make a new object.");
		} else if (obj instanceof List) {
			List list = (List) obj;
			
			Vector v = new Vector();
			
			for (int i = 0; i  < list.size(); i++) {
				
				if (td != null) {
					td.checkCancellation();
				}
				VisualMember[] m;
				
				// File elements call the file overload directly; any other element recurses
				// through this method.
				if (list.get(i) instanceof File) {
					File file = (File) list.get(i);
					m = createVisualMember(file, td, f);
				} else {
					m = createVisualMember(list.get(i), td, f);
				}
				for (int j = 0; j < m.length; j++) {
					v.add(m[j]);
				}
			}
			
			return (VisualMember[]) v.toArray(new VisualMember[v.size()]);
			
		} else if (obj instanceof File && !((File) obj).isDirectory()) {
			// A directory does not match this branch and falls through to the final
			// UnsupportedFileException.
			return createVisualMember((File) obj, td, f);
		} else if (obj instanceof VisualMember) {
			return new VisualMember[]{(VisualMember) obj};
		} else if (obj instanceof Image) {
			// Any AWT Image is copied into a BufferedImage for a new VisualImage.
			BufferedImage bi = ImageUtilities.createBufferedImage((Image) obj);
			
			VisualImage image = new VisualImage(bi);
			
			return new VisualMember[]{image};
		} else if (obj instanceof AttributedString) {
			
			// AttributedString and Paragraph inputs both become text boxes carrying the transient
			// "pasted from attributed string" flag.
			Paragraph p = new Paragraph((AttributedString) obj);
			
			VisualTextBox textBox = new VisualTextBox(p.createDocument(false));
			textBox.setTransientValue("pasted from attributed string", Boolean.TRUE);
			return new VisualMember[]{textBox};
		} else if (obj instanceof Paragraph) {
			
			Paragraph p = (Paragraph) obj;
			
			VisualTextBox textBox = new VisualTextBox(p.createDocument(false));
			textBox.setTransientValue("pasted from attributed string", Boolean.TRUE);
			return new VisualMember[]{textBox};
		} else if (obj instanceof ExtendedURL) {
			// The ExtendedURL supplies its own display name; plain URLs are wrapped and passed
			// with no name.
			ExtendedURL eurl = (ExtendedURL) obj;
			return createVisualMember(eurl.getAuthenticatingURL(), eurl.getName(), td, f);
		} else if (obj instanceof URL) {
			AuthenticatingURL aurl = new AuthenticatingURL((URL) obj);
			return createVisualMember(aurl, null, td, f);
		} else if (obj instanceof AuthenticatingURL) {
			return createVisualMember((AuthenticatingURL) obj, null, td, f);
		} else if (obj instanceof String) {
			// When the suffix is a readable image type, the string is tried as a URL. Any failure,
			// or a null image, falls back to a text box holding the string itself, so a path
			// ending in .png that is not a valid URL ends up as text.
			String path = (String) obj;
			
			try {
				String suffix = MiscIO.getSuffix(path);
				if (ImageUtilities.supportsReadingFileType(suffix)) {
					URL url = new URL(path);
					BufferedImage bi = ImageUtilities.createBufferedImage(url);
					if (bi != null) {
						return new VisualMember[]{new VisualImage(bi)};
					}
				} 
			} catch (Exception e) {
				
			}
			
			VisualTextBox textBox = new VisualTextBox(path, false);
			return new VisualMember[]{textBox};
		} else {
			// The unsupported class name is printed before the exception.
			System.err.println(obj.getClass().getName());
			
			throw new UnsupportedFileException("Unable to create object");
		}
	}
	
	/**
	 * Chooses the tag-based or streaming builder by the kind of parse result.
	 */
	public static VisualMember createVisualMember(DocumentNodeFactory.DocumentResource parseInfo, TaskDescription td) {
		if (parseInfo instanceof DocumentNodeFactory.OldDocumentResource) {
			return createVisualMember((DocumentNodeFactory.OldDocumentResource) parseInfo, td);
		} else if (parseInfo instanceof DocumentNodeFactory.StaxDocumentResource) {
			return createVisualMember((DocumentNodeFactory.StaxDocumentResource) parseInfo, td);
		} else {
			throw new IllegalArgumentException("Unrecognized parse info");
		}
	}
	
	private static VisualMember createVisualMember(DocumentNodeFactory.OldDocumentResource parseInfo, TaskDescription td) {
		return createVisualMember(parseInfo.document, parseInfo.resourceMap, td);
	}
	
	private static VisualMember createVisualMember(DocumentNodeFactory.StaxDocumentResource parseInfo, TaskDescription td) {
		return createVisualMember(parseInfo.docReader, parseInfo.resourceMap, td);
	}
	
	public static VisualMember createVisualMember(StaxDocumentReader docReader, Hashtable resourceTable, TaskDescription td) {
		String type = "undefined";
		String resource = null;
		// At the start of the document the reader advances to the first start element; otherwise
		// the current event is used. An XMLStreamException leaves type as "undefined", which ends
		// in the unsupported-type exception.
		scan: {
			if (docReader.currentEvent() == null || docReader.currentEvent().isStartDocument()) {
				try {
					while (docReader.hasNext()) {
						XMLEvent event = docReader.nextEvent();
						if (event.isStartElement()) {
							type = XMLUtils.getAttribute(event, "type");
							resource = XMLUtils.getAttribute(event, "resource", null);
							break scan;
						}
					}
				} catch (XMLStreamException ex) { }
			} else {
				type = XMLUtils.getAttribute(docReader.currentEvent(), "type");
				resource = XMLUtils.getAttribute(docReader.currentEvent(), "resource", null);
			}
		}

		// linked resources (such as images) are read from their own reader
		
		StaxDocumentReader orgDocReader = docReader;
		
		// A resource attribute naming a table entry means the member is read from its own
		// document, opened from a File or URL and advanced to the "document" start element. The
		// original reader is restored after construction.
		if (resource != null && resourceTable.containsKey(resource)) {
			Object value = resourceTable.get(resource);
			File sourceFile = null;
			if (orgDocReader != null) sourceFile = orgDocReader.getSourceFile();
			try {
				if (value instanceof File) {
					if (sourceFile == null) sourceFile = (File) value;
					
					docReader = new StaxDocumentReader((File) value, sourceFile);
				} else if (value instanceof URL) {
					docReader = new StaxDocumentReader((URL) value, sourceFile);
				} else {
					// Other value types throw here; the catch below prints the exception.
					throw new IllegalArgumentException("Cannot load from resource name:" + resource + " type:" + value.getClass());
				}
				
				while (docReader.hasNext()) {
					XMLEvent e = docReader.nextEvent();
					if (e.isStartElement()) {
						StartElement se = e.asStartElement();
						String name = se.getName().getLocalPart();
						if (name.equals("document")) {
							break;
						}
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// make sure setProgress() isn't called with an offset past the maximum
		if (td != null && !td.isIndeterminate()) {
			// The reader's position serves as progress and is reported only when it is below the
			// task maximum.
			int position = docReader.currentPosition();
			if (position < td.getMaximum()) {
				td.setProgress(position);
			}
		}
		
		// Type names match case-sensitively here, while the XMLTag form lowercases them, and
		// "group" and "netcast" share one reader. An unknown type leaves null and throws after the
		// reader has been repositioned.
		VisualMember returnValue = null;
		if (type.equals("shape")) {
			returnValue = new VisualShape(docReader, resourceTable, td);
		} else if (type.equals("table")) {
			returnValue = new VisualTable(docReader, resourceTable, td);
		} else if (type.equals("image")) {
			returnValue = new VisualImage(docReader, resourceTable, td);
		} else if (type.equals("text")) {
			returnValue = new VisualTextBox(docReader, resourceTable, td);
		} else if (type.equals("group") || type.equals("netcast")) {
			returnValue = VisualGroup.read(docReader, resourceTable, td);
		} else if (type.equals("animation")) {
			returnValue = VisualAnimationMember.read(docReader, resourceTable, td);
		} else if (type.equals("bubble")) {
			returnValue = VisualBubble.readBubble(docReader, resourceTable, td);
		} else if (type.equals("box")) {
			returnValue = VisualShape.convertVisualBox(docReader, resourceTable, td);
		} else if (type.equals("scroll")) {
			returnValue = VisualScrollPane.read(docReader, resourceTable, td);
		} else if (type.equals("netcast_channel")) {
			returnValue = new VisualNetcastChannel(docReader, resourceTable, td);
		} else if (type.equals("netcast_episode")) {
			returnValue = new VisualNetcastEpisode(docReader, resourceTable, td);
		} else if ("swf".equals(type)) {
			returnValue = new VisualSWFMember(docReader, resourceTable, td);
		} else if(type.equals("t4lconnect_web_object")) {
			returnValue = new VisualWebBrowserMember.T4LConnect(docReader, resourceTable, td);
		} else if(type.equals("teachertube_web_object")) {
			returnValue = new VisualWebBrowserMember.TeacherTube(docReader, resourceTable, td);
		} else if(type.equals("wixie_web_object")) {
			returnValue = new VisualWebBrowserMember.Wixie(docReader, resourceTable, td);
		} else if(type.equals("youtube_web_object")) {
			returnValue = new VisualWebBrowserMember.YouTube(docReader, resourceTable, td);
		}
		
		// Switches back to the caller's reader, so repositioning acts on the stream that the
		// caller continues with.
		docReader = orgDocReader;
		
		// Workaround for ensuring correct reader position
		try {
			// Unless the reader is already on an end element, events are consumed until a start
			// element is next or an end element has just been read, which leaves the reader after
			// this member. Any exception, including a null current event, is ignored.
			if (!docReader.currentEvent().isEndElement()) {
				while (docReader.hasNext() && !docReader.peek().isStartElement() && !docReader.nextEvent().isEndElement());
			}
		} catch (Exception e) {
			
		}
		
		if (returnValue != null) {
			filterDeprecatedFeatures(returnValue);
			return returnValue;
		} else {
			throw new IllegalArgumentException("The XML object provided an unsupported type: \"" + type + "\".  I don't know how to interpret this object.");
		}
	}
	
	public static VisualMember createVisualMember(XMLTag tag, Hashtable resourceTable, TaskDescription td) {
		// The type comes from a child tag named "type" and is lowercased; a missing tag throws
		// before progress or construction.
		XMLTag type = tag.getTag("type");
		if (type == null) {
			throw new IllegalArgumentException("The XML object provided didn't declare what object type it is.");
		}
		
		String typeName = type.getValue().toLowerCase();
		
		if (td != null && !td.isIndeterminate()) {
			// The tag's offset from the root serves as progress and is reported only when it is
			// below the task maximum.
			int offset = XMLTag.getOffsetFromRoot(tag);
			if (offset < td.getMaximum()) {
				td.setProgress(offset);
			}
		}
		
		VisualMember returnValue = null;
		if (typeName.equals("shape")) {
			returnValue = new VisualShape(tag, resourceTable, td);
		} else if (typeName.equals("table")) {
			returnValue = new VisualTable(tag, resourceTable, td);
		} else if (typeName.equals("image")) {
			returnValue = new VisualImage(tag, resourceTable, td);
		} else if (typeName.equals("imageselection")) {
			returnValue = new ImageSelection(tag, resourceTable, td);
		} else if (typeName.equals("text")) {
			returnValue = new VisualTextBox(tag, resourceTable, td);
		} else if (typeName.equals("group") || typeName.equals("netcast")) {
			returnValue = VisualGroup.read(tag, resourceTable, td);
		} else if (typeName.equals("animation")) {
			returnValue = VisualAnimationMember.read(tag, resourceTable, td);
		} else if (typeName.equals("bubble")) {
			returnValue = VisualBubble.readBubble(tag, resourceTable, td);
		} else if (typeName.equals("box")) {
			returnValue = VisualShape.convertVisualBox(tag, resourceTable, td);
		} else if (typeName.equals("scroll")) {
			returnValue = VisualScrollPane.read(tag, resourceTable, td);
		} else if (typeName.equals("netcast_channel")) {
			returnValue = new VisualNetcastChannel(tag, resourceTable, td);
		} else if (typeName.equals("netcast_episode")) {
			returnValue = new VisualNetcastEpisode(tag, resourceTable, td);
		} else if ("swf".equals(typeName)) {
			returnValue = new VisualSWFMember(tag, resourceTable, td);
		} else if(typeName.equals("t4lconnect_web_object")) {
			returnValue = new VisualWebBrowserMember.T4LConnect(tag, resourceTable, td);
		} else if(typeName.equals("teachertube_web_object")) {
			returnValue = new VisualWebBrowserMember.TeacherTube(tag, resourceTable, td);
		} else if(typeName.equals("wixie_web_object")) {
			returnValue = new VisualWebBrowserMember.Wixie(tag, resourceTable, td);
		} else if(typeName.equals("youtube_web_object")) {
			returnValue = new VisualWebBrowserMember.YouTube(tag, resourceTable, td);
		}
		
		if (returnValue != null) {
			filterDeprecatedFeatures(returnValue);
			return returnValue;
		} else {
			throw new IllegalArgumentException("The XML object provided an unsupported type: \"" + typeName + "\".  I don't know how to interpret this object.");
		}
	}
	
	/**
	 * Runs every registered filter in registration order: the three built-ins first, then any
	 * added through addDeprecationFilter.
	 */
	private static void filterDeprecatedFeatures(VisualMember m) {
		// do this as a general cleanup
		for (int i = 0; i < depFilters.length; i++) {
			depFilters[i].filter(m);
		}
	}
	
	public static enum MouseState { DEFAULT, ROLLOVER, PRESSED };
	
	/**
	 * Replaced as a whole, never changed in place, by addDeprecationFilter.
	 */
	private static DeprecationFilter[] depFilters = new DeprecationFilter[] {
		new AltTagDeprecationFilter(),
		new StatesDeprecationFilter(),
		new ShadowDeprecationFilter()
	};
	
	public static void addDeprecationFilter(DeprecationFilter filter) {
		// Copies the array and appends the new filter, so three filters become four with the new
		// one last.
		DeprecationFilter[] extended = new DeprecationFilter[depFilters.length + 1];
		for (int i = 0; i < depFilters.length; i++) {
			extended[i] = depFilters[i];
		}
		extended[depFilters.length] = filter;
		
		depFilters = extended;
	}
	
	/**
	 * The same instance is a no-op. The dirty listener moves from the old look (which getLook may
	 * have just created) to the new one. Storing null means the next getLook creates a fresh
	 * default Look.
	 */
	public void setLook(MouseState mouseState, Look value) {
		Look oldLook = getLook(mouseState);
		if (oldLook == value) {
			return;
		} else {
			
			String key;
			
			if (mouseState == MouseState.DEFAULT) {
				key = LOOK_MOUSE_NULL;
			} else if (mouseState == MouseState.ROLLOVER) {
				key = LOOK_MOUSE_ROLLOVER;
			} else if (mouseState == MouseState.PRESSED) {
				key = LOOK_MOUSE_PRESSED;
			} else {
				throw new IllegalArgumentException("unrecognized state: " + mouseState);
			}
			
			
			oldLook.removePropertyChangeListener(propertyListener);
			setValue(key, value);
			setDirty(true);
			
			if (value != null) value.addPropertyChangeListener(propertyListener);
		}
	}
	
	/**
	 * A getter with a side effect: a missing look is created and stored, so calling this can add
	 * values to the member.
	 */
	public Look getLook(MouseState mouseState) {
		String key;
		
		if (mouseState == MouseState.DEFAULT) {
			key = LOOK_MOUSE_NULL;
		} else if (mouseState == MouseState.ROLLOVER) {
			key = LOOK_MOUSE_ROLLOVER;
		} else if (mouseState == MouseState.PRESSED) {
			key = LOOK_MOUSE_PRESSED;
		} else {
			throw new IllegalArgumentException("unrecognized state: " + mouseState);
		}
		
		Look obj = (Look) getValue(key);
		if (obj != null) {
			return obj;
		}
		
		obj = new Look();
		setValue(key, obj);
		return obj;
	}
	
	/**
	 * Case-insensitive, and narrower than the types createVisualMember builds: "bubble", for
	 * example, returns false.
	 */
	public static boolean supportsXMLType(String type) {
		type = type.toLowerCase();
		if (type.equals("shape") ||
			type.equals("table") ||
			type.equals("group")||
			type.equals("image") ||
			type.equals("text") ||
			type.equals("box") ||
			type.equals("scroll") ||
			type.equals("netcast")) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns early when the translated fill equals the current one, so a paint that translation
	 * leaves equal does not trigger setFill.
	 */
	protected void translateFill(double dx, double dy) {
		if (this instanceof Fillable) {
			Fillable fillable = (Fillable) this;
			
			Paint newFill = MiscAWT.translate(fillable.getFill(), dx, dy);
			
			if (ObjectUtils.equals(newFill, fillable.getFill())) return;
			
			fillable.setFill(newFill);
		}
	}
	/**
	 * Moves the geometry by an offset already converted to member coordinates by translate.
	 */
	public abstract void translateMember(double dx, double dy);
	
	/**
	 * Tests against the untransformed bounds, unlike getOutline, which uses the transformed ones;
	 * an active filter alone also makes this true.
	 */
	public boolean isLookUsed(MouseState mode) {
		Look look = this.getLook(mode);
		return look.isUsed(getUntransformedBounds()) || isFilterActive();
	}
	
	/**
	 * Walks up from m itself and skips this member, returning the nearest enclosing table or null
	 * past the root. getParentBubble and getParentGroup below work the same way.
	 */
	public VisualTable getParentTable(DocumentNode m) {
		if (m instanceof VisualTable && m != (DocumentNode) this) {
			return (VisualTable) m;
		} else {
			if (m == null) return null;
			return getParentTable(m.getParent());
		}
	}
	
	public VisualBubble getParentBubble(DocumentNode m) {
		if (m instanceof VisualBubble && m != (DocumentNode) this) {
			return (VisualBubble) m;
		} else {
			if (m == null) return null;
			return getParentBubble(m.getParent());
		}
	}
	
	public VisualGroup getParentGroup(DocumentNode m) {
		if (m instanceof VisualGroup && m != (DocumentNode) this) {
			return (VisualGroup) m;
		} else {
			if (m == null) return null;
			return getParentGroup(m.getParent());
		}
	}
	
	/**
	 * Writes the softlink IDs into the "softlinks" value before the superclass outputs values;
	 * with no softlinks the value is left untouched. The PrintStream form below does the same.
	 */
	public void outputXML(XMLStreamWriter writer, ResourceManager rm) throws XMLStreamException {
		// store the softlinks as a value so they're written out
		long[] softlinks = new long[softlinkIDs.size()];
		if (softlinks.length > 0) {
			for (int i = 0; i < softlinkIDs.size(); i++) {
				Long id = (Long) softlinkIDs.get(i);
				softlinks[i] = id;
			}
			setValue("softlinks", XMLUtils.toString(softlinks));
		}
		
		super.outputXML(writer, rm);
	}
	
	public void outputXML(PrintStream out, String offset, ResourceManager rm) {
		// store the softlinks as a value so they're written out
		long[] softlinks = new long[softlinkIDs.size()];
		if (softlinks.length > 0) {
			for (int i = 0; i < softlinkIDs.size(); i++) {
				Long id = (Long) softlinkIDs.get(i);
				softlinks[i] = id;
			}
			setValue("softlinks", XMLUtils.toString(softlinks));
		}
		
		super.outputXML(out, offset, rm);
	}
	
	/**
	 * Only the shear terms are checked, with a tolerance of 0.0001: a 90-degree rotation has shear
	 * of magnitude 1 and returns false, while any scale or flip returns true.
	 */
	public boolean hasRectangularBounds() {
		AffineTransform t = this.getTransform();
		if (Math.abs(t.getShearX()) < 0.0001 &&
				Math.abs(t.getShearY()) < 0.0001) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isTranslationTransform() {
		// The linear part must equal the identity within 0.0001, so any scale, flip or rotation
		// returns false.
		double d[] = new double[6];
		this.getTransform().getMatrix(d);
		
		if (Math.abs(d[0] - 1) < 0.0001 &&
				Math.abs(d[1]) < 0.0001 &&
				Math.abs(d[2]) < 0.0001 &&
				Math.abs(d[3] - 1) < 0.0001) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Finds the nearest ancestor canvas, skipping other members in between; null when the member
	 * is detached.
	 */
	public VisualCanvas getCanvas() {
		DocumentNode p = getParent();
		while (p != null && !(p instanceof VisualCanvas)) p = p.getParent();
		if (p == null) return null;
		else return (VisualCanvas) p;
	}
	
	/**
	 * Removes values that are at their defaults from the properties.
	 */
	public void trimProperties() {
		// Values are removed with ignoreLocked true, so locked members are trimmed as well; an
		// unlocked member also drops its "locked" value.
		super.trimProperties();
		
		if (getTransform().isIdentity()) {
			setValue(TRANSFORM_KEY, null, true);
		}
		if (isVisible()) {
			setValue(VISIBLE_KEY, null, true);
		}
		if (getAlpha() == 1.0f) {
			setValue(ALPHA_KEY, null, true);
		}
		if (!isLocked()) {
			setValue("locked", null, true);
		}
	}
		
	/**
	 * A Cursor is stored as its type integer; any other object is stored unchanged.
	 */
	public void setCursor(Object obj) {
		if (obj instanceof Cursor) {
			setValue(CURSOR_KEY, new Integer(((Cursor) obj).getType()));
		} else {
			setValue(CURSOR_KEY, obj);
		}
	}
	
	/**
	 * With no stored cursor, a link at p supplies its cursor, otherwise the default cursor is
	 * used. An Integer maps to a predefined cursor, and an invalid type falls back to the default.
	 */
	public Cursor getCursor(Point2D p) {
		Object c = getValue(CURSOR_KEY);
		
		if (c == null) {
			Hyperlink link = getLink(p);
			if (link != null) {
				return link.getCursor();
			} else {
				return Cursor.getDefaultCursor();
			}
		} else if (c instanceof Cursor) {
			return (Cursor) c;
		} else {
			try {
				return Cursor.getPredefinedCursor(((Integer) c));
			} catch (IllegalArgumentException e) {
				return Cursor.getDefaultCursor();
			}
		}
		
	}
	
	/**
	 * Reads the stored transform directly and inverts it; identity when none is stored.
	 */
	public AffineTransform getInverseTransform() {
		AffineTransform t = (AffineTransform) getValue(VisualMember.TRANSFORM_KEY);
		if (t == null) {
			return new AffineTransform();
		} else {
			try {
				return t.createInverse();
			} catch (NoninvertibleTransformException e) {
				System.err.println("The following error is odd, but not impossible, since we check transform when they're stored to make sure they're invertible.  But transforms are mutable, so it's possible someone transformed an AffineTransform since it put in this object.");
				throw new RuntimeException("The current transform was non-invertible: " + t);
			}
		}
	}
	
	/**
	 * Returns the ImageFilters of that the VisualMember contains.  In the
	 * case of a singleton ImageFilter, then an array of length 1 is
	 * returned.
	 */
	public ImageFilter[] getImageFilter() {
		// Delegates to getRealImageFilter.
		return getRealImageFilter();
	}

	/**
	 * A single stored ImageFilter is upgraded in place to a one-element array, so later reads get
	 * the array form directly.
	 */
	public ImageFilter[] getRealImageFilter() {
		if (getValue(FILTER_KEY) != null) {
			if (getValue(FILTER_KEY) instanceof ImageFilter) {
				setValue(FILTER_KEY, new ImageFilter[]{(ImageFilter) getValue(FILTER_KEY)}, true);
			}

			ImageFilter[] filters = (ImageFilter[]) getValue(FILTER_KEY);

			return filters;
		}
		
		return null;
	}
	
	/**
	 * An explicit flag wins; when it is absent, the filter counts as active if any filter reports
	 * itself used.
	 */
	public boolean isFilterActive() {
		Boolean b = (Boolean) getValue(FILTER_ACTIVE_KEY);
		if (b == null) return hasNonTrivialFilter();
		else return b;
	}
	
	/**
	 * CanTransform members take the affine form of the transform. For others, the untransformed
	 * bounds are grown by the non-effect look elements, mapped through the transform, shrunk back
	 * by inverting those elements in reverse order, and stored as the new untransformed bounds.
	 */
	public void transform(RectangularTransform transform) {
		if (this instanceof CanTransform) {
			CanTransform ct = (CanTransform) this;
			ct.transform(transform.createAffineTransform());
		} else {
			GeneralPath path = new GeneralPath();
			getUntransformedOutline(true, path);
			
			Rectangle2D oldBounds = MiscAWT.getBounds(path, getTransform(), null);
			LookRenderingInfo info = new LookRenderingInfo(oldBounds);
			Look look = getLook(MouseState.DEFAULT);
			
			LookElement[] elements = look.getElements();
			
			for (int i = 0; i < elements.length; i++) {
				if (!(elements[i] instanceof LookEffect)) {
					elements[i].applyBounds(info);
				}
			}
			
			Rectangle2D bounds = info.getImageBounds();
			
			// The rectangle is transformed in place, with the same object serving as source and
			// destination.
			transform.transform(bounds, bounds);
			
			info = new LookRenderingInfo(bounds);
			
			for (int i = elements.length - 1; i >= 0; i--) {
				if (!(elements[i] instanceof LookEffect)) {
					elements[i].applyInverseBounds(info);
				}
			}
			
			Rectangle2D newBounds = info.getImageBounds();
			
			setUntransformedBounds(newBounds);
		}
	}

	public abstract void setUntransformedBounds(Rectangle2D bounds);
	
	/**
	 * Null elements and filters that report themselves unused are skipped.
	 */
	private boolean hasNonTrivialFilter() {
		ImageFilter[] filters = getImageFilter();
		if (filters == null) return false;
		
		for (int i = 0; i < filters.length; i++) {
			if (filters[i] != null && filters[i].isUsed()) return true;
		}
		
		return false;
	}
	
	/**
	 * Returns the result of setValue.
	 */
	public boolean setFilterActive(boolean active) {
		return setValue(FILTER_ACTIVE_KEY, Boolean.valueOf(active));
	}
	
	/**
	 * Reads the document-wide filter from the owning document; the member must belong to a
	 * document.
	 */
	public ImageFilter[] getRootImageFilter() {
		ImageFilter rootFilter = (ImageFilter) getDocument().getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY);
		if (rootFilter != null) return new ImageFilter[] { rootFilter };
		else return null;
	}
	
	/**
	 * Each filter is cloned, so changing the copy leaves this member's filters alone.
	 */
	public ImageFilter[] copyImageFilter() {
		ImageFilter[] original = getRealImageFilter();
		if (original == null) return null;
		
		ImageFilter[] copies = new ImageFilter[original.length];
		for (int i = 0; i < copies.length; i++) {
			copies[i] = (ImageFilter) original[i].clone();
		}
		
		return copies;
	}

	/**
	 * Stored with ignoreLocked true. The member is marked dirty when the filter is cleared or when
	 * isUsed finds a filter that counts, so an array of unused MultiFilters does not mark it
	 * dirty.
	 */
	public void setImageFilter(ImageFilter[] filters) {
		// setting the filter to an empty array is the same as setting it to null.
		if (filters != null && filters.length == 0) filters = null;
		
		setValue(FILTER_KEY, filters, true);
		
		// just change the array if they're not using it
		if (filters == null || isUsed(filters)) {
			setDirty(true);
		}
	}
	
	/**
	 * Any filter that is not a MultiFilter counts as used; a MultiFilter counts only when its own
	 * isUsed is true.
	 */
	private boolean isUsed(ImageFilter[] filters) {
		for (int i = 0; i < filters.length; i++) {
			// don't let someone put up a blank image filter and
			// mark it as dirty.
			if (!(filters[i] instanceof MultiFilter)) {
				return true;
			} else {
				if (((MultiFilter) filters[i]).isUsed()) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Even setDirty(false) drops the three cached look renderings and sets needsToCache. Only a
	 * true flag empties the filter table and passes dirtiness to the parent member (recursively up
	 * the chain) and to the canvas.
	 */
	public void setDirty(boolean b) {
		super.setDirty(b);
		
		needsToCache = true;
		
		this.cacheRendering(null, "look.rendering." + VisualMember.MouseState.PRESSED);
		this.cacheRendering(null, "look.rendering." + VisualMember.MouseState.DEFAULT);
		this.cacheRendering(null, "look.rendering." + VisualMember.MouseState.ROLLOVER);
		
		if (b) {
			Hashtable cachedTable = (Hashtable) getTransientValue(CACHE_FILTER_KEY);
			if (cachedTable != null) cachedTable.clear();
			
			if (getParent() instanceof VisualMember) {
				VisualMember m = (VisualMember) getParent();
				m.setDirty(true);
			}
			
			if (this.getCanvas() != null) {
				this.getCanvas().setDirty(b);
			}
		}
		
	}
	
	/**
	 * These fields describe the current cachedImage, so a repeat request with the same size, flip
	 * and rotation can return it without scanning the table.
	 */
	transient int cachedImageMode = -1;
	transient int cachedFlipMode = -1;
	transient float cachedRotation = 0;
	/**
	 * Names the transient table that maps CachedImageKey objects to BufferedImages, or to whatever
	 * MiscAWT.cache returned after cache().
	 */
	String CACHE_FILTER_KEY = "cache.filter.table";
		
	/**
	 * Flip codes derived from the signs of the transform's scale factors in _getFilterCachedImage.
	 */
	private static final int NO_FLIPS = 0;
	private static final int FLIP_HORIZONTAL = 1;
	private static final int FLIP_VERTICAL = 2;
	private static final int FLIP_BOTH = 3;
	
	/**
	 * Synchronized entry point; the real work runs under both this monitor and cachingLock.
	 */
	private synchronized BufferedImage getFilterCachedImage(
		float tick,
		AffineTransform transform,
		int mode)
	{

		return _getFilterCachedImage(tick, transform, mode);
	}
	
	/**
	 * Static counter shared by every member; each new key takes the next value as key_id, which
	 * cache() uses to build its ID.
	 */
	private static int cik_prv_id = 0;
	
	/**
	 * equals and hashCode are not overridden, so table lookups by a new key would fail; the code
	 * scans the keys and compares their fields instead.
	 */
	class CachedImageKey implements Serializable {
		public static final long serialVersionUID = 5226617323146431629L;
    	
        /**
         * Prints the current stack to standard error each time a key is serialized, then writes
         * its fields normally.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
        	Thread.dumpStack();
        	out.defaultWriteObject();
        }

		int key_id = cik_prv_id++;
    	
    	long id;
    	int w, h, mode;
    	float r;
    	int flipMode;
    
    	CachedImageKey(long id, int w, int h, float r, int flipMode, int mode) {
    		this.id = id;
    		this.w = w;
	        this.flipMode = flipMode;
    		this.h = h;
    		this.r = r;
    		this.mode = mode;
    	}

    	@Override
    	public String toString() {
    		// The text omits the rotation and flip mode.
    		return id + "." + w + "." + h + "." + mode;
    	}
	}
	/**
	 * Caps each side of the offscreen filter image; larger members are drawn scaled down.
	 */
	private static final int MAX_FILTERED_IMAGE_DIMENSION = 2000;
    
    /**
     * Lookup order: a dirty member empties the table; otherwise the current image is reused when
     * its size, flip and rotation match; next comes an exact key match; then a scaled copy of a
     * larger or near-size cached image; last, a fresh render run through the filters. Only the
     * fresh render marks the member clean.
     */
    private synchronized BufferedImage _getFilterCachedImage(
		float tick,
		AffineTransform transform,
		int mode)
	{
		synchronized(cachingLock) {
    	transform = new AffineTransform(transform);

        Hashtable cachedTable = (Hashtable) getTransientValue(CACHE_FILTER_KEY);
        if (cachedTable == null) cachedTable = new Hashtable();
    	
    	Shape s = getUntransformedOutline(true);
    	// Size comes from the integer bounds of the transformed outline, stroke included.
    	Rectangle2D rect = MiscAWT.getBounds(s, transform, null).getBounds();
    	
		Rectangle r2 = rect.getBounds();
    	
    	int w = r2.width;
    	int h = r2.height;
    	
        double scale = 1.0;

        //There is a maximum dimension that we can paint properly.
        if ((w > MAX_FILTERED_IMAGE_DIMENSION) || (h > MAX_FILTERED_IMAGE_DIMENSION)) {
            // scale is the ratio of the reduced width to the original width; a reduced width of
            // 2000 for an original 4000 gives 0.5, which shrinks the drawing below.
            Dimension scaled = MiscAWT.scaleInto(new Dimension(w, h),
                new Dimension(MAX_FILTERED_IMAGE_DIMENSION, MAX_FILTERED_IMAGE_DIMENSION));
            scale = ((double) scaled.width) / w;
            w = scaled.width;
            h = scaled.height;
        }
    	
    	float rotation = (float) Math.toDegrees(AffineTransformUtils.getRotationAngle(transform));
    	
        int flipMode;
        // Scale factors below -0.001 count as flips, so scaleX -1 with scaleY 1 gives
        // FLIP_HORIZONTAL. A 180-degree rotation has both factors negative and gives FLIP_BOTH.
        if (transform.getScaleX() < -0.001) {
            if (transform.getScaleY() < -0.001) flipMode = FLIP_BOTH;
            else flipMode = FLIP_HORIZONTAL;
        } else if (transform.getScaleY() < -0.001) {
            flipMode = FLIP_VERTICAL;
        } else {
            flipMode = NO_FLIPS;
        }
    	
    	// A zero or negative size returns null before the cache is touched.
    	if (w <= 0 || h <= 0) return null;

    	// A dirty member discards every cached entry; otherwise a current image with matching
    	// size, flip and rotation is returned at once.
    	if (isDirty()) {
    		cachedTable.clear();
    	} else if(cachedImage != null && cachedFlipMode == flipMode && cachedImage.getWidth() == w && cachedImage.getHeight() == h && cachedRotation == rotation) {
        	// the image is the right size...
    		return cachedImage;
    	}
    	Enumeration keys = cachedTable.keys();
    	
    	while (keys.hasMoreElements()) {
    		CachedImageKey key = (CachedImageKey) keys.nextElement();
    		
    		// An exact key match reads back a File entry (only if the file still exists) or takes
    		// a stored image directly. cachedImage is passed as the target when its size matches
    		// and dropped when it does not.
    		if (key.mode == mode && key.w == w && key.h == h && key.r == rotation && key.flipMode == flipMode) {
				if (cachedImage == null || cachedImage.getWidth() == w && cachedImage.getHeight() == h) {
					// cool, the sizes all match!
				} else {
					cachedImage = null;
				}
    			
    			try {
					Object cachedObject = cachedTable.get(key);
					
					if (cachedObject instanceof File && ((File) cachedObject).exists()) {
						cachedImage = MiscAWT.uncache(cachedImage, (File) cachedObject, null);
					} else if (cachedObject instanceof BufferedImage) {
						cachedImage = (BufferedImage) cachedObject;
					}
					
					if (cachedImage != null) {
						cachedFlipMode = flipMode;
						cachedRotation = rotation;
						return cachedImage;
					}
				} catch (Exception e) {
	        		System.err.println("Error uncaching filtered image although found a match.");

	        		e.printStackTrace();
	        		// we'll just accept recaching it...
				}
    		} 
    	}
    	
    	// otherwise scale down a cached image that is at least as large
    	keys = cachedTable.keys();
    	
    	while (keys.hasMoreElements()) {
    		CachedImageKey key = (CachedImageKey) keys.nextElement();
    		
    		if (key.r != rotation || key.flipMode != flipMode) continue;
    		
    		// Same rotation and flip, and either at least as large on both sides or within 2
    		// pixels on each. For a request of 100x80, a 150x120 key is scaled down and a 98x79
    		// key is stretched. The copy is stored under a new key.
    		if ((key.w >= w && key.h >= h) || (Math.abs(key.w - w) <= 2 && Math.abs(key.h - h) <= 2)) {    			
    			BufferedImage largerImage = null;
    			
    			if (cachedImage != null && cachedImage.getWidth() == key.w && cachedImage.getHeight() == key.h) {
    				largerImage = cachedImage;
    			} else {
            		try {
						Object cachedObject = cachedTable.get(key);
						if (cachedObject instanceof File) {
		    				largerImage = MiscAWT.uncache(largerImage, (File) cachedObject, null);
						} else {
							largerImage = (BufferedImage) cachedObject;
						}
					} catch (Exception e) {
						// don't reuse it if it's got a null
				        System.err.println("Error uncaching larger filtered image.");
						// A failure to read the larger image ends the search and falls through to
						// a fresh render.
						break;
					}
    			}
    			
    			cachedImage = ImageUtilities.checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB, true);
    			Graphics2D g2 = cachedImage.createGraphics();
    			g2.drawImage(largerImage, 0, 0, w, h, 0, 0, largerImage.getWidth(), largerImage.getHeight(), null);
    			g2.dispose();
    			
    			CachedImageKey cik = new CachedImageKey(getID(), w, h, rotation, flipMode, mode);
            	try {
            		cachedTable.put(cik, cachedImage);
        			
            		setTransientValue(CACHE_FILTER_KEY, cachedTable, true);
            	} catch (Exception e) {
            		System.err.println("Error caching filtered image: " + cik.toString());
            	}
    			
            	cachedImageMode = mode;
            	cachedFlipMode = flipMode;
    			return cachedImage;
    		}
    	}
    	
    	try {
	    	// The current image is reused when its size matches; otherwise it goes back to the
	    	// pool and a new one is checked out.
	    	if (cachedImage == null) {
	    		cachedImage = ImageUtilities.checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB, true);
	    	} else if (cachedImage.getWidth() != w || cachedImage.getHeight() != h) {
	    		ImageUtilities.checkinImage(cachedImage);
	    		cachedImage = ImageUtilities.checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB, true);
	    	}
	    	
	    	BufferedImage cachedImagePtr = cachedImage;
	    	Graphics2D g2 = cachedImagePtr.createGraphics();
	    	// Cleared to fully transparent first, so pixels from an earlier use of the image
	    	// cannot show through.
	    	g2.setComposite(AlphaComposite.Clear);
	    	g2.fillRect(0, 0, cachedImage.getWidth(), cachedImage.getHeight());
	    	g2.setComposite(AlphaComposite.SrcOver);
	    	
	    	// Applied in this order, member coordinates are transformed, shifted so the bounds
	    	// start at (0,0), and then scaled into the capped size.
	    	g2.scale(scale, scale);
	    	
	    	g2.translate(-r2.getX(), -r2.getY());
	    	g2.transform(transform);
	    	g2.setRenderingHints(qualityHints);
	    	
	    	paintMember(tick, g2);
	    	paintMemberChildren(tick, g2, false);
	    	
	    	g2.dispose();
	    	// The filters change the pixels in place, and the result is stored under a new key and
	    	// kept as the current image.
	    	cachedImagePtr = filterMember(cachedImagePtr);
	    	
	    	cachedImage = cachedImagePtr;
	    	
	    	CachedImageKey cik = new CachedImageKey(getID(), w, h, rotation, flipMode, mode);
	    	cachedTable.put(cik, cachedImagePtr);
	    	setTransientValue(CACHE_FILTER_KEY, cachedTable, true);
    	} catch (Exception e) {
    		// Any failure returns null, and the member stays dirty.
    		System.err.println("Error caching filtered image: " + getID());
    		return null;
    	}
    	
    	// Besides marking the member clean, this discards the cached look renderings, and it does
    	// not propagate to the parent or canvas.
    	setDirty(false);
    	cachedImageMode = mode;
    	cachedFlipMode = flipMode;
    	cachedRotation = rotation;
    	return cachedImage;
    	
	}
	}
	
	/**
	 * The filters change the image in place, in array order, and the same image is returned; with
	 * no filters the image comes back untouched.
	 */
	public BufferedImage filterMember(BufferedImage image) {
		ImageFilter[] filters = getImageFilter();
		if (filters == null) return image;
		
		
		for (int i = 0; i < filters.length; i++) {
			filters[i].filter(image);
		}
		
		lastFilters = filters.clone();
		return image;
	}
	
	private ImageFilter[] lastFilters = null;
	
	/**
	 * True when the rollover or pressed look differs from the default look.
	 */
	public boolean hasModes() {
		return this.hasMode(VisualMember.MouseState.ROLLOVER) || this.hasMode(VisualMember.MouseState.PRESSED);
	}
	
	/**
	 * DEFAULT always counts. Any other state counts only when its look is not equivalent to the
	 * default look; getLook creates either look when missing.
	 */
	public boolean hasMode(MouseState m) {
		if (m == MouseState.DEFAULT) return true;
		
		Look defaultLook = getLook(MouseState.DEFAULT);
		Look alteredLook = getLook(m);
		
		boolean equals = defaultLook.isEquivalentTo(alteredLook);
		
		return !equals;
	}
	
	/**
	 * A zero-determinant transform is rejected here, which is why translate and
	 * getInverseTransform can invert the stored transform: scale(0,1) throws, while a tiny nonzero
	 * determinant passes.
	 */
	public boolean setValue(String key, Object obj, boolean ignoreLocked) {
		if (key.equals(VisualMember.TRANSFORM_KEY)) {
			AffineTransform t = (AffineTransform) obj;
			if (t != null && t.getDeterminant() == 0) {
				throw new RuntimeException("This transform has a determinant of zero; this makes it noninvertible: " + t);
			}
		}
		
		return super.setValue(key, obj, ignoreLocked);
	}
	
	/**
	 * Prints each softlinked member's index within its own parent, then this member's index.
	 */
	public void println() {
		String s = "{";
		for (int i = 0; i < softlinkIDs.size(); i++) {
			VisualMember m = getSoftlinkMember(i);
			s += m.getParent().getIndex(m) + " ";
		}
		s += "}";
		
		System.out.println(getParent().getIndex(this) + ": " + s);
	}
	
	/**
	 * Climbs only through member ancestors and stops at the first non-member, such as a canvas;
	 * true if any group on the way is a button.
	 */
	public boolean isInsideButton() {
		DocumentNode n = getParent();
		while (n instanceof VisualMember) {
			if (n instanceof VisualGroup && ((VisualGroup) n).isButton()) {
				return true;
			}
			n = n.getParent();
		}
		
		return false;
	}
	
	/**
	 * Transient list of Long IDs, resolved through the document's getObjectByID. loadKeys and
	 * readObjectData fill it, and outputXML and writeObjectData write it out.
	 */
	transient Vector softlinkIDs = new Vector();
	
	public static final String OBJECT_ANIMATION_ACTIVE_KEY = "VisualTextBox.ObjectAnimationActive";
	public static final String OBJECT_ANIMATION_KEY = "VisualTextBox.ObjectAnimation";
	public static final String OBJECT_ANIMATION_OPTION_KEY = "VisualTextBox.ObjectAnimationOption";
	
	/**
	 * Returns null for an index past the end, and also when the ID no longer resolves to an object
	 * in the document.
	 */
	private VisualMember getSoftlinkMember(int index) {
		if (index >= softlinkIDs.size()) return null;
		
		Long id = (Long) softlinkIDs.get(index);
		
		return (VisualMember) getDocument().getObjectByID(id.longValue());
	}
	
	private boolean softlinkContains(long id) {
		for (int i = 0; i < softlinkIDs.size(); i++) {
			long softlinkId = ((Long) softlinkIDs.get(i)).longValue();
			if (softlinkId == id) return true;
		}
		
		return false;
	}
	
	/**
	 * Ignores null, this member and members already linked. The new member first leaves its own
	 * group. Then each linked member's list is rebuilt as this member plus every other member:
	 * with A linked to B, adding C gives A [B,C], B [A,C] and C [A,B].
	 */
	public void addSoftlink(VisualMember m) {
		if (m == this) return;
		if (m == null) return;
		
		long mid = m.getID();
		if (softlinkContains(mid)) return;
		
		m.unSoftlinkAll();
		
		softlinkIDs.add(new Long(mid));
		
		for (int i = 0; i < softlinkIDs.size(); i++) {
			VisualMember other = getSoftlinkMember(i);
			other.softlinkIDs.clear();
			other.softlinkIDs.add(new Long(getID()));
			
			for (int j = 0; j < softlinkIDs.size(); j++) {
				long lid = ((Long) softlinkIDs.get(j)).longValue();
				if (lid != other.getID()) {
					other.softlinkIDs.add(new Long(lid));
				}
			}
		}
	}
	
	@SuppressWarnings("unused")
	private void printSoftLinks() {
		System.err.println("ID: " + getID());
		
		String text = "[";
		for (int i = 0; i < softlinkIDs.size(); i++) {
			text += softlinkIDs.get(i) + ",";
		}
		text += "]";
		
		System.err.println("\t" + text);
	}
	
	/**
	 * Removes the link on both sides; the mutual call ends once this member's ID is already gone.
	 * Only the pair is unlinked: in group A, B, C, A.removeSoftlink(B) leaves A [C], B [C] and C
	 * [A,B].
	 */
	public void removeSoftlink(VisualMember m) {
		if (m == this) return;
		if (m == null) return;
		
		long mid = m.getID();
		if (!softlinkContains(mid)) return;
		
		for (int i = 0; i < softlinkIDs.size(); i++) {
			Long id = (Long) softlinkIDs.get(i);
			
			if (id.longValue() == mid) {
				softlinkIDs.remove(i);
				break;
			}
		}
		
		m.removeSoftlink(this);
	}
	
	/**
	 * Removes the first linked member from both sides until the list is empty; IDs that resolve to
	 * no member are simply dropped.
	 */
	public void unSoftlinkAll() {
		while (softlinkIDs.size() > 0) {
			VisualMember m = getSoftlinkMember(0);
			
			if (m != null ) {
				long mid = m.getID();
				
				for (int i = 0; i < softlinkIDs.size(); i++) {
					Long id = (Long) softlinkIDs.get(i);
					
					if (id.longValue() == mid) {
						softlinkIDs.remove(i);
						break;
					}
				}
				
				m.removeSoftlink(this);
			} else {
				softlinkIDs.remove(0);
			}
		}
	}
	
	/**
	 * Checks only this member's own list.
	 */
	public boolean isSoftlinkedTo(VisualMember m) {
		if (m == null) return false;
		if (m == this) return false;
		
		long mid = m.getID();
		
		for (int i = 0; i < softlinkIDs.size(); i++) {
			Long id = (Long) softlinkIDs.get(i);
			if (id.longValue() == mid) {
				return true;
			}
		}
		
		return false;
	}
	
	// returns the given members plus their softlinked members; softlinked
	// members in a different document are skipped.
	public static VisualMember[] getLinkedObjects(VisualMember[] obj) {
		// The HashSet removes duplicates, so the order of the result is unspecified.
		HashSet linkedObjects = new HashSet();
		for (int i = 0; i < obj.length; i++) {			
			obj[i].getID();
			if (!linkedObjects.contains(obj[i]))
				linkedObjects.add(obj[i]);
			
			if (obj[i] instanceof VisualMember) {
				Object[] softLinks = obj[i].getSoftLinks();
				for (int j = 0; j < softLinks.length; j++) {
					if (softLinks[j] instanceof VisualMember) {
						VisualMember vm = (VisualMember)softLinks[j];
						vm.getID();
						if (!linkedObjects.contains(vm) && vm.getDocument() == obj[i].getDocument()) {
							linkedObjects.add(vm);
						}
					}
				}
				
			}
			
		}
		
		return (VisualMember[]) linkedObjects.toArray(new VisualMember[linkedObjects.size()]);
	}
	
	/**
	 * Entries are null for IDs that no longer resolve; getLinkedObjects skips them through its
	 * instanceof test.
	 */
	public VisualMember[] getSoftLinks() {
		VisualMember[] links = new VisualMember[softlinkIDs.size()];
		
		for (int i = 0; i < links.length; i++) {
			links[i] = getSoftlinkMember(i);
		}
		
		return links;
	}
	
	/**
	 * As in cache(), in-memory filter images are replaced by MiscAWT.cache results, here without
	 * flushing. The softlink IDs are then written as a long[] before the superclass data, and
	 * readObjectData reads them in the same order, so the two must stay in step.
	 */
	protected void writeObjectData(ObjectOutputStream out) throws IOException
	{
        Hashtable cachedTable = (Hashtable) getTransientValue(CACHE_FILTER_KEY);
        if (cachedTable != null) {
        	Enumeration keys = cachedTable.keys();
        	while (keys.hasMoreElements()) {
        		CachedImageKey key = (CachedImageKey) keys.nextElement();
        		Object value = cachedTable.get(key);
        		if (value instanceof BufferedImage) {
        			BufferedImage bi = (BufferedImage) value;
        			try {
        				long id = Long.decode(getUniqueID() + "000" + key.key_id);
        				cachedTable.put(key, MiscAWT.cache(id, bi));
        				
        				bi = null;
        			} catch (Exception ex) {
        			}
        		}
        	}
            setTransientValue(CACHE_FILTER_KEY, cachedTable, true);
        }
		
		long[] sl = new long[softlinkIDs.size()];
		for (int i = 0; i < softlinkIDs.size(); i++) {
			sl[i] = ((Long) softlinkIDs.get(i)).longValue();
		}
		out.writeObject(sl);
		
		super.writeObjectData(out);
	}

	/**
	 * The null check covers an instance whose field initializer did not run; the list is cleared
	 * first, so repeated reads do not accumulate IDs.
	 */
	protected void readObjectData(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		if (softlinkIDs == null)
		{
			softlinkIDs = new Vector();
		}
		
		softlinkIDs.clear();

		long[] sl = (long[]) in.readObject();
		if (sl != null) {
			for (int i = 0; i < sl.length; i++) {
				softlinkIDs.add(new Long(sl[i]));
			}
		}
		
		super.readObjectData(in);
	}
	
	/**
	 * Carries placement, looks, link and clipping from an existing member over to a replacement.
	 * The branch depends on whether the new member is CanTransform and whether the original look
	 * defines corners. The new member is unlocked during the changes and ends with the original's
	 * lock state.
	 */
	public static void assignInterestingAttributes(VisualMember originalMember, VisualMember newMember, boolean proportionalScaling) {
		boolean m1Locked = originalMember.isLocked();
		newMember.setLocked(false);
		
		boolean hasEndpointsDefined = originalMember.getLook(MouseState.DEFAULT).getTransform().hasCorners();
		new LookRenderingInfo(originalMember.getBoundsWithoutEffects());
		boolean newMemberAllowsLook = newMember instanceof VisualImage;
		
		if (!(newMember instanceof CanTransform)) {
			if (hasEndpointsDefined) {
				// place the new member over the center of the look's corners
				Point2D p1 = originalMember.getLook(MouseState.DEFAULT).getTransform().getTopLeft();
				Point2D p2 = originalMember.getLook(MouseState.DEFAULT).getTransform().getTopRight();
				Point2D p3 = originalMember.getLook(MouseState.DEFAULT).getTransform().getBottomLeft();
				Point2D p4 = originalMember.getLook(MouseState.DEFAULT).getTransform().getBottomRight();
				// The center is the average of the four corners, and width and height are the
				// averages of opposite edge lengths. Corners (0,0), (100,0), (0,50) and (100,50)
				// give the center (50,25), so the bounds are (0,0) sized 100x50.
				Point2D center = new Point2D.Double((p1.getX() + p2.getX() + p3.getX() + p4.getX()) / 4.0,
						(p1.getY() + p2.getY() + p3.getY() + p4.getY()) / 4.0);
				double width1 = p1.distance(p2);
				double width2 = p3.distance(p4);
				double width = (width1 + width2) / 2.0;
				double height1 = p1.distance(p3);
				double height2 = p2.distance(p4);
				double height = (height1 + height2) / 2.0;
				newMember.setBounds(new Rectangle2D.Double(center.getX() - width / 2.0, center.getY() - height / 2.0, width, height));
			} else {
				newMember.setBounds(originalMember.getBoundsWithoutEffects());
			}
		} else {
			// Looks are copied up front only when no corners are defined and the new member is a
			// VisualImage.
			if (!hasEndpointsDefined && newMemberAllowsLook) {
				newMember.getLook(MouseState.DEFAULT).assign(originalMember.getLook(MouseState.DEFAULT));
				newMember.getLook(MouseState.ROLLOVER).assign(originalMember.getLook(MouseState.ROLLOVER));
				newMember.getLook(MouseState.PRESSED).assign(originalMember.getLook(MouseState.PRESSED));
			}
			
			if (proportionalScaling) {
				AffineTransform ot;
				// Shapes, and transformable groups that are buttons or not clip art, use their
				// applied transform; anything else uses the stored transform.
				if (originalMember instanceof VisualShape) {
					ot = ((VisualShape) originalMember).getAppliedTransform();
				} else if (originalMember instanceof VisualTransformableGroup) {
					VisualTransformableGroup g = (VisualTransformableGroup) originalMember;
					if (!g.isButton() && g.isClipArt()) {
						ot = originalMember.getTransform();
					} else {
						ot = g.getAppliedTransform();
					}
				} else {
					ot = originalMember.getTransform();
				}
				
				AffineTransform ot2;
				if (newMember instanceof VisualShape) {
					ot2 = ((VisualShape) newMember).getAppliedTransform();
				} else if (newMember instanceof VisualTransformableGroup) {
					VisualTransformableGroup g = (VisualTransformableGroup) newMember;
					if (!g.isButton() && g.isClipArt()) {
						ot2 = newMember.getTransform();
					} else {
						ot2 = g.getAppliedTransform();
					}
				} else {
					ot2 = newMember.getTransform();
				}
				
				// fit the new member's proportions into the original bounds, centered
				Rectangle2D originalBounds = originalMember.getUntransformedBounds();
				Rectangle2D newMemberBounds = newMember.getUntransformedBounds();
				double centerX = originalBounds.getCenterX();
				double centerY = originalBounds.getCenterY();
				double scaleX = originalBounds.getWidth() / newMemberBounds.getWidth();
				double scaleY = originalBounds.getHeight() / newMemberBounds.getHeight();
				// The new member's proportions are fitted into the original bounds and centered.
				// An original of 200x100 and a new member of 50x50 give scale factors of 4 and 2;
				// the smaller, 2, yields a 100x100 box at the original center.
				double scale = Math.min(scaleX, scaleY);
				double sw = newMemberBounds.getWidth() * scale;
				double sh = newMemberBounds.getHeight() * scale;
				originalBounds.setRect(centerX - sw / 2.0, centerY - sh / 2.0, sw, sh);
				
				Point2D p1 = ot.transform(new Point2D.Double(originalBounds.getMinX(), originalBounds.getMinY()), null);
				Point2D p2 = ot.transform(new Point2D.Double(originalBounds.getMinX(), originalBounds.getMaxY()), null);
				Point2D p3 = ot.transform(new Point2D.Double(originalBounds.getMaxX(), originalBounds.getMaxY()), null);
				Point2D d1 = ot2.transform(new Point2D.Double(newMemberBounds.getMinX(), newMemberBounds.getMinY()), null);
				Point2D d2 = ot2.transform(new Point2D.Double(newMemberBounds.getMinX(), newMemberBounds.getMaxY()), null);
				Point2D d3 = ot2.transform(new Point2D.Double(newMemberBounds.getMaxX(), newMemberBounds.getMaxY()), null);
				// Three corners of each box are mapped through their transforms, and the resulting
				// transform sends the new member's triangle onto the original's.
				AffineTransform nt = AffineTransformUtils.createTransform(d1, d2, d3, p1, p2, p3);
				((CanTransform) newMember).transform(nt);
			} else {
				// Without proportional scaling, the new member's corners are mapped exactly onto
				// the original's, stretching it to fit.
				AffineTransform ot;
				if (originalMember instanceof VisualShape) {
					ot = ((VisualShape) originalMember).getAppliedTransform();
				} else if (originalMember instanceof VisualTransformableGroup) {
					VisualTransformableGroup g = (VisualTransformableGroup) originalMember;
					if (!g.isButton() && g.isClipArt()) {
						ot = originalMember.getTransform();
					} else {
						ot = g.getAppliedTransform();
					}
				} else {
					ot = originalMember.getTransform();
				}
				
				AffineTransform ot2;
				if (newMember instanceof VisualShape) {
					ot2 = ((VisualShape) newMember).getAppliedTransform();
				} else if (newMember instanceof VisualTransformableGroup) {
					VisualTransformableGroup g = (VisualTransformableGroup) newMember;
					if (!g.isButton() && g.isClipArt()) {
						ot2 = newMember.getTransform();
					} else {
						ot2 = g.getAppliedTransform();
					}
				} else {
					ot2 = newMember.getTransform();
				}
				
				Rectangle2D originalBounds = originalMember.getUntransformedBounds();
				Rectangle2D newMemberBounds = newMember.getUntransformedBounds();
				Point2D p1 = ot.transform(new Point2D.Double(originalBounds.getMinX(), originalBounds.getMinY()), null);
				Point2D p2 = ot.transform(new Point2D.Double(originalBounds.getMinX(), originalBounds.getMaxY()), null);
				Point2D p3 = ot.transform(new Point2D.Double(originalBounds.getMaxX(), originalBounds.getMaxY()), null);
				Point2D d1 = ot2.transform(new Point2D.Double(newMemberBounds.getMinX(), newMemberBounds.getMinY()), null);
				Point2D d2 = ot2.transform(new Point2D.Double(newMemberBounds.getMinX(), newMemberBounds.getMaxY()), null);
				Point2D d3 = ot2.transform(new Point2D.Double(newMemberBounds.getMaxX(), newMemberBounds.getMaxY()), null);
				AffineTransform nt = AffineTransformUtils.createTransform(d1, d2, d3, p1, p2, p3);
				((CanTransform) newMember).transform(nt);
				
				// With corners defined, an image takes the original looks, and any other member is
				// resized to the corner bounds.
				if (hasEndpointsDefined) {
					if (newMemberAllowsLook) {
						newMember.getLook(MouseState.DEFAULT).assign(originalMember.getLook(MouseState.DEFAULT));
						newMember.getLook(MouseState.ROLLOVER).assign(originalMember.getLook(MouseState.ROLLOVER));
						newMember.getLook(MouseState.PRESSED).assign(originalMember.getLook(MouseState.PRESSED));
					} else {
						Rectangle2D correctBounds = originalMember.getLook(MouseState.DEFAULT).getTransform().getCornerBounds();
						newMember.setBounds(correctBounds);
					}
				}
			}
		}
		
		// The link is copied in every branch.
		newMember.setLink(originalMember.getLink());
		
		if (!(newMember instanceof VisualScrollPane)) {
			Shape origClipping = originalMember.getClipping();
			if (origClipping == null) {
				newMember.setClipping(null);
			} else {
				// map the clipping from the original bounds onto the new bounds
				Rectangle2D untransformedOrigBounds = originalMember.getUntransformedBounds();
				Rectangle2D untransformedNewBounds = newMember.getUntransformedBounds();
				// The clipping is mapped from the original's untransformed bounds onto the new
				// member's, then passed to the one-argument setClipping, which also applies the
				// new member's inverse transform. Scroll panes skip this step.
				RectangularTransform transform = new RectangularTransform(untransformedOrigBounds, untransformedNewBounds);
				newMember.setClipping(transform.createAffineTransform().createTransformedShape(origClipping));
			}
		}
		
		newMember.setLocked(m1Locked);
	}
	
	/**
	 * Depth-first search. A clip-art group is not descended into unless searchClipArt is set, but
	 * the group itself still matches when it is an instance of the class.
	 */
	public static DocumentNode findInstance(DocumentNode node, Class containedClass, boolean searchClipArt) {
		if (containedClass != null && node != null) {
			if (containedClass.isInstance(node)) {
				return node;
			}
			if (node instanceof VisualGroup && !searchClipArt && ((VisualGroup) node).isClipArt()) {
				return null;
			}
			return findInstance(node.getChildArray(), containedClass, searchClipArt);
		}
		return null;
	}
	
	/**
	 * Returns the first match found in array order, or null.
	 */
	public static DocumentNode findInstance(DocumentNode[] nodes, Class containedClass, boolean searchUnungroupableGroups) {
		if (nodes != null && containedClass != null) {
			for (int i = 0; i < nodes.length; i++) {
				DocumentNode found = findInstance(nodes[i], containedClass, searchUnungroupableGroups);
				if (found != null) {
					return found;
				}
			}
			return null;
		}
		return null;
	}
	
	public boolean hasObjectAnimation() {
		return getObjectAnimation() != null;
	}
	
	/**
	 * Needs both the active flag and a stored animation name.
	 */
	public boolean isObjectAnimationActive() {
		return Boolean.TRUE.equals(getValue(OBJECT_ANIMATION_ACTIVE_KEY)) && hasObjectAnimation();
	}
	
	/**
	 * Builds a new wrapper on each call from the stored name and option, so changes to the
	 * returned object are not stored; use setObjectAnimation.
	 */
	public ManagedObjectAnimation getObjectAnimation() {
		String animation = (String) getValue(OBJECT_ANIMATION_KEY);
		String option = (String) getValue(OBJECT_ANIMATION_OPTION_KEY);
		if (animation != null) {
			return new ManagedObjectAnimation(this, animation, option);
		}
		return null;
	}
	
	public void setObjectAnimationActive(boolean active) {
		setValue(OBJECT_ANIMATION_ACTIVE_KEY, Boolean.valueOf(active));
	}
	
	/**
	 * Null clears the name and option and deactivates; any animation is stored by name and option
	 * and activated.
	 */
	public void setObjectAnimation(ManagedObjectAnimation animation) {
		setValue(OBJECT_ANIMATION_KEY, animation == null ? null : animation.getName());
		setValue(OBJECT_ANIMATION_OPTION_KEY, animation == null ? null : animation.getOption());
		setValue(OBJECT_ANIMATION_ACTIVE_KEY, animation == null ? Boolean.FALSE : Boolean.TRUE);
	}
	
	/**
	 * Creates and stores an empty sequence on first use; members that do not support object
	 * animation throw.
	 */
	public ObjectAnimationSequence getObjectAnimationSequence() {
		if (!isObjectAnimationSupported()) {
			throw new UnsupportedOperationException("This type of VisualMember does not support Object Animation");
		}
		ObjectAnimationSequence seq = (ObjectAnimationSequence) getValue(OBJECT_ANIMATION_SEQUENCE);
		if (seq == null) {
			seq = new ObjectAnimationSequence();
			setValue(OBJECT_ANIMATION_SEQUENCE, seq);
		}
		return seq;
	}
	
	/**
	 * Returning false makes the sequence methods throw and keeps paint off the sequence path.
	 */
	public boolean isObjectAnimationSupported() {
		return false;
	}
	
	/**
	 * Replaces any stored sequence; a null argument throws instead of detaching.
	 */
	public void attachObjectAnimationSequence(ObjectAnimationSequence sequence) {
		if (!isObjectAnimationSupported()) {
			throw new UnsupportedOperationException("This type of VisualMember does not support Object Animation");
		}
		if (null == sequence) {
			throw new IllegalArgumentException("Can't attach an ObjectAnimationSequence with a null argument reference");
		}
		setValue(OBJECT_ANIMATION_SEQUENCE, sequence);
	}
	
	/**
	 * Removes the stored sequence, so the next getObjectAnimationSequence creates a new empty one.
	 */
	public void detachObjectAnimationSequence() {
		if (!isObjectAnimationSupported()) {
			throw new UnsupportedOperationException("This type of VisualMember does not support Object Animation");
		}
		setValue(OBJECT_ANIMATION_SEQUENCE, null);
	}
}
