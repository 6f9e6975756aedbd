/*
 * Defines the envelope a transport layer carries between group members: a fixed source, target and
 * payload, plus an index and a received flag that stay mutable so a layer can set them while the
 * message travels. The local layer, for one, marks each message received before handing it to its
 * listeners. The nested down-message carries an exception in place of addresses and payload.
 */
package com.t4l.collaboration;

import java.io.Serializable;

/**
 * The envelope a transport layer carries: who sent it, who it is for, and the payload.
 */
public class TransportMessage implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final CollaborationTransportLayer.TransportTarget source;
    private final CollaborationTransportLayer.TransportTarget target;
    private final Serializable payload;
    /**
     * Stays 0 until setIndex is called; toString prints it first.
     */
    private int index;
    private boolean received;

    public TransportMessage(CollaborationTransportLayer.TransportTarget source,
            CollaborationTransportLayer.TransportTarget target, Serializable payload)
    {
        this.source = source;
        this.target = target;
        this.payload = payload;
    }

    public CollaborationTransportLayer.TransportTarget getSource()
    {
        return source;
    }

    public CollaborationTransportLayer.TransportTarget getTarget()
    {
        return target;
    }

    public Serializable getPayload()
    {
        return payload;
    }

    public int getIndex()
    {
        return index;
    }

    public void setIndex(int index)
    {
        this.index = index;
    }

    public boolean isReceived()
    {
        return received;
    }

    public void setReceived(boolean received)
    {
        this.received = received;
    }

    @Override
    public String toString()
    {
        return "TransportMessage[" + index + " " + source + " -> " + target + ": " + payload + "]";
    }

    /**
     * Given to the listeners of a transport layer, locally, when the network under it failed.
     */
    public static class TransportDownMessage extends TransportMessage
    {
        private static final long serialVersionUID = 1L;

        private final Exception exception;

        public TransportDownMessage(Exception exception)
        {
            // A down-message has no sender, target or payload, so all three are null and toString
            // prints them as null.
            super(null, null, null);
            this.exception = exception;
        }

        public Exception getException()
        {
            return exception;
        }
    }
}
