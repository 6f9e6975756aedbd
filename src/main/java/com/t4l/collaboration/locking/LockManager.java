package com.t4l.collaboration.locking;

import java.util.Collection;
import java.util.Set;

/**
 * Keeps the locks that the collaborators of a group hold, by owner and transaction.
 */
public interface LockManager
{
    public boolean acquireLocks(String owner, long transactionID, Collection<? extends Lock> locks);

    public boolean releaseLocks(String owner, long transactionID, Collection<? extends Lock> locks);

    /**
     * This takes no transaction ID, so it drops the owner's locks under every transaction.
     */
    public void releaseLocksOwnedBy(String owner);

    public boolean containsLocks(String owner, long transactionID, Collection<? extends Lock> locks);

    public boolean hasConflict(String owner, long transactionID, Collection<? extends Lock> locks);

    public Set<HeldLock> getCurrentLocks();

    /**
     * This takes the same set form that getCurrentLocks returns.
     */
    public void setCurrentLocks(Set<HeldLock> locks);
}
