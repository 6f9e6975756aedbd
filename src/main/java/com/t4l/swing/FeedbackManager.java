package com.t4l.swing;

import com.t4l.util.WatchableVector;

/**
 * A handle into managing user feedback within a user interface.
 *
 * <p>A feedback manager manages the feedback of arbitrary tasks.
 * The tasks are set into the FeedbackManager using TaskDescription objects.</p>
 */
public interface FeedbackManager {
	
	/**
	 * Set the task feedback from which feedback data will be displayed.
	 *
	 * @param taskDescriptions TaskDescription objects describing the 
	 *	feedback that we're providing the user.
	 */
	public void setTaskDescriptions (WatchableVector<TaskDescription> taskDescriptions);
	
	
}
