/*
 * Keeps one shared, sorted list of preset shapes and notifies registered change listeners whenever
 * that list changes. Shapes come from three sources: classpath resources, a media server query and
 * files reported by the parent file monitor. The constructor routes list edits and file add,
 * remove and modify events to fireChangeListeners, adds the resource and built-in line shapes,
 * then starts a background thread for the media server shapes. Each URL is read as a zipped
 * document or as plain XML, and only documents of type "shape" become entries. A static helper
 * renders any member as a tinted, drop-shadowed thumbnail.
 */
package com.t4l.awt;

import com.obberex.image.pixel.Scaling;
import com.t4l.awt.action.SetFillAction;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileListener;
import com.t4l.io.FileMonitor;
import com.t4l.io.MiscIO;
import com.t4l.net.ExtendedURL;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.looks.Look;
import com.t4l.raster.looks.LookEffect;
import com.t4l.raster.looks.LookRendering;
import com.t4l.swing.SplashScreen;
import com.t4l.swing.library.MediaServer;
import com.t4l.util.ClasspathUtils;
import com.t4l.util.Strings;
import com.t4l.util.WatchableVector;
import com.t4l.util.WeakReferenceKey;
import com.t4l.visual.DocumentNodeFactory;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLParser;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLZipReader;
import com.t4l.xml.XMLZipSaxReader;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A list of default shapes for the user to draw with.
 */
public class CoolShapes extends FileMonitor {

	/**
	 * Created when the class loads, so the constructor's synchronous resource and line loading
	 * also runs at class load.
	 */
	public static CoolShapes global = new CoolShapes();

	public static final String IS_COOL_SHAPE = "CoolShapes.IsCoolShape";

	public static final String RESCALE_KEY = "Rescale";

	public static final String RESCALE_TO_MAGNIFY = "RescaleToMagnify";

	/**
	 * Works on a clone so the caller's member is untouched. It tints the fill, resets the looks
	 * and enlarges the shape to fit within 4w by 4h. It then strokes and paints the shape into an
	 * ARGB image, adds a drop shadow and scales the result down to fit w by h.
	 */
	public static BufferedImage colorize(VisualMember member, int w, int h) {

		VisualMember m = (VisualMember) member.cloneNode();
		java.awt.geom.Rectangle2D bounds = m.getBoundsWithoutEffects();

		if (m instanceof HasStroke) {
		}

		if (m instanceof HasOptionalFill) {

			HasOptionalFill hf = (HasOptionalFill) m;

			// This is not foolproof: what's "not a line" unless the VisualMember
			// knows all about it?
			if (hf instanceof VisualShape && ((VisualShape) hf).isLine()) {

				// A line has no interior, so its fill is switched off instead of tinted.
				hf.setFillActive(false);

			} else {

				Paint p1 = SetFillAction.setPaintToLinearGradient(Color.white,
						m, bounds, null);
				Paint p = SetFillAction.setColor(new Color(200, 200, 235), -4,
						p1);

				// The active flag is saved and restored around setFill, so a shape whose fill was
				// off stays unfilled.
				boolean wasFillAction = hf.isFillActive();

				hf.setFill(p);

				hf.setFillActive(wasFillAction);
			}
		}

		// All three mouse states get fresh looks, which drops any existing styling; the default
		// look's effect is reused below for the shadow.
		m.setLook(VisualMember.MouseState.DEFAULT, new Look());
		m.setLook(VisualMember.MouseState.ROLLOVER, new Look());
		m.setLook(VisualMember.MouseState.PRESSED, new Look());

		// The +1 keeps truncation from losing a pixel: a width of 49.5 becomes (int) 50.5 = 50.
		Dimension newSize = Scaling.scaleDimensionsProportionally(
				new Dimension((int) (bounds.getWidth() + 1),
						(int) (bounds.getHeight() + 1)), new Dimension(4 * w,
						4 * h));

		// Only the size changes; the top-left corner stays where it was, which the translate below
		// relies on.
		m.setBounds(new java.awt.geom.Rectangle2D.Double(bounds.getX(), bounds
				.getY(), newSize.width, newSize.height));

		if (m instanceof VisualShape) {

			VisualShape shape = (VisualShape) m;

			if (shape.isLine()) {

				// Lines get a heavier stroke than filled shapes because the stroke is all that
				// shows of them. Both widths apply in the enlarged space, before the final
				// scale-down.
				com.t4l.awt.action.SetStrokeAction.setStrokeWidth(15,
						(HasStroke) m);

			} else {

				com.t4l.awt.action.SetStrokeAction.setStrokeWidth(4,
						(HasStroke) m);

			}

			// Now that the stroke has changed, the bounds will
			// too
			// It can grow larger than the parent bounds
			bounds = m.getBounds();

			// The image is sized from the stroked bounds so a wide stroke is not clipped at the
			// edges.
			newSize.width = (int) (bounds.getWidth() + 1);
			newSize.height = (int) (bounds.getHeight() + 1);

		}

		BufferedImage b = ImageUtilities.checkoutImage(newSize.width,
				newSize.height, BufferedImage.TYPE_INT_ARGB, true);

		Graphics2D g = b.createGraphics();

		// Shifts the shape's top-left corner to the image origin.
		g.translate(-bounds.getX(), -bounds.getY());

		m.paint(g, false);

		g.dispose();

		LookEffect effect = m.getLook(VisualMember.MouseState.DEFAULT)
				.getEffect();

		effect.setEffectType("shadow");

		effect.setShadowType("drop");

		effect.setShadowOffset(10);
		effect.setActive(true);
		effect.setShadowAmount(2);
		effect.setShadowAngle(Math.PI / 4);

		// The shadow is applied to the painted image, not to the shape, and the shadowed image is
		// what gets scaled.
		LookRendering rendering = new LookRendering(b, true);

		effect.apply(rendering);

		return Scaling.scaleProportionally(rendering.getImage(true), w, h);

	}

