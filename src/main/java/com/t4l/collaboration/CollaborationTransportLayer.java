package com.t4l.collaboration;

import java.io.Serializable;

/**
 * Carries transport messages between the members of a group.
 */
public interface CollaborationTransportLayer
{
    /** Who a transport message is for. */
    public static interface TransportTarget extends Serializable
    {
        /**
         * True if a message sent to this target should reach the given collaborator.
         */
        public boolean includes(Collaborator collaborator);
    }

    /** Receives every transport message that arrives on a layer. */
    public static interface TransportListener
    {
        public void messageReceived(TransportMessage m);
    }

    public void sendMessage(TransportMessage m) throws CollaborationException;

    public void sendMessage(TransportTarget target, TransportMessage m) throws CollaborationException;

    public void addTransportListener(TransportListener listener);

    public void removeTransportListener(TransportListener listener);

    /**
     * After closing, the layer should not be used to send.
     */
    public void close() throws CollaborationException;
}
