/*
 * Builds a JMS collaboration network on an ActiveMQ connection factory, with published groups
 * announced again every two seconds. Constructing it only stores the factory. Then start creates a
 * connection, starts it and hands it to the base class through setConnection. Any JMSException is
 * wrapped as a CollaborationIOException.
 */
package com.t4l.collaboration.jms.impl;

import com.t4l.collaboration.CollaborationException;
import com.t4l.collaboration.CollaborationIOException;
import com.t4l.collaboration.jms.JMSCollaborationNetwork;

import java.net.InetAddress;

import javax.jms.Connection;
import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * A JMS collaboration network whose discovery topic runs on an ActiveMQ connection.
 */
public class ActiveMQCollaborationNetwork extends JMSCollaborationNetwork
{
    /** How often published groups are announced again. */
    private static final long PUBLISH_INTERVAL_MILLIS = 2000;

    private final ActiveMQConnectionFactory connectionFactory;

    public ActiveMQCollaborationNetwork(ActiveMQConnectionFactory connectionFactory, InetAddress localAddress)
            throws Exception
    {
        super(PUBLISH_INTERVAL_MILLIS, localAddress);
        this.connectionFactory = connectionFactory;
    }

    public void start() throws CollaborationException
    {
        try
        {
            Connection connection = connectionFactory.createConnection();
            // A JMS connection delivers no messages to its consumers until it is started.
            connection.start();
            setConnection(connection);
        }
        catch (JMSException e)
        {
            throw new CollaborationIOException(e);
        }
    }
}
