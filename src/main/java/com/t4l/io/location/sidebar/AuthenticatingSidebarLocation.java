/*
 * Accessors for an entry's login credentials: the password, the account name, and whether the
 * password is saved.
 */
package com.t4l.io.location.sidebar;

public interface AuthenticatingSidebarLocation {

  public String getPassword();
  public void setPassword(String password);
  public String getName();
  public void setName(String name);
  public boolean isSavePassword();
  public void setSavePassword(boolean savePassword);
  
}
