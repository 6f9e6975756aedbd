// Stand-in for the JDesktop Integration Components (JDIC) embedded browser: this machine has no native browser engine for it; asking for a browser fails.
package org.jdesktop.jdic.browser;

public class BrowserEngineManager {
	public static final String IE = "Internet Explorer";
	public static final String MOZILLA = "Mozilla";
	public static final String WEBKIT = "WebKit";

	private static final BrowserEngineManager INSTANCE = new BrowserEngineManager();

	private String activeEngine;

	private BrowserEngineManager() {
	}

	public static BrowserEngineManager instance() {
		return INSTANCE;
	}

	public void setActiveEngine(String name) {
		activeEngine = name;
	}

	/** The chosen engine; it has no native part here, so it cannot make a browser. */
	public IBrowserEngine getActiveEngine() {
		final String name = activeEngine;
		return new IBrowserEngine() {
			public IWebBrowser getWebBrowser() {
				throw new IllegalStateException("No " + (name == null ? "" : name + " ") + "browser engine is available on this machine.");
			}
		};
	}
}
