/*
 * Lists a group of the local network, passing null for the application name and version.
 */
package com.t4l.collaboration.local;

import com.t4l.collaboration.CollaborationGroupListing;
import com.t4l.collaboration.Collaborator;

/**
 * The listing of a group of the local network.
 */
public class LocalCollaborationGroupListing extends CollaborationGroupListing
{
    private static final long serialVersionUID = 1L;

    public LocalCollaborationGroupListing(String groupID, String groupName, String groupIcon, Collaborator owner)
    {
        super(groupID, groupName, groupIcon, owner, null, null);
    }
}
