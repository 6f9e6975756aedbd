// Stand-in for the JDesktop Integration Components (JDIC) embedded browser: this machine has no native browser engine for it; asking for a browser fails.
package org.jdesktop.jdic.browser.internal;

public class WebBrowserUtil {
	private static boolean debug;

	private WebBrowserUtil() {
	}

	public static void enableDebugMessages(boolean enable) {
		debug = enable;
	}

	public static boolean isDebugMessagesEnabled() {
		return debug;
	}
}
