/*
 * Advertises this peer's group listings on a JMS topic. Published listings are kept in a set, and
 * a daemon Timer resends a publish message for each of them every interval so that remote networks
 * keep refreshing them. unpublish sends a single removal notice and drops the listing from the
 * set. The set's monitor guards both the set and each send through the shared producer, whether
 * the send comes from the timer thread or from a caller.
 */
package com.t4l.collaboration.jms;

import com.google.common.collect.Sets;
import com.t4l.collaboration.Collaborator;
import com.t4l.collaboration.discovery.CollaborationDiscoveryPublishMessage;
import com.t4l.collaboration.discovery.CollaborationDiscoveryUnpublishMessage;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;

public class JMSCollaborationDiscoveryPublisher {
    private final Session session;
    private final Collaborator collaborator;
    private final Timer timer;
    /**
     * Read by the timer thread and changed by callers, so it is accessed only while holding its
     * own lock.
     */
    private final Set<JMSCollaborationGroupListing> listings = Sets.newHashSet();
    MessageProducer producer;

    public class PublishTask extends TimerTask{
        public void run(){
            synchronized(listings){
                for(JMSCollaborationGroupListing listing: listings){
                    try {
                        // A failed send for one listing is logged, and the loop goes on with the
                        // rest.
                        sendPublishMessage(listing);
                    } catch (JMSException e) {
                        ErrorManager.println(e);
                    }
                }
            }
        }
    }
    
    public JMSCollaborationDiscoveryPublisher(Session session, Collaborator collaborator, Topic topic, long intervalMillis) throws JMSException {
        this.session = session;
        this.collaborator = collaborator;
        timer = new Timer(true);
        // A delay of 0 runs the first pass at once, and with the set still empty it sends nothing.
        // JMSCollaborationNetwork passes the same interval and expires received listings after
        // 2×interval, so each republish keeps them alive.
        timer.scheduleAtFixedRate(new PublishTask(), 0, intervalMillis);
        producer = session.createProducer(topic);
    }

    public void stop() throws JMSException{
        timer.cancel();
        producer.close();
    }

    public void publish(JMSCollaborationGroupListing listing) throws JMSException {
        synchronized(listings){
            listings.add(listing);
            // Adding a listing that is already published leaves the set unchanged but still sends
            // an immediate publish message.
            sendPublishMessage(listing);
        }
    }
    
    public void unpublish(JMSCollaborationGroupListing listing) throws JMSException {
        synchronized(listings){
            // Unpublishing a listing that is not in the set sends nothing.
            if(!listings.contains(listing)){
                return;
            }
            // The removal notice goes out before the removal. If the send throws, the listing
            // stays in the set and keeps being republished.
            sendUnpublishMessage(listing);

            listings.remove(listing);
        }
    }

    private void sendPublishMessage(JMSCollaborationGroupListing listing) throws JMSException{
        CollaborationDiscoveryPublishMessage listingMessage = new CollaborationDiscoveryPublishMessage(listing);
        if (Debugger.getMask(Debugger.Mask.COLLABORATION_LOG_DISCOVERY)) {
            System.out.println("discovery:publish:" + listingMessage);
        }
        ObjectMessage publishMessage = session.createObjectMessage(listingMessage);
        producer.send(publishMessage);
    }

    private void sendUnpublishMessage(JMSCollaborationGroupListing listing) throws JMSException{
        CollaborationDiscoveryUnpublishMessage unlistingMessage = new CollaborationDiscoveryUnpublishMessage(
                listing);
        if (Debugger.getMask(Debugger.Mask.COLLABORATION_LOG_DISCOVERY)) {
            System.out.println("discovery:unpublish:" + unlistingMessage);
        }
        ObjectMessage unpublishMessage = session.createObjectMessage(unlistingMessage);
        producer.send(unpublishMessage);
    }

}
