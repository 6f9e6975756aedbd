/*
 * Records one lock granted to an owner under a transaction, and decides whether a requested lock
 * clashes with it. Equality and hashing use all three fields. A set of these therefore holds at
 * most one entry per owner, transaction and lock triple, and removing an entry needs that exact
 * triple.
 */
package com.t4l.collaboration.locking;

import com.google.common.base.Objects;
import com.t4l.debug.Debugger;

import java.io.Serializable;

import org.apache.commons.lang.builder.ToStringBuilder;

public class HeldLock implements Serializable {
	private static final long serialVersionUID = 1L;

	public final String owner;
	public final long transactionID;
	public final Lock lock;

	public HeldLock(String owner, long transactionID, Lock lock) {
		this.owner = owner;
		this.transactionID = transactionID;
		this.lock = lock;
	}

	/**
	 * A request never conflicts when it shares this transaction ID or this owner; two null owners
	 * count as equal. Only when both differ is the lock's own conflicts test consulted.
	 */
	public boolean hasConflict(String owner, long transactionID, Lock lock) {
		if (transactionID == this.transactionID) return false;
		if (Objects.equal(owner, this.owner)) return false;
		if (this.lock.conflicts(lock)) {
			if (Debugger.getMask(Debugger.Mask.LOCK_MANAGER)) System.out.println("Locking:: Held lock: tx" + this.transactionID + " " + this.owner + " "
					+ this.lock + "\nLocking:: conflicts with attempted lock: tx" + transactionID + " " + owner
					+ " " + lock);
			return true;
		}
		return false;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof HeldLock)) return false;

		HeldLock other = (HeldLock) obj;
		return other.transactionID == transactionID && Objects.equal(owner, other.owner) && Objects.equal(lock, other.lock);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(transactionID, lock, owner);
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}
}
