/*
 * Keeps the settings for an FTP sidebar entry (server, port, timeout, login, password, initial
 * path and passive mode) as typed values in the SidebarLocation value map, and turns them into a
 * live FTPLocation on request. createIOLocation builds a new FTPConnection on each call, so the
 * locations it returns do not share connections. matches links a browsed FTPLocation back to this
 * entry by server, user name and initial path.
 */
package com.t4l.io.location.sidebar;

import com.obberex.swing.io.IOLocation;
import com.t4l.Application;
import com.t4l.Cancellable;
import com.t4l.OSTricks;
import com.t4l.io.location.ftp.FTPConnection;
import com.t4l.io.location.ftp.FTPLocation;
import com.t4l.prefs.PreferenceManager;

import java.io.IOException;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.w3c.dom.Element;

public class FTPSidebarLocation extends SidebarLocation implements AuthenticatingSidebarLocation {
  
  protected static final Icon FTP_ICON = new ImageIcon(Application.class.getResource("resources/ftpIcon.png"));
  
  public static final boolean DEFAULT_PASSIVE_MODE;
  public static final int DEFAULT_FTP_PORT;
  public static final int DEFAULT_TIMEOUT;
  
  static {
    // Read once when the class loads, so later preference changes are not seen here. Passive mode
    // defaults to on when OSTricks reports Linux or Tiger, unless the preference says otherwise.
    DEFAULT_PASSIVE_MODE = PreferenceManager.roaming.getBoolean("ftp.passiveDefault", OSTricks.usingLinux || OSTricks.usingTiger);
    DEFAULT_FTP_PORT = PreferenceManager.roaming.getInt("ftp.defaultPort", 21);
    DEFAULT_TIMEOUT = PreferenceManager.roaming.getInt("sidebar.timeout", 30);
  }
  
  /**
   * New entries store the default port, timeout, passive mode and save-password flag explicitly.
   */
  public FTPSidebarLocation() {
    super("ftp");
    setValue("ftpPort", new Integer(DEFAULT_FTP_PORT));
    setValue("timeout", new Integer(DEFAULT_TIMEOUT));
    setValue("passiveMode", new Boolean(DEFAULT_PASSIVE_MODE));
    setValue("savePassword", new Boolean(DEFAULT_SAVE_PASSWORD));
  }
  
  protected FTPSidebarLocation(Element xmlElement) {
    super(xmlElement);
  }

  protected FTPSidebarLocation(FTPSidebarLocation loc) {
    super(loc);
  }

  @Override
  public boolean matches(IOLocation loc) {
    // Matches when server, user name and initial path all agree, with null treated as empty. The
    // stored server may be either the IP text or the host name of the location's remote address.
    if(!(loc instanceof FTPLocation)) return false;
    FTPLocation fl = (FTPLocation)loc;
    String locUsername = fl.getConnection().getUser();
    String myUsername = (String)getValue("name", "");
    if(locUsername == null) locUsername = "";
    if(myUsername == null) myUsername = "";
    String locInitialPath = fl.getInitialPath();
    String myInitialPath = getInitialPath();
    if(locInitialPath == null) locInitialPath = "";
    if(myInitialPath == null) myInitialPath = "";
    
    String server = (String)getValue("server", "");
    boolean serverEquals = fl.getServer().getHostAddress().equals(server) || fl.getServer().getHostName().equals(server);
    boolean nameEquals = myUsername.equals(locUsername);
    boolean pathEquals = myInitialPath.equals(locInitialPath);
    return serverEquals && nameEquals && pathEquals;
  }
  
  public String getServer() {
    return (String)getValue("server", "");
  }
  
  public void setServer(String server) {
    // The nickname follows the server while it is empty or still equal to the old server. With
    // nickname "", setting "alpha" gives nickname "alpha", and then setting "beta" gives "beta"; a
    // nickname changed to "Work" stays as it is.
    String nickname = getNickname();
    String lastServer = getServer();
    boolean nicknameWasLastServer = lastServer.equals(nickname);
    if(server == null) server = "";
    setValue("server", server);
    if(nickname.length() == 0 || nicknameWasLastServer)
      setNickname(server);
  }
  
  public int getFTPPort() {
    return ((Integer)getValue("ftpPort", DEFAULT_FTP_PORT)).intValue();
  }
  
  public void setFTPPort(int port) {
    setValue("ftpPort", new Integer(port));
  }
  
  public int getTimeout() {
    return ((Integer)getValue("timeout", DEFAULT_TIMEOUT)).intValue();
  }
  
  public void setTimeout(int timeout) {
    setValue("timeout", new Integer(timeout));
  }
  
  public String getInitialPath() {
    return (String)getValue("initialPath", "");
  }
  
  public void setInitialPath(String initialPath) {
    if(initialPath == null) initialPath = "";
    setValue("initialPath", initialPath);
  }

  @Override
  public Icon getIcon() {
    return FTP_ICON;
  }
  
  public String getName() {
    return (String)getValue("name", "");
  }
  
  public void setName(String name) {
    if(name == null) name = "";
    setValue("name", name);
  }
  
  public String getPassword() {
    return (String)getValue("password", "");
  }
  
  public void setPassword(String password) {
    if(password == null) password = "";
    setValue("password", password);
  }
  
  public boolean isPassiveMode() {
    return ((Boolean)getValue("passiveMode", DEFAULT_PASSIVE_MODE)).booleanValue();
  }
  
  /**
   * Declares Boolean and Integer types for these keys; any other key takes the superclass's type.
   */
  @Override
  protected Class<?> getKeyType(String key) {
    if("passiveMode".equals(key) || "savePassword".equals(key)) return Boolean.class;
    if("ftpPort".equals(key) || "timeout".equals(key)) return Integer.class;
    return super.getKeyType(key);
  }
  
  public void setPassiveMode(boolean passiveMode) {
    setValue("passiveMode", new Boolean(passiveMode));
  }
  
  public boolean isSavePassword() {
    return ((Boolean)getValue("savePassword", DEFAULT_SAVE_PASSWORD)).booleanValue();
  }
  
  public void setSavePassword(boolean savePassword) {
    setValue("savePassword", new Boolean(savePassword));
  }

  /**
   * Opens a fresh connection on each call. While connecting, a cancel on the cancellable aborts
   * the connection. The listener is removed in finally, so a later cancel does not abort the
   * connection of the returned location.
   */
  @Override
  public IOLocation createIOLocation(Cancellable cancellable) throws IOException {
    final FTPConnection connection = new FTPConnection();
    ChangeListener cancelListener = new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        connection.abort();
      }
    };
    if(cancellable != null) cancellable.addCancelListener(cancelListener);
    try {
      // The stored timeout is multiplied by 1000 here, so 30 becomes 30000.
      connection.setTimeout(getTimeout() * 1000);
      connection.setPort(getFTPPort());
      connection.setRemoteHost(getServer());
      connection.setLogin(getName(), getPassword());
      // 0 selects passive mode, 1 active mode
      connection.setConnectMode(isPassiveMode() ? 0 : 1);
      connection.connect();
      // An initial path that does not exist is replaced by the login folder instead of failing.
      FTPLocation loc = new FTPLocation(connection, getInitialPath());
      loc.setNickname(getNickname());
      return loc;
    } finally {
      if(cancellable != null) cancellable.removeCancelListener(cancelListener);
    }
  }

  @Override
  public SidebarLocation cloneLocation() {
    return new FTPSidebarLocation(this);
  }

}
