/*
 * Draws a row per track under a time ruler, each child of a track a rounded block from its start
 * to its end time; mouse and arrow keys move a red cursor time. Times map to pixels through
 * startTime and pixelsPerSecond. Zoom 0 refits the scale whenever the bounds change so the latest
 * child end fits the width; other zooms multiply the base scale. Selected and selection times live
 * here and are reported as property changes; TranslateEntryAction and proofInsertion give callers
 * an undoable move of an audio entry and an overlap check for it.
 */
package com.t4l.swing;

import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.swing.timeline.TimelineTrack;
import com.t4l.tree.DocumentNode;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

/**
 * Shows tracks in time, one row each, with their children as blocks. Clicking moves the selected
 * time (the cursor); with time selection enabled, dragging selects a span of time. Changes are
 * told as the property changes "selected time", "selection start time" and "selection end time".
 */
public class JTimeline extends JComponent {
	private static final long serialVersionUID = 1L;

	static final int ROW_HEIGHT = 24;
	static final int RULER_HEIGHT = 14;

	/** Moves an audio entry to a new start time, keeping its duration and track. */
	public static class TranslateEntryAction extends Action {
		private static final long serialVersionUID = 1L;

		final double newStartTime;
		/**
		 * NaN means the old start has not been recorded yet.
		 */
		double oldStartTime = Double.NaN;

		public TranslateEntryAction(InitiatingActionContext context, AudioEntry entry, double newStartTime)
				throws LockedException {
			super(context, new DocumentNode[] { entry });
			this.newStartTime = newStartTime;
		}

		@Override
		protected void doWork(ActionContext context) throws Exception {
			// The selection is left as it was before the action.
			setSelectionAfterAction(getSelectionBeforeAction(context));
			AudioEntry entry = (AudioEntry) getChangedObjects(context)[0];
			// Only the first run records the old start, so a redo after an undo still returns to
			// the original time.
			if (Double.isNaN(oldStartTime)) oldStartTime = entry.getStartTime();
			entry.setStartTime(newStartTime);
		}

		@Override
		protected void undoWork(ActionContext context) throws Exception {
			setSelectionAfterAction(getSelectionBeforeAction(context));
			AudioEntry entry = (AudioEntry) getChangedObjects(context)[0];
			entry.setStartTime(oldStartTime);
		}

