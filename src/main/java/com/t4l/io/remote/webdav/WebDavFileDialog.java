package com.t4l.io.remote.webdav;

import com.t4l.io.remote.Remote;
import com.t4l.io.remote.RemoteAccount;
import com.t4l.io.remote.RemoteFileDialog;
import com.t4l.io.remote.RemoteSiteManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.HeadlessException;
import java.util.Properties;

import javax.swing.JFrame;

public class WebDavFileDialog extends RemoteFileDialog {

  //for use with managing sites
  WebDavSiteManager manager;

	/**
	* Create new WebDavFileDialog
	*
	* @param parentFrame the new frame's parent
	*/
	public WebDavFileDialog(JFrame parentFrame) throws HeadlessException {
		super(parentFrame);
	}

  public Remote getNewRemote(JFrame frame) {
    return new WebDav(frame);
  }

  /** 
  * Returns the stored WebDav account with the given id
  */
  public RemoteAccount getRemoteAccount(long id) {
    return WebDavAccount.getAccount(id);
  }

	/**
	* @return RemoteSiteManager the starndard RemoteSiteManager for this protocol
	*/
	public RemoteSiteManager getRemoteSiteManager(JFrame frame) {
		// One manager is kept and rebuilt only when asked for a different parent frame.
		if(manager == null || manager.getFrame() != frame) {
			manager = new WebDavSiteManager(frame);
		}
		return manager;
	}
  /**
  * {@inheritDoc}
  */
  public Strings getStrings() {
    return Strings.getDefaultStrings();
  }

  /**
  * {@inheritDoc}
  */
  public String getStringsPrefix() { return "WebDav."; }

  /**
  * Returns all stored WebDAV accounts
  */
  public Properties getStoredAccounts() {
    // Returns every key under "webdavaccount.", so each account appears as several entries, one
    // per stored field.
    return PreferenceManager.shared.getFamily("webdavaccount.");
  }


  /**
  * Returns the string: "webdav"
  */
  public String getSimpleName() {
  	return "webdav";
  }
}
