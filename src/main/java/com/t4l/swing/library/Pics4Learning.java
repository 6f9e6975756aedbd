package com.t4l.swing.library;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.net.Server;

/**
 * Uses a Server to manage the connection with the Pics4Learning.com
 * web server.
 */
public class Pics4Learning {

	private static Server server;
	
	/**
	 * Only the first call creates the server; later calls do nothing, and the frame argument is
	 * not used.
	 */
	public static void initialize(ApplicationFrame frame) {
		if (server != null) return;
		server = new Server("Pics4Learning", "http://www.pics4learning.com");
	}
	
	/**
	 * Returns true if Pics4Learning.com appears to be available
	 * @return true if available
	 */
	public static boolean isAvailable() {
		if (server == null) {
			// Calling isAvailable creates the server if it is missing, unlike getStatus and
			// isTested, which only report defaults.
			initialize(null);
		}
		return server.isAvailable();
	}

	/**
	 * Returns the status of Pics4Learning.com.
	 * 
	 * @see Server#getStatus()
	 */
	public static int getStatus() {
		// ERROR is returned while no server has been created.
		if (server == null) return Server.ERROR;
		return server.getStatus();
	}

	/**
	 * Returns true if the Pics4Learning.com server has been tested.
	 * 
	 * @see Server#isTested()
	 */
	public static boolean isTested() {
		if (server == null) return false;
		return server.isTested();
	}
	
	/**
	 * Resets an earlier &quot;not available&quot; status.
	 * 
	 * @see Server#reset()
	 */
	public static void reset() {
		if (server != null) server.reset();
	}
	
}
