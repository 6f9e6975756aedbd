/*
 * Sidebar entry of type "recent" that refers to a recent-documents list by its key, stored as
 * "recentListID". When built from a live RecentDocumentListLocation, it is locked against editing
 * and deletion and is not serialized. createIOLocation recreates the list location from the stored
 * key.
 */
package com.t4l.io.location.sidebar;

import com.obberex.swing.io.AbstractLocation;
import com.obberex.swing.io.IOLocation;
import com.t4l.Cancellable;
import com.t4l.io.location.RecentDocumentListLocation;

import java.io.IOException;

import javax.swing.Icon;

public class RecentDocumentSidebarLocation extends SidebarLocation {

	/**
	 * Copy constructor used by cloneLocation.
	 */
	protected RecentDocumentSidebarLocation(SidebarLocation loc) {
		super(loc);
	}

	public RecentDocumentSidebarLocation(RecentDocumentListLocation loc) {
		super("recent");
		setRecentListID(loc.getRecentListKey());
		setEditable(false);
		setDeletable(false);
		setNickname(loc.getName());
		setSerializable(false);
	}

	@Override
	public Icon getIcon() {
		return AbstractLocation.FOLDER_ICON;
	}
	
	/**
	 * Returns the value actually stored, which is "" when null was passed.
	 */
	public String setRecentListID(String recentListID) {
		if(recentListID==null) recentListID = "";
		setValue("recentListID", recentListID);
		return recentListID;
	}
	
	public String getRecentListID() {
		return (String)getValue("recentListID", "");
	}

	@Override
	public SidebarLocation cloneLocation() {
		return new RecentDocumentSidebarLocation(this);
	}

	@Override
	public boolean matches(IOLocation loc) {
		if(!(loc instanceof RecentDocumentListLocation)) return false;
		RecentDocumentListLocation l = (RecentDocumentListLocation)loc;
		String id = l.getRecentListKey();
		// A null key counts as "", just as in setRecentListID, so an entry built from a null key
		// still matches its own list.
		if(id==null) id = "";
		return id.equals(getRecentListID());
	}

	@Override
	public IOLocation createIOLocation(Cancellable cancellable) throws IOException {
		return new RecentDocumentListLocation(getRecentListID());
	}

}
