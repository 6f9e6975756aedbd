/*
 * Base for collaboration services; it registers itself as a message listener on the group when
 * constructed and unregisters when stop is called.
 */
package com.t4l.ib.pixie.collaboration;

import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.CollaborationMessageListener;
import com.t4l.ib.pixie.PixieFrame;

/**
 * Implements runtime capabilities within pixie for using coordinating / collaborating on projects
 */
public abstract class PixieCollaborationService implements CollaborationMessageListener {
	protected final PixieFrame pixieFrame;
	protected final CollaborationGroup group;
	/**
	 * Set by stop so subclasses can tell the service has ended.
	 */
	protected boolean stopped = false;
	
	public PixieCollaborationService(PixieFrame pixieFrame, CollaborationGroup group) {
		this.pixieFrame = pixieFrame;
		this.group = group;
		group.addMessageListener(this);
	}
	
	public void stop() {
		stopped = true;
		group.removeMessageListener(this);
	}

}