	/**
	 * Calling this forces class loading, which builds the global instance.
	 */
	public static void initialize() {
		// Waits for the static initializer above to initialize...
	}

	/**
	 * VisualShapes of all loaded cool shapes.
	 */
	WatchableVector visualShapes = new WatchableVector();

	/**
	 * Holds WeakReferenceKey wrappers rather than listeners and stays null until the first
	 * addChangeListener.
	 */
	Vector changeListeners;

	protected CoolShapes() {

		// Every add, remove or content change on the list fires the change listeners, unless a
		// batch has suspended them.
		visualShapes.addListDataListener(new javax.swing.event.ListDataListener() {
			@Override
			public void contentsChanged(javax.swing.event.ListDataEvent e) {
				fireChangeListeners();
			}

			@Override
			public void intervalAdded(javax.swing.event.ListDataEvent e) {
				contentsChanged(e);
			}

			@Override
			public void intervalRemoved(javax.swing.event.ListDataEvent e) {
				contentsChanged(e);
			}
		});

		addFileListener(new FileListener() {
			@Override
			public void filesAdded(File[] files) {
				// Suspending listeners turns a batch of many list edits into a single
				// notification. The lock keeps the flag from being cleared by a concurrent batch.
				synchronized (CoolShapes.this) {
					suspendListeners = true;
					add(files);
					suspendListeners = false;
					fireChangeListeners();
				}
			}

			@Override
			public void filesRemoved(File[] files) {
				synchronized (CoolShapes.this) {
					suspendListeners = true;
					remove(files);
					suspendListeners = false;
					fireChangeListeners();
				}
			}

			@Override
			public void filesModified(File[] files) {
				synchronized (CoolShapes.this) {
					suspendListeners = true;
					// A modified file is handled as a removal followed by a fresh load.
					remove(files);
					add(files);
					suspendListeners = false;
					fireChangeListeners();
				}
			}
		});

		addDefaultMembers();

		addMediaServerMembers();

	}

