/*
 * Extends the base group listing with two socket addresses, one for the group's message broker and
 * one for its resource broker. A joiner reads both from the listing. Equality and hashing stay
 * those of the base class, by exact class and group ID, so two listings with different addresses
 * but the same ID are equal.
 */
package com.t4l.collaboration.jms;

import com.t4l.collaboration.CollaborationGroupListing;
import com.t4l.collaboration.Collaborator;

import java.net.InetSocketAddress;

/**
 * The listing of a group on a JMS network, with the addresses of its message and resource
 * brokers.
 */
public class JMSCollaborationGroupListing extends CollaborationGroupListing
{
    private static final long serialVersionUID = 1L;

    private final InetSocketAddress messageAddress;
    private final InetSocketAddress resourceAddress;

    public JMSCollaborationGroupListing(String groupID, String groupName, String groupIcon, Collaborator owner,
            String application, String applicationVersion, InetSocketAddress messageAddress,
            InetSocketAddress resourceAddress)
    {
        super(groupID, groupName, groupIcon, owner, application, applicationVersion);
        this.messageAddress = messageAddress;
        this.resourceAddress = resourceAddress;
    }

    public InetSocketAddress getMessageAddress()
    {
        return messageAddress;
    }

    public InetSocketAddress getResourceAddress()
    {
        return resourceAddress;
    }
}
