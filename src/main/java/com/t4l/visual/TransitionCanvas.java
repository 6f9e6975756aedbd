package com.t4l.visual;

import com.t4l.awt.Paintable;
import com.t4l.image.BufferedImagePaintable;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.TaskDescription;
import com.t4l.transition.BricTransitionRenderer;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionManager;
import com.t4l.transition.TransitionOption;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;

public class TransitionCanvas extends VisualCanvas implements Serializable {
	/**
	 * A Paintable that paints a VisualCanvas at a fixed tick
	 */
	private final class CanvasAtTick implements Paintable {
		/**
		 * Paints the wrapped canvas at a fixed tick, so a neighbour appears as a still frame.
		 */
		VisualCanvas canvas;
		int tick;

		public CanvasAtTick(VisualCanvas canvas, int tick) {
			this.canvas = canvas;
			this.tick = tick;
			// A transition cannot be the frame of another transition; the stack is dumped and the
			// default tick is used.
			if (canvas instanceof TransitionCanvas) {
				Thread.dumpStack();
				this.tick = VisualComponent.DEFAULT_TICK;
			}
		}

		public int getHeight() {
			return canvas.getHeight();
		}

		public int getWidth() {
			return canvas.getWidth();
		}

		public void paint(Graphics g, boolean topleft) {
			canvas.paint(tick, g, topleft);
		}
	}

	public static final String TRANSITION_KEY = "TransitionCanvas.Transition";

	public static final String TRANSITION_OPTION_KEY = "TransitionCanvas.TransitionOption";

	public TransitionCanvas(Transition t, TransitionOption to, int width, int height) {
		super(null, width, height, false);
		setTransition(t);
		setTransitionOption(to);
		setBackgroundFill(Color.white);
		setBackgroundFillActive(true);
	}

	public TransitionCanvas(TransitionCanvas c) {
		super(c);
	}

	@Override
	public DocumentNode cloneNode() {
		return new TransitionCanvas(this);
	}

	public void setTransition(Transition t) {
		setValue(TRANSITION_KEY, t.getKey());
		update();
	}

	public void setTransitionOption(TransitionOption to) {
		// A null option is stored as a null value, and getTransitionOption then looks it up with a
		// null option name.
		setValue(TRANSITION_OPTION_KEY, to == null ? null : to.getKey()); // Maybe indicate zero option somehow
		update();
	}

	public Transition getTransition() {
		String transitionName = (String) getValue(TRANSITION_KEY);
		Transition t = TransitionManager.Legacy.getTransitionByName(transitionName);
		// An unknown or missing transition name falls back to a blend, so painting always has a
		// transition.
		if (t == null)
			t = BricTransitionRenderer.BLEND;
		return t;
	}

	public TransitionOption getTransitionOption() {
		String transitionName = (String) getValue(TRANSITION_KEY);
		String transitionOptionName = (String) getValue(TRANSITION_OPTION_KEY);
		return TransitionManager.Legacy.getTransitionOptionByNames(transitionName, transitionOptionName);
	}

	/**
	 * Create a new TransitionCanvas from the given StaxDocumentReader starting at the element <code>resName</code> using the hashtable of known objects and logging any errors if need be
	 * 
	 * @param docReader -
	 *            the StaxDocumentReader with the document to use as a backing store
	 * @param resName -
	 *            the name of the element to start reading at
	 * @param resources -
	 *            the Hashtable of known XMLTag by unique tag identifier, or null
	 * @param printErrors -
	 *            a boolean indicating whether or not to print errors to a temporary log file, true meaning yes
	 * @param td -
	 *            a TaskDescription used to update the completion percentage, if its progress changes
	 * @param tempFilter -
	 *            the ImageFilter to use to filter loaded or generated images
	 */
	public TransitionCanvas(StaxDocumentReader docReader, String resName, Hashtable resources, boolean printErrors, TaskDescription td,
			ImageFilter tempFilter) {
		super(docReader, resName, resources, printErrors, td, tempFilter);
	}

	public TransitionCanvas(XMLTag xmlTag, Hashtable resources, boolean printErrors, TaskDescription td, ImageFilter tempFilter) {
		super(xmlTag, resources, printErrors, td, tempFilter);
	}

	@Override
	public String getXMLObjectType() {
		return "transitionCanvas";
	}

	@Override
	public boolean isAnimated() {
		return true;
	}

	/**
	 * Rebuilds the display name from the transition and its option and drops stale thumbnails;
	 * both setters call this after storing a key.
	 */
	protected void update() {
		String name = Strings.Get("TransitionCanvas.BaseName");
		name = name + ": " + getTransition().getLocalizedName();
		if (getTransitionOption() != null)
			name = name + " " + getTransitionOption().getLocalizedName();
		setName(name);
		clearThumbnails();
	}

