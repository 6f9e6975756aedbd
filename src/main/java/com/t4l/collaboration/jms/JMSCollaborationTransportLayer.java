/*
 * Sends and receives TransportMessages over a single ActiveMQ topic that every group member both
 * publishes to and subscribes to. The constructor opens the connection, session, producer and
 * consumer in that order. Sent messages are stamped with a running index and counted as queued.
 * When a member's own message comes back on the topic, the count drops again, and every received
 * TransportMessage is handed to the single messageThread for distributeMessage. After a failed
 * send the layer stops using JMS and delivers all later messages only locally.
 */
package com.t4l.collaboration.jms;

import com.t4l.collaboration.AbstractCollaborationTransportLayer;
import com.t4l.collaboration.CollaborationException;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.CollaborationIOException;
import com.t4l.collaboration.CollaborationTransportLayer;
import com.t4l.collaboration.Collaborator;
import com.t4l.collaboration.TransportMessage;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.util.concurrent.NamedThreadFactory;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQMessage;

public class JMSCollaborationTransportLayer extends AbstractCollaborationTransportLayer {
	/**
	 * Shared by all instances, so each layer gets the next number (the first gets 1); it is used
	 * only to tag log lines.
	 */
	private static int layerIDs = 0;

	public class JMSCollaborationGroupListener implements MessageListener {
		long lastRecd = System.currentTimeMillis();

		/**
		 * Runs on the JMS delivery thread, so it does no distribution itself. Exceptions are
		 * logged and swallowed so that one bad message does not stop later deliveries.
		 */
		public void onMessage(Message msg) {
			try {
				long recd = System.currentTimeMillis();
				lastRecd = recd;
				if (msg instanceof ObjectMessage) {
					ObjectMessage om = (ObjectMessage) msg;
					final Serializable payload = om.getObject();
					if (Debugger
							.getMask(Debugger.Mask.COLLABORATION_LOG_COLLAB)) {
						int size = ((ActiveMQMessage) om).getSize();
						System.out.println("collab: recd: "+layerID+": "+size+": "+payload);
					}
					if (payload instanceof TransportMessage) {
						final TransportMessage tm = (TransportMessage) payload;
						CollaborationGroup.CollaboratorTransportTarget target = (CollaborationGroup.CollaboratorTransportTarget) tm
								.getSource();
						// our own message came back, so it is no longer queued
						if (target != null
								&& self.equals(target.getCollaborator())) {
							// Balances the increment made in sendMessage, so messageQueue counts
							// this member's sends that have not yet echoed back.
							messageQueue.decrementAndGet();
						}
						// Handing off to the single-thread executor keeps received messages
						// distributed one at a time, in arrival order.
						messageThread.submit(new Runnable() {
							public void run() {
								distributeMessage((TransportMessage) payload);
							}
						});
					}
				}
			} catch (Exception e) {
				ErrorManager.println(e);
			}
		}
	}

	private int layerID = ++layerIDs;
	private Connection connection;

	protected Session session;
	protected Topic topic;
	protected MessageProducer producer;
	protected MessageConsumer consumer;
	private JMSCollaborationGroupListener consumerListener;

	/**
	 * It runs received-message distribution and, through shutdown, the delayed close.
	 */
	private ScheduledExecutorService messageThread = Executors
			.newSingleThreadScheduledExecutor(new NamedThreadFactory(
					"JMSCollaborationTransportLayer.MessageThread"));

	private final Collaborator self;

	int messageIndex = 0;
	/**
	 * Atomic because it is incremented under the send lock but decremented on the JMS listener
	 * thread.
	 */
	AtomicInteger messageQueue = new AtomicInteger(0);

	public JMSCollaborationTransportLayer(InetSocketAddress socketAddress,
			String topicName, Collaborator self) throws CollaborationException,
			JMSException {
		this.self = self;
		try {
			String tcpAddress = "tcp://" + socketAddress.getAddress().getHostAddress()
					+ ":" + socketAddress.getPort();
			String address =  "failover:(" + tcpAddress + ")?maxReconnectAttempts=2";
			ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(
					address);
			// This limits which packages ActiveMQ will deserialize ObjectMessage payloads from, so
			// payload classes outside these packages cannot be read by getObject.
			connectionFactory.setTrustedPackages(java.util.Arrays.asList("com.t4l", "java.lang", "java.util", "java.net", "java.io"));
			connection = connectionFactory.createConnection();
			((ActiveMQConnection) connection).setUseAsyncSend(true);
			connection.start();
			session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			topic = session.createTopic(topicName);
			producer = session.createProducer(topic);
			consumer = session.createConsumer(topic);
			consumerListener = new JMSCollaborationGroupListener();
			consumer.setMessageListener(consumerListener);
		} catch (JMSException e) {
			throw new CollaborationIOException(e);
		}
	}

	/**
	 * Nulling connection afterwards makes a second call skip the JMS closes. The executor is shut
	 * down even if closing JMS throws.
	 */
	public synchronized void close() throws CollaborationException {
		try {
			if (connection != null) {
				producer.close();
				consumer.close();
				connection.close();
			}
			connection = null;
		} catch (JMSException e1) {
			ErrorManager.println(e1);
		}

		messageThread.shutdown();
	}

	@Override
	protected void finalize() {
		try {
			close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean networkDown = false;

	@Override
	public synchronized void sendMessage(final TransportMessage m)
			throws CollaborationException {
		// Once set, this is never cleared in this class, so every later send bypasses JMS and is
		// only distributed locally.
		if (networkDown) {
			distributeMessage(m);
			return;
		}
		// Indexes start at 0 and increase by one per send that reaches JMS; synchronized keeps
		// them unique across calling threads.
		m.setIndex(messageIndex);
		m.setReceived(false);
		messageIndex++;
		// Logs once more than ten sends are still waiting for their echo, for example on the
		// eleventh.
		if (messageQueue.get() > 10) {
			System.out.println("JMSCTL: " + layerID + ": messages queued: "
					+ messageQueue.get());
		}
		messageQueue.incrementAndGet();
		if (Debugger.getMask(Debugger.Mask.COLLABORATION_LOG_COLLAB)) {
			System.out.println("collab: sent: " + layerID + ": " + m);
		}
		try {
			ObjectMessage om = session.createObjectMessage(m);
			producer.send(om);
		} catch (JMSException e) {
			// The failed message is still delivered locally, followed by a TransportDownMessage
			// carrying the cause, so listeners learn the transport is down.
			networkDown = true;
			distributeMessage(m);
			distributeMessage(new TransportMessage.TransportDownMessage(e));
		}
	}

	@Override
	public void sendMessage(CollaborationTransportLayer.TransportTarget target, TransportMessage m)
			throws CollaborationException {
		// The target is ignored; every message goes to the whole topic.
		sendMessage(m);
	}

	/**
	 * Because the close is queued on messageThread with a two second delay, it runs only after
	 * received messages already submitted to that thread have been distributed.
	 */
	public void shutdown() {
		// close on the message thread after a two second delay
		messageThread.schedule(new Runnable() {
			@Override
			public void run() {
				try {
					close();
				} catch (CollaborationException e) {
					e.printStackTrace();
				}
			}
		}, 2, TimeUnit.SECONDS);
	}

}
