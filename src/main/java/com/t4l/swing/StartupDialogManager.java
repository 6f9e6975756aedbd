/*
 * Runs dialog runnables one at a time on the event dispatch thread, holding some back until they
 * are allowed. runDialog wraps a runnable in a Job and files it as active if all jobs or its exact
 * class are activated, otherwise as inactive. A "Dialog Manager" thread, started when the class
 * loads, polls the active list and runs its head through doJob. activateJobsOfType releases
 * matching held jobs on the calling thread; setAllJobsActive moves every held job to the active
 * list.
 */
package com.t4l.swing;

import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StartupDialogManager {
	public static void setAllJobsActive() {
		allJobsActive = true;
		synchronized(activeJobs) {
			activeJobs.addAll(inactiveJobs);
			inactiveJobs.clear();
		}
	}
	static class Job implements Runnable {
		Runnable r;
		public Job(Runnable r) { this.r = r; }
		public void run() {
			try {
				r.run();
			} finally {
				// Set in finally so waitFor ends even when the runnable throws.
				complete = true;
			}
		}
		public void waitFor() {
			while(!complete) {
				// Polls every 200 ms; an interrupt stops the wait even if the job has not
				// finished.
				try { Thread.sleep(200); } catch(InterruptedException ex) { break; }
			}
		}
		boolean complete = false;
	}
	static Set activeJobTypes = new HashSet();
	public static void runDialog(boolean waitFor, final Runnable r) {
		MiscAWT.runOffEventDispatchThread(false, waitFor, new Runnable() {
			public void run() {
				final Job j = new Job(r);
				synchronized(activeJobs) {
					final List target;
					// New jobs match by exact class, while activateJobsOfType releases held jobs
					// with isInstance, so held subclass jobs are released but new ones are still
					// held.
					if(allJobsActive || (activeJobTypes.contains(r.getClass()))) target = activeJobs;
					else target = inactiveJobs;
					target.add(j);
				}
				j.waitFor();
			}
		});
	}
	static List activeJobs = Collections.synchronizedList(new ArrayList());
	static List inactiveJobs = Collections.synchronizedList(new ArrayList());
	static boolean allJobsActive = false;
	public static void runDialog(final Runnable r) {
		runDialog(true, r);
	}

	public static void activateJobsOfType(final Class c) {
		activeJobTypes.add(c);
		if(allJobsActive) return;
		
		final List toRemove = new ArrayList();
		for(int i=0; i<inactiveJobs.size(); i++) {
			final Job j = (Job)inactiveJobs.get(i);
			if(c.isInstance(j.r)) {
				toRemove.add(j);
			}
		}
		inactiveJobs.removeAll(toRemove);
		for(int i=0; i<toRemove.size(); i++) {
			final Job j = (Job)toRemove.get(i);
			doJob(j);
		}
	}
	static Thread dialogThread = new Thread("Dialog Manager") {
		public void run() {
			while(true) {
				if(activeJobs.size()>0) {
					final Job j = (Job)activeJobs.get(0);
					activeJobs.remove(0);
					doJob(j);
				} else {
					try { Thread.sleep(250); } catch(Exception ex) { }
				}
			}
		};
	};
	
	static { dialogThread.start(); }
	
	/**
	 * Exceptions go to ErrorManager so the manager thread's loop keeps running.
	 */
	protected static void doJob(final Job j) {
		try {
			MiscAWT.runInEventDispatchThread(true, j);
		} catch(Exception ex) {
			ErrorManager.println(ex);
		}
	}

}
