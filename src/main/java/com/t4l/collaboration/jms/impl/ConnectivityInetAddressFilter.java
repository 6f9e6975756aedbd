/*
 * Accepts a local address only if a TCP connection to port 80 of a fixed check host can be opened
 * from it. Any IOException counts as failure, including a host that cannot be resolved.
 */
package com.t4l.collaboration.jms.impl;

import com.google.common.base.Predicate;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class ConnectivityInetAddressFilter implements Predicate<InetAddress> {

	public boolean apply(InetAddress addr) {
		boolean connected = false;
		try {
			// The constructor connects immediately; local port 0 lets the system choose any free
			// port.
			Socket s = new Socket("www.connectivity-check.example", 80,
					addr, 0);
			connected = s.isConnected();
			s.close();
			System.out.println("Passed connectivity: " + addr);
			return connected;
		} catch (IOException e) {
			System.out.println("Failed connectivity: " + addr);
			return false;
		}
	}

}