	@Override
	public boolean canAcceptChild(DocumentNode node) {
		return false; // Not even if they are animatables?
	}

	@Override
	public synchronized void cache() {
		super.cache();

		// The neighbour images came from ImageUtilities.checkoutImage in uncache, so they are
		// returned to that pool before the references are dropped.
		if (prevPaintable instanceof BufferedImagePaintable)
			ImageUtilities.checkinImage(((BufferedImagePaintable) prevPaintable).getBufferedImage());
		if (nextPaintable instanceof BufferedImagePaintable)
			ImageUtilities.checkinImage(((BufferedImagePaintable) nextPaintable).getBufferedImage());
		prevPaintable = null;
		nextPaintable = null;
	}

	/**
	 * Record which neighbour, at which dirty.time and canvas size, the cached images were taken
	 * from; -1 means nothing has been cached yet.
	 */
	long next_id = -1, next_dirty_time = -1;
	long prev_id = -1, prev_dirty_time = -1;
	int cached_width = -1, cached_height = -1;
	private static String PREVIOUS_CACHE_KEY = "previous.cache.image";
	private static String NEXT_CACHE_KEY = "next.cache.image";
	Paintable prevPaintable, nextPaintable;

	/**
	 * Prepares the images of the neighboring canvases for painting this transition
	 */
	@Override
	public synchronized void uncache() {
		uncache(true);
	}

	/**
	 * The transition fades from the last frame of the previous canvas to the first frame of the
	 * next. Each image is reused from its cache file only while the neighbour id, its dirty.time
	 * and this canvas's size are unchanged.
	 */
	public synchronized void uncache(boolean recacheNeighbors) {
		super.uncache();

		VisualCanvas previousCanvas = getPreviousCanvas();
		VisualCanvas nextCanvas = getNextCanvas();

		BufferedImage prevImage = null, nextImage = null;
		int w = getWidth(), h = getHeight();

		// try to originate from cache
		if (previousCanvas != null && prev_id == previousCanvas.getUniqueID() && previousCanvas.getValue("dirty.time") != null
				&& prev_dirty_time == ((Long) previousCanvas.getValue("dirty.time")).longValue() && w == cached_width && h == cached_height) {
			try {
				// A failed cache read leaves the image null, so it is painted again below.
				prevImage = uncache(null, PREVIOUS_CACHE_KEY);
			} catch (IOException e) {
			}
		}

		// try to originate from cache
		if (nextCanvas != null && next_id == nextCanvas.getUniqueID() && nextCanvas.getValue("dirty.time") != null
				&& next_dirty_time == ((Long) nextCanvas.getValue("dirty.time")).longValue() && w == cached_width && h == cached_height) {
			try {
				nextImage = uncache(null, NEXT_CACHE_KEY);
			} catch (IOException e) {
			}
		}

		if (prevImage == null) {
			// the previous must be placed in black if there is no previous canvas to transition over
			boolean pCached = false;
			// With no previous canvas, or a transition next to this one, a black canvas of this
			// size takes its place.
			if (previousCanvas == null || previousCanvas instanceof TransitionCanvas)
				previousCanvas = new VisualCanvas(Color.black, getWidth(), getHeight());
			else {
				// A cached neighbour is uncached so it can paint, then cached again only when
				// recacheNeighbors is set, which returns it to the state it was in.
				pCached = previousCanvas.isCached();
				if (pCached)
					previousCanvas.uncache();
			}

			prevImage = ImageUtilities.checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB, true);

			// MAX_TICK paints the previous canvas at its end state.
			previousCanvas.paint(VisualComponent.MAX_TICK, prevImage, true, false, true);
			if (recacheNeighbors && pCached)
				previousCanvas.cache();
			try {
				// The cache id is this canvas's id with "0001" appended, e.g. id 57 gives 570001,
				// so the previous and next files do not share a name.
				long id = Long.decode(getUniqueID() + "0001");
				File cacheFile = FileManager.createTempFile(id, null, "tc_p", "img", true); 
				cache(cacheFile, prevImage, "tc_p", PREVIOUS_CACHE_KEY);
				prev_id = previousCanvas.getUniqueID();
				// A neighbour without a dirty.time gets one now, so the later change checks have a
				// value to compare against.
				if (previousCanvas.getValue("dirty.time") == null)
					previousCanvas.setTransientValue("dirty.time", new Long(System.currentTimeMillis()), true);
				prev_dirty_time = ((Long) previousCanvas.getValue("dirty.time")).longValue();
			} catch (Exception e) {
				// if error it doesn't matter
			}
		}

