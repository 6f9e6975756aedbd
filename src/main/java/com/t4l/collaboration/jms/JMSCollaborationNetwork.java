/*
 * Runs a collaboration network over JMS. It discovers groups that other peers advertise, hosts its
 * own groups on embedded ActiveMQ brokers, and joins groups through an approval handshake.
 * setConnection opens the discovery session and creates the listener, which feeds updateListing
 * and removeListing, and the publisher, which advertises this peer's listings. Received listings
 * expire unless refreshed, and listAvailableGroups returns those still present minus the ones
 * already joined. publish starts two brokers, advertises them and joins as owner; unpublish
 * withdraws the listing and stops the brokers after a delay.
 */
package com.t4l.collaboration.jms;

import com.google.common.collect.MapEvictionListener;
import com.google.common.collect.MapMaker;
import com.t4l.Cancellable;
import com.t4l.collaboration.CollaborationException;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.CollaborationGroupListing;
import com.t4l.collaboration.CollaborationIOException;
import com.t4l.collaboration.CollaborationMessage;
import com.t4l.collaboration.CollaborationMessageListener;
import com.t4l.collaboration.CollaborationNetwork;
import com.t4l.collaboration.CollaborationUserNotApprovedException;
import com.t4l.collaboration.Collaborator;
import com.t4l.error.ErrorManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.activemq.broker.BrokerRegistry;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.region.policy.PolicyEntry;
import org.apache.activemq.broker.region.policy.PolicyMap;

public abstract class JMSCollaborationNetwork implements CollaborationNetwork {
    /**
     * Appended to a group ID to name its two brokers. startBroker and CloseBrokersTask must build
     * the same names to find each broker in the registry.
     */
    private static final String RESOURCE_BROKER_EXTENSION = "_resource_broker";
    private static final String MAIN_BROKER_EXTENSION = "_main_broker";

    Collaborator collaborator;
    long interval;
    JMSCollaborationDiscoveryPublisher publisher;
    JMSCollaborationDiscoveryListener listener;
    Connection connection;
    Session session;
    Topic topic;

    /**
     * Maps each received listing to the last time it was seen. For example, with a 5000 ms
     * interval an entry expires 10000 ms after its last put unless another publish message
     * arrives.
     */
    Map<JMSCollaborationGroupListing, Long> collaborationEntries;
    /**
     * Groups this peer has joined, mapped to the listing used to join them. Weak keys compare
     * groups by identity and let an unreferenced group drop out of the map.
     */
    Map<CollaborationGroup, JMSCollaborationGroupListing> joinedListings;
    private final InetAddress localAddress;

    /**
     * Stops one group's main and resource brokers, found by name in ActiveMQ's VM-wide broker
     * registry. It runs on the timer that unpublish schedules.
     */
    public class CloseBrokersTask extends TimerTask {
        private final String groupID;

        public CloseBrokersTask(String groupID) {
            this.groupID = groupID;
        }

        public void run() {
            Map<String, BrokerService> brokers = BrokerRegistry.getInstance().getBrokers();

            BrokerService mainBroker = brokers.get(groupID + MAIN_BROKER_EXTENSION);
            BrokerService resourceBroker = brokers.get(groupID + RESOURCE_BROKER_EXTENSION);

            // Each stop is tried on its own, so a missing broker or a failure stopping one does
            // not prevent stopping the other.
            if (mainBroker != null) {
                try {
                    mainBroker.stop();
                }
                catch (Exception e) {
                    ErrorManager.println(e);
                }
            }
            if (resourceBroker != null) {
                try {
                    resourceBroker.stop();
                }
                catch (Exception e) {
                    ErrorManager.println(e);
                }
            }
            for (String key : brokers.keySet()) {
                BrokerService broker = brokers.get(key);
                System.out.println(key + " " + broker);
            }
        }
    }

    public JMSCollaborationNetwork(long intervalMillis, InetAddress localAddress) throws Exception{
        this.localAddress = localAddress;
        MapEvictionListener<JMSCollaborationGroupListing, Long> evictionListener = new MapEvictionListener<JMSCollaborationGroupListing, Long>
                () {
            public void onEviction(JMSCollaborationGroupListing listing, Long time) {
                System.out.println("JMSCN: evicting: " + listing + " " + time + " " + System
                        .currentTimeMillis());
            }
        };
        collaborationEntries = new MapMaker().expiration(2*intervalMillis, TimeUnit.MILLISECONDS)
                .evictionListener(evictionListener).makeMap();        
        interval = intervalMillis;
        joinedListings = new MapMaker().weakKeys().makeMap();
    }

