/*
 * Supplies the cloud version of the shared site manager. New accounts are CloudAccount objects,
 * stored accounts come from the preference family under the "cloudaccount." prefix, and lookups by
 * id go to CloudAccount.getAccount, so this manager and CloudFileDialog read the same stored
 * accounts.
 */
package com.t4l.io.remote.cloud;

import com.t4l.io.remote.RemoteAccount;
import com.t4l.io.remote.RemoteSiteManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.HeadlessException;
import java.util.Properties;

import javax.swing.JFrame;

public class CloudSiteManager extends RemoteSiteManager {
	public CloudSiteManager(JFrame frame) throws HeadlessException {
		super(frame);
	}
	
	public RemoteAccount createAccount(String name) {
		return new CloudAccount(name);
	}
	
	//Strings and preference manager stuff.
	public Strings getStrings() {
		return Strings.getDefaultStrings();
	}
	
	public String getSimpleName() {
		return "cloud";
	}
	
	public String getStringsPrefix() {
		return "Cloud.";
	}
	
	public Properties getStoredAccounts() {
		return PreferenceManager.shared.getFamily("cloudaccount.");
	}
	
	public RemoteAccount getAccount(long id) {
		return CloudAccount.getAccount(id);
	}
}
