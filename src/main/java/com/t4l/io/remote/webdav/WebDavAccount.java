/*
 * WebDavAccount keeps each WebDAV account's settings in the shared preference store under keys of
 * the form "webdavaccount.<id>.<field>". The object itself holds only the numeric id, plus a
 * cached password. Every getter and setter reads or writes the store directly, so two objects with
 * the same id see the same values. getAccount wraps an id that is already stored, the public
 * constructor creates a new one, clone copies the settings into a fresh account, and delete
 * removes them all.
 */
package com.t4l.io.remote.webdav;

import com.t4l.error.ErrorManager;
import com.t4l.io.remote.Remote;
import com.t4l.io.remote.RemoteAccount;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.util.Random;

public class WebDavAccount implements RemoteAccount {

  /**
   * Does no store lookup; getAccount checks that the id exists before calling this.
   */
  private WebDavAccount(long id) {
    this.ID = id;
  }

  public static WebDavAccount getAccount(long id) {
    // The ".id" key is written only by the public constructor, so the default -1 means no such
    // account; the error is logged and null returned rather than thrown.
    if(PreferenceManager.shared.getLong("webdavaccount." + id + ".id", -1) == -1) {
      ErrorManager.println(new IllegalArgumentException(
          "Can't find WebDAV account id: " + id
      ));
      return null;
    } else {
      return (new WebDavAccount(id));
    }
  }

	public String toString() {
		return "webdavaccount: " + 
			"name=" + getName() + " " +
			"host=" + getHost() + " " +
			"user=" + getUser() + " " + 
			"password=*** " + 
			"port=" + getPort() + " " + 
			"timeout=" + getTimeout();
	}

  /**
   * -1 marks "no id yet"; the public constructor loops until it replaces it.
   */
  long ID = -1;
	public WebDavAccount(String name) {

    // pick a random id that no stored account uses yet
    Random r = new Random(System.currentTimeMillis());
    // Each random candidate is accepted only when the store has no key starting with its prefix;
    // otherwise another number is drawn.
    while(ID == -1) {
      long t = r.nextLong();
      if (
					PreferenceManager.shared.getFamily("webdavaccount." + t).isEmpty()
          ) {
        ID = t;
        break;
      }
    }

    PreferenceManager.shared.setLong("webdavaccount." + this.ID + ".id", this.ID);
		PreferenceManager.shared.setString("webdavaccount." + this.ID + ".name", name);
	}	

	public String getName() {
		return PreferenceManager.shared.getString("webdavaccount." + this.ID + ".name", "");
	}
	public void setName(String newName) {
		if(!newName.equals(getName())) {
			PreferenceManager.shared.setString("webdavaccount." + this.ID + ".name", newName);
		}
	}

	public String getHost() {
		return PreferenceManager.shared.getString("webdavaccount." + this.ID + ".host", null);
	}
	public void setHost(String host) {
		PreferenceManager.shared.setString("webdavaccount." + this.ID + ".host", host);
	}

	public String getUser() {
		return PreferenceManager.shared.getString("webdavaccount." + this.ID + ".user", null);
	}
	public void setUser(String user) {
		PreferenceManager.shared.setString("webdavaccount." + this.ID + ".user", user);
	}

	/**
	 * Caches the password in memory so getPassword still returns it when rememberpass is false and
	 * nothing was stored.
	 */
	String pass;
	public String getPassword() {
    String t = PreferenceManager.shared.getEncryptedString("webdavaccount." + this.ID + ".password", null);
    // A stored value replaces the cache; a null from the store leaves the cached value in place.
    if(t != null)
      pass = t;
		return pass;
	}
	public void setPassword(String pass) {
		this.pass = pass;
		// Whether the password is stored depends on rememberpass at the time of this call, so
		// setRememberPass must run first, as clone does.
		if(getRememberPass()) {
			PreferenceManager.shared.setEncryptedString("webdavaccount." + this.ID + ".password", pass);
		} else {
			PreferenceManager.shared.setEncryptedString("webdavaccount." + this.ID + ".password", null);
		}
	}

	public int getPort() {
		// If no port is stored, 80 is returned; the timeout likewise defaults to 30000 ms.
		return PreferenceManager.shared.getInt("webdavaccount." + this.ID + ".port", 80);
	}
	public void setPort(int port) {
		PreferenceManager.shared.setInt("webdavaccount." + this.ID + ".port", port);
	}

	public String getDefaultDir() {
		return PreferenceManager.shared.getString("webdavaccount." + this.ID + ".defaultdir", "/");
	}
	public void setDefaultDir(String dir) {
		PreferenceManager.shared.setString("webdavaccount." + this.ID + ".defaultdir", dir);
	}

	public boolean getRememberPass() {
		return PreferenceManager.shared.getBoolean("webdavaccount." + this.ID + ".rememberpass", false);
	}
	public void setRememberPass(boolean b) {
		PreferenceManager.shared.setBoolean("webdavaccount." + this.ID + ".rememberpass", b);
	}

	public void setTimeout(int millis) {
		PreferenceManager.shared.setInt("webdavaccount." + this.ID + ".timeout", millis);
	}
	public int getTimeout() {
		return PreferenceManager.shared.getInt("webdavaccount." + this.ID + ".timeout", 30000);
	}

	public int compareTo(Object obj) {
		if(!(obj instanceof WebDavAccount)) {
			throw new ClassCastException("A webdavaccount object expected.");
		}
		// Null names count as empty strings, so accounts sort by name without a
		// NullPointerException.
		String n = this.getName();
		if(n == null) {
			n = "";
		}
		String n2 = ((WebDavAccount)obj).getName();
		if(n2 == null) {
			n2 = "";
		}
		return n.compareTo(n2);
	}

	public Object clone() {
		//Find a good default name to use
		String defaultName = this.getName() + 
			" " + Strings.Get("WebDav.CopiedSiteDefaultSuffix");	
		int ctr = 0;
		String curName = defaultName;
		// Setting ctr to 10 ends the search. Otherwise the suffix counts up ("X 1", "X 2", and so
		// on), and after ten misses curName is left as "X 10".
		while(ctr < 10) {
			if(PreferenceManager.shared.getString("webdavaccount." + curName + ".name", null) == null) {
				//this is the name to use
				ctr = 10;
			} else {
				//keep searching for a good name
				ctr++;
				curName = defaultName + " " + ctr;
			}
		}

		// Gets a fresh random id and stores curName before the settings are copied.
		RemoteAccount n = new WebDavAccount(curName);

		//copy everything we remember from our account
		n.setDefaultDir(this.getDefaultDir());
		n.setHost(this.getHost());
		n.setRememberPass(this.getRememberPass());
		n.setPassword(this.getPassword()); //only remembered if set above
		n.setPort(this.getPort());
		n.setTimeout(this.getTimeout());
		n.setUser(this.getUser());

		//give back the new account
		return n;
	}

	public void delete() {
		// The trailing dot limits the deletion to keys of exactly this id.
		PreferenceManager.shared.deleteFamily("webdavaccount." + this.ID + ".");
	}

  /**
  * put our settings into remote
  */
  public void	putSettings(Remote remote) {
    // Only timeout and port are pushed into the remote here.
    remote.setTimeout(getTimeout());
    remote.setPort(getPort());
  }

}