    public abstract void start() throws CollaborationException;

    /**
     * Requires setConnection to have run, since publisher and listener are created there. A
     * JMSException from either stop is wrapped in a CollaborationException.
     */
    public void stop() throws CollaborationException {
        try{
            publisher.stop();
            listener.stop();
        }catch(JMSException e){
            throw new CollaborationException(e);
        }                
    }

    protected void setConnection(Connection connection) throws JMSException {
        this.connection = connection;
        session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        collaborator = JMSCollaboratorFactory.getCollaborator(connection);

        // All peers meet on this fixed topic name. The topic must exist before the listener and
        // publisher are built on it.
        topic = session.createTopic("T4L_PUBLISH_NETWORK");
        listener = new JMSCollaborationDiscoveryListener(this, session, topic);
        publisher = new JMSCollaborationDiscoveryPublisher(session, collaborator, topic, interval);
    }

    /**
     * Called by the discovery listener for each publish message. Each put resets the entry's
     * expiry, which is what keeps a regularly republished listing alive. The log line appears only
     * for a listing not currently in the map, including one that returns after expiring.
     */
    protected void updateListing(JMSCollaborationGroupListing listing) {
        if(!collaborationEntries.containsKey(listing)){
            System.out.println("JMSCN: adding listing: " + listing + " " + System
                    .currentTimeMillis());
        }
        collaborationEntries.put(listing, System.currentTimeMillis());
    }

    /**
     * Called for each unpublish message, so the listing is removed at once rather than left to
     * expire.
     */
    protected void removeListing(JMSCollaborationGroupListing listing){
        System.out.println("JMSCN: remove listing: " + listing + " " + System
                .currentTimeMillis());
        collaborationEntries.remove(listing);
    }

    /**
     * Joins with full access once the owner approves. Listings of other types are rejected because
     * _join reads the message and resource addresses from the JMS listing.
     */
    public CollaborationGroup join(CollaborationGroupListing listing,
            Cancellable cancellable) throws CollaborationException {
        if(!(listing instanceof JMSCollaborationGroupListing)){
            throw new IllegalArgumentException("Must pass JMSCollaborationGroupListing");
        }

        return _join((JMSCollaborationGroupListing)listing, cancellable, true, false);
    }

    public CollaborationGroup rejoin(CollaborationGroup group,
            Cancellable cancellable) throws CollaborationException {
        return _join(new JMSCollaborationGroupListing(group.getGroupID(), group.getName(),
                group.getIcon(), group.getOwner(), group.getApplication(),
                group.getApplicationVersion(), group.getHostAddress(),
                group.getResourceAddress()), cancellable, false, false);
    }

    public CollaborationGroup joinReadOnly(CollaborationGroupListing listing,
            Cancellable cancellable) throws CollaborationException {
        if(!(listing instanceof JMSCollaborationGroupListing)){
            throw new IllegalArgumentException("Must pass JMSCollaborationGroupListing");
        }

        return _join((JMSCollaborationGroupListing)listing, cancellable, true, true);
    }

    /**
     * Creates the group with its transports, optionally runs the approval handshake, announces
     * USER_JOINING and records the join. It returns null if the cancellable was cancelled during
     * approval and throws Denied on a refusal. The group is closed before any exception leaves
     * this method; CollaborationExceptions are rethrown as they are and anything else is wrapped.
     */
    private CollaborationGroup _join(JMSCollaborationGroupListing listing, Cancellable cancellable, boolean requestApproval, boolean readOnly) throws CollaborationException {
        CollaborationGroup group = getGroupForListing(listing);

        try {
            if (requestApproval) {
                boolean approved;
                if (readOnly) {
                    approved = requestApproval(group, cancellable, "USER_REQUESTING_TO_READ", "USER_APPROVED_TO_READ", "USER_NOT_APPROVED_TO_READ", "USER_REQUEST_TO_READ_CANCELLED");
                } else {
                    approved = requestApproval(group, cancellable, "USER_REQUESTING_TO_JOIN", "USER_APPROVED_TO_JOIN", "USER_NOT_APPROVED_TO_JOIN", "USER_REQUEST_TO_JOIN_CANCELLED");
                }

                // Cancellation is checked before the approval result, because a cancelled
                // handshake leaves approved false and must not be reported as a denial.
                if (cancellable != null && cancellable.isCancelled()) {
                    group.sendMessage(new CollaborationMessage.CollaborationUserMessage(collaborator, "USER_REQUEST_TO_JOIN_CANCELLED", ""));
                    group.close();
                    return null;
                }
                if (!approved) {
                    group.close();
                    throw new CollaborationUserNotApprovedException.Denied();
                }
            }

            group.sendMessage(new CollaborationMessage.CollaborationUserMessage(collaborator, "USER_JOINING", ""));
            
            // Recording the join hides this listing from listAvailableGroups until leave removes
            // it.
            joinedListings.put(group, listing);
            return group;
        }
        catch (CollaborationException ce) {
            group.close();
            throw ce;
        }
        catch (Exception e) {
            group.close();
            throw new CollaborationException(e);
        }
    }

