/*
 * Base type for locks: subclasses define conflict between two locks, and the static helpers extend
 * that test to collections.
 */
package com.t4l.collaboration.locking;

import com.t4l.debug.Debugger;

import java.io.Serializable;
import java.util.Collection;

public abstract class Lock implements Serializable {
	private static final long serialVersionUID = 1L;

	public abstract boolean conflicts(Lock other);

	/**
	 * Returns true as soon as any lock in first conflicts with any lock in second. An empty
	 * collection on either side gives false.
	 */
	public static boolean conflicts(Collection<? extends Lock> first, Collection<? extends Lock> second) {
		for (Lock lock : first) {
			if (conflicts(lock, second)) return true;
		}
		return false;
	}

	public static boolean conflicts(Lock lock, Collection<? extends Lock> others) {
		for (Lock other : others) {
			if (lock.conflicts(other)) {
				if (Debugger.getMask(Debugger.Mask.LOCK_MANAGER)) System.out.println("Lock:: conflicts: " + lock + " " + other);
				return true;
			}
		}
		if (Debugger.getMask(Debugger.Mask.LOCK_MANAGER)) System.out.println("Lock:: no conflict: " + lock + " " + others);
		return false;
	}
}
