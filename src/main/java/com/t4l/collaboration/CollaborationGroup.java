/*
 * Each group owns five executors and the services that run on them. Incoming messages reach
 * distributeMessage through messageService on the single message thread. distributeMessage queues
 * them and, unless the group is paused, hands them to the listeners one at a time under
 * deliveryLock; pause, resume and advanceTo let a joining member line the stream up with a
 * document snapshot. getResource serves locally published resources at once; otherwise it
 * broadcasts a ResourceRequest and waits for the matching ResourceResponse, which
 * resourceResponseService puts into a one-slot holder. close stops the services, closes the layers
 * and shuts down the executors.
 */
package com.t4l.collaboration;

import com.t4l.collaboration.locking.HeldLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.collaboration.resource.CollaborationResourceGenerator;
import com.t4l.util.concurrent.NamedThreadFactory;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A group of collaborators working on one shared document. Messages go out over the message
 * transport layer and come back to every member, the sender included; resources (large data that
 * members ask for, such as the document at join time) go over the resource transport layer.
 * Locks, the list of users and the heartbeat are kept by services on these layers.
 */
public class CollaborationGroup
{
    /** The transport target that includes every member. */
    public static final CollaborationTransportLayer.TransportTarget ALL_COLLABORATORS = new AllCollaborators();

    /**
     * The host and client heartbeat intervals, in milliseconds, passed to the heartbeat service.
     */
    private static final long HOST_HEARTBEAT_MILLIS = 2000;
    private static final long CLIENT_HEARTBEAT_MILLIS = 10000;
    /**
     * getResource waits at most this long (two minutes) for an answer.
     */
    private static final long RESOURCE_TIMEOUT_MILLIS = 120000;

    private static class AllCollaborators implements CollaborationTransportLayer.TransportTarget
    {
        private static final long serialVersionUID = 1L;

        public boolean includes(Collaborator collaborator)
        {
            return true;
        }

        @Override
        public boolean equals(Object obj)
        {
            // Equality goes by class, so every AllCollaborators instance equals every other; the
            // constant hashCode agrees with this.
            return obj instanceof AllCollaborators;
        }

        @Override
        public int hashCode()
        {
            return 1;
        }

        @Override
        public String toString()
        {
            return "ALL";
        }
    }

    /** The transport target of one collaborator. */
    public static class CollaboratorTransportTarget implements CollaborationTransportLayer.TransportTarget
    {
        private static final long serialVersionUID = 1L;

        private final Collaborator collaborator;

        public CollaboratorTransportTarget(Collaborator collaborator)
        {
            this.collaborator = collaborator;
        }

        public Collaborator getCollaborator()
        {
            return collaborator;
        }

        public boolean includes(Collaborator c)
        {
            // A target with a null collaborator matches nobody.
            return collaborator != null && collaborator.equals(c);
        }

        @Override
        public String toString()
        {
            return String.valueOf(collaborator);
        }
    }

    /** Told of every lock and unlock message of the group. */
    public static interface LockingListener
    {
        public void onLockingMessage(LockingMessage lockingMessage);
    }

    /** A request by one collaborator to take or give up locks within one transaction. */
    public static abstract class LockingMessage implements Serializable
    {
        private static final long serialVersionUID = 1L;

        public final String collaboratorID;
        public final long lockID;
        public final Lock[] locks;
        /**
         * Transient, so it is false on any deserialized copy until setSelf is called.
         */
        private transient boolean self;

        public LockingMessage(String collaboratorID, long lockID, Lock[] locks)
        {
            this.collaboratorID = collaboratorID;
            this.lockID = lockID;
            this.locks = locks;
        }

        public Lock[] getLocks()
        {
            return locks;
        }

        public String getCollaboratorID()
        {
            return collaboratorID;
        }

        /** Whether this collaborator sent the message. */
        public boolean isSelf()
        {
            return self;
        }

        public void setSelf(boolean self)
        {
            this.self = self;
        }

        @Override
        public String toString()
        {
            return getClass().getSimpleName() + "[" + collaboratorID + " " + lockID + " " + java.util.Arrays.asList(locks) + "]";
        }
    }

    public static class LockMessage extends LockingMessage
    {
        private static final long serialVersionUID = 1L;