	/**
	 * Runs on its own thread so a slow server does not delay construction. Any exception ends the
	 * load silently, and the list is re-sorted only if at least one shape was added.
	 */
	private void addMediaServerMembers() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					boolean added = false;
					if (MediaServer.isAvailable()) {
						String surl = MediaServer.getQueryBase("coolshapes");

						Vector v = MediaServer.parseURL(new URL(surl), null, null);
						for (int i = 0; i < v.size(); i++) {
							if (v.get(i) != null) {
								URL url = ((ExtendedURL) v.get(i)).getURL();
								// With a null source the shape has no FILE_SOURCE tag, so
								// remove(File[]) never drops it.
								add(url, (File) null);
								added = true;
							}
						}
					}

					if (added) {
						sortMembers();
					}

				} catch (Exception e) {

				}
			}
		};

		Thread t = new Thread(r, "Loading CoolShapes");

		t.start();

	}

	/**
	 * Adds classpath shapes first, then four built-in lines. Each line is cloned from the previous
	 * one, keeping its geometry and changing only the stroke and name. Any exception is reported
	 * to ErrorManager.
	 */
	private void addDefaultMembers() {

		try {

			URL[] res = null;

			try {
				res = ClasspathUtils
						.listResources("com/t4l/awt/resources/coolshapes");
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			// Resources are added only if the listing succeeded and its first entry is non-null.
			if (res != null && res.length > 0 && res[0] != null)
				add(res);

			Line2D l2 = new Line2D.Double(0, 50, 50, 0);

			VisualShape line = new VisualShape(l2);

			line.setStroke(new BasicStroke(10, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10));
			line.setName("line");
			addShape(line, null);

			line = (VisualShape) line.cloneNode();
			line.setStroke(new ArrowStroke(10, ArrowStroke.ARROW_START));
			line.setName("line_arrow1");
			addShape(line, null);

			line = (VisualShape) line.cloneNode();
			line.setStroke(new ArrowStroke(10, ArrowStroke.ARROW_END));
			line.setName("line_arrow2");
			addShape(line, null);

			line = (VisualShape) line.cloneNode();
			line.setStroke(new ArrowStroke(10, ArrowStroke.ARROW_BOTH));
			line.setName("line_arrow3");
			addShape(line, null);

			sortMembers();

		} catch (Exception e) {
			ErrorManager.println(e);
		}

	}

	/**
	 * Sorts by natural name order and moves circle, triangle and square to the front through
	 * toIndex. It then drops later entries whose names repeat an earlier one, so the first of each
	 * name wins.
	 */
	private synchronized void sortMembers() {
		Collections.sort(visualShapes, new com.t4l.io.NaturalStringComparator(
				false));
		// put circle at the head, triangle second, square third
		VisualShape[] special = new VisualShape[3];
		for (int i = 0; i < visualShapes.size(); i++) {
			VisualShape m = (VisualShape) visualShapes.get(i);
			if (m.getName().equals("circle")) {
				special[0] = m;
			} else if (m.getName().equals("triangle")) {
				special[1] = m;
			} else if (m.getName().equals("square")) {
				special[2] = m;
			}
		}
		visualShapes.toIndex(special, 0);

		// Remove ones with duplicate names

		int numElems = visualShapes.size();

		for (int i = 0; i < numElems; i++) {
			VisualShape m = (VisualShape) visualShapes.get(i);

			// After a removal the next element shifts into j, so j is stepped back and the bound
			// shrunk. For example, in [a, b, b, b] both extra b's are removed with j staying at 2.
			for (int j = i + 1; j < numElems; j++) {
				VisualShape n = (VisualShape) visualShapes.get(j);
				if (m.getName().equals(n.getName())) {
					visualShapes.remove(j);
					numElems--;
					j--;
				}
			}
		}

	}

	/**
	 * True while a file batch is running; fireChangeListeners returns early while it is set.
	 */
	private boolean suspendListeners = false;

	private static final String FILE_SOURCE = "file source";

	public void addChangeListener(javax.swing.event.ChangeListener l) {
		if (changeListeners == null)
			changeListeners = new Vector();
		// Duplicate registration is judged by the equality of the wrappers, so a second add of the
		// same listener can be ignored.
		if (changeListeners.contains(new WeakReferenceKey(l)))
			return;
		changeListeners.add(new WeakReferenceKey(l));
	}

	public void removeChangeListener(javax.swing.event.ChangeListener l) {
		if (changeListeners == null)
			return;
		changeListeners.remove(new WeakReferenceKey(l));
	}

	/**
	 * Removes only shapes tagged with a FILE_SOURCE equal to one of the given files. The index
	 * advances only when nothing was removed, because a removal shifts the next element into slot
	 * i.
	 */
	public synchronized void remove(File[] files) {

		int i = 0;

		while (i < visualShapes.size()) {

			VisualShape m = (VisualShape) visualShapes.get(i);

			File f = (File) m.getTransientValue(FILE_SOURCE);

			int oldSize = visualShapes.size();

			if (f != null) {
				for (int j = 0; j < files.length; j++) {
					if (f.equals(files[j])) {
						visualShapes.remove(i);
					}
				}
			}

			if (oldSize == visualShapes.size()) {
				i++;
			}
		}

	}

	protected void fireChangeListeners() {
		if (changeListeners == null || suspendListeners)
			return;
		// A wrapper whose get() returns null is skipped. An exception from one listener is printed
		// and does not stop the rest from being notified.
		for (int i = 0; i < changeListeners.size(); i++) {
			javax.swing.event.ChangeListener l = (javax.swing.event.ChangeListener) ((WeakReferenceKey) changeListeners
					.get(i)).get();
			if (l == null)
				continue;
			try {
				l.stateChanged(new javax.swing.event.ChangeEvent(this));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Null entries are skipped and files whose URL cannot be formed are printed. The elapsed
	 * loading time goes to standard error.
	 */
	public void add(File[] files) {
		SplashScreen
				.setDisplayText(Strings.Get("CoolShapes.AddingCoolShapes"));

		long startTime = System.currentTimeMillis();

		for (int i = 0; i < files.length; i++) {
			try {
				if (files[i] != null)
					add(files[i].toURI().toURL(), files[i]);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}

		System.err.println("Loaded Cool Shapes (" //$NON-NLS-1$
				+ (System.currentTimeMillis() - startTime) + " ms)"); //$NON-NLS-1$
	}

	/**
	 * The roaming preference "sax.parsing" picks the reader; it defaults to false, which selects
	 * the tag-tree parser.
	 */
	private void add(URL url, File source) {
		if(PreferenceManager.roaming.getBoolean("sax.parsing", false))
			addUsingSaxParser(url, source);
		else
			addUsingOldParser(url, source);
	}

	private void addUsingOldParser(URL url, File source) {
		// URLs ending in a slash, directories and macOS ".DS_Store" files are skipped before any
		// stream is opened.
		if (url == null || url.toString().endsWith("/"))
			return;
		if (source != null && source.isDirectory())
			return;
		if (source != null && source.getName().equals(".DS_Store"))
			return;
		InputStream in = null;
		try {
			in = url.openStream();

			XMLTag tag;
			Hashtable resources = null;

			try {
				// The zip reader is tried first. On any failure the already opened stream is
				// parsed as plain XML with an empty resource map, and if that also fails the
				// method returns.
				XMLZipReader reader = new XMLZipReader(url, -1, null,
						DocumentNodeFactory.ALL_PREVIEW_PNGS, null);
				reader.read();
				tag = reader.getMainTag();

				resources = reader.resourceMap;
			} catch (Exception e1) {
				// fall back to reading plain XML
				try {
					XMLParser p = new XMLParser(in);

					tag = p.getTags();

					resources = new Hashtable();
				} catch (Exception e) {
					return;
				}
			}

			if (tag == null)
				return;

			// Must have a 'document' tag:
			XMLTag document = tag.getTag("document");

			if (document == null) {
				System.err.println("CoolShapes URL = \"" + url + "\"");

				return;
			}

			XMLTag type = document.getTag("type");

			VisualShape m = null;

			if (type.getValue().equals("shape")) {
				m = (VisualShape) VisualMember.createVisualMember(document,
						resources, null);
			}

			// An unsupported type is thrown only to reach the catch below, which prints the URL
			// and source path instead of propagating.
			if (m == null)
				throw new RuntimeException("Unsupported object of type: \""
						+ type.getValue() + "\"");

			addShape(m, source);

		} catch (Throwable t) {
			if (url != null)
				System.err.println("error reading: " + url);
			if (source != null)
				System.err.println("error reading: " + source.getAbsolutePath());
		}
		// The stream is closed on every path that reaches here after opening, whether the load
		// failed or not.
		try {
			if (in != null)
				in.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Follows the same skip, fallback and error handling as addUsingOldParser, but uses the
	 * SAX-style readers. It names each shape after its file name without the suffix.
	 */
	private void addUsingSaxParser(URL url, File source) {
		if (url == null || url.toString().endsWith("/"))
			return;
		if (source != null && source.isDirectory())
			return;
		if (source != null && source.getName().equals(".DS_Store"))
			return;
		InputStream in = null;
		try {
			in = url.openStream();

			Hashtable resources = null;
			StaxDocumentReader docReader;

			try {
				XMLZipSaxReader reader = new XMLZipSaxReader(url, -1, null,
						DocumentNodeFactory.ALL_PREVIEW_PNGS, null);
				reader.read();
				docReader = reader.getDocumentReader();

				resources = reader.resourceMap;
			} catch (Exception e1) {
				// fall back to reading plain XML
				try {
					docReader = new StaxDocumentReader(in);

					resources = new Hashtable();
				} catch (Exception e) {
					return;
				}
			}

			if (docReader == null)
				return;

			if (docReader == null) {
				System.err.println("CoolShapes URL = \"" + url + "\"");

				return;
			}

			String type = docReader.getDocumentType();

			VisualShape m = null;

			if (type.equals("shape")) {
				m = (VisualShape) VisualMember.createVisualMember(docReader,
						resources, null);

				// Use the file name:
				m.setName(MiscIO.getFileNameWithoutSuffix(MiscIO
						.getFileName(url)));
			}

			if (m == null)
				throw new RuntimeException("Unsupported object of type: \""
						+ type + "\"");

			// Computes the bounds once before the shape is listed; the result is discarded.
			m.getBounds();

			addShape(m, source);

		} catch (Throwable t) {
			if (url != null)
				System.err.println("error reading: " + url);
			if (source != null)
				System.err.println("error reading: " + source.getAbsolutePath());
		}
		try {
			if (in != null)
				in.close();
		} catch (IOException e) {
		}
	}

	/**
	 * File-backed shapes are appended, while sourceless ones are inserted at index 0. Both kinds
	 * are marked with IS_COOL_SHAPE, and only file-backed ones get a FILE_SOURCE tag.
	 */
	public synchronized void addShape(VisualShape m, File source) {
		m.setTransientValue(IS_COOL_SHAPE, Boolean.TRUE);
		if (source != null)
			visualShapes.add(m);
		else
			visualShapes.insertElementAt(m, 0);
		if (source != null)
			m.setTransientValue(FILE_SOURCE, source);
	}

	public void add(URL[] url) {
		for (int i = 0; i < url.length; i++) {
			try {
				add(url[i], (File) null);
			} catch (RuntimeException e) {
				// A RuntimeException is reported with its URL and rethrown, which stops the loop
				// at that URL.
				System.err.println("Error reading url: \"" + url[i] + "\"");
				throw e;
			}
		}
	}

	/**
	 * Re-sorts before copying, so callers always get an ordered snapshot with duplicate names
	 * removed.
	 */
	public synchronized VisualShape[] getVisualShapes() {
		sortMembers();
		return (VisualShape[]) visualShapes
				.toArray(new VisualShape[visualShapes.size()]);
	}

	private static boolean searchedYet = false;

	public static File findDefaultDirectory() {

		return MiscIO.getMediaDirectory("Cool Shapes");

	}

}
