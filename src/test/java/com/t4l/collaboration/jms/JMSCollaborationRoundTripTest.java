/*
 * Drives two collaboration networks made by the discovery factory against one in-process broker.
 * The host publishes a group and answers each join request with an approval. The client polls the
 * group listing until the group shows up, joins it, and each side then sends a user message the
 * other side must receive. The listen and next helpers turn a group's listener callbacks into a
 * queue the test thread can block on. Order matters: the broker starts before the networks are
 * made, and the approval listener is added before the client joins.
 */
package com.t4l.collaboration.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.InetAddress;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.broker.BrokerService;
import org.junit.Test;

import com.t4l.collaboration.CollaborationException;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.CollaborationMessage;
import com.t4l.collaboration.CollaborationMessageListener;
import com.t4l.prefs.PreferenceManager;

/**
 * Two collaboration networks made by the discovery factory: one publishes a group, the other finds it
 * through the discovery topic, asks to join, is approved, and messages cross the group's broker both ways.
 */
public class JMSCollaborationRoundTripTest {

	/**
	 * Every message the group delivers is queued here; the queue is unbounded, so add never fails,
	 * and the test thread reads it with next.
	 */
	static BlockingQueue<CollaborationMessage> listen(CollaborationGroup group) {
		final BlockingQueue<CollaborationMessage> inbox = new LinkedBlockingQueue<CollaborationMessage>();
		group.addMessageListener(new CollaborationMessageListener() {
			public void messageReceived(CollaborationMessage m) {
				inbox.add(m);
			}
		});
		return inbox;
	}

	/**
	 * Skips messages of other types until one matches; each poll waits up to 20 s, so it gives up
	 * only after 20 s with no message at all.
	 */
	static CollaborationMessage next(BlockingQueue<CollaborationMessage> inbox, String type) throws InterruptedException {
		for (CollaborationMessage m; (m = inbox.poll(20, TimeUnit.SECONDS)) != null;)
			if (m.getMessageType().equals(type))
				return m;
		throw new AssertionError("no " + type + " message");
	}

	@Test
	public void publishedGroupIsFoundJoinedAndCarriesMessagesBothWays() throws Exception {
		PreferenceManager.roaming = new PreferenceManager("test", new Properties());
		JMSCollaborationDiscoveryNetworkFactory.InetAddressFactory loopback = new JMSCollaborationDiscoveryNetworkFactory.InetAddressFactory() {
			public InetAddress getLocalAddress() throws Exception {
				return InetAddress.getByName("127.0.0.1");
			}

			public InetAddress getRemoteAddress(String key) throws Exception {
				return null;
			}
		};
		// nanoTime makes the broker name unique, so a broker left from an earlier run in the same
		// JVM is not reused.
		String key = "roundtrip" + System.nanoTime();
		// The discovery network's broker, made here under the name the factory's URL asks for, so that
		// discovery stays inside this process instead of announcing itself on the machine's interfaces.
		BrokerService discoveryBroker = new BrokerService();
		discoveryBroker.setBrokerName(key);
		// Non-persistent and without JMX, the broker writes nothing to disk and registers no
		// management beans.
		discoveryBroker.setPersistent(false);
		discoveryBroker.setUseJmx(false);
		discoveryBroker.start();
		JMSCollaborationDiscoveryNetworkFactory factory = new JMSCollaborationDiscoveryNetworkFactory();
		// Both networks use the same key, so they reach the same discovery broker.
		JMSCollaborationNetwork hostNetwork = factory.createDiscoveryNetwork(key, loopback);
		JMSCollaborationNetwork clientNetwork = factory.createDiscoveryNetwork(key, loopback);
		hostNetwork.start();
		clientNetwork.start();

		final CollaborationGroup hosted = hostNetwork.publish("Pond class", "", "test", "1");
		BlockingQueue<CollaborationMessage> hostInbox = listen(hosted);
		// Replies only to join requests, sending the approval to the requester alone; the checked
		// exception is rethrown unchecked because messageReceived cannot throw it.
		hosted.addMessageListener(new CollaborationMessageListener() {
			public void messageReceived(CollaborationMessage m) {
				if (m.getMessageType().equals("USER_REQUESTING_TO_JOIN")) {
					try {
						hosted.sendMessage(m.getSource(), new CollaborationMessage.CollaborationUserMessage(hosted.getSelf(), "USER_APPROVED_TO_JOIN", ""));
					} catch (CollaborationException e) {
						throw new RuntimeException(e);
					}
				}
			}
		});

		List<JMSCollaborationGroupListing> found = clientNetwork.listAvailableGroups();
		// Fetches the listing again every 100 ms, for at most 20 s.
		for (long end = System.currentTimeMillis() + 20000; found.isEmpty() && System.currentTimeMillis() < end; found = clientNetwork.listAvailableGroups())
			Thread.sleep(100);
		assertFalse("the published group is listed", found.isEmpty());
		assertEquals("Pond class", found.get(0).getGroupName());

		CollaborationGroup joined = clientNetwork.join(found.get(0), null);
		BlockingQueue<CollaborationMessage> clientInbox = listen(joined);
		// The note goes to the whole group; next skips any other message types in the host's inbox
		// until it finds it.
		joined.sendMessage(new CollaborationMessage.CollaborationUserMessage(joined.getSelf(), "NOTE", "from the client"));
		assertEquals("from the client", ((CollaborationMessage.CollaborationUserMessage) next(hostInbox, "NOTE")).getText());
		hosted.sendMessage(new CollaborationMessage.CollaborationUserMessage(hosted.getSelf(), "REPLY", "from the host"));
		assertEquals("from the host", ((CollaborationMessage.CollaborationUserMessage) next(clientInbox, "REPLY")).getText());
		joined.close();
		hosted.close();
		discoveryBroker.stop();
	}
}
