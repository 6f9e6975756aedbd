package com.t4l.job;

/**
 * A job that only waits, holding back the jobs queued after it.
 */
public class SleepJob extends Job {
	final long millis;

	public SleepJob(long millis) {
		this.millis = millis;
	}

	public void run() {
		try {
			// Sleeps on the manager's single worker, so every later job waits the full time.
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