		@Override
		protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
			return false;
		}
	}

	/**
	 * Whether an entry can be placed at a time in a track without overlapping the track's other
	 * children.
	 */
	public static boolean proofInsertion(AudioTrack track, AudioEntry entry, double startTime, double duration) {
		// A negative start or duration is refused.
		if (startTime < 0 || duration < 0) return false;
		double end = startTime + duration;
		for (int a = 0; a < track.getChildCount(); a++) {
			// The entry itself is skipped, so its current place never blocks a move within the
			// same track.
			if (track.getChildAt(a) == entry) continue;
			double s = track.getStartTimeOfChild(a);
			double e = s + track.getDurationOfChild(a);
			// Spans are half-open, so blocks may touch: a new span from 2 to 5 against a child
			// from 5 to 7 gives 2 < 7 but not 5 < 5, which is no overlap.
			if (startTime < e && s < end) return false;
		}
		return true;
	}

	final List<? extends TimelineTrack> tracks;
	/**
	 * The time at the left edge, in seconds.
	 */
	double startTime;
	double pixelsPerSecond;
	final double basePixelsPerSecond;
	/**
	 * 0 means fit all tracks into the width; any other value multiplies basePixelsPerSecond.
	 */
	float zoom = 0;
	final ActionManager actionManager;
	final JPopupMenu contextMenu;
	boolean timeSelectionEnabled = false;
	double selectedTime = 0, selectionStartTime = 0, selectionEndTime = 0;

	/**
	 * @param tracks the tracks shown, one row each.
	 * @param startTime the time at the left edge.
	 * @param pixelsPerSecond the scale when the zoom is not 0.
	 * @param actionManager the manager of the document's actions, or null.
	 * @param contextMenu a menu shown on the popup trigger, or null.
	 */
	public JTimeline(List<? extends TimelineTrack> tracks, double startTime, double pixelsPerSecond,
			ActionManager actionManager, JPopupMenu contextMenu) {
		this.tracks = tracks;
		this.startTime = startTime;
		// A non-positive scale becomes 24 pixels per second.
		this.basePixelsPerSecond = pixelsPerSecond <= 0 ? 24 : pixelsPerSecond;
		this.pixelsPerSecond = this.basePixelsPerSecond;
		this.actionManager = actionManager;
		this.contextMenu = contextMenu;
		setFocusable(true);
		setOpaque(true);
		setBackground(Color.white);
		MouseAdapter m = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// Focus is taken so the arrow keys reach the key listener.
				requestFocusInWindow();
				// Popup triggers are checked on both press and release because platforms raise
				// them on different events; showing the menu replaces the cursor move.
				if (e.isPopupTrigger() && JTimeline.this.contextMenu != null) {
					JTimeline.this.contextMenu.show(JTimeline.this, e.getX(), e.getY());
					return;
				}
				double t = timeAt(e.getX());
				setSelectedTime(t);
				// A press collapses the selection to the clicked time; a drag then moves only its
				// end, so the start stays where the drag began.
				if (timeSelectionEnabled) {
					setSelectionStartTime(t);
					setSelectionEndTime(t);
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger() && JTimeline.this.contextMenu != null) {
					JTimeline.this.contextMenu.show(JTimeline.this, e.getX(), e.getY());
				}
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				double t = timeAt(e.getX());
				setSelectedTime(t);
				if (timeSelectionEnabled) setSelectionEndTime(t);
			}
		};
		addMouseListener(m);
		addMouseMotionListener(m);
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// One key press moves the cursor by one pixel's worth of time: at 24 px/s, about
				// 0.042 s.
				double step = 1 / pixelsPerSecond;
				if (e.getKeyCode() == KeyEvent.VK_LEFT) {
					setSelectedTime(selectedTime - step);
				} else if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
					setSelectedTime(selectedTime + step);
				}
			}
		});
	}

	/**
	 * The latest end of any child across every track, or 0 when there are none.
	 */
	double getTotalDuration() {
		double max = 0;
		for (TimelineTrack t : tracks) {
			for (int a = 0; a < t.getChildCount(); a++) {
				max = Math.max(max, t.getStartTimeOfChild(a) + t.getDurationOfChild(a));
			}
		}
		return max;
	}

	double timeAt(int x) {
		// Clamped between 0 and the total duration; at startTime 0 and 24 px/s, x 48 gives 2 s
		// unless the tracks end sooner. With no children every point maps to 0.
		return Math.max(0, Math.min(getTotalDuration(), startTime + x / pixelsPerSecond));
	}

	int xOf(double t) {
		// The inverse of timeAt, rounded and without clamping.
		return (int) Math.round((t - startTime) * pixelsPerSecond);
	}

	/** A zoom of 0 fits every track into the width; otherwise it multiplies the scale. */
	public void setZoom(float z) {
		zoom = z;
		updateScale();
	}

	public float getZoom() {
		return zoom;
	}

	void updateScale() {
		if (zoom == 0) {
			double d = getTotalDuration();
			// Before layout the width is 0, so the preferred width stands in; in fit mode that is
			// 200 and does not read the scale.
			int w = getWidth() > 0 ? getWidth() : getPreferredSize().width;
			// Two pixels are kept free and the scale never drops below 0.001: 602 pixels for 30 s
			// gives 20 px/s. With no content the base scale is used, and fitting always scrolls
			// back to time 0.
			pixelsPerSecond = d > 0 ? Math.max(1e-3, (w - 2) / d) : basePixelsPerSecond;
			startTime = 0;
		} else {
			pixelsPerSecond = basePixelsPerSecond * zoom;
		}
		revalidate();
		repaint();
	}

	@Override
	public void setBounds(int x, int y, int w, int h) {
		super.setBounds(x, y, w, h);
		// In fit mode every resize refits the scale.
		if (zoom == 0) updateScale();
	}

	public void setTimeSelectionEnabled(boolean b) {
		timeSelectionEnabled = b;
		repaint();
	}

	public boolean isTimeSelectionEnabled() {
		return timeSelectionEnabled;
	}

	public double getSelectedTime() {
		return selectedTime;
	}

	public void setSelectedTime(double t) {
		double old = selectedTime;
		selectedTime = t;
		repaint();
		// The event fires only when the value changes; values are stored as given, and only mouse
		// input passes through the clamp in timeAt.
		if (old != t) firePropertyChange("selected time", Double.valueOf(old), Double.valueOf(t));
	}

	public double getSelectionStartTime() {
		return selectionStartTime;
	}

	public void setSelectionStartTime(double t) {
		double old = selectionStartTime;
		selectionStartTime = t;
		repaint();
		if (old != t) firePropertyChange("selection start time", Double.valueOf(old), Double.valueOf(t));
	}

	public double getSelectionEndTime() {
		return selectionEndTime;
	}

	public void setSelectionEndTime(double t) {
		double old = selectionEndTime;
		selectionEndTime = t;
		repaint();
		if (old != t) firePropertyChange("selection end time", Double.valueOf(old), Double.valueOf(t));
	}

	@Override
	public Dimension getPreferredSize() {
		if (isPreferredSizeSet()) return super.getPreferredSize();
		// In fit mode the preferred width stays 200; otherwise it covers the whole duration plus 2
		// pixels, at least 200. For height, three tracks give 14 + 3 * 24 = 86, and no tracks
		// still keep one row.
		int w = zoom == 0 ? 200 : Math.max(200, (int) (getTotalDuration() * pixelsPerSecond) + 2);
		return new Dimension(w, RULER_HEIGHT + Math.max(1, tracks.size()) * ROW_HEIGHT);
	}

	@Override
	protected void paintComponent(Graphics g0) {
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		// ruler: a tick each second, longer every 5
		g.setColor(Color.gray);
		// Below 4 px/s a tick is drawn every 10 s instead of every second, which keeps the ticks
		// apart.
		double step = pixelsPerSecond < 4 ? 10 : 1;
		for (double t = Math.ceil(startTime); xOf(t) <= getWidth(); t += step) {
			int x = xOf(t);
			// Whole seconds divisible by 5 get a 10-pixel tick, the rest 4 pixels (14 / 3).
			int len = ((long) t) % 5 == 0 ? RULER_HEIGHT - 4 : RULER_HEIGHT / 3;
			g.drawLine(x, RULER_HEIGHT - len, x, RULER_HEIGHT);
		}
		if (timeSelectionEnabled && selectionStartTime != selectionEndTime) {
			// Taking the min and max lets a drag to the left shade the same span as a drag to the
			// right.
			int x1 = xOf(Math.min(selectionStartTime, selectionEndTime));
			int x2 = xOf(Math.max(selectionStartTime, selectionEndTime));
			g.setColor(new Color(56, 117, 215, 70));
			g.fillRect(x1, RULER_HEIGHT, x2 - x1, getHeight() - RULER_HEIGHT);
		}
		for (int r = 0; r < tracks.size(); r++) {
			TimelineTrack track = tracks.get(r);
			int y = RULER_HEIGHT + r * ROW_HEIGHT;
			for (int a = 0; a < track.getChildCount(); a++) {
				int x1 = xOf(track.getStartTimeOfChild(a));
				int x2 = xOf(track.getStartTimeOfChild(a) + track.getDurationOfChild(a));
				g.setColor(isEnabled() ? new Color(0x8fb8e8) : new Color(0xd0d0d0));
				// Each block is at least 1 pixel wide, so zero-length children stay visible.
				g.fillRoundRect(x1, y + 3, Math.max(1, x2 - x1), ROW_HEIGHT - 6, 6, 6);
				g.setColor(new Color(0x4a78b0));
				g.drawRoundRect(x1, y + 3, Math.max(1, x2 - x1), ROW_HEIGHT - 6, 6, 6);
			}
		}
		// The cursor is drawn last, over the blocks and the selection.
		int x = xOf(selectedTime);
		g.setColor(Color.red);
		g.drawLine(x, 0, x, getHeight());
		g.dispose();
	}
}
