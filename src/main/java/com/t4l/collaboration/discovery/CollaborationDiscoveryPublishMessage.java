package com.t4l.collaboration.discovery;

import com.t4l.collaboration.CollaborationGroupListing;

import java.io.Serializable;

/**
 * Announces a published group on the discovery network; sent again at intervals while the group
 * is published.
 */
public class CollaborationDiscoveryPublishMessage implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Listings compare by class and group ID, so a repeat announcement equals the earlier one.
     */
    public final CollaborationGroupListing listing;

    public CollaborationDiscoveryPublishMessage(CollaborationGroupListing listing)
    {
        this.listing = listing;
    }

    @Override
    public String toString()
    {
        return "Publish[" + listing + "]";
    }
}