    /**
     * Waits up to 60000 ms for the matching approval or denial message. The one-element array lets
     * the anonymous handshake store its answer, which stays null if the wait ends by cancellation.
     * Only Boolean.TRUE yields true, so both null and FALSE return false.
     */
    private boolean requestApproval(CollaborationGroup group, Cancellable cancellable, String requestMessage, final String approvalMessage, final String denialMessage, final String cancelMessage) throws CollaborationException {
        final Boolean[] approved = {null};
        CollaborationMessage request = new CollaborationMessage.CollaborationUserMessage(collaborator, requestMessage, "");
        Handshake handshake = new Handshake(group, request, cancellable, 60000){
            public boolean handleResponse(CollaborationMessage m) {
                if(m.getMessageType().equals(approvalMessage)){
                    approved[0] = Boolean.TRUE;
                    return true;
                }
                if(m.getMessageType().equals(denialMessage)){
                    approved[0] = Boolean.FALSE;
                    return true;
                }
                // Any other message type leaves the handshake waiting.
                return false;
            }

            // Tells the owner the request is withdrawn, closes the group and throws TimedOut,
            // which ends doHandshake's loop.
            public boolean onTimeout() throws CollaborationException {
                group.sendMessage(new CollaborationMessage.CollaborationUserMessage(collaborator, cancelMessage, ""));
                group.close();
                throw new CollaborationUserNotApprovedException.TimedOut();
            }

        };

        handshake.doHandshake();

        return approved[0] == Boolean.TRUE;

    }

    /**
     * One transport layer uses the listing's message address with the name groupID + "_messages",
     * and the other uses the resource address with groupID + "_resources". Any failure becomes a
     * CollaborationIOException.
     */
    private CollaborationGroup getGroupForListing(JMSCollaborationGroupListing listing) throws CollaborationException {
        try {
            return new CollaborationGroup(listing.getGroupID(), listing.getGroupName(), listing.getGroupIcon(), listing.getOwner(), collaborator, listing.getApplication(), listing.getApplicationVersion(), this, new JMSCollaborationTransportLayer(listing.getMessageAddress(), listing.getGroupID() + "_messages", collaborator), new JMSCollaborationTransportLayer(listing.getResourceAddress(), listing.getGroupID() + "_resources", collaborator), listing.getMessageAddress(), listing.getResourceAddress());
        } catch (Exception e) {
            throw new CollaborationIOException(e);
        }
    }

    /**
     * Announces USER_LEAVING and forgets the join, so the group's listing appears again in
     * listAvailableGroups while it is still advertised.
     */
    public void leave(CollaborationGroup group) throws CollaborationException {
        CollaborationMessage.CollaborationUserMessage m = new CollaborationMessage.CollaborationUserMessage(
                collaborator, "USER_LEAVING", "");

        group.sendMessage(m);
        
        JMSCollaborationGroupListing listing = new JMSCollaborationGroupListing(group.getGroupID(),
                group.getName(), group.getIcon(), group.getOwner(), group.getApplication(),
                group.getApplicationVersion(), group.getHostAddress(), group.getResourceAddress());
        joinedListings.remove(group);
    }

    /**
     * Copies the unexpired listings and drops those equal to a joined listing. The result is a
     * fresh list that the caller may change.
     */
    public List<JMSCollaborationGroupListing> listAvailableGroups() throws CollaborationException {
        List<JMSCollaborationGroupListing> groups = new ArrayList<JMSCollaborationGroupListing>(collaborationEntries.keySet());
        groups.removeAll(joinedListings.values());

        for(JMSCollaborationGroupListing group : groups){
            System.out.println("available: " + group);
        }
        
        return groups;
    }

