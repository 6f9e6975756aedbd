package com.t4l.collaboration;

import com.t4l.io.NaturalStringComparator;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Represents a logical endpoint in a collaboration. Note that there might be multiple Collaborator objects that return
 * true for {@link #equals(Object)} - these represent the same logical endpoint.
 * 
 */
public interface Collaborator extends Serializable
{
    String getUserName();

    String getCollaboratorID();

    /**
     * A comparator that compares {@link Collaborator} by their user name.
     */
    public static final Comparator<Collaborator> BY_USER_NAME = new Comparator<Collaborator>()
    {
        @Override
        public int compare(Collaborator o1, Collaborator o2)
        {
            // Comparison is on user name only; collaborators with equal names compare as 0 even if
            // their IDs differ.
            return new NaturalStringComparator(false).compare(o1.getUserName(), o2.getUserName());
        }
    };
}
