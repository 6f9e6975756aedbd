/*
 * Subscribes itself to a transport layer as soon as it is built. For each message it receives, it
 * keeps only payloads of the given class whose target is absent or includes this collaborator,
 * then runs handleMessage on the executor. stop unsubscribes it.
 */
package com.t4l.collaboration;

import java.util.concurrent.Executor;

/**
 * A service of a collaboration group that listens on one transport layer for payloads of one
 * class, meant for its collaborator, and handles each on its own executor.
 */
public abstract class AbstractCollaborationService<T> implements CollaborationTransportLayer.TransportListener
{
    private final String collaborationGroupID;
    private final Collaborator collaborator;
    private final CollaborationTransportLayer transportLayer;
    private final Class<T> payloadClass;
    private final Executor executor;

    public AbstractCollaborationService(String collaborationGroupID, Collaborator collaborator,
            CollaborationTransportLayer transportLayer, Class<T> payloadClass, Executor executor)
    {
        this.collaborationGroupID = collaborationGroupID;
        this.collaborator = collaborator;
        this.transportLayer = transportLayer;
        this.payloadClass = payloadClass;
        this.executor = executor;
        // Registration happens inside the constructor, so messages can arrive as soon as
        // construction finishes.
        transportLayer.addTransportListener(this);
    }

    public String getCollaborationGroupID()
    {
        return collaborationGroupID;
    }

    public Collaborator getCollaborator()
    {
        return collaborator;
    }

    public CollaborationTransportLayer getTransportLayer()
    {
        return transportLayer;
    }

    public void messageReceived(final TransportMessage m)
    {
        // Payloads of other classes are ignored. This lets several services with different payload
        // classes share one transport layer.
        if (!payloadClass.isInstance(m.getPayload()))
            return;
        // A message with no target is for everyone.
        if (m.getTarget() != null && !m.getTarget().includes(collaborator))
            return;
        // handleMessage runs on the executor rather than on the transport's calling thread. With a
        // single-thread executor, payloads are handled in the order they arrived.
        final T payload = payloadClass.cast(m.getPayload());
        executor.execute(new Runnable()
        {
            public void run()
            {
                handleMessage(m, payload);
            }
        });
    }

    protected abstract void handleMessage(TransportMessage received, T payload);

    public void stop()
    {
        // Only stops new deliveries; tasks already handed to the executor still run.
        transportLayer.removeTransportListener(this);
    }
}
