package com.t4l.collaboration;

import com.t4l.Cancellable;

import java.util.List;

/**
 * Support for launching a collaboration service.
 */
public interface CollaborationNetwork
{
    /**
     * return a list of all currently advertised collaborations
     * 
     * @return A list of CollaborationGroupListings
     */
    public List<? extends CollaborationGroupListing> listAvailableGroups() throws CollaborationException;

    /**
     * join the specified collab group. The responsibility of cancelling this
     * method is up to the implementing network
     * 
     * @param collaborationGroup
     * @param cancel
     * @return the joined collaboration group
     */
    public CollaborationGroup join(CollaborationGroupListing collaborationGroup, Cancellable cancel) throws CollaborationException;

    /**
     * Leaves a previously joined group.
     */
    public void leave(CollaborationGroup collaborationGroup) throws CollaborationException;

    /**
     * Creates and advertises a new group owned by this collaborator and returns it.
     */
    public CollaborationGroup publish(String collaborationName, String description, String ownerName, String ownerDescription)
            throws CollaborationException;

    public void unpublish(CollaborationGroup publishedCollaboration) throws CollaborationException;

    public void start() throws CollaborationException;

    public void stop() throws CollaborationException;

    /**
     * Joins like join, but read-only; cancellation follows the same rule as join.
     */
    public CollaborationGroup joinReadOnly(CollaborationGroupListing collaborationGroup, Cancellable cancel) throws CollaborationException;

    /**
     * call this to rejoin the provided collaboration group, presuming it has recently left
     * 
     * @param collaborationGroup
     * @param cancel
     * @throws CollaborationException
     */
    public CollaborationGroup rejoin(CollaborationGroup collaborationGroup, Cancellable cancel) throws CollaborationException;

}