    public CollaborationGroup publish(String name, String icon,
            String application, String applicationVersion) throws CollaborationException {
        // The random long makes clashes between groups of the same name unlikely. For the name
        // demo and a draw of 42 the ID is t4lgroup-demo-42; a negative draw gives a double hyphen.
        String groupID = "t4lgroup-" + name + "-" + Long.toString(new Random().nextLong());
        InetSocketAddress messageBrokerAddress;
        InetSocketAddress resourceBrokerAddress;
        try {
            messageBrokerAddress = startBroker(groupID + MAIN_BROKER_EXTENSION);
            resourceBrokerAddress = startBroker(groupID + RESOURCE_BROKER_EXTENSION);
        }
        catch (Exception e) {
            throw new CollaborationException(e);
        }

        JMSCollaborationGroupListing listing = new JMSCollaborationGroupListing(groupID, name, icon, collaborator, application, applicationVersion, messageBrokerAddress, resourceBrokerAddress);
        try {
            publisher.publish(listing);
        }
        catch (JMSException e) {
            throw new CollaborationIOException(name);
        }

        // The owner joins its own group without an approval handshake.
        return _join(listing, null, false, false);
    }

    /**
     * Starts a non-persistent embedded broker with JMX off and returns the host and port it
     * listens on. Port 0 lets the operating system pick a free port, which is read back from the
     * single connector after start. The local address must be non-null.
     */
    private InetSocketAddress startBroker(String name) throws Exception, IOException, URISyntaxException {
        BrokerService broker = new BrokerService();
        broker.setBrokerName(name);
        broker.addConnector("tcp://" + localAddress.getHostAddress() + ":0");
        broker.setPersistent(false);
        broker.setUseJmx(false);

        PolicyEntry policy = new PolicyEntry();
        // Set as the default policy for every destination, strict order dispatch delivers topic
        // messages to all consumers in the same order.
        policy.setStrictOrderDispatch(true);
        PolicyMap policyMap = new PolicyMap();
        policyMap.setDefaultEntry(policy);
        broker.setDestinationPolicy(policyMap);

        broker.start();

        URI connectURI = broker.getTransportConnectors().get(0).getConnectUri();
        return new InetSocketAddress(localAddress.getHostAddress(), connectURI.getPort());
    }


    /**
     * Tells members the group is closing, withdraws the advertisement, and stops the brokers 5000
     * ms later on a daemon timer so the closing message can be delivered first. The listing is
     * rebuilt with this collaborator as owner and must equal the published one; otherwise the
     * publisher sends no unpublish message.
     */
    public void unpublish(CollaborationGroup group)
            throws CollaborationException {
        try {
            CollaborationMessage.CollaborationUserMessage m = new CollaborationMessage.CollaborationUserMessage(
                    collaborator, "USER_CLOSING", "");
            group.sendMessage(m);

            publisher.unpublish(new JMSCollaborationGroupListing(group.getGroupID(), group.getName(), group.getIcon(), collaborator, group.getApplication(), group.getApplicationVersion(),
                    group.getHostAddress(), group.getResourceAddress()));
            
            Timer timer = new Timer(true);
            timer.schedule(new CloseBrokersTask(group.getGroupID()), 5000);

        } catch (JMSException e) {
            throw new CollaborationIOException(e);
        }
    }

    /**
     * Sends one message to a group and blocks until a subclass accepts a reply, the cancellable is
     * cancelled, or onTimeout throws. The listener is registered before sending so that a fast
     * reply cannot be missed, and it is removed in finally on every exit.
     */
    public static abstract class Handshake implements CollaborationMessageListener {
        private final CollaborationGroup group;
        private final CollaborationMessage outgoingMessage;
        private final Cancellable cancellable;
        private final long timeout;
        boolean responseReceived = false;

        public Handshake(CollaborationGroup group, CollaborationMessage outgoingMessage, Cancellable cancellable, long timeout) {
            this.group = group;
            this.outgoingMessage = outgoingMessage;
            this.cancellable = cancellable;
            this.timeout = timeout;
        }

        /**
         * Marks the handshake done only when handleResponse accepts the message.
         */
        public final void messageReceived(CollaborationMessage m) {
            if (handleResponse(m))
                responseReceived = true;
        }

        public abstract boolean handleResponse(CollaborationMessage m);

        public abstract boolean onTimeout() throws CollaborationException;

        public void doHandshake() throws CollaborationException {
            group.addMessageListener(this);
            try {
                group.sendMessage(outgoingMessage);

                long startTime = System.currentTimeMillis();

                // Polls every 20 ms. With a null cancellable, the wait can end only by a reply or
                // by onTimeout throwing.
                while (!responseReceived && (cancellable == null || !cancellable.isCancelled())) {
                    if (System.currentTimeMillis() - startTime > timeout) {
                        onTimeout();
                    }

                    try {
                        Thread.sleep(20);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            finally {
                group.removeMessageListener(this);
            }
        }
    }
}
