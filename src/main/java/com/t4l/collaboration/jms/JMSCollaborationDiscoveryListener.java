/*
 * Applies discovery messages from a JMS topic to a JMSCollaborationNetwork's listing table. The
 * constructor subscribes at once, so onMessage may run on the JMS delivery thread before
 * construction returns. Each ObjectMessage body is unwrapped: a publish message refreshes its
 * listing and an unpublish message removes it.
 */
package com.t4l.collaboration.jms;

import com.t4l.collaboration.discovery.CollaborationDiscoveryPublishMessage;
import com.t4l.collaboration.discovery.CollaborationDiscoveryUnpublishMessage;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;

/**
 * Listens to Collaboration discovery messages and forwards them to the associated
 * Collaboration network
 */
public class JMSCollaborationDiscoveryListener implements MessageListener {
    private final JMSCollaborationNetwork network;
    MessageConsumer consumer;


    public JMSCollaborationDiscoveryListener(JMSCollaborationNetwork network, Session session, Topic topic) throws JMSException{
        this.network = network;
        // The null selector accepts every message, and noLocal true keeps messages sent over this
        // same connection, such as the local publisher's, from being delivered back here.
        consumer = session.createConsumer(topic, null, true);
        consumer.setMessageListener(this);
    }

    public void stop() throws JMSException{
        // Calling stop again does nothing, because the consumer reference is cleared on the first
        // call.
        if(consumer != null){
            consumer.setMessageListener(null);
            consumer = null;
        }
    }

    public void onMessage(Message message) {
        try {
            // Other JMS message types, and object bodies of other classes, are ignored without
            // logging.
            if(message instanceof ObjectMessage){
                Object nested = ((ObjectMessage) message).getObject();
                if (Debugger
                        .getMask(Debugger.Mask.COLLABORATION_LOG_DISCOVERY)) {
                    System.out.println("discovery:" + nested);
                }
                if (nested instanceof CollaborationDiscoveryPublishMessage) {
                    handlePublish((CollaborationDiscoveryPublishMessage) nested);
                } else if(nested instanceof CollaborationDiscoveryUnpublishMessage){
                    handleUnpublish((CollaborationDiscoveryUnpublishMessage) nested);
                }
            }
        } catch (Exception e) {
            // Any failure, including a ClassCastException for a listing that is not a
            // JMSCollaborationGroupListing, is logged here and not thrown out of onMessage.
            ErrorManager.println(e);
        }
    }

    private void handlePublish(CollaborationDiscoveryPublishMessage m){
        network.updateListing((JMSCollaborationGroupListing) m.listing);
    }

    private void handleUnpublish(CollaborationDiscoveryUnpublishMessage m){
        System.out.println("handling unpublish: " + m.listing);
        network.removeListing((JMSCollaborationGroupListing) m.listing);
    }

}
