/*
 * Coordinates locks across collaborators by broadcasting lock and unlock requests, and applies
 * them to the local LockManager only when they arrive back through handleMessage. acquireLocks
 * records its lockID in waitingLocks, sends a LockMessage, and polls until handleMessage removes
 * that ID, so it relies on its own request being delivered back to it. Because every change is
 * applied in delivery order, each collaborator's manager sees the same sequence. Every received
 * locking message is then passed to the registered LockingListeners, marked with whether it came
 * from this collaborator.
 */
package com.t4l.collaboration;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.t4l.collaboration.locking.HeldLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.collaboration.locking.LockManager;
import com.t4l.collaboration.locking.SimpleLockManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

public class CollaborationLockService extends AbstractCollaborationService<CollaborationGroup.LockingMessage>
{
    private LockManager lockManager;
    /**
     * Synchronized because acquireLocks polls it on the caller's thread while handleMessage
     * removes IDs on the collaboration thread; it holds the IDs of requests that have been sent
     * but not yet seen back.
     */
    private Set<Long> waitingLocks = Collections.synchronizedSet(new HashSet<Long>());
    /**
     * Kept in registration order; the set is not synchronized.
     */
    private LinkedHashSet<CollaborationGroup.LockingListener> lockingListeners = Sets.newLinkedHashSet();

    public CollaborationLockService(String collaborationGroupID, Collaborator collaborator,
            CollaborationTransportLayer transportLayer, Executor collaborationThread)
    {
        super(collaborationGroupID, collaborator, transportLayer, CollaborationGroup.LockingMessage.class,
                collaborationThread);
        this.lockManager = new SimpleLockManager();
    }

    public boolean acquireLocks(long lockID, Collection<? extends Lock> locks)
    {
        // A conflict that is already known locally fails the request at once, without any network
        // traffic.
        if (lockManager.hasConflict(getCollaborator().getCollaboratorID(), lockID, locks))
            return false;

        // Locks already held under this lockID succeed without sending a message.
        if (lockManager.containsLocks(getCollaborator().getCollaboratorID(), lockID, locks))
            return true;

        CollaborationGroup.LockMessage lockMessage = new CollaborationGroup.LockMessage(getCollaborator()
                .getCollaboratorID(), lockID, locks.toArray(new Lock[0]));

        // The ID is added before the send so that a fast reply cannot arrive and be removed before
        // it is recorded, which would leave the loop below waiting for the full timeout.
        waitingLocks.add(lockID);
        TransportMessage transportMessage = CollaborationGroup.createTransportMessage(getCollaborator(),
                CollaborationGroup.ALL_COLLABORATORS, lockMessage);

        try
        {
            getTransportLayer().sendMessage(transportMessage);
        }
        catch (CollaborationException e1)
        {
            e1.printStackTrace();
            return false;
        }

        // wait 2 seconds for a response - after
        // that, assume the locks are bad
        long startTime = System.currentTimeMillis();
        long lockTimeout = 2000;
        // The loop sleeps 100 ms per pass, so with a 2000 ms timeout it gives up after roughly
        // twenty passes.
        while (waitingLocks.contains(lockID))
        {
            if ((System.currentTimeMillis() - startTime) > lockTimeout)
            {
                System.out.println("Lock acquisition timed out:  " + lockID + " " + locks);
                // On timeout an unlock is broadcast, so collaborators that did apply the request
                // release it again.
                releaseLocks(lockID, locks);
                return false;
            }

            try
            {
                Thread.sleep(100L);
            }
            catch (InterruptedException e)
            {
                // An interrupt is only printed; the loop carries on waiting.
                e.printStackTrace();
            }
        }

        // The reply arriving does not mean the request was granted. The manager may have refused
        // it because of a conflicting request it applied first, so the result is read back from
        // the manager.
        return lockManager.containsLocks(getCollaborator().getCollaboratorID(), lockID, locks);
    }

    public boolean releaseLocks(long lockID, Collection<? extends Lock> locks)
    {
        // hack
        if (lockID == -1)
            return true;

        Lock[] lockArray = locks.toArray(new Lock[0]);

        CollaborationGroup.UnlockMessage unlockMessage = new CollaborationGroup.UnlockMessage(getCollaborator()
                .getCollaboratorID(), lockID, lockArray);

        TransportMessage transportMessage = CollaborationGroup.createTransportMessage(getCollaborator(),
                CollaborationGroup.ALL_COLLABORATORS, unlockMessage);

        try
        {
            getTransportLayer().sendMessage(transportMessage);
        }
        catch (CollaborationException e)
        {
            // TODO: handle exception correctly
            e.printStackTrace();
            // Nothing is changed locally on either path here, because releases are applied only
            // when the unlock message comes back through handleMessage.
            return false;
        }

        return true;
    }

    public boolean hasLocks(String owner, long transactionID, Collection<? extends Lock> locks)
    {
        return lockManager.containsLocks(owner, transactionID, locks);
    }

    public boolean hasConflict(String owner, long transactionID, Collection<? extends Lock> locks)
    {
        return lockManager.hasConflict(owner, transactionID, locks);
    }

    public Set<HeldLock> getCurrentLocks()
    {
        return lockManager.getCurrentLocks();
    }

    public void setCurrentLocks(Set<HeldLock> locks)
    {
        lockManager.setCurrentLocks(locks);
    }

    @Override
    public void handleMessage(TransportMessage original, CollaborationGroup.LockingMessage lockingMessage)
    {
        if (lockingMessage instanceof CollaborationGroup.LockMessage)
        {
            lockManager.acquireLocks(lockingMessage.collaboratorID, lockingMessage.lockID, Arrays
                    .asList(lockingMessage.locks));

            // The ID is removed only after the manager has applied the request, so the waiting
            // thread's final containsLocks sees the updated state.
            waitingLocks.remove(lockingMessage.lockID);
        }
        else if (lockingMessage instanceof CollaborationGroup.UnlockMessage)
        {
            List<Lock> releasedLocks = Arrays.asList(lockingMessage.locks);

            // Unlock messages leave waitingLocks untouched; only lock requests are waited on.
            lockManager.releaseLocks(lockingMessage.collaboratorID, lockingMessage.lockID, releasedLocks);
        }

        dispatchLockEvent(lockingMessage);
    }

    private void dispatchLockEvent(CollaborationGroup.LockingMessage lockingMessage)
    {
        // The self flag is written into the message before any listener sees it.
        boolean isSelf = getCollaborator().getCollaboratorID().equals(lockingMessage.collaboratorID);

        lockingMessage.setSelf(isSelf);

        // dispatch to listeners
        List<CollaborationGroup.LockingListener> toDispatch = Lists.newArrayList(lockingListeners);

        for (CollaborationGroup.LockingListener lockingListener : toDispatch)
        {
            lockingListener.onLockingMessage(lockingMessage);
        }
    }

    public void addLockingListener(CollaborationGroup.LockingListener listener)
    {
        lockingListeners.add(listener);
    }

    public void removeLockingListener(CollaborationGroup.LockingListener listener)
    {
        lockingListeners.remove(listener);
    }

    public void releaseLocksOwnedBy(Collaborator source)
    {
        // Only the local manager is changed; no message is broadcast.
        lockManager.releaseLocksOwnedBy(source.getCollaboratorID());
    }
}
