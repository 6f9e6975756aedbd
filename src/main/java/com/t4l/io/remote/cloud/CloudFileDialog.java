package com.t4l.io.remote.cloud;

import com.t4l.io.remote.Remote;
import com.t4l.io.remote.RemoteAccount;
import com.t4l.io.remote.RemoteFileDialog;
import com.t4l.io.remote.RemoteSiteManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.HeadlessException;
import java.util.Properties;

import javax.swing.JFrame;

/**
 * A remote file dialog box.
 *	This behaves a lot like a file dialog box, but deals with remote
 *	Clouds instead.
 */
public class CloudFileDialog extends RemoteFileDialog {
	/**
	 * Cached so repeated calls with the same frame reuse one site manager; a different frame
	 * replaces it.
	 */
	CloudSiteManager manager;

	public CloudFileDialog(JFrame frame) throws HeadlessException {
		super(frame);
	}

	public Remote getNewRemote(JFrame frame) {
		return new Cloud(frame);
	}
	
	//deal with the site managers and accounts.
	public RemoteAccount getRemoteAccount(long id) {
		return CloudAccount.getAccount(id);
	}
	
	public RemoteSiteManager getRemoteSiteManager(JFrame frame) {
		if (manager==null || manager.getFrame()!=frame)
			manager = new CloudSiteManager(frame);
		return manager;
	}
	
	//Strings and preference manager stuff.
	public Strings getStrings() {
		return Strings.getDefaultStrings();
	}
	
	public String getStringsPrefix() {
		// Lowercase here, while CloudSiteManager uses "Cloud."; string lookups built from the two
		// prefixes differ by case.
		return "cloud.";
	}
	
	public Properties getStoredAccounts() {
		// Same key family as CloudSiteManager, so both see one shared set of stored accounts.
		return PreferenceManager.shared.getFamily("cloudaccount.");
	}
	
	public String getSimpleName() {
		// Used as the short name for this remote type.
		return "cloud";
	}
}