		if (nextImage == null) {
			// the next must be placed in black if there is no next canvas to transition over
			boolean nCached = false;
			if (nextCanvas == null || nextCanvas instanceof TransitionCanvas)
				nextCanvas = new VisualCanvas(Color.black, getWidth(), getHeight());
			else {
				nCached = nextCanvas.isCached();
				if (nCached)
					nextCanvas.uncache();
			}

			nextImage = ImageUtilities.checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB, true);

			// MIN_TICK paints the next canvas at its start state.
			nextCanvas.paint(VisualComponent.MIN_TICK, nextImage, true, false, true);
			if (recacheNeighbors && nCached)
				nextCanvas.cache();
			try {
				// The suffix "0002" keeps the next image's cache file apart from the previous
				// one's.
				long id = Long.decode(getUniqueID() + "0002");
				File cacheFile = FileManager.createTempFile(id, null, "tc_n", "img", true);
				cache(cacheFile, nextImage, "tc_n", NEXT_CACHE_KEY);
				next_id = nextCanvas.getUniqueID();
				if (nextCanvas.getValue("dirty.time") == null)
					nextCanvas.setTransientValue("dirty.time", new Long(System.currentTimeMillis()), true);
				next_dirty_time = ((Long) nextCanvas.getValue("dirty.time")).longValue();

			} catch (Exception e) {
				// if error it doesn't matter
			}

		}
		cached_width = w;
		cached_height = h;
		prevPaintable = new BufferedImagePaintable(prevImage);
		nextPaintable = new BufferedImagePaintable(nextImage);
	}

	/**
	 * Paints the transition between the previous and the next canvas at the given percent of its progress
	 */
	@Override
	public synchronized void paint(float percent, Graphics g, boolean topleft, boolean paintChildren, boolean includeTransitions) {
		// Images are rebuilt when a neighbour has changed or after cache() dropped them.
		if (isDirty() || prevPaintable == null || nextPaintable == null) {
			uncache();
		}

		float progress = percent / 100f;

		// A negative percent asks for the transition's preview progress, and values above 100 are
		// clamped to the end.
		if (progress < 0)
			progress = getTransition().getPreviewProgress();
		else if (progress > 1)
			progress = 1f;

		// Painting is clipped to this canvas's bounds, and the copied Graphics is disposed at the
		// end so the caller's state is left alone.
		Graphics2D g2 = (Graphics2D) g.create(0, 0, getWidth(), getHeight());

		paintBackgroundFill(g2);

		/** 
		 * Set rendering hints to insure a smooth image.
		 */
		RenderingHints hints = g2.getRenderingHints();
		hints.putAll(ImageUtilities.previewHints);
		g2.setRenderingHints(hints);

		TransitionManager.paintTransition(g2, prevPaintable, nextPaintable, getTransition(), getTransitionOption(), progress, true);

		g2.dispose();
	}

	/**
	 * Writes this canvas's data when serializing
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		super.writeObjectData(oos);
	}

	/**
	 * Reads this canvas's data when deserializing
	 */
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		super.readObjectData(ois);
	}

	@Override
	public boolean isThumbnailUpToDate(float tick) {
		// also out of date when a neighboring canvas cleared its thumbnails later
		boolean upToDate = super.isThumbnailUpToDate(tick)
				&& (getPreviousCanvas() == null || lastClearedThumbnails > getPreviousCanvas().lastClearedThumbnails)
				&& (getNextCanvas() == null || lastClearedThumbnails > getNextCanvas().lastClearedThumbnails);

		return upToDate;
	}

	@Override
	public boolean isDirty() {
		VisualCanvas previousCanvas = getPreviousCanvas();
		// Dirty when the neighbour is a different canvas, or its dirty.time is missing or differs
		// from the time recorded when the image was cached.
		if (previousCanvas != null && (prev_id != previousCanvas.getUniqueID() || previousCanvas.getValue("dirty.time") == null
				|| prev_dirty_time != ((Long) previousCanvas.getValue("dirty.time")).longValue()))
			return true;

		VisualCanvas nextCanvas = getNextCanvas();
		if (nextCanvas != null && (next_id != nextCanvas.getUniqueID() || nextCanvas.getValue("dirty.time") == null
				|| next_dirty_time != ((Long) nextCanvas.getValue("dirty.time")).longValue()))
			return true;

		// Transition neighbours are skipped, which avoids two adjacent transitions calling isDirty
		// on each other without end.
		if (getPreviousCanvas() != null && !(getPreviousCanvas() instanceof TransitionCanvas) && getPreviousCanvas().isDirty())
			return true;

		if (getNextCanvas() != null && !(getNextCanvas() instanceof TransitionCanvas) && getNextCanvas().isDirty())
			return true;

		return super.isDirty();
	}
}
