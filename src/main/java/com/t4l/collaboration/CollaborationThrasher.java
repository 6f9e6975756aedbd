/*
 * Manual stress harness for the collaboration network, run as two separate programs. Host
 * publishes a group with a resource, answers any join request with approval, and broadcasts a hash
 * of the last five messages it received every 100 ms, forever. Client polls until a group is
 * advertised, joins the first one, then sends 1000 messages, each with a 100000-byte array field,
 * and requests the host's resource after each one. Both programs depend on the shared static setup
 * and must call startNetwork before they use network.
 */
package com.t4l.collaboration;

import com.google.common.collect.Lists;
import com.t4l.collaboration.jms.JMSCollaborationDiscoveryNetworkFactory;
import com.t4l.collaboration.jms.impl.PrefsInetAddressFactory;
import com.t4l.collaboration.resource.CollaborationResourceGenerator;
import com.t4l.debug.Debugger;
import com.t4l.io.SessionManager;
import com.t4l.prefs.PreferenceManager;

import java.io.Serializable;
import java.util.List;

/**
 * Bunch of support crap. This should be way useful for testing and tracking down problems and performance with the
 * collaboration framework.
 */
public class CollaborationThrasher
{

    /**
     * Null until startNetwork assigns it.
     */
    private static CollaborationNetwork network;
    /**
     * Static initializers run in textual order, so startupTime is taken after this block finishes,
     * and the Client's total time leaves out preference and session setup.
     */
    static
    {
        PreferenceManager.initialize("thrash", "thrash");
        Debugger.setMask(Debugger.Mask.COLLABORATION_LOG_DISCOVERY, true); // comment out for no output
        Debugger.setDebugging(true);
        SessionManager.initialize("thrasher", 1.01f, true);
    }

    static long startupTime = System.currentTimeMillis();

    /**
     * Keeps the most recent maximumValues ints in arrival order. With a maximum of 5, adding 1
     * through 6 leaves [2,3,4,5,6].
     */
    public static class Hasher
    {
        final int maximumValues;
        List<Integer> list = Lists.newLinkedList();

        public Hasher(int maximumValues)
        {
            this.maximumValues = maximumValues;
        }

        public synchronized void add(int toHash)
        {
            list.add(toHash);

            if (list.size() > maximumValues)
            {
                // Drops the oldest entry, so the window never exceeds the maximum.
                list.remove(0);
            }
        }

        public synchronized int getHash()
        {
            // List.hashCode combines the elements in order, so the same sequence gives the same
            // hash, and a reordering normally changes it.
            return list.hashCode();
        }
    }

    public static class CollaborationHashMessage extends CollaborationMessage
    {
        /**
         * The hash is carried as extra data alongside the base message type "hash".
         */
        int hash;

        public CollaborationHashMessage(Collaborator source, int hash)
        {
            super(source, "hash", "");
            this.hash = hash;
        }
    }

    public static class Host
    {

        public static void main(String[] args) throws Exception
        {
            startNetwork();

            final CollaborationGroup group = network.publish("hoo", "ha", "hoo", "ha");
            final Hasher hasher = new Hasher(5);

            // The resource is neither universal nor persistent; each call to getResource logs the
            // time and builds a new 1000-byte array.
            group.publishResource("foo", "bar", new CollaborationResourceGenerator()
            {
                @Override
                public boolean isUniversal()
                {
                    return false;
                }

                @Override
                public boolean isPersistent()
                {
                    return false;
                }

                @Override
                public Serializable getResource() throws Exception
                {
                    System.out.println("got resource: " + System.currentTimeMillis());
                    return new byte[1000];
                }
            });

            group.addMessageListener(new CollaborationMessageListener()
            {
                public void messageReceived(final CollaborationMessage m)
                {
                    // Every received message, including other hash messages, feeds the rolling
                    // hash; the 1 ms sleep slows each delivery down.
                    hasher.add(m.hashCode());
                    try
                    {
                        Thread.sleep(1);
                    }
                    catch (InterruptedException e1)
                    {
                        e1.printStackTrace();
                    }

                    // This is the host's whole join handshake: it replies directly to the
                    // requester with USER_APPROVED_TO_JOIN.
                    if (m.getMessageType().equals("USER_REQUESTING_TO_JOIN"))
                    {
                        try
                        {
                            System.out.println("admitting: " + m.getSource());
                            group.sendMessage(m.getSource(), new CollaborationMessage.CollaborationUserMessage(group
                                    .getSelf(), "USER_APPROVED_TO_JOIN", ""));
                        }
                        catch (CollaborationException e)
                        {
                            e.printStackTrace();
                        }
                    }

                }
            });

            // spam hashes
            int mmm = 0;
            // Never exits; the host runs until the process is killed.
            while (true)
            {
                int hash = hasher.getHash();
                group.sendMessage(new CollaborationHashMessage(group.getSelf(), hash));
                Thread.sleep(100);
            }
        }
    }

    public static class Client
    {
        public static void main(String[] args) throws Exception
        {
            startNetwork();

            long startSearchTime = System.currentTimeMillis();

            List<? extends CollaborationGroupListing> availableGroups = Lists.newArrayList();

            // Polls every 10 ms until at least one listing is returned.
            while (availableGroups.isEmpty())
            {
                System.out.println("searching");
                availableGroups = network.listAvailableGroups();

                try
                {
                    Thread.sleep(10);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            long endSearchTime = System.currentTimeMillis();

            // The total is measured from class initialization, while the search time covers only
            // the polling loop.
            System.out.println("total time to group: " + (endSearchTime - startupTime));
            System.out.println("search time to group: " + (endSearchTime - startSearchTime));

            // Joins with a null Cancellable, so the network implementation decides how, or
            // whether, cancellation works.
            final CollaborationGroup group = network.join(availableGroups.get(0), null);

            group.addMessageListener(new CollaborationMessageListener()
            {
                public void messageReceived(CollaborationMessage m)
                {
                    System.out.println("rec'd: " + m);
                }
            });

            // spam.
            int mmm = 0;
            for (int i = 0; i < 1000; i++)
            {
                // Each message is an anonymous subclass with a type of client0, client1, and so
                // on.
                group.sendMessage(new CollaborationMessage(group.getSelf(), "client" + (mmm++), "")
                {
                    byte[] bytes = new byte[100000];
                });

                // The fetched resource is discarded; only the request load matters here.
                group.getResource("foo", "bar");

                Thread.sleep(100);
            }
        }

    }

    /**
     * Creates the discovery network and starts it; this must run before any use of network.
     */
    private static void startNetwork() throws Exception, CollaborationException
    {
        network = new JMSCollaborationDiscoveryNetworkFactory().createDiscoveryNetwork("thrash",
                new PrefsInetAddressFactory(PreferenceManager.roaming));

        network.start();
    }
}
