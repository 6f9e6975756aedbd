/*
 * Base class for actions that can share data with other clients as named collaboration resources.
 * By default an action publishes nothing, requires nothing and ignores any resources attached to
 * it. Subclasses that override these methods use the same names in the published map and in the
 * required list. NonAsynchronousAction is an empty marker interface.
 */
package com.t4l.action;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.t4l.collaboration.resource.CollaborationResourceGenerator;
import com.t4l.tree.DocumentNode;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public abstract class AsynchronousAction extends Action {

	public AsynchronousAction(InitiatingActionContext context, DocumentNode[] objects, DocumentNode[] selectionBeforeAction,
			DocumentNode[] selectionAfterAction) throws LockedException {
		super(context, objects, selectionBeforeAction, selectionAfterAction);
	}

	public AsynchronousAction(InitiatingActionContext context, DocumentNode[] objects) throws LockedException {
		super(context, objects);
	}

	public AsynchronousAction(InitiatingActionContext context, DocumentNode[] objects, Object eventKey)
			throws LockedException {
		super(context, objects, eventKey);
	}

	public Map<String,CollaborationResourceGenerator> getPublishedResources()
	{
		return Maps.newHashMap();
	}

	public List<String> getRequiredResources()
	{
		return Lists.newArrayList();
	}

	/**
	 * Does nothing by default, so actions without resources need no attach step.
	 */
	public void attachPublishedResources(Map<String, Serializable> resources) throws Exception
	{
	}
	
	public static interface NonAsynchronousAction
	{
	}

}
