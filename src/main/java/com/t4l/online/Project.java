/*
 * Project record that adds a default flag, a file extension and a public URL to the values
 * ProjectBase takes; these three are final, set once in the constructor and only read back through
 * getters.
 */
package com.t4l.online;

public class Project extends ProjectBase {

  private final boolean isDefault;
  private final String extension;
  private final String publicURL;

  public Project(String id, String type, String title, String desc, String previewURL, String dateLastModified, String size, Language language, 
      String publicURL, boolean isDefault, String extension) {
    super(id, type, title, desc, previewURL, dateLastModified, size, language);

    this.publicURL = publicURL;
    this.extension = extension;
    this.isDefault = isDefault;
  }

  public boolean isDefault() {
    return isDefault;
  }

  public String getExtension() {
    return extension;
  }

  public String getPublicURL() {
    return publicURL;
  }
}
