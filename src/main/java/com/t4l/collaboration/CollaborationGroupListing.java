package com.t4l.collaboration;

import com.google.common.base.Objects;

import java.io.Serializable;

/**
 * What a network advertises about a published group, enough to show it and to join it. Two
 * listings of the same group ID are equal.
 */
public abstract class CollaborationGroupListing implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String groupID;
    private final String groupName;
    private final String groupIcon;
    private final Collaborator owner;
    private final String application;
    private final String applicationVersion;

    protected CollaborationGroupListing(String groupID, String groupName, String groupIcon, Collaborator owner,
            String application, String applicationVersion)
    {
        this.groupID = groupID;
        this.groupName = groupName;
        this.groupIcon = groupIcon;
        this.owner = owner;
        this.application = application;
        this.applicationVersion = applicationVersion;
    }

    public String getGroupID()
    {
        return groupID;
    }

    public String getGroupName()
    {
        return groupName;
    }

    public String getGroupIcon()
    {
        return groupIcon;
    }

    public Collaborator getOwner()
    {
        return owner;
    }

    /** The name of the program that published the group. */
    public String getApplication()
    {
        return application;
    }

    /** The version of the program that published the group. */
    public String getApplicationVersion()
    {
        return applicationVersion;
    }

    /**
     * Equality needs the same class as well as the same group ID, so a JMS listing never equals a
     * local listing with the same ID.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;
        if (obj == null || obj.getClass() != getClass())
            return false;
        // Objects.equal treats two null IDs as equal.
        return Objects.equal(groupID, ((CollaborationGroupListing) obj).groupID);
    }

    @Override
    public int hashCode()
    {
        // Hashes only the group ID, to agree with equals.
        return Objects.hashCode(groupID);
    }

    @Override
    public String toString()
    {
        // Nulls print as "null", as for a local listing with no application.
        return groupName + " (" + groupID + ", " + owner + ", " + application + " " + applicationVersion + ")";
    }
}
