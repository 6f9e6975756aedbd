/*
 * Wraps the listing of a group being withdrawn from discovery, the counterpart of the publish
 * message; its public final listing field is set once by the constructor.
 */
package com.t4l.collaboration.discovery;

import com.t4l.collaboration.CollaborationGroupListing;

import java.io.Serializable;

/**
 * Withdraws a group from the discovery network.
 */
public class CollaborationDiscoveryUnpublishMessage implements Serializable
{
    private static final long serialVersionUID = 1L;

    public final CollaborationGroupListing listing;

    public CollaborationDiscoveryUnpublishMessage(CollaborationGroupListing listing)
    {
        this.listing = listing;
    }

    @Override
    public String toString()
    {
        return "Unpublish[" + listing + "]";
    }
}
