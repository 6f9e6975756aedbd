package com.t4l.collaboration.resource;

import java.io.Serializable;

/**
 * Makes a resource that a collaboration group offers to its members.
 */
public interface CollaborationResourceGenerator
{
    /**
     * This may throw any exception. The result must be Serializable.
     */
    public Serializable getResource() throws Exception;

    /** Whether the resource is made once and kept, rather than made anew for each request. */
    public boolean isPersistent();

    /** Whether the resource is sent to every member, rather than only to the one that asked. */
    public boolean isUniversal();
}
