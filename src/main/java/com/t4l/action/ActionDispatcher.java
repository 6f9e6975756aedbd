/*
 * Turns local do, undo and redo requests into CollaborationActionMessages sent to the group given
 * to setCollaborationGroup, which must be set before any of them is called. Undo and redo carry
 * only the message type. perform also sends the action itself as deflate-compressed serialized
 * bytes, its action ID and, for asynchronous actions, a snapshot of the published resources.
 */
package com.t4l.action;

import com.google.common.collect.Maps;
import com.t4l.collaboration.CollaborationActionMessage;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.CollaborationMessage;
import com.t4l.collaboration.resource.CollaborationResourceGenerator;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.io.BytesOnlyObjectOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

/**
 * The action dispatcher sends do, undo and redo messages for actions to a collaboration group.
 */
public class ActionDispatcher
{
	CollaborationGroup collaborationGroup;

	/** @param group The collaboration group where the do/undo changes will be submitted. */
	public void setCollaborationGroup(CollaborationGroup group)
	{
		collaborationGroup = group;
	}

	public void release()
	{
	}
	
	public void undo() throws Exception
	{
		// Recipients are null in every message this class sends.
		CollaborationMessage message = new CollaborationActionMessage(collaborationGroup.getSelf(), CollaborationActionMessage.UNDO_ACTION, /*recipients*/null);
		collaborationGroup.sendMessage(message);
	}

	/**
	 * @return always true.
	 * @throws Exception
	 */
	public boolean redo() throws Exception
	{
		CollaborationMessage message = new CollaborationActionMessage(collaborationGroup.getSelf(), CollaborationActionMessage.REDO_ACTION, /*recipients*/null);
		collaborationGroup.sendMessage(message);
		return true;
	}

	public void perform(Action action) throws Exception
	{
		if (Debugger.isDebugging()) System.out.println("Action:: performing " + action + "  id:" + action.getActionID());
		String messageType = CollaborationActionMessage.DO_ACTION;

		Map<String, Serializable> publishedResources = null;
		// Each generator is asked for its resource once, here, so the message carries values as of
		// dispatch; other actions send a null map.
		if (action instanceof AsynchronousAction)
		{
			Map<String, CollaborationResourceGenerator> toPublish = ((AsynchronousAction)action).getPublishedResources();
			publishedResources = Maps.newHashMap();
			for (String key : toPublish.keySet())
			{
				CollaborationResourceGenerator gen = toPublish.get(key);
				publishedResources.put(key, gen.getResource());
			}
		}
		
		Object actionData = null;

		try
		{
			// The chain is object stream, then deflater, then byte array; the bytes are read only
			// after the deflater is closed so its final block is included.
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DeflaterOutputStream compressedOut = new DeflaterOutputStream(os);
			BytesOnlyObjectOutputStream oos = new BytesOnlyObjectOutputStream(compressedOut);
			oos.writeObject(action);
			oos.close();
			compressedOut.flush();
			compressedOut.close();
			actionData = os.toByteArray();
		}
		catch (Exception e)
		{
			// On a serialization failure, the class names are logged, including each part of a
			// combined action, to locate the failing piece, and the raw action object is sent
			// instead of bytes.
			System.err.println(action.getClass().getName());
			if (action instanceof CombinedAction)
			{
				Action[] actions = ((CombinedAction)action).getActions();
				for (int a = 0; a < actions.length; a++)
				{
					System.err.println("actions[" + a +"] = " + actions[a].getClass().getName());
				}
			}
			ErrorManager.println(e);
			actionData = action;
		}

		// actionData is either a byte array or the Action itself, depending on whether
		// serialization succeeded.
		CollaborationMessage message = new CollaborationActionMessage.CollaborationDoActionMessage(collaborationGroup.getSelf(), messageType, /*recipients*/null, actionData, action.getActionID(), publishedResources);
		collaborationGroup.sendMessage(message);
	}
}
