/*
 * Builds an ActiveMQ peer-discovery broker URL from a key and optional local and multicast
 * addresses, and wraps the resulting connection factory in an ActiveMQCollaborationNetwork.
 */
package com.t4l.collaboration.jms;

import com.t4l.collaboration.jms.impl.ActiveMQCollaborationNetwork;

import java.net.InetAddress;

import org.apache.activemq.ActiveMQConnectionFactory;

public class JMSCollaborationDiscoveryNetworkFactory {

    /**
     * Supplies the addresses for the URL; either method may return null to leave its option out.
     */
    public static interface InetAddressFactory {

        InetAddress getLocalAddress() throws Exception;

        InetAddress getRemoteAddress(String key) throws Exception;
    }

    public JMSCollaborationNetwork createDiscoveryNetwork(String key, JMSCollaborationDiscoveryNetworkFactory.InetAddressFactory addressFactory) throws Exception {
        // Later options are appended with &, so joinInterface and discoveryHost follow the fixed
        // query only when the address factory returns a non-null address.
        String brokerURL = "peer://t4ldiscovery/" + key + "?persistent=false&useJmx=false&multicast.useExponentialBackOff=false&multicast.initialReconnectDelay=100";

        InetAddress localAddress = addressFactory.getLocalAddress();
        if (localAddress != null) {
            brokerURL += "&multicast.joinInterface=" + localAddress.getHostAddress();
        }

        InetAddress multicastAddress = addressFactory.getRemoteAddress(key);
        if (multicastAddress != null) {
            brokerURL += "&multicast.discoveryHost=" + multicastAddress.getHostAddress();
        }

        System.out.println("Creating discovery network with URI: " + brokerURL);

        ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(brokerURL);
        // ActiveMQ deserializes ObjectMessage bodies only from these packages, so the discovery
        // messages under com.t4l and the JDK types they hold can be read.
        connectionFactory.setTrustedPackages(java.util.Arrays.asList("com.t4l", "java.lang", "java.util", "java.net", "java.io"));
        return new ActiveMQCollaborationNetwork(connectionFactory, localAddress);
    }
}
