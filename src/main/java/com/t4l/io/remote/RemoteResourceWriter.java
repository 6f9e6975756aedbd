package com.t4l.io.remote;

import com.t4l.io.ResourceWriter;

/** A resource that is published to a remote site with the document that uses it. */
public interface RemoteResourceWriter extends ResourceWriter {
	/** Whether the resource must be uploaded even if the site already holds a copy. */
	public boolean isRequiredResource();
}
