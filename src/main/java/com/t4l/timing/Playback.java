package com.t4l.timing;

import com.t4l.error.ErrorManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.SwingUtilities;

/**
 * Plays a page: starts its ScheduleItems at their times, measured on a clock that
 * begins with the page and stands still while paused.
 */
public class Playback {
	/** How often the schedule is checked, in milliseconds. */
	private static final long PERIOD = 20;

	static class Entry {
		final ScheduleItem item;
		final long startTime;
		final boolean onEventThread;
		boolean started;

		Entry(ScheduleItem item, long startTime, boolean onEventThread) {
			this.item = item;
			this.startTime = startTime;
			this.onEventThread = onEventThread;
		}
	}

	private final List<Entry> entries = new ArrayList<Entry>();
	private long elapsedBeforeResume = 0;
	/**
	 * The clock starts when the playback is made.
	 */
	private long resumeTime = System.currentTimeMillis();
	private boolean paused = false;
	private boolean disposed = false;
	/**
	 * A daemon timer checking every PERIOD ms, so items start up to about that late. The lateness
	 * is passed to start.
	 */
	private final Timer timer = new Timer("Playback", true);

	public Playback() {
		timer.schedule(new TimerTask() {
			public void run() {
				check();
			}
		}, PERIOD, PERIOD);
	}

	/** Milliseconds since the page began, not counting pauses. */
	public synchronized long getTime() {
		if (paused)
			return elapsedBeforeResume;
		return elapsedBeforeResume + System.currentTimeMillis() - resumeTime;
	}

	/**
	 * Schedules an item.
	 * @param startTime milliseconds after the page began.
	 * @param onEventThread whether the item is started on the event thread (for items that change what is shown).
	 */
	public synchronized void addScheduleItem(ScheduleItem item, long startTime, boolean onEventThread) {
		// Items added after dispose are ignored.
		if (disposed)
			return;
		entries.add(new Entry(item, startTime, onEventThread));
	}

	private void check() {
		List<Entry> due = new ArrayList<Entry>();
		long time;
		// Due entries are marked under the lock and started outside it. Item code never runs
		// holding the lock, and each entry starts at most once.
		synchronized (this) {
			if (paused || disposed)
				return;
			time = getTime();
			for (Entry e : entries) {
				if (!e.started && e.startTime <= time) {
					e.started = true;
					due.add(e);
				}
			}
		}
		for (final Entry e : due) {
			// For example, an item due at 1000 and found at 1013 starts 13 ms late.
			final long late = time - e.startTime;
			if (e.onEventThread) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						start(e, late);
					}
				});
			} else {
				start(e, late);
			}
		}
	}

	private void start(Entry e, long late) {
		synchronized (this) {
			// An entry queued for the event thread may arrive after resetPage or dispose, and is
			// dropped then.
			if (disposed || !entries.contains(e))
				return;
		}
		try {
			e.item.start(this, late);
		} catch (Throwable t) {
			ErrorManager.println(t);
		}
	}

	public synchronized boolean isPaused() {
		return paused;
	}

	/** Pauses or resumes the clock, and tells the started items. */
	public void setPaused(boolean b) {
		List<Entry> started = new ArrayList<Entry>();
		synchronized (this) {
			if (b == paused || disposed)
				return;
			if (b) {
				// Read before paused is set, so the interval just run is counted.
				elapsedBeforeResume = getTime();
				paused = true;
			} else {
				// Moving resumeTime forward leaves the paused time uncounted.
				resumeTime = System.currentTimeMillis();
				paused = false;
			}
			for (Entry e : entries) {
				if (e.started)
					started.add(e);
			}
		}
		// Items are told after the lock is released and the state has changed.
		for (Entry e : started)
			e.item.pause(this);
	}

	/** Ends the items of the page and starts the clock again at 0 for a new page. */
	public void resetPage() {
		List<Entry> old;
		synchronized (this) {
			old = new ArrayList<Entry>(entries);
			entries.clear();
			// paused is left as is, so a paused playback stays at 0 until resumed.
			elapsedBeforeResume = 0;
			resumeTime = System.currentTimeMillis();
		}
		for (Entry e : old) {
			if (e.started)
				e.item.flush(this);
		}
	}

	/** Ends every item and stops the playback for good. */
	public void dispose() {
		// Items are ended before disposed is set. A second dispose finds nothing to end.
		resetPage();
		synchronized (this) {
			disposed = true;
		}
		timer.cancel();
	}

	public synchronized boolean isDisposed() {
		return disposed;
	}
}
