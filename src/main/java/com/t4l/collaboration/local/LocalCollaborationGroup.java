/*
 * Runs a collaboration group entirely inside one process. It generates a random group ID and
 * passes local collaborators and transport layers to the base constructor. Sent messages are
 * distributed on a single background thread in submit order. Action messages make the sender wait
 * until they have been distributed.
 */
package com.t4l.collaboration.local;

import com.t4l.collaboration.CollaborationActionMessage;
import com.t4l.collaboration.CollaborationException;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.CollaborationMessage;
import com.t4l.collaboration.Collaborator;
import com.t4l.util.Strings;
import com.t4l.util.concurrent.NamedThreadFactory;

import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class LocalCollaborationGroup extends CollaborationGroup {

	public LocalCollaborationGroup() {
		this(Strings.Get("LocalCollaborationGroup.DefaultName"));
	}

	public LocalCollaborationGroup(String groupName) {
		super(generateGroupID(), groupName, "",
				new LocalCollaborator(), new LocalCollaborator(), null, null, null,
				new LocalCollaborationTransportLayer(), new LocalCollaborationTransportLayer(), null, null);
	}

	/**
	 * Instance initializers run after the superclass constructor returns, so this is still null
	 * while the CollaborationGroup constructor runs.
	 */
	ExecutorService messageExecutor = Executors.newSingleThreadExecutor(
			new NamedThreadFactory("LocalCollaborationGroup.MessageThread"));

	private static String generateGroupID() {
		// A new Random is used each time, so IDs are not sequential; the long may be negative, as
		// in "local--42".
		return "local-" + (new Random()).nextLong();
	}

	@Override
	public synchronized void close() throws CollaborationException {
		super.close();
		// Messages already submitted still get distributed, but any sendMessage after this point
		// is rejected by the executor.
		messageExecutor.shutdown();
	}

	@Override
	public void sendMessage(final CollaborationMessage m)
			throws CollaborationException {
		sendMessage(null, m);
	}

	@Override
	public void sendMessage(Collaborator c, final CollaborationMessage m) throws CollaborationException {
		System.out.println("CollaborationGroup: put: "+myMessageCount.incrementAndGet()+" messages queued");
		myMessagesSent.incrementAndGet();
		Runnable r = new Runnable() {
			public void run() {
				distributeMessage(m);
			}
		};
		// Every message, action or not, goes through the same queue, so ordering across types is
		// kept.
		Future<?> task = messageExecutor.submit(r);
		// actions are delivered synchronously
		if (CollaborationActionMessage.DO_ACTION.equals(m.getMessageType())) {
			try {
				// This blocks until the action and everything queued before it are distributed.
				// Any exception thrown by distribution is rethrown wrapped in a
				// CollaborationException.
				task.get();
			} catch (Exception e) {
				throw new CollaborationException(e);
			}
		}
	}

	@Override
	public boolean isLocal() {
		return true;
	}

}
