/*
 * Keeps a listener list for concrete transport layers, which call distributeMessage for each
 * incoming message.
 */
package com.t4l.collaboration;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the listeners of a transport layer and hands each arriving message to them.
 */
public abstract class AbstractCollaborationTransportLayer implements CollaborationTransportLayer
{
    /**
     * A copy-on-write list lets listeners be added or removed while a message is being
     * distributed.
     */
    private final CopyOnWriteArrayList<TransportListener> listeners = new CopyOnWriteArrayList<TransportListener>();

    public void addTransportListener(TransportListener listener)
    {
        // addIfAbsent keeps duplicates out, so each listener gets a message only once.
        listeners.addIfAbsent(listener);
    }

    public void removeTransportListener(TransportListener listener)
    {
        listeners.remove(listener);
    }

    protected void distributeMessage(TransportMessage m)
    {
        // Listeners run in order on the calling thread. A RuntimeException from one listener ends
        // the loop, and the listeners after it do not get the message.
        for (TransportListener listener : listeners)
        {
            listener.messageReceived(m);
        }
    }
}
