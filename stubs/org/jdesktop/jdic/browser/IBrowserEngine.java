// Stand-in for the JDesktop Integration Components (JDIC) embedded browser: this machine has no native browser engine for it; asking for a browser fails.
package org.jdesktop.jdic.browser;

public interface IBrowserEngine {
	IWebBrowser getWebBrowser();
}
