package com.t4l.io.remote.webdav;

import com.t4l.io.remote.RemoteAccount;
import com.t4l.io.remote.RemoteSiteManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.HeadlessException;
import java.util.Properties;

import javax.swing.JFrame;

public class WebDavSiteManager extends RemoteSiteManager {

	/**
	* Create new WebDavSiteManager
	*
	* @param parentFrame the new frame's parent
	*/
	public WebDavSiteManager(JFrame parentFrame) throws HeadlessException {
		super(parentFrame);
	}

	/**
	* create and return a new webdav account with the given name
	*/
	public RemoteAccount createAccount(String name) {
		// The constructor stores the account with a new random id right away, so it is saved
		// before any other setting is made.
		return new WebDavAccount(name);
	}

  /**
  * {@inheritDoc}
  */
  public Strings getStrings() {
    return Strings.getDefaultStrings();
  }

  /**
  * Returns the string: "webdav"
  */
  public String getSimpleName() {
  	return "webdav";
  }


  public String getStringsPrefix() {
    return "WebDav.";
  }

  /**
  * Returns all stored WebDAV accounts
  */
  public Properties getStoredAccounts() {
    // Every key under "webdavaccount." is included, one entry per stored field rather than one per
    // account.
    return PreferenceManager.shared.getFamily("webdavaccount.");
  }

  /**
  * Get an account by id
  */
  public RemoteAccount getAccount(long id) {
    return WebDavAccount.getAccount(id);
  }


}
