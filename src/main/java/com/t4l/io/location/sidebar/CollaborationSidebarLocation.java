/*
 * Sidebar entry for the collaboration network. It holds the network object as a stored value,
 * opens a CollaborationLocation.Directory on it, and claims any CollaborationLocation as its own.
 */
package com.t4l.io.location.sidebar;

import com.obberex.swing.io.IOLocation;
import com.t4l.Cancellable;
import com.t4l.Tech4Learning;
import com.t4l.collaboration.CollaborationNetwork;
import com.t4l.ib.pixie.Pixie;
import com.t4l.io.location.CollaborationLocation;
import com.t4l.swing.ScaledIcon;

import java.io.IOException;

import javax.swing.Icon;

public class CollaborationSidebarLocation extends SidebarLocation {
  
  protected static final Icon COLLABORATION_ICON = new ScaledIcon(Tech4Learning.getIcon("ib/resources/toolbarShareP2.png"), 16);
  
  protected CollaborationSidebarLocation(SidebarLocation loc) {
    super(loc);
  }
  
  /**
   * Built-in entry that cannot be edited, deleted or serialized, holding the network as a value;
   * its nickname is the localized group name.
   */
  public CollaborationSidebarLocation(CollaborationNetwork network) {
    super("collaboration");
    setEditable(false);
    setDeletable(false);
    setValue("collaborationNetwork", network);
    setSerializable(false);
    setNickname(CollaborationLocation.groupName.getLocalizedText());
  }
  @Override
  protected Class<?> getKeyType(String key) {
    if("collaborationNetwork".equals(key)) {
      return CollaborationNetwork.class;
    }
    return super.getKeyType(key);
  }

  @Override
  public SidebarLocation cloneLocation() {
    return new CollaborationSidebarLocation(this);
  }

  @Override
  public boolean matches(IOLocation loc) {
    // Any CollaborationLocation matches, whichever network it belongs to.
    if(!(loc instanceof CollaborationLocation)) return false;
    return true;
  }

  @Override
  public Icon getIcon() {
    return COLLABORATION_ICON;
  }

  public CollaborationNetwork getCollaborationNetwork() {
    // Null when no network value is stored.
    return (CollaborationNetwork)getValue("collaborationNetwork", null);
  }
  
  @Override
  public IOLocation createIOLocation(Cancellable cancellable) throws IOException {
    // Each call creates a new directory location filtered by Pixie's current-version predicate.
    return new CollaborationLocation.Directory(getCollaborationNetwork(), Pixie.getCurrentVersionPredicate());
  }

}
