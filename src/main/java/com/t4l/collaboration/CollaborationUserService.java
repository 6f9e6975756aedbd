/*
 * Tracks which collaborators are in the group by reading user messages from the transport.
 * USER_JOINING and USER_LEAVING edit the collaborators set. POLLING_USERS is answered with a
 * POLL_RESPONSE broadcast, and each POLL_RESPONSE adds its sender both to the set and to every
 * collection currently registered by poll. poll broadcasts a request, waits POLL_DELAY, and then
 * replaces the whole set with whoever answered. The set and the polling registry are guarded by
 * this service's monitor.
 */
package com.t4l.collaboration;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.Executor;

public class CollaborationUserService extends
        AbstractCollaborationService<CollaborationMessage.CollaborationUserMessage>
{

    private final CollaborationGroup group;
    private static final long POLL_DELAY = 1000l;

    /**
     * Starts with self and is replaced wholesale at the end of each poll.
     */
    Set<Collaborator> collaborators = Sets.newHashSet();
    // identity-based, since the listener collections change while registered
    Set<Collection<Collaborator>> pollingListeners = Collections
            .newSetFromMap(new IdentityHashMap<Collection<Collaborator>, Boolean>());

    public CollaborationUserService(CollaborationGroup collaborationGroup, Executor userThread)
    {

        super(collaborationGroup.getGroupID(), collaborationGroup.getSelf(), collaborationGroup.getTransportLayer(),
                CollaborationMessage.CollaborationUserMessage.class, userThread);

        this.group = collaborationGroup;

        collaborators.add(group.getSelf());
    }

    @Override
    protected void handleMessage(TransportMessage original, CollaborationMessage.CollaborationUserMessage payload)
    {
        handleUserMessage(payload);
    }

    protected void handleUserMessage(CollaborationMessage.CollaborationUserMessage message)
    {
        if (message.getMessageType().equals("USER_JOINING"))
        {
            synchronized (this)
            {
                collaborators.add(message.getSource());
            }
        }
        else if (message.getMessageType().equals("USER_LEAVING"))
        {
            synchronized (this)
            {
                collaborators.remove(message.getSource());
            }
        }
        else if (message.getMessageType().equals("POLLING_USERS"))
        {
            respondToPoll();
        }
        else if (message.getMessageType().equals("POLL_RESPONSE"))
        {
            receivePollResponse(message.getSource());
        }
    }

    protected void respondToPoll()
    {
        try
        {
            // The response is broadcast to the whole group, so every poll that is in progress
            // anywhere collects it.
            group.sendMessage(new CollaborationMessage.CollaborationUserMessage(group.getSelf(), "POLL_RESPONSE", ""));
        }
        catch (CollaborationException e)
        {
            e.printStackTrace();
        }
    }

    protected synchronized void receivePollResponse(Collaborator collaborator)
    {
        collaborators.add(collaborator);

        // Runs under the same monitor that poll uses to register and remove collections, so none
        // is added or removed while this loop runs.
        for (Collection<Collaborator> listener : pollingListeners)
        {
            if (!listener.contains(collaborator))
            {
                listener.add(collaborator);
            }
        }
    }

    public synchronized Set<Collaborator> getCurrentCollaborators()
    {
        // Returns a copy, so callers can't alter the tracked set.
        return Sets.newHashSet(collaborators);
    }

    public Set<Collaborator> poll(Collection<Collaborator> listener) throws CollaborationException
    {
        // A null argument gets a new set; any given collection is cleared first, so the result
        // reflects only this poll, and self is counted without having to answer.
        if (listener == null)
            listener = Sets.newHashSet();

        listener.clear();
        listener.add(group.getSelf());

        synchronized (this)
        {
            pollingListeners.add(listener);
        }

        try
        {
            group.sendMessage(new CollaborationMessage.CollaborationUserMessage(getCollaborator(), "POLLING_USERS",
                    ""));

            try
            {
                // The window is fixed at one second. An interrupt is swallowed and simply ends the
                // wait early, and responses arriving after the collection is removed update only
                // the collaborators set.
                Thread.sleep(POLL_DELAY);
            }
            catch (InterruptedException e)
            {
            }
        }
        finally
        {
            synchronized (this)
            {
                pollingListeners.remove(listener);
            }
        }

        synchronized (this)
        {
            // If the set was {self, A, B, C} and only B and C answered in time, it becomes {self,
            // B, C}.
            collaborators = Sets.newHashSet(listener);

            return Sets.newHashSet(collaborators);
        }
    }

}
