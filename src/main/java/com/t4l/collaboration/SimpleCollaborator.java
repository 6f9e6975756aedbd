/*
 * Immutable collaborator value identified by the pair of ID and user name; equals and hashCode
 * both use exactly those two fields, so instances behave as set and map keys, and toString shows
 * only the user name.
 */
package com.t4l.collaboration;

import com.google.common.base.Objects;

public class SimpleCollaborator implements Collaborator
{
    private static final long serialVersionUID = 1L;
    private final String collaboratorID;
    private final String userName;

    public SimpleCollaborator(String collaboratorID, String userName)
    {
        super();
        this.collaboratorID = collaboratorID;
        this.userName = userName;
    }

    public String getCollaboratorID()
    {
        return collaboratorID;
    }

    public String getUserName()
    {
        return userName;
    }

    @Override
    public String toString()
    {
        return getUserName();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;

        // Both objects must be SimpleCollaborator, so another Collaborator implementation with the
        // same ID and name is not equal; Objects.equal allows null fields.
        if (obj instanceof SimpleCollaborator)
        {
            SimpleCollaborator rhs = (SimpleCollaborator) obj;

            return Objects.equal(collaboratorID, rhs.collaboratorID) && Objects.equal(userName, rhs.userName);
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(collaboratorID, userName);
    }
}
