/*
 * Builds a Collaborator whose ID is the JMS connection's client ID and whose name is the local OS
 * user name.
 */
package com.t4l.collaboration.jms;

import com.t4l.collaboration.Collaborator;
import com.t4l.collaboration.SimpleCollaborator;

import javax.jms.Connection;
import javax.jms.JMSException;

public class JMSCollaboratorFactory {

	public static Collaborator getCollaborator(Connection connection) throws JMSException {
		System.out.println("JMSCollaboratorFactory: "+connection.getClientID());
		return new SimpleCollaborator(connection.getClientID(), System.getProperty("user.name"));
	}

}
