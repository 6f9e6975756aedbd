/*
 * Sidebar entry for a local file or folder kept as the filePath value. It opens a FileLocation on
 * that path, matches FileLocations by canonical path, and derives its nickname from the path's
 * last segment whenever the path is set or loaded from XML.
 */
package com.t4l.io.location.sidebar;

import com.obberex.swing.io.AbstractLocation;
import com.obberex.swing.io.IOLocation;
import com.t4l.Cancellable;
import com.t4l.error.ErrorManager;
import com.t4l.io.location.FileLocation;

import java.io.File;
import java.io.IOException;

import javax.swing.Icon;

import org.w3c.dom.Element;

public class FileSidebarLocation extends SidebarLocation {
  
  public FileSidebarLocation() {
    super("file");
  }
  
  /**
   * Loading from XML recomputes the nickname from the stored path.
   */
  public FileSidebarLocation(Element xmlElement) {
    super(xmlElement);
    defineNicknameFromFilePath();
  }

  protected FileSidebarLocation(FileSidebarLocation loc) {
    super(loc);
  }

  @Override
  public boolean matches(IOLocation loc) {
    if(!(loc instanceof FileLocation)) return false;
    // Both paths are made canonical and stripped of one trailing separator before they are
    // compared. Any exception, such as an IOException from getCanonicalPath, is logged and counts
    // as no match.
    try {
      String filePath = (String)getValue("filePath", "");
      FileLocation fl = (FileLocation)loc;
      String s1 = fl.getFile().getCanonicalPath();
      String s2 = new File(filePath).getCanonicalPath();
      if(s1.endsWith(File.separator)) s1 = s1.substring(0, s1.length() - File.separator.length());
      if(s2.endsWith(File.separator)) s2 = s2.substring(0, s2.length() - File.separator.length());
      return s1.equals(s2);
    } catch(Exception e) {
      ErrorManager.println(e);
      return false;
    }
  }

  @Override
  public SidebarLocation cloneLocation() {
    return new FileSidebarLocation(this);
  }

  @Override
  protected Class<?> getKeyType(String key) {
    return super.getKeyType(key);
  }
  
  public String getFilePath() {
    return (String)getValue("filePath", "");
  }
  
  public void setFilePath(String filePath) {
    if(filePath == null) filePath = "";
    setValue("filePath", filePath);
    defineNicknameFromFilePath();
  }
  
  /**
   * Keeps the last path segment, so with '/' as separator "/home/docs/" gives "docs"; a path
   * without a separator is used whole.
   */
  private void defineNicknameFromFilePath() {
    String filePath = getFilePath();
    String nickname = filePath;
    if(nickname.endsWith(File.separator))
      nickname = nickname.substring(0, nickname.length() - File.separator.length());
    int i = nickname.lastIndexOf(File.separator);
    if(i != -1) nickname = nickname.substring(i + 1);
    setNickname(nickname);
  }

  @Override
  public IOLocation createIOLocation(Cancellable cancellable) throws IOException {
    return new FileLocation(new File(getFilePath()));
  }
  
  @Override
  public Icon getIcon() {
    try {
      // Uses the icon that the FileLocation reports; if creating it or reading its icon throws,
      // the generic folder icon is used.
      return createIOLocation(null).getIcon(null);
    } catch(Exception e) {}
    return AbstractLocation.FOLDER_ICON;
  }
}
