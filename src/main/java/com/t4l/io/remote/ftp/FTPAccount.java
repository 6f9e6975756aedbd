/*
 * Keeps each FTP account's settings in the shared preference store under keys of the form
 * "ftpaccount.<id>.<setting>"; the object itself holds only the id and a cached password. The
 * public constructor picks an unused random id and writes the id and name keys, while getAccount
 * rebuilds an account from an existing id. Getters fall back to defaults when a key is missing.
 * putSettings copies timeout, connect mode and port onto an FTPCommons connection.
 */
package com.t4l.io.remote.ftp;

import com.t4l.error.ErrorManager;
import com.t4l.io.remote.Remote;
import com.t4l.io.remote.RemoteAccount;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.util.Random;

/**
 * <P>Stores FTP account information.
 */
public class FTPAccount implements RemoteAccount {

	public static FTPAccount getAccount(long id) {
		// The id key is written by the public constructor, so reading the -1 default means no
		// account was created with this id; the error is logged and null is returned rather than
		// thrown.
		if (PreferenceManager.shared.getLong("ftpaccount."+id+".id",-1) == -1) {
			ErrorManager.println(new IllegalArgumentException("Can't find FTP account id: "+id));
			return null;
		}
		return new FTPAccount(id);
	}
	/**
	 * -1 means no id has been chosen yet; the constructor keeps drawing until it is replaced.
	 */
	long ID = -1;
	
	public FTPAccount(String name) {
		Random r = new Random(System.currentTimeMillis());
		// A random candidate is taken only when no preference key starts with
		// "ftpaccount.<candidate>"; otherwise another long is drawn.
		while (ID == -1) {
			long t = r.nextLong();
			if (PreferenceManager.shared.getFamily("ftpaccount."+t).isEmpty()) {
				ID = t;
				break;
			}
		}
		PreferenceManager.shared.setLong("ftpaccount."+ID+".id", ID);
		PreferenceManager.shared.setString("ftpaccount."+ID+".name",name);
	}
	
	private FTPAccount(long id) {
		ID = id;
	}
	
	public String toString() {
		return "FTPAccount: " +
				"name="+getName() +
				" host="+getHost() +
				" user="+getUser() +
				" password=***" +
				" port="+getPort() +
				" timeout="+getTimeout() +
				" mode="+getConnectMode();
	}
	
	public void delete() {
		PreferenceManager.shared.deleteFamily("ftpaccount."+ID+".");
	}
	
	public String getName() {
		return PreferenceManager.shared.getString("ftpaccount."+ID+".name","");
	}
	
	public void setName(String newName) {
		if (!newName.equals(getName()))
			PreferenceManager.shared.setString("ftpaccount."+ID+".name",newName);
	}
	
	public String getHost() {
		return PreferenceManager.shared.getString("ftpaccount."+ID+".host",null);
	}
	
	public void setHost(String host) {
		PreferenceManager.shared.setString("ftpaccount."+ID+".host",host);
	}
	
	public String getUser() {
		return PreferenceManager.shared.getString("ftpaccount."+ID+".user",null);
	}
	
	public void setUser(String user) {
		PreferenceManager.shared.setString("ftpaccount."+ID+".user",user);
	}
	
	/**
	 * Holds the last password set or read, so getPassword still returns it when rememberpass is
	 * off and nothing is stored.
	 */
	String pass;
	public String getPassword() {
		String t = PreferenceManager.shared.getEncryptedString("ftpaccount."+ID+".password",null);
		if (t!=null)
			pass = t;
		return pass;
	}
	
	public void setPassword(String pass) {
		this.pass = pass;
		// With remembering off, the stored password is cleared by storing null, so setRememberPass
		// must come before setPassword for the value to persist.
		if (getRememberPass())
			PreferenceManager.shared.setEncryptedString("ftpaccount."+ID+".password",pass);
		else
			PreferenceManager.shared.setEncryptedString("ftpaccount."+ID+".password",null);
	}
	
	public int getPort() {
		return PreferenceManager.shared.getInt("ftpaccount."+ID+".port",21);
	}
	
	public void setPort(int port) {
		PreferenceManager.shared.setInt("ftpaccount."+ID+".port",port);
	}
	
	/**
	 * -1 is the mode FTPCommons treats as undefined, probing passive mode once connected.
	 */
	public int getConnectMode() {
		return PreferenceManager.shared.getInt("ftpaccount."+ID+".connectMode",-1);
	}
	
	public void setConnectMode(int mode) {
		PreferenceManager.shared.setInt("ftpaccount."+ID+".connectMode", mode);
	}
	
	public String getDefaultDir() {
		return PreferenceManager.shared.getString("ftpaccount."+ID+".defaultdir","/");
	}
	
	public void setDefaultDir(String dir) {
		PreferenceManager.shared.setString("ftpaccount."+ID+".defaultdir",dir);
	}
	
	public boolean getRememberPass() {
		return PreferenceManager.shared.getBoolean("ftpaccount."+ID+".rememberpass",false);
	}
	
	public void setRememberPass(boolean b) {
		PreferenceManager.shared.setBoolean("ftpaccount."+ID+".rememberpass",b);
	}
	
	public void setTimeout(int timeout) {
		PreferenceManager.shared.setInt("ftpaccount."+ID+".timeout", timeout);
	}
	
	public int getTimeout() {
		return PreferenceManager.shared.getInt("ftpaccount."+ID+".timeout",30000);
	}

	/**
	 * Allows sorting of FTP accounts based on names.
	 */
	public int compareTo(Object obj) {
		if (!(obj instanceof FTPAccount))
			throw new ClassCastException("A FTPAccount object expected.");
		
		// A null name compares as empty, so it sorts before any named account.
		String n = getName(); if (n==null) n = "";
		String n2 = ((FTPAccount)obj).getName(); if (n2==null) n2 = "";
		return n.compareTo(n2);
	}
	
	public Object clone() {
		String defaultName = getName() + " " + Strings.Get("FTP.CopiedSiteDefaultSuffix");
		int ctr = 0;
		String curName = defaultName;
		while (ctr<10) {
			if (PreferenceManager.shared.getString("ftpaccount."+curName+".name",null) == null) {
				ctr = 10; break;
			}
			ctr++;
			curName = defaultName + " " + ctr;
		}
		// The copy gets a fresh random id, and rememberpass is copied before the password, so the
		// password is stored only when the source remembered it.
		FTPAccount n = new FTPAccount(curName);
		n.setConnectMode(getConnectMode());
		n.setDefaultDir(getDefaultDir());
		n.setHost(getHost());
		n.setRememberPass(getRememberPass());
		n.setPassword(getPassword());
		n.setPort(getPort());
		n.setTimeout(getTimeout());
		n.setUser(getUser());
		return n;
	}

	/**
	 * Host, user, password and directory are loaded by FTPCommons.loadAccount instead; the remote
	 * is cast to FTPCommons for the connect mode.
	 */
	public void putSettings(Remote remote) {
		remote.setTimeout(getTimeout());
		((FTPCommons)remote).setConnectMode(getConnectMode());
		remote.setPort(getPort());
	}
}
