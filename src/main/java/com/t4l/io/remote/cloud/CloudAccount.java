/*
 * Keeps one remote account's settings in the shared PreferenceManager under keys of the form
 * "cloudaccount.<id>.<field>". Each getter reads its value fresh, so the only state held in memory
 * is the id and the password. A new account draws a random unused id, while getAccount reopens an
 * existing one only if its id key is present. The password is written encrypted only when
 * remember-password is set, and accounts are ordered by name.
 */
package com.t4l.io.remote.cloud;

import com.t4l.error.ErrorManager;
import com.t4l.io.remote.Remote;
import com.t4l.io.remote.RemoteAccount;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.util.Random;

public class CloudAccount implements RemoteAccount {
	
	/**
	 * Read once per instance from the "cloud.server" preference; used whenever the account has no
	 * host of its own.
	 */
	private final String DEFAULT_HOST = PreferenceManager.shared.getString("cloud.server", "cloud.example");
	/**
	 * The in-memory password, so an unremembered password still lasts for the life of this
	 * instance.
	 */
	String pass;
	
	/**
	 * The id key's default of -1 signals absence, in which case the error is logged and null is
	 * returned.
	 */
	public static CloudAccount getAccount(long id) {
		if (PreferenceManager.shared.getLong("cloudaccount." + id + ".id", -1) == -1) {
			ErrorManager.println(new IllegalArgumentException("Can't find Cloud account id: " + id));
			return null;
		}		
		return new CloudAccount(id);
	}
	long ID = -1;
	/**
	 * Seeds Random with the current time and draws longs until one has no existing preference
	 * family, then records its id and name.
	 */
	public CloudAccount (String name) {
		Random r = new Random(System.currentTimeMillis());
		while (ID == -1) {
			long t = r.nextLong();
			if (PreferenceManager.shared.getFamily("cloudaccount." + t).isEmpty() ) {
				ID = t;
				break;
			}			
		}
		PreferenceManager.shared.setLong("cloudaccount." + ID + ".id", ID);
		PreferenceManager.shared.setString("cloudaccount." + ID + ".name", name);
	}
	private CloudAccount (long id) {
		ID = id;
	}
	@Override
	public String toString () {
		return "cloudaccount: name=" + getName() + " host=" + getHost() + " user=" + 
				getUser() + " password=*** port=" + getPort() + 
				" timeout=" + getTimeout();
	}
	/**
	 * @return the account name
	 */
	@Override
	public String getName () {
		return PreferenceManager.shared.getString("cloudaccount." + ID + ".name", "");
	}
	@Override
	public void setName (String newName) {
		if (!newName.equals(getName())) {
			PreferenceManager.shared.setString("cloudaccount." + ID + ".name", newName);
		}
	}
	@Override
	public String getHost() {
		return PreferenceManager.shared.getString("cloudaccount." + ID + ".host", DEFAULT_HOST);
	}
	@Override
	public void setHost(String host) {
		PreferenceManager.shared.setString("cloudaccount." + ID + ".host" , host);
	}
	@Override
	public String getUser() {
		return PreferenceManager.shared.getString("cloudaccount." + ID + ".user", null);
	}
	@Override
	public void setUser(String user) {
		PreferenceManager.shared.setString("cloudaccount." + ID + ".user", user);
	}
	@Override
    public String getPassword() {
		String t = PreferenceManager.shared.getEncryptedString("cloudaccount." + ID + ".password", null);
		if (t != null) {
			this.pass = t;
		}
		return this.pass;
	}
	@Override
	public void setPassword(String pass) {
		this.pass = pass;
		if (getRememberPass()) {
			PreferenceManager.shared.setEncryptedString("cloudaccount." + ID + ".password", pass);
		} else {
			PreferenceManager.shared.setEncryptedString("cloudaccount." + ID + ".password", null);
		}
	}
	@Override
	public int getPort() {
		// Defaults to port 80; the timeout below defaults to 30000 ms.
		return PreferenceManager.shared.getInt("cloudaccount." + ID + ".port", 80);
	}
	@Override
	public void setPort(int port) {
		PreferenceManager.shared.setInt("cloudaccount." + ID + ".port" , port);
	}
	@Override
	public String getDefaultDir() {
		return PreferenceManager.shared.getString("cloudaccount." + ID + ".defaultdir", "/");
	}
	@Override
	public void setDefaultDir(String dir) {
		PreferenceManager.shared.setString("cloudaccount." + ID + ".defaultdir" , dir);
	}
	/**
	 * Returns true if the account is set to remember the password.
	 */
	@Override
	public boolean getRememberPass () {
		return PreferenceManager.shared.getBoolean("cloudaccount." + ID + ".rememberpass", false);
	}
	/**
	 * sets this account to remember/not remember passwords.
	 */
	@Override
	public void setRememberPass (boolean b) {
		PreferenceManager.shared.setBoolean("cloudaccount." + ID + ".rememberpass" , b);
	}
	@Override
	public void setTimeout (int millis) {
		PreferenceManager.shared.setInt("cloudaccount." + ID + ".timeout" , millis);
	}
	@Override
	public int getTimeout () {
		return PreferenceManager.shared.getInt("cloudaccount." + ID + ".timeout", 30*1000);
	}
	@Override
	public int compareTo (Object obj) {
		if (!(obj instanceof CloudAccount)) {
			throw new ClassCastException("A cloudaccount object expected.");			
		}
		String n = getName();
		if (n == null) {
			n = "";
		}
		String n2 = ((CloudAccount)obj).getName();

		if (n2 == null) {
			n2 = "";
		}
		return n.compareTo(n2);
	}
	@Override
	public Object clone () {
		String defaultName = getName() + " " + Strings.Get("Cloud.CopiedSiteDefaultSuffix");
		int ctr = 0;
		String curName = defaultName;
		while (ctr < 10) {
			//try the default name first, then the default name with 1, 2, ... appended
			if (PreferenceManager.shared.getString("cloudaccount." + curName + ".name", null) == null) {
				ctr = 10;
				break;
			}
			++ctr;
			curName = defaultName + " " + ctr;
		}
		RemoteAccount n = new CloudAccount(curName);
		n.setDefaultDir(getDefaultDir());
		n.setHost(getHost());
		n.setRememberPass(getRememberPass());
		n.setPassword(getPassword());
		n.setPort(getPort());
		n.setTimeout(getTimeout());
		n.setUser(getUser());
		return n;
	}
	@Override
	public void delete () {
		// Removes every key under this account's prefix.
		PreferenceManager.shared.deleteFamily("cloudaccount." + ID + ".");
	}
	@Override
	public void putSettings (Remote remote) {
		remote.setTimeout(getTimeout());
		remote.setPort(getPort());
	}
}
