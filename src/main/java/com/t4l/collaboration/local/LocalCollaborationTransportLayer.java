package com.t4l.collaboration.local;

import com.t4l.collaboration.AbstractCollaborationTransportLayer;
import com.t4l.collaboration.CollaborationException;
import com.t4l.collaboration.TransportMessage;

/**
 * A transport layer within this program: each message sent comes straight back to its listeners.
 */
public class LocalCollaborationTransportLayer extends AbstractCollaborationTransportLayer
{
    public void sendMessage(TransportMessage m) throws CollaborationException
    {
        // Marked received before distribution, because no network hop follows.
        m.setReceived(true);
        distributeMessage(m);
    }

    public void sendMessage(TransportTarget target, TransportMessage m) throws CollaborationException
    {
        // The target is ignored; every listener gets every message.
        sendMessage(m);
    }

    /**
     * Holds nothing open, so there is nothing to release.
     */
    public void close() throws CollaborationException
    {
    }
}
