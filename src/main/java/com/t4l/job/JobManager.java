package com.t4l.job;

import com.t4l.error.ErrorManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Runs jobs one at a time on a background thread of its own. While disabled, jobs are kept in the
 * queue and none is started.
 */
public class JobManager {

	/** Work done in the background while the user works. */
	public static final JobManager background = new JobManager("Background Jobs");

	/** Work done once at startup. */
	public static final JobManager initializer = new JobManager("Initializer Jobs");

	final String name;

	private final List<Job> queue = new ArrayList<Job>();

	private Job runningJob;

	private boolean enabled = true;

	private Thread thread;

	private final Vector<ChangeListener> listeners = new Vector<ChangeListener>();

	public JobManager(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void addJob(final Runnable runnable) {
		if (runnable instanceof Job) {
			addJob((Job) runnable);
			return;
		}
		addJob(new Job() {
			public void run() {
				runnable.run();
			}

			public String toString() {
				return runnable.toString();
			}
		});
	}

	/** Queues the job behind every queued job of the same or a higher priority. */
	public void addJob(Job job) {
		synchronized (this) {
			int i = queue.size();
			// Steps back only over lower priorities, so equal priorities keep insertion order.
			// Example: queued [60, 50, 40], a new 50 goes in at index 2.
			while (i > 0 && queue.get(i - 1).getPriority() < job.getPriority())
				i--;
			queue.add(i, job);
			// The worker thread is created on the first job and reused afterwards.
			startThread();
			notifyAll();
		}
		// Listeners are notified outside the lock, so they may call back into this manager.
		fireStateChanged();
	}

	public synchronized boolean removeJob(Job job) {
		return queue.remove(job);
	}

	public synchronized int getJobCount() {
		return queue.size();
	}

	/** Whether a job is running or waiting to run. */
	public synchronized boolean isBusy() {
		return runningJob != null || queue.size() > 0;
	}

	public synchronized boolean isEnabled() {
		return enabled;
	}

	/** A disabled manager starts no job; the running job is not stopped. */
	public void setEnabled(boolean b) {
		synchronized (this) {
			if (enabled == b)
				return;
			enabled = b;
			notifyAll();
		}
		fireStateChanged();
	}

	/** Waits until no job is running and the queue is empty, or the manager is disabled with nothing running. */
	public void block() {
		synchronized (this) {
			while (runningJob != null || (enabled && queue.size() > 0)) {
				// On the worker itself the loop could never end, since the running job belongs to
				// this thread.
				if (Thread.currentThread() == thread)
					return;
				try {
					// A timed wait, so the condition is rechecked even without a notification.
					wait(100);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	public void addChangeListener(ChangeListener l) {
		if (!listeners.contains(l))
			listeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		listeners.remove(l);
	}

	protected void fireStateChanged() {
		// Copied first so a listener may add or remove listeners while being called.
		ChangeListener[] array = listeners.toArray(new ChangeListener[listeners.size()]);
		ChangeEvent e = new ChangeEvent(this);
		for (ChangeListener l : array) {
			try {
				l.stateChanged(e);
			} catch (RuntimeException ex) {
				// One failing listener does not keep the others from being told.
				ErrorManager.println(ex);
			}
		}
	}

	private void startThread() {
		if (thread != null)
			return;
		thread = new Thread(worker, name);
		// Daemon, so queued jobs do not keep the JVM from exiting.
		thread.setDaemon(true);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	private final Runnable worker = new Runnable() {
		public void run() {
			while (true) {
				Job job;
				synchronized (JobManager.this) {
					// Loops because notifyAll also wakes it for changes that leave nothing to run.
					while (!enabled || queue.size() == 0) {
						try {
							JobManager.this.wait();
						} catch (InterruptedException e) {
							return;
						}
					}
					// The front is the highest priority; runningJob is set under the same lock, so
					// isBusy never sees an idle gap between queue and run.
					job = queue.remove(0);
					runningJob = job;
				}
				fireStateChanged();
				try {
					job.run();
				} catch (Throwable t) {
					// Throwable is caught so one failing job cannot end the single worker thread.
					ErrorManager.println(t);
				} finally {
					synchronized (JobManager.this) {
						runningJob = null;
						// Wakes callers waiting in block().
						JobManager.this.notifyAll();
					}
				}
				fireStateChanged();
			}
		}
	};

	public String toString() {
		return "JobManager[" + name + "]";
	}
}
