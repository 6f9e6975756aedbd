package com.t4l.job;

/**
 * A task run by a JobManager on its own thread. Jobs with a higher priority run first; jobs of
 * equal priority run in the order they were added.
 */
public abstract class Job implements Runnable {

	/** The priority a job has unless it sets another. */
	public static final int DEFAULT_PRIORITY = 50;

	/**
	 * Read by JobManager.addJob when the job is queued; changing it later does not reorder the
	 * queue.
	 */
	private int priority = DEFAULT_PRIORITY;

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String toString() {
		return getClass().getName() + "[priority=" + getPriority() + "]";
	}
}