        public LockMessage(String collaboratorID, long lockID, Lock[] locks)
        {
            super(collaboratorID, lockID, locks);
        }
    }

    public static class UnlockMessage extends LockingMessage
    {
        private static final long serialVersionUID = 1L;

        public UnlockMessage(String collaboratorID, long lockID, Lock[] locks)
        {
            super(collaboratorID, lockID, locks);
        }
    }

    /** Asks whoever published a resource for it. */
    static class ResourceRequest implements Serializable
    {
        private static final long serialVersionUID = 1L;

        /**
         * The requestID lets the answer find the caller that is waiting for it; key has the form
         * category/name.
         */
        final String requestID;
        final String key;

        ResourceRequest(String requestID, String key)
        {
            this.requestID = requestID;
            this.key = key;
        }
    }

    /** Answers a resource request with the resource, or with the error that making it gave. */
    static class ResourceResponse implements Serializable
    {
        private static final long serialVersionUID = 1L;

        final String requestID;
        final Serializable resource;
        /**
         * Set in place of resource when the generator threw.
         */
        final Exception error;

        ResourceResponse(String requestID, Serializable resource, Exception error)
        {
            this.requestID = requestID;
            this.resource = resource;
            this.error = error;
        }
    }

    public static TransportMessage createTransportMessage(Collaborator source,
            CollaborationTransportLayer.TransportTarget target, Serializable payload)
    {
        // The source is wrapped as a target, so a receiver can reply to received.getSource(), as
        // answerResourceRequest does.
        return new TransportMessage(new CollaboratorTransportTarget(source), target, payload);
    }

    private final String groupID;
    private final String name;
    private final String icon;
    private final Collaborator owner;
    private final Collaborator self;
    private final String application;
    private final String applicationVersion;
    private final CollaborationNetwork network;
    private final CollaborationTransportLayer transportLayer;
    private final CollaborationTransportLayer resourceTransportLayer;
    private final InetSocketAddress hostAddress;
    private final InetSocketAddress resourceAddress;

    /** Messages sent by this member that have not come back yet. */
    protected final AtomicInteger myMessageCount = new AtomicInteger(0);
    /** Messages sent by this member in all. */
    protected final AtomicInteger myMessagesSent = new AtomicInteger(0);

    /**
     * Copy-on-write, so listeners may be added or removed during delivery.
     */
    private final CopyOnWriteArrayList<CollaborationMessageListener> messageListeners = new CopyOnWriteArrayList<CollaborationMessageListener>();

    /**
     * The message, lock, user and heartbeat services each get their own single-thread executor, so
     * each one handles its messages in arrival order without holding up the others.
     */
    private final ExecutorService messageThread = Executors.newSingleThreadExecutor(new NamedThreadFactory(
            "CollaborationGroup.MessageThread"));
    private final ExecutorService lockThread = Executors.newSingleThreadExecutor(new NamedThreadFactory(
            "CollaborationGroup.LockThread"));
    private final ExecutorService userThread = Executors.newSingleThreadExecutor(new NamedThreadFactory(
            "CollaborationGroup.UserThread"));
    private final ExecutorService heartbeatThread = Executors.newSingleThreadExecutor(new NamedThreadFactory(
            "CollaborationGroup.HeartbeatThread"));
    /**
     * A cached pool is used because the request and response services share it. A response can
     * then be handled while a request is still being answered, and several requests can be served
     * at once.
     */
    private final ExecutorService resourceThread = Executors.newCachedThreadPool(new NamedThreadFactory(
            "CollaborationGroup.ResourceThread"));

    private final AbstractCollaborationService<CollaborationMessage> messageService;
    private final AbstractCollaborationService<ResourceRequest> resourceRequestService;
    private final AbstractCollaborationService<ResourceResponse> resourceResponseService;
    private final CollaborationTransportLayer.TransportListener downListener;
    private final CollaborationLockService lockService;
    private final CollaborationUserService userService;
    private final CollaborationHeartbeatService heartbeatService;

    /**
     * Maps category/name keys to the generators published here.
     */
    private final Map<String, CollaborationResourceGenerator> publishedResources = new ConcurrentHashMap<String, CollaborationResourceGenerator>();
    /**
     * Holds resources already made by persistent generators, under the same keys.
     */
    private final Map<String, Serializable> cachedResources = new ConcurrentHashMap<String, Serializable>();
    /**
     * Maps request IDs to the one-element holders that waiting getResource calls block on.
     */
    private final Map<String, ResourceResponse[]> pendingResources = new ConcurrentHashMap<String, ResourceResponse[]>();

