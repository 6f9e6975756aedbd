package com.t4l.collaboration;

/**
 * Receives the messages delivered by a collaboration group.
 */
public interface CollaborationMessageListener
{
    /**
     * Called with each message the group delivers to this listener.
     */
    public void messageReceived(CollaborationMessage m);
}
