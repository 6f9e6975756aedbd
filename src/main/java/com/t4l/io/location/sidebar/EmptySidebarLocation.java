/*
 * Sidebar entry for an EmptyLocation. It creates a new EmptyLocation on demand, matches any
 * EmptyLocation, is marked not serializable and borrows the FTP icon.
 */
package com.t4l.io.location.sidebar;

import com.obberex.swing.io.IOLocation;
import com.t4l.Cancellable;
import com.t4l.io.location.EmptyLocation;

import java.io.IOException;

import javax.swing.Icon;

import org.w3c.dom.Element;

public class EmptySidebarLocation extends SidebarLocation {

  /**
   * Copy constructor used by cloneLocation.
   */
  protected EmptySidebarLocation(SidebarLocation loc) {
    super(loc);
  }

  protected EmptySidebarLocation(Element xmlElement) {
    super(xmlElement);
  }

  public EmptySidebarLocation() {
    super("empty");
    setSerializable(false);
  }
  
  @Override
  public SidebarLocation cloneLocation() {
    return new EmptySidebarLocation(this);
  }

  @Override
  public boolean matches(IOLocation loc) {
    if(!(loc instanceof EmptyLocation)) return false;
    return true;
  }
  
  @Override
  public IOLocation createIOLocation(Cancellable cancellable) throws IOException {
    return new EmptyLocation();
  }
  
  @Override
  public Icon getIcon() {
    // Reuses the FTP entry's icon instead of defining its own.
    return FTPSidebarLocation.FTP_ICON;
  }
}
