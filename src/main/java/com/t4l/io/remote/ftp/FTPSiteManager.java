/*
 * Binds the generic site manager to FTP. Accounts are FTPAccount objects, labels come from the
 * default strings under the "FTP." prefix, and stored accounts are read from the preference family
 * "ftpaccount.".
 */
package com.t4l.io.remote.ftp;

import java.awt.HeadlessException;
import java.util.Properties;

import javax.swing.JFrame;

import com.t4l.io.remote.RemoteAccount;
import com.t4l.io.remote.RemoteSiteManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

/** The saved FTP accounts. */
public class FTPSiteManager extends RemoteSiteManager {
	private static final long serialVersionUID = 1L;

	public FTPSiteManager(JFrame frame) throws HeadlessException {
		super(frame);
	}

	public RemoteAccount createAccount(String name) {
		return new FTPAccount(name);
	}

	public RemoteAccount getAccount(long id) {
		// Lookup by id goes to FTPAccount; getAccounts drops a null result.
		return FTPAccount.getAccount(id);
	}

	public Strings getStrings() {
		return Strings.getDefaultStrings();
	}

	public String getSimpleName() {
		return "ftp";
	}

	public String getStringsPrefix() {
		return "FTP.";
	}

	public Properties getStoredAccounts() {
		return PreferenceManager.shared.getFamily("ftpaccount.");
	}
}
