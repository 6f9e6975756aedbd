/*
 * Base for K12Share locations: each holds the shared connection, which also acts as the location
 * group, and turns Project entries into project locations. Looking up a child by name falls back
 * to a new project location when no listed child matches.
 */
package com.t4l.io.location.cloud;

import com.obberex.swing.io.AbstractLocation;
import com.obberex.swing.io.IOLocation;
import com.obberex.swing.io.IOLocationGroup;
import com.t4l.online.OnlineEntity;
import com.t4l.online.Project;

import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;

public abstract class K12ShareLocation extends AbstractLocation {

	private final K12ShareConnection onlineAppConnection;
	
	public K12ShareLocation(K12ShareConnection onlineAppConnection) {
		this.onlineAppConnection = onlineAppConnection;
	}

	public K12ShareConnection getConnection() {
		return onlineAppConnection;
	}
	
	public IOLocationGroup getGroup() {
		return getConnection();
	}
	
	protected IOLocation createChildLocation(OnlineEntity directoryEntry) {
		// Only Project entries are accepted; any other entry throws IllegalArgumentException.
		if( directoryEntry instanceof Project )
			return new K12ShareProjectLocation(this, (Project) directoryEntry);
		else
			throw new IllegalArgumentException("Invalid K12ShareLocation");
	}
	
	public IOLocation getChild(String name) throws IOException {		
		IOLocation[] children= getChildren(null);
		// Lists all children without a cancellable and takes the first whose getName equals name;
		// a null name throws NullPointerException as soon as a child is checked.
		IOLocation location = (IOLocation) CollectionUtils.find(Arrays.asList(children), new Predicate() {
			public boolean evaluate(Object location) {
				return name.equals( ((IOLocation)location).getName() );
			}
		});
		
		if( location == null ) {
			// no child exists with that name (compared with getName()), so go ahead and create
			// one anyway (note: does not exist on server until it is uploaded to by project!)
			location = new K12ShareProjectLocation(this, name);
		}
		return location;
	}
	
	public boolean canRead() {
		return true;
	}
	
	public boolean canWrite() {
		return true;
	}
}
