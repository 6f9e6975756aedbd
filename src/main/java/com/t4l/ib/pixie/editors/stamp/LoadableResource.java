package com.t4l.ib.pixie.editors.stamp;

import com.t4l.swing.TaskDescription;

/**
 * A resource that is fetched on demand, such as a stamp whose image is downloaded or read from the
 * program's resources the first time it is needed.
 */
public interface LoadableResource {

	/** Where loading stands: LOADED, FAILED and CANCELLED are final. */
	public enum Status {
		NOT_LOADED,
		LOADING,
		LOADED,
		FAILED,
		CANCELLED
	}

	/**
	 * StampPainter paints a stamp only once its status is LOADED.
	 */
	public Status getStatus();

	/** Loads the resource, reporting progress to the task; returns at once once loading is over. */
	public void load(TaskDescription t);
}
