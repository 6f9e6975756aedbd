package com.t4l.collaboration.local;

import com.t4l.collaboration.Collaborator;

/**
 * The one user of a local group. All local collaborators stand for this program's user, so they
 * are all equal.
 */
public class LocalCollaborator implements Collaborator
{
    private static final long serialVersionUID = 1L;

    public String getUserName()
    {
        // Read on every call, so it follows any change to the system property.
        return System.getProperty("user.name");
    }

    public String getCollaboratorID()
    {
        return "local";
    }

    @Override
    public boolean equals(Object obj)
    {
        // Any two local collaborators are equal; the hash code below is constant to match.
        return obj instanceof LocalCollaborator;
    }

    @Override
    public int hashCode()
    {
        return LocalCollaborator.class.hashCode();
    }

    @Override
    public String toString()
    {
        return getUserName();
    }
}