    /** Messages waiting while the group is paused, in the order they arrived. */
    private final LinkedList<CollaborationMessage> queuedMessages = new LinkedList<CollaborationMessage>();
    /**
     * paused and skipUntilMessageID are read and written only while holding the queuedMessages
     * monitor.
     */
    private boolean paused = false;
    /** While not null, arriving messages are dropped up to and including the one with this ID. */
    private String skipUntilMessageID = null;
    /**
     * Volatile, because getResource's waiting loop and resume read it without a lock.
     */
    private volatile boolean closed = false;
    /** Held while messages are handed to the listeners, so they get them one at a time, in order. */
    private final Object deliveryLock = new Object();

    public CollaborationGroup(String groupID, String name, String icon, Collaborator owner, Collaborator self,
            String application, String applicationVersion, CollaborationNetwork network,
            CollaborationTransportLayer transportLayer, CollaborationTransportLayer resourceTransportLayer,
            InetSocketAddress hostAddress, InetSocketAddress resourceAddress)
    {
        this.groupID = groupID;
        this.name = name;
        this.icon = icon;
        this.owner = owner;
        this.self = self;
        this.application = application;
        this.applicationVersion = applicationVersion;
        this.network = network;
        this.transportLayer = transportLayer;
        this.resourceTransportLayer = resourceTransportLayer;
        this.hostAddress = hostAddress;
        this.resourceAddress = resourceAddress;

        messageService = new AbstractCollaborationService<CollaborationMessage>(groupID, self, transportLayer,
                CollaborationMessage.class, messageThread)
        {
            @Override
            protected void handleMessage(TransportMessage received, CollaborationMessage payload)
            {
                // Runs on messageThread, so normal delivery happens there, in arrival order.
                distributeMessage(payload);
            }
        };
        downListener = new CollaborationTransportLayer.TransportListener()
        {
            public void messageReceived(TransportMessage m)
            {
                // Only a TransportDownMessage is acted on. It is turned into a user message from
                // this member, so listeners learn of it through the same channel as other
                // messages.
                if (m instanceof TransportMessage.TransportDownMessage)
                {
                    final CollaborationMessage down = new CollaborationMessage.CollaborationUserMessage(
                            CollaborationGroup.this.self, "NETWORK_PERMANENTLY_DOWN", "");
                    // Posted to messageThread so it is queued behind messages that arrived before
                    // it.
                    messageThread.execute(new Runnable()
                    {
                        public void run()
                        {
                            distributeMessage(down);
                        }
                    });
                }
            }
        };
        transportLayer.addTransportListener(downListener);
        resourceRequestService = new AbstractCollaborationService<ResourceRequest>(groupID, self,
                resourceTransportLayer, ResourceRequest.class, resourceThread)
        {
            @Override
            protected void handleMessage(TransportMessage received, ResourceRequest payload)
            {
                answerResourceRequest(received, payload);
            }
        };
        resourceResponseService = new AbstractCollaborationService<ResourceResponse>(groupID, self,
                resourceTransportLayer, ResourceResponse.class, resourceThread)
        {
            @Override
            protected void handleMessage(TransportMessage received, ResourceResponse payload)
            {
                ResourceResponse[] holder = pendingResources.get(payload.requestID);
                // No holder means nobody here is waiting for this ID: the caller timed out or
                // finished, or the request came from another member and the answer was broadcast
                // to everyone.
                if (holder == null)
                    return;
                // Synchronizing on the holder pairs with the wait loop in getResource, so the
                // store is seen and the waiter woken.
                synchronized (holder)
                {
                    holder[0] = payload;
                    holder.notifyAll();
                }
            }
        };
        lockService = new CollaborationLockService(groupID, self, transportLayer, lockThread);
        userService = new CollaborationUserService(this, userThread);
        // A group whose isLocal returns true gets no heartbeat service, and close checks for null.
        // isLocal is called here, during construction.
        heartbeatService = isLocal() ? null : new CollaborationHeartbeatService(this, transportLayer,
                heartbeatThread, HOST_HEARTBEAT_MILLIS, CLIENT_HEARTBEAT_MILLIS);
    }

