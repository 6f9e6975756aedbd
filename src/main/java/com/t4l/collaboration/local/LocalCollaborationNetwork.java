/*
 * Keeps published local groups in an in-process map keyed by group name. Joining returns that
 * shared group object instead of creating a copy, so everyone who joins the same name shares one
 * instance. Publishing, unpublishing and listing only change or read this map. Leave, start and
 * stop do nothing.
 */
package com.t4l.collaboration.local;

import com.t4l.Cancellable;
import com.t4l.collaboration.CollaborationException;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.CollaborationGroupListing;
import com.t4l.collaboration.CollaborationNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class LocalCollaborationNetwork implements CollaborationNetwork {


	/**
	 * A TreeMap makes listAvailableGroups return groups sorted by name.
	 */
	Map<String, LocalCollaborationGroup> groups = new TreeMap<String, LocalCollaborationGroup>();

	public CollaborationGroup join(CollaborationGroupListing listing, Cancellable cancelable) throws CollaborationException {
		if (!(listing instanceof LocalCollaborationGroupListing)) {
			throw new IllegalArgumentException("Must pass LocalCollaborationGroupListing");
		}
		// The lookup uses the listing's group name, not a group ID.
		if (!this.groups.containsKey(listing.getGroupName())) {
			throw new IllegalArgumentException("Invalid discovery group listing");
		}
		return this.groups.get(listing.getGroupName());
	}

	@Override
	public CollaborationGroup rejoin(CollaborationGroup group, Cancellable observer)
			throws CollaborationException {
		// Because this goes through join, it returns whatever group is currently published under
		// that name, not necessarily the object passed in.
		return join(new LocalCollaborationGroupListing(group.getGroupID(), group.getName(), group.getIcon(), 
				group.getOwner()),observer);
	}

	@Override
	public CollaborationGroup joinReadOnly(
			CollaborationGroupListing collaborationGroupListing, Cancellable cancelable) 
			throws CollaborationException {
		// No separate read-only instance exists; the result is the same object join returns.
		return join(collaborationGroupListing, cancelable);
	}

	@Override
	public List<LocalCollaborationGroupListing> listAvailableGroups() {
		List<LocalCollaborationGroupListing> listings = new ArrayList<LocalCollaborationGroupListing>();
		for (LocalCollaborationGroup group : groups.values()) {
			// The group name is passed in both of the first two positions, whereas rejoin passes
			// the group ID first.
			listings.add(new LocalCollaborationGroupListing(group.getName(), group.getName(), "", group.getOwner()));
		}
		return listings;
	}

	public CollaborationGroup publish(String groupName, String groupDescription,
			String ownerName, String host) {
		// Publishing a name that is already used replaces the old group without closing it, and
		// that new group gets a fresh random ID. Callers that joined earlier keep the old
		// instance.
		groups.put(groupName, new LocalCollaborationGroup(groupName));
		return groups.get(groupName);
	}

	public void unpublish(CollaborationGroup group) {
		// Throws ClassCastException for non-local groups. It removes whatever group is currently
		// under that name and does not close it.
		groups.remove(((LocalCollaborationGroup)group).getName());
	}

	/**
	 * The group stays published and stays reachable by other joiners.
	 */
	@Override
	public void leave(CollaborationGroup group)
			throws CollaborationException {
	}

	public void start() throws CollaborationException {			
	}

	public void stop() throws CollaborationException {
	}


}
