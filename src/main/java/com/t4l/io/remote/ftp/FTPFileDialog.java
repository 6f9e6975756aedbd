package com.t4l.io.remote.ftp;

import com.t4l.io.remote.Remote;
import com.t4l.io.remote.RemoteAccount;
import com.t4l.io.remote.RemoteFileDialog;
import com.t4l.io.remote.RemoteSiteManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.HeadlessException;
import java.util.Locale;
import java.util.Properties;

import javax.swing.JFrame;

/**
 * A remote file dialog box.
 *	This behaves a lot like a file dialog box, but deals with remote
 *	FTPs instead.
 */
public class FTPFileDialog extends RemoteFileDialog {
	/**
	 * Cached per frame like the cloud dialog; a different frame builds a new one.
	 */
	FTPSiteManager manager;

	public FTPFileDialog(JFrame frame) throws HeadlessException {
		super(frame);
	}

	public Remote getNewRemote(JFrame frame) {
		return new FTPCommons(frame);
	}
	
	//deal with the site managers and accounts.
	public RemoteAccount getRemoteAccount(long id) {
		return FTPAccount.getAccount(id);
	}
	
	public RemoteSiteManager getRemoteSiteManager(JFrame frame) {
		if (manager==null || manager.getFrame()!=frame)
			manager = new FTPSiteManager(frame);
		return manager;
	}
	
	//Strings and preference manager stuff.
	public Strings getStrings() {
		// Resets the shared strings to the current default locale on every call.
		Strings.getDefaultStrings().setLocale(Locale.getDefault());
		return Strings.getDefaultStrings();
	}
	
	public String getStringsPrefix() {
		return "FTP.";
	}
	
	public Properties getStoredAccounts() {
		// Lists every stored FTP account key under the shared "ftpaccount." family.
		return PreferenceManager.shared.getFamily("ftpaccount.");
	}
	
	public String getSimpleName() {
		// Used as the short name for this remote type.
		return "ftp";
	}
}