    public String getGroupID()
    {
        return groupID;
    }

    public String getName()
    {
        return name;
    }

    public String getIcon()
    {
        return icon;
    }

    public Collaborator getOwner()
    {
        return owner;
    }

    public Collaborator getSelf()
    {
        return self;
    }

    public String getApplication()
    {
        return application;
    }

    public String getApplicationVersion()
    {
        return applicationVersion;
    }

    public CollaborationNetwork getNetwork()
    {
        return network;
    }

    public CollaborationTransportLayer getTransportLayer()
    {
        return transportLayer;
    }

    public InetSocketAddress getHostAddress()
    {
        return hostAddress;
    }

    public InetSocketAddress getResourceAddress()
    {
        return resourceAddress;
    }

    public boolean isSelfOwned()
    {
        // False when there is no owner.
        return owner != null && owner.equals(self);
    }

    /** Whether this group lives only in this program, with no network. */
    public boolean isLocal()
    {
        return false;
    }

    // messages

    public void addMessageListener(CollaborationMessageListener listener)
    {
        messageListeners.addIfAbsent(listener);
    }

    public void removeMessageListener(CollaborationMessageListener listener)
    {
        messageListeners.remove(listener);
    }

    /** Sends a message to every member, this one included. */
    public void sendMessage(CollaborationMessage m) throws CollaborationException
    {
        sendMessage(null, m);
    }

    /** Sends a message to one member, or to every member when c is null. */
    public void sendMessage(Collaborator c, CollaborationMessage m) throws CollaborationException
    {
        CollaborationTransportLayer.TransportTarget target = c == null ? ALL_COLLABORATORS
                : new CollaboratorTransportTarget(c);
        // Both counters go up before sending. distributeMessage lowers myMessageCount when the
        // message comes back, so it counts messages still in flight; myMessagesSent only grows.
        myMessageCount.incrementAndGet();
        myMessagesSent.incrementAndGet();
        transportLayer.sendMessage(target, createTransportMessage(self, target, m));
    }

    /**
     * Hands a message to the listeners, or queues it while the group is paused.
     */
    protected void distributeMessage(CollaborationMessage m)
    {
        // A message counts as one of this member's own when its source equals self.
        if (m.getSource() != null && m.getSource().equals(self))
            myMessageCount.decrementAndGet();
        synchronized (queuedMessages)
        {
            // Every message goes through the queue, even when not paused, so messages held during
            // a pause are delivered before newer ones. While paused, it simply stays there for
            // resume.
            queuedMessages.add(m);
            if (paused)
                return;
        }
        deliverQueuedMessages();
    }

    private void deliverQueuedMessages()
    {
        // Only one thread at a time drains the queue, so listeners never see two messages at once
        // or out of order.
        synchronized (deliveryLock)
        {
            deliverQueuedMessagesLocked();
        }
    }

