/*
 * Keeps one in-memory set of held locks and grants a batch of lock requests all-or-nothing:
 * acquireLocks checks every requested lock against every held lock and adds them only if none
 * conflicts. Release and lookup build a HeldLock from the given owner, transaction and lock and
 * match it in the set by equality. Most methods synchronize on the manager. The inner sampler
 * takes the same monitor while printing, so its dump never interleaves with changes made by those
 * methods.
 */
package com.t4l.collaboration.locking;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.t4l.debug.Debugger;
import com.t4l.util.concurrent.NamedThreadFactory;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SimpleLockManager implements LockManager {
	/**
	 * Matches held locks by owner. The held lock's owner must be non-null, because equals is
	 * called on it.
	 */
	public static class LockOwnedBy implements Predicate<HeldLock> {
		private final String owner;

		public LockOwnedBy(String owner) {
			this.owner = owner;
		}

		@Override
		public boolean apply(HeldLock lock) {
			return lock.owner.equals(owner);
		}
	}

	/**
	 * setCurrentLocks replaces this set with a copy and getCurrentLocks returns a copy, so callers
	 * never share the live set.
	 */
	Set<HeldLock> heldLocks = new HashSet<>();
	LockManagerDebugger debugger = new LockManagerDebugger();

	public SimpleLockManager() {

	}

	@Override
	public synchronized boolean acquireLocks(final String owner, final long transactionID, final Collection<? extends Lock> locks) {
		if (Debugger.getMask(Debugger.Mask.LOCK_MANAGER)) System.out.println("Locking:: Acquiring locks: " + transactionID + " " + owner);

		// The whole batch is checked before any lock is added, so a refused call leaves the set
		// unchanged. Locks held by the same owner or the same transaction do not block, and adding
		// a triple that is already held is absorbed by the set.
		if (hasConflict(owner, transactionID, locks)) return false;

		for (Lock l : locks) {
			if (Debugger.getMask(Debugger.Mask.LOCK_MANAGER)) System.out.println("Locking:: acquired " + l);
			heldLocks.add(new HeldLock(owner, transactionID, l));
		}

		return true;
	}

	@Override
	public synchronized boolean releaseLocks(final String owner, final long transactionID, final Collection<? extends Lock> locks) {
		if (Debugger.getMask(Debugger.Mask.LOCK_MANAGER)) System.out.println("Locking:: Releasing locks: " + transactionID + " " + owner);

		boolean substance = false;

		for (Lock lock : locks) {
			boolean released = releaseLock(owner, transactionID, lock);
			if (Debugger.getMask(Debugger.Mask.LOCK_MANAGER)) System.out.println("Locking:: released " + lock + " " + released + " " + owner);
			// Every lock is attempted even after one succeeds. The result is true if at least one
			// was actually held; it is false for an empty collection or when none matched.
			substance = substance || released;
		}
		return substance;
	}

	private synchronized boolean releaseLock(final String owner, final long transactionID, final Lock lock) {
		return heldLocks.remove(new HeldLock(owner, transactionID, lock));
	}

	/**
	 * Synchronized; the matching locks are copied to a list first so removing them does not
	 * disturb the iteration over heldLocks.
	 */
	public synchronized void releaseLocksOwnedBy(final String owner) {
		List<HeldLock> toRelease = Lists.newArrayList(Iterables.filter(heldLocks, new LockOwnedBy(owner)));
		for (HeldLock lock : toRelease) {
			releaseLock(lock.owner, lock.transactionID, lock.lock);
		}
	}

	@Override
	public boolean containsLocks(String owner, long transactionID, Collection<? extends Lock> locks) {
		for (Lock lock : locks) {
			if (!heldLocks.contains(new HeldLock(owner, transactionID, lock))) {
				if (Debugger.getMask(Debugger.Mask.LOCK_MANAGER)) System.out.println("Locking:: Contains locks: false " + transactionID + " " + owner + " "
						+ locks);
				return false;
			}
		}
		if (Debugger.getMask(Debugger.Mask.LOCK_MANAGER)) System.out.println("Locking:: Contains locks: true " + transactionID + " " + owner + " " + locks);
		return true;
	}

	@Override
	public synchronized boolean hasConflict(String owner, long transactionID, Collection<? extends Lock> locks) {
		for (Lock lock : locks) {
			if (hasConflict(owner, transactionID, lock)) return true;
		}
		return false;
	}

	private synchronized boolean hasConflict(String owner, long transactionID, Lock lock) {
		for (HeldLock hl : heldLocks) {
			if (hl.hasConflict(owner, transactionID, lock)) {
				if (Debugger.getMask(Debugger.Mask.LOCK_MANAGER)) System.out.println("Locking:: Conflicts true: " + transactionID + " " + owner + " " + lock);
				return true;
			}
		}
		if (Debugger.getMask(Debugger.Mask.LOCK_MANAGER)) System.out.println("Locking:: Conflicts false: " + transactionID + " " + owner + " " + lock);

		return false;
	}

	/**
	 * Stores a copy, so later changes to the caller's set do not reach the manager.
	 */
	public void setCurrentLocks(Set<HeldLock> locks) {
		heldLocks = Sets.newHashSet(locks);
	}

	public Set<HeldLock> getCurrentLocks() {
		return Sets.newHashSet(heldLocks);
	}

	/**
	 * While the sampling debug mask is on, prints the held locks every two seconds. Each debugger
	 * change event either starts or stops a single-thread scheduler that does the printing.
	 */
	class LockManagerDebugger implements ChangeListener {
		private boolean running;
		private ScheduledExecutorService service;

		LockManagerDebugger() {
			Debugger.addInstanceChangeListener(this);
		}

		@Override
		public void stateChanged(ChangeEvent e) {
			if (Debugger.getMask(Debugger.Mask.LOCK_MANAGER_SAMPLING)) start();
			else stop();
		}

		public void start() {
			// Prevents a second printer from being scheduled if the mask is switched on again
			// while one is already running.
			if (running) return;
			running = true;

			service = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("LockManagerDebugger"));

			Runnable printLocks = new Runnable() {
				@Override
				public void run() {
					System.out.println("Debugging: " + SimpleLockManager.this);
					// Holds the manager's monitor so the iteration cannot overlap adds or removals
					// made by its synchronized methods.
					synchronized (SimpleLockManager.this) {
						for (HeldLock heldLock : heldLocks) {
							System.out.println("\t" + heldLock.owner + " " + heldLock.lock + " " + heldLock.transactionID);
						}
					}
				}
			};

			service.scheduleAtFixedRate(printLocks, 0, 2, TimeUnit.SECONDS);
		}

		private void stop() {
			running = false;

			if (service != null) {
				service.shutdown();
				service = null;
			}
		}
	}
}