    private void deliverQueuedMessagesLocked()
    {
        while (true)
        {
            CollaborationMessage next;
            // The queue's lock is held only while the next message is taken, not while listeners
            // run. A listener may therefore call pause or advanceTo, and a pause stops delivery
            // after the current message.
            synchronized (queuedMessages)
            {
                if (paused || queuedMessages.isEmpty())
                    return;
                next = queuedMessages.removeFirst();
                // Dropped messages include the matching one. For example, with the queue holding
                // a, b, c and the skip ID set to b, both a and b are dropped, the skip is cleared
                // and c is delivered.
                if (skipUntilMessageID != null)
                {
                    if (skipUntilMessageID.equals(next.getMessageID()))
                        skipUntilMessageID = null;
                    continue;
                }
            }
            for (CollaborationMessageListener listener : messageListeners)
            {
                // A RuntimeException from one listener is printed and delivery goes on to the next
                // listener and message.
                try
                {
                    listener.messageReceived(next);
                }
                catch (RuntimeException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /** Holds arriving messages back until resume. */
    public void pause()
    {
        synchronized (queuedMessages)
        {
            paused = true;
        }
    }

    /** Delivers the messages held back since pause, then delivers as they come. */
    public void resume()
    {
        synchronized (queuedMessages)
        {
            paused = false;
        }
        // Delivery is posted to messageThread instead of running on the caller's thread. After
        // close the executor is shut down and would reject the task, so it is not posted.
        if (!closed)
        {
            messageThread.execute(new Runnable()
            {
                public void run()
                {
                    deliverQueuedMessages();
                }
            });
        }
    }

    public boolean isPaused()
    {
        synchronized (queuedMessages)
        {
            return paused;
        }
    }

    /**
     * Drops the messages up to and including the one with the given ID, which a snapshot of the
     * document already holds. If that message has not arrived yet, arriving messages are dropped
     * until it does.
     */
    public void advanceTo(String messageID)
    {
        // This runs under the queue's lock, so no message can be delivered between the dropping
        // and the setting of skipUntilMessageID. For example, with the queue holding m1, m2, m3,
        // advanceTo("m2") drops m1 and m2 and leaves m3. If the ID is not in the queue, the whole
        // queue is dropped and the skip stays set.
        synchronized (queuedMessages)
        {
            while (!queuedMessages.isEmpty())
            {
                CollaborationMessage m = queuedMessages.removeFirst();
                if (m.getMessageID().equals(messageID))
                {
                    skipUntilMessageID = null;
                    return;
                }
            }
            skipUntilMessageID = messageID;
        }
    }

    // users

    /** Fills dest with the members that answer a poll, this one included. */
    public void getCollaborators(Collection<Collaborator> dest) throws CollaborationException
    {
        userService.poll(dest);
    }

    /** Tells a member that the owner blocked it; that member then leaves. */
    public void block(Collaborator user) throws CollaborationException
    {
        // Sent only to that member.
        sendMessage(user, new CollaborationMessage.CollaborationUserMessage(self, "BLOCK_USER", ""));
    }

    // locks

    public boolean acquireLocks(long lockID, Collection<? extends Lock> locks)
    {
        // The lock methods below all delegate to lockService, which keeps the lock state on
        // lockThread.
        return lockService.acquireLocks(lockID, locks);
    }

    public boolean releaseLocks(long lockID, Collection<? extends Lock> locks)
    {
        return lockService.releaseLocks(lockID, locks);
    }

    public boolean hasLocks(String owner, long transactionID, Collection<? extends Lock> locks)
    {
        return lockService.hasLocks(owner, transactionID, locks);
    }

    public boolean hasConflict(String owner, long transactionID, Collection<? extends Lock> locks)
    {
        return lockService.hasConflict(owner, transactionID, locks);
    }

    public Set<HeldLock> getCurrentLocks()
    {
        return lockService.getCurrentLocks();
    }

    public void setCurrentLocks(Set<HeldLock> locks)
    {
        lockService.setCurrentLocks(locks);
    }

    public void releaseLocksOwnedBy(Collaborator source)
    {
        lockService.releaseLocksOwnedBy(source);
    }

    public void addLockingListener(LockingListener listener)
    {
        lockService.addLockingListener(listener);
    }

    public void removeLockingListener(LockingListener listener)
    {
        lockService.removeLockingListener(listener);
    }

    // resources

    private static String resourceKey(String category, String name)
    {
        // For example, category "doc" and name "main" give the key "doc/main".
        return category + "/" + name;
    }

    /**
     * Offers a resource to the other members. A persistent resource is made once and kept; another
     * is made anew for each request. A universal resource is sent to every member, another only
     * to the member that asked.
     */
    public void publishResource(String category, String name, CollaborationResourceGenerator generator)
    {
        String key = resourceKey(category, name);
        // Removing the cached copy first means a republished persistent resource is made by the
        // new generator instead of being served from the old cache.
        cachedResources.remove(key);
        publishedResources.put(key, generator);
    }

    private Serializable makeResource(String key, CollaborationResourceGenerator generator) throws Exception
    {
        if (generator.isPersistent())
        {
            Serializable cached = cachedResources.get(key);
            if (cached != null)
                return cached;
            Serializable resource = generator.getResource();
            // A null result is not cached, so the generator is called again on the next request.
            if (resource != null)
                cachedResources.put(key, resource);
            return resource;
        }
        return generator.getResource();
    }

    private void answerResourceRequest(TransportMessage received, ResourceRequest request)
    {
        CollaborationResourceGenerator generator = publishedResources.get(request.key);
        // Requests for keys not published here are ignored; every member sees each broadcast
        // request, so the member that published the key is the one that answers.
        if (generator == null)
            return;
        ResourceResponse response;
        try
        {
            response = new ResourceResponse(request.requestID, makeResource(request.key, generator), null);
        }
        catch (Exception e)
        {
            // The error is sent back so the requester fails at once instead of waiting out the
            // timeout.
            response = new ResourceResponse(request.requestID, null, e);
        }
        CollaborationTransportLayer.TransportTarget target = generator.isUniversal() ? ALL_COLLABORATORS
                : received.getSource();
        try
        {
            resourceTransportLayer.sendMessage(target, createTransportMessage(self, target, response));
        }
        catch (CollaborationException e)
        {
            // A failed send is only printed, and the requester then runs into its timeout.
            e.printStackTrace();
        }
    }

    /**
     * Returns a resource published by this member or, asked for over the network, by another.
     */
    public Serializable getResource(String category, String name) throws Exception
    {
        String key = resourceKey(category, name);
        CollaborationResourceGenerator generator = publishedResources.get(key);
        // A resource published here is served directly, without going over the network.
        if (generator != null)
            return makeResource(key, generator);

        // A random ID keeps the answers to concurrent requests apart.
        String requestID = UUID.randomUUID().toString();
        ResourceResponse[] holder = new ResourceResponse[1];
        // The holder is registered before the request is sent, so an answer that comes back
        // quickly is not missed.
        pendingResources.put(requestID, holder);
        try
        {
            resourceTransportLayer.sendMessage(ALL_COLLABORATORS, createTransportMessage(self, ALL_COLLABORATORS,
                    new ResourceRequest(requestID, key)));
            long start = System.currentTimeMillis();
            synchronized (holder)
            {
                while (holder[0] == null)
                {
                    // Time left is measured from when the request was sent. For example, after
                    // 119900 ms, left is 100, and the next wait lasts at most 100 ms.
                    long left = RESOURCE_TIMEOUT_MILLIS - (System.currentTimeMillis() - start);
                    if (left <= 0 || closed)
                        throw new CollaborationException("No answer for resource " + key);
                    // Waits at most 250 ms at a time, so a close is noticed within about a quarter
                    // second even when nothing calls notifyAll.
                    holder.wait(Math.min(left, 250));
                }
            }
        }
        finally
        {
            // Runs on success, timeout, interrupt or a failed send alike; answers that arrive
            // later find no holder and are dropped.
            pendingResources.remove(requestID);
        }
        // The error made on the publishing side becomes the cause of the exception thrown here.
        if (holder[0].error != null)
            throw new CollaborationException(holder[0].error);
        return holder[0].resource;
    }

    // life cycle

    /**
     * Leaves this group and joins it again, for a fresh copy of the document. A group without a
     * network is returned as it is.
     */
    public CollaborationGroup restart() throws CollaborationException
    {
        if (network == null)
            return this;
        // The group leaves the network before it is closed. Callers must use the returned group,
        // since this one is closed afterwards.
        network.leave(this);
        close();
        return network.rejoin(this, null);
    }

    public synchronized void close() throws CollaborationException
    {
        // The synchronized method and the closed flag make a second call do nothing.
        if (closed)
            return;
        closed = true;
        // The services are stopped first, so no new work is handed to the executors while the
        // layers close.
        messageService.stop();
        resourceRequestService.stop();
        resourceResponseService.stop();
        transportLayer.removeTransportListener(downListener);
        lockService.stop();
        userService.stop();
        if (heartbeatService != null)
            heartbeatService.stop();
        try
        {
            transportLayer.close();
            // Both layers may be the same object, and it is then closed only once.
            if (resourceTransportLayer != transportLayer)
                resourceTransportLayer.close();
        }
        finally
        {
            // In finally, so the threads end even if closing a layer throws. shutdown lets tasks
            // already queued finish.
            messageThread.shutdown();
            lockThread.shutdown();
            userThread.shutdown();
            heartbeatThread.shutdown();
            resourceThread.shutdown();
        }
    }

    @Override
    public String toString()
    {
        return "CollaborationGroup[" + name + " " + groupID + "]";
    }
}
