/*
 * Represents one path on an FTP server as an IOLocation that can be browsed, read, written,
 * renamed and deleted through a shared FTPConnection. Entry metadata lives in a cached FTPFile.
 * The public constructor queries the server to fill it, while children produced by listing are
 * built straight from listing entries without further queries. Commands that depend on the
 * server's working directory run inside a block synchronized on the connection, so a chdir and the
 * command after it stay together. Reads and writes go through a local temp file: a download
 * finishes before its stream is returned, and an upload happens when the output stream is closed.
 */
package com.t4l.io.location.ftp;

import com.obberex.swing.BasicCancellable;
import com.obberex.swing.io.AbstractLocation;
import com.obberex.swing.io.IOLocation;
import com.obberex.swing.io.IOLocationGroup;
import com.t4l.util.WatchableVector;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import javax.swing.tree.TreePath;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPListParseEngine;

public class FTPLocation extends AbstractLocation {
  
  /**
   * Shared with other locations on the same server; its monitor keeps a chdir and the following
   * name-relative command from interleaving with another thread's commands.
   */
  private final FTPConnection connection;
  /**
   * Cached metadata that exists, isDirectory, length and canRead read from; mkdir, delete and the
   * output stream change its type locally instead of querying the server again.
   */
  private FTPFile file;
  /**
   * Full remote path: what the server reported or what was passed for constructor-made locations,
   * and the parent's path plus the entry name for listed children.
   */
  private String path;
  private FTPLocation parent;
  private String nickname = null;
  /**
   * The path passed at creation, copied unchanged into children built from listings, so those
   * children still compare equal to a sidebar entry's initial path.
   */
  private final String initialPath;

  /**
   * Opens a user-supplied path, falling back to the current login folder when the path does not
   * exist.
   */
  public FTPLocation(FTPConnection connection, String path) throws IOException {
    this(connection, path, true);
  }

  /**
   * With correctNonexistentPath false, a missing path is kept as given with UNKNOWN type, so
   * exists() returns false; with it true, the path is replaced by the working directory. For an
   * existing path, the entry is described by comparing a "-ld" listing with a plain listing of the
   * working directory.
   */
  private FTPLocation(FTPConnection connection, String path, boolean correctNonexistentPath) throws IOException {
    this.connection = connection;
    synchronized(connection) {
      try {
        connection.connect();
        boolean queryFTPFile;
        if(connection.exists(path)) {
          try { connection.chdir(path); } catch(FTPException e) {} // a file is not entered
          // a path the user typed may be relative to the login folder: keep where it led
          this.path = correctNonexistentPath ? connection.pwd() : path;
          queryFTPFile = true;
        } else if(correctNonexistentPath) {
          this.path = connection.pwd();
          if(!path.equals("")) {
            System.err.println("FTPLocation: warning the user requested \"" + path + "\", but we connected to \"" + this.path + "\"");
          }
          queryFTPFile = true;
        } else {
          this.path = path;
          queryFTPFile = false;
        }
        
        if(queryFTPFile) {
          FTPFile[] list1 = getFiles("-ld");
          final FTPFile[] list2 = getFiles(null);
          if(equals(list1, list2)) {
            //"-ld" listed the directory's contents rather than the entry itself, so treat it as a directory
            file = new FTPFile();
            file.setType(FTPFile.DIRECTORY_TYPE);
          } else if(list1.length != 1) {
            throw new RuntimeException();
          } else {
            file = list1[0];
          }
          // The FTPFile name is set to the path argument as passed, not to the corrected
          // this.path.
          file.setName(path);
        } else {
          file = new FTPFile();
          file.setName(path);
          file.setType(FTPFile.UNKNOWN_TYPE);
        }
      } catch(IOException e) {
        throw e;
      }
    }
    this.initialPath = path;
  }
  
  /**
   * Order-sensitive comparison of each entry's toString, so two listings match only when they hold
   * the same lines in the same order.
   */
  private boolean equals(FTPFile[] file1, FTPFile[] file2) {
    if(file1.length != file2.length) return false;
    
    for(int i = 0; i < file1.length; i++) {
      if(!file1[i].toString().equals(file2[i].toString())) return false;
    }
    
    return true;
  }
  
  /**
   * Runs a listing in the current working directory, with lsArgument as its argument or with none
   * when it is null. The parser is drained in batches of 20 into one array; an empty listing gives
   * a zero-length array.
   */
  private FTPFile[] getFiles(String lsArgument) throws IOException {
    final FTPClient client = connection.getClient();
    final FTPListParseEngine engine;
    if(lsArgument == null) engine = client.initiateListParsing();
    else engine = client.initiateListParsing(lsArgument);
    final Vector<FTPFile> v = new Vector<FTPFile>();
    while(engine.hasNext()) {
      final FTPFile[] files = engine.getNext(20);
      if(files == null) continue;
      for(int i = 0; i < files.length; i++)
        v.add(files[i]);
    }
    return v.toArray(new FTPFile[v.size()]);
  }

  /**
   * Same as the path constructor, but also records the parent, which getParent and getParentPath
   * rely on for locations reached through getChild.
   */
  private FTPLocation(FTPConnection connection, String path, FTPLocation parentLoc, boolean correctNonexistentPath) throws IOException {
    this(connection, path, correctNonexistentPath);
    this.parent = parentLoc;
  }

  /**
   * Builds a child from a listing entry without contacting the server, joining with a single
   * slash: parent "/pub" and name "readme" give "/pub/readme", while parent "/" gives "/readme".
   */
  private FTPLocation(FTPConnection connection, FTPFile file, FTPLocation parentLoc) {
    this.connection = connection;
    this.file = file;
    this.parent = parentLoc;
    this.initialPath = parentLoc.initialPath;
    if(!parentLoc.path.endsWith("/"))
      path = parentLoc.path + "/" + file.getName();
    else path = parentLoc.path + file.getName();
  }
  
  @Override
  public IOLocationGroup getGroup() {
    return connection;
  }
  
  public String getInitialPath() {
    return initialPath;
  }
  
  public FTPConnection getConnection() {
    return connection;
  }
  
  public InetAddress getServer() {
    final FTPClient client = connection.getClient();
    return client.getRemoteAddress();
  }
  
  /**
   * Returns the path up to and including its last slash, so "/pub/docs" gives "/pub/". A location
   * with no parent, or a path with no slash, gives null.
   */
  @Override
  public String getParentPath() {
    if(parent == null) return null;
    int i = path.lastIndexOf('/');
    if(i == -1) return null;
    return path.substring(0, i + 1);
  }
  
  @Override
  public TreePath getTreePath(boolean stringsOnly) {
    if(stringsOnly) {
      final String[] elements = path.split("/");
      return new TreePath(elements);
    }
    return super.getTreePath(stringsOnly);
  }
  
  @Override
  protected boolean isDirectoryThumbnailSupported() {
    return false;
  }

  public boolean canRead() {
    // Only the user read bit of the cached entry counts; listChildren2 grants it to entries whose
    // raw line fails hasValidPermissions.
    return file.hasPermission(FTPFile.USER_ACCESS, FTPFile.READ_PERMISSION);
  }

  public boolean canWrite() {
    return true;
  }

  /**
   * Creates the directory by name inside the parent path, then marks the cached entry as a
   * directory so exists() and isDirectory() turn true without another query.
   */
  public void mkdir() throws IOException {
    synchronized(connection) {
      connection.mkdir(getParentPath(), getName(false));
      file.setType(FTPFile.DIRECTORY_TYPE);
    }
  }

  public IOLocation getChild(String name) throws IOException {
    // look through the listed children first, and only query the server directly if none matches
    String currentSearchTerm;
    String futureSearchTerm;
    // Only the first segment is matched here: "a/b/c" searches for "a" and then asks that child
    // for "b/c".
    int i = name.indexOf('/');
    if(i == -1) {
      currentSearchTerm = name;
      futureSearchTerm = null;
    } else {
      currentSearchTerm = name.substring(0, i);
      futureSearchTerm = name.substring(i + 1);
    }

    {
      WatchableVector children = new WatchableVector();
      listChildren(children, new BasicCancellable());
      for(int j = 0; j < children.size(); j++) {
        IOLocation c = (IOLocation)children.get(j);
        String s = c.getName();
        boolean match = false;
        if(s.equals(currentSearchTerm)) match = true;
        // A listed name carrying a trailing slash also matches the bare term.
        if((!currentSearchTerm.endsWith("/")) && s.equals(currentSearchTerm + "/")) match = true;
        if(match) {
          if(futureSearchTerm == null) return c;
          return c.getChild(futureSearchTerm);
        }
      }
    }
    // When no listed child matched, the server is asked directly. With correction off, a missing
    // name yields a location whose exists() is false rather than the working directory.
    String pathname = path + '/' + name;
    return new FTPLocation(connection, pathname, this, false);
  }

  /**
   * The whole file is downloaded into a temp file before the stream is returned, so reading never
   * uses the connection; closing the stream deletes the temp file.
   */
  public InputStream createInputStream() throws IOException {
    final File tempFile = FileManager.createTempFile();
    FileOutputStream out = new FileOutputStream(tempFile);
    try {
      synchronized(connection) {
        connection.get(out, getPath(false));
      }
    } finally {
      out.close();
    }
    FileInputStream in = new FileInputStream(tempFile) {
      @Override
      public void close() throws IOException {
        super.close();
        tempFile.delete();
      }
    };
    return in;
  }
  
  @Override
  public String toString() {
    return "FTPLocation[ path = \"" + path + "\", connection = " + connection.toString(false) + " ]";
  }

  /**
   * Writes go to a temp file, and the upload runs only on the first close; the closed flag stops a
   * second close from uploading again. The temp file is deleted even when the upload throws.
   */
  public OutputStream createOutputStream() throws IOException {
    final File tempFile = FileManager.createTempFile();
    tempFile.createNewFile();
    FileOutputStream out = new FileOutputStream(tempFile) {
      boolean closed = false;

      @Override
      public void close() throws IOException {
        super.close();
        if(!closed) {
          try {
            synchronized(connection) {
              connection.put(tempFile.getAbsolutePath(), getPath(false), true);
              // Marks the entry as an existing file so that exists() is true after the upload.
              file.setType(FTPFile.FILE_TYPE);
            }
          } finally {
            closed = true;
            tempFile.delete();
          }
        }
      }
    };
    return out;
  }

  /**
   * A directory is removed through rmdir with its full path. A file is removed by name after
   * changing into the parent, which is why both steps share one synchronized block. The cached
   * type then becomes UNKNOWN, so exists() returns false.
   */
  public void delete() throws IOException {
    if(getPath(false).equals("/")) throw new IOException("Can't delete \"/\"");
    synchronized(connection) {
      if(isDirectory()) connection.rmdir(getPath(false), true);
      else {
        connection.chdir(getParentPath());
        connection.delete(getName(false));
      }
      file.setType(FTPFile.UNKNOWN_TYPE);
    }
  }

  /**
   * Reads only the cached type; the server is not queried, so changes made elsewhere are not seen.
   */
  public boolean exists() {
    int type = file.getType();
    return type != FTPFile.UNKNOWN_TYPE;
  }

  /**
   * A listing without a timestamp gives 0.
   */
  public long getModificationDate() {
    if(file.getTimestamp() == null) return 0;
    return file.getTimestamp().getTimeInMillis();
  }

  public String getName() {
    return getName(true);
  }

  /**
   * Without the nickname, the last path segment comes from cleanNameFromPath.
   */
  public String getName(boolean useNicknameIfPossible) {
    if(useNicknameIfPossible) if(nickname != null) return nickname;
    return cleanNameFromPath(path);
  }

  public void setNickname(String name) {
    this.nickname = name;
  }

  public String getNickname() {
    return nickname;
  }

  public IOLocation getParent() {
    return parent;
  }

  public boolean isAlias() {
    return file.isSymbolicLink();
  }

  public boolean isDirectory() {
    return file.isDirectory();
  }

  /**
   * "." and ".." entries are never hidden; any other name that starts with a dot is.
   */
  public boolean isHidden() {
    String n = file.getName();
    if(n.endsWith("/.") || n.equals(".") || n.endsWith("/..") || n.equals("..")) return false;
    return n.startsWith(".");
  }

  public boolean isSearchable() {
    return false;
  }

  public long length() {
    return file.getSize();
  }

  @Override
  protected void listChildren2(WatchableVector destination, BasicCancellable cancellable) {
    synchronized(connection) {
      final String path = getPath(false);
      try {
        final FTPClient client = connection.getClient();
        client.changeWorkingDirectory(path);
        final FTPListParseEngine engine = client.initiateListParsing(path);
        while(engine.hasNext()) {
          if(cancellable != null)
            if(cancellable.isCancelled() || cancellable.isFinished()) break;
          final FTPFile[] files = engine.getNext(20);
          final Vector<FTPLocation> vector = new Vector<FTPLocation>();
          for(int i = 0; i < files.length; i++) {
            // Entries whose raw line does not look like a Unix mode string get full user access,
            // so canRead() does not reject them.
            if(!hasValidPermissions(files[i].getRawListing())) {
              files[i].setPermission(FTPFile.USER_ACCESS, FTPFile.READ_PERMISSION, true);
              files[i].setPermission(FTPFile.USER_ACCESS, FTPFile.WRITE_PERMISSION, true);
              files[i].setPermission(FTPFile.USER_ACCESS, FTPFile.EXECUTE_PERMISSION, true);
            }
            vector.add(new FTPLocation(connection, files[i], this));
          }
          destination.addAll(vector);
        }
      } catch(IOException e) {
        System.err.println("intercepted this error while retrieving children for \"" + path + "\"");
        // When printOnce returns true the error is rethrown unchecked; otherwise the listing ends
        // with the entries already added.
        boolean crash = ErrorManager.printOnce(e);
        if(crash) throw new RuntimeException();
      }
    }
  }
  
  /**
   * Checks a Unix-style mode prefix: the first character must be '-' or 'd', and positions 1 to 9
   * must hold r, w and x in turn, or '-'. Positions past the end of the string are not checked.
   * "drwxr-xr-x" passes, while a link line "lrwxrwxrwx" fails on its first character.
   */
  private static boolean hasValidPermissions(String rawLSLine) {
    //try to detect the file type
    if(rawLSLine.length() >= 1) {
      char c = rawLSLine.charAt(0);
      if(c != '-' && c != 'd') {
        return false; //invalid file type
      }
    }
    
    //try to detect permissions
    for(int i = 0; i < 3; i++) {
      if(rawLSLine.length() >= 2 + 3 * i) {
        char c = rawLSLine.charAt(1 + 3 * i);
        if(c != '-' && c != 'r') return false;
      }
      if(rawLSLine.length() >= 3 + 3 * i) {
        char c = rawLSLine.charAt(2 + 3 * i);
        if(c != '-' && c != 'w') return false;
      }
      if(rawLSLine.length() >= 4 + 3 * i) {
        char c = rawLSLine.charAt(3 + 3 * i);
        if(c != '-' && c != 'x') return false;
      }
    }
    return true;
  }

  /**
   * Renames inside the parent directory and returns a new location for the new path, while this
   * object keeps its old path and cached entry. Renaming "/pub/a.txt" to "b.txt" yields a location
   * for "/pub/b.txt".
   */
  public IOLocation setName(String newName) throws IOException {
    synchronized(connection) {
      final String path = getPath(false);
      int i = path.lastIndexOf('/');
      final String parentPath;
      if(i == -1) parentPath = "";
      else parentPath = path.substring(0, i + 1);
      if(parentPath.length() > 0) connection.chdir(parentPath);
      connection.rename(getName(false), newName);
      return new FTPLocation(connection, parentPath + newName, parent, true);
    }
  }

  /**
   * The URL form joins the server's host name, the connection port and the path. A path without a
   * leading slash is rewritten in the field itself, so later getPath(false) calls see the slash as
   * well.
   */
  public String getPath(boolean asURL) {
    if(!asURL) return path;
    if(!path.startsWith("/")) path = "/" + path;
    final String port = connection.getPort() + "/";
    return "ftp://" + getServer().getHostName() + ":" + port + path;
  }
  
  public String getPath() {
    return getPath(true);
  }
  
  /**
   * Drops one trailing slash and keeps the text after the last slash, so "/pub/docs/" gives "docs"
   * and "/" gives an empty string.
   */
  private static String cleanNameFromPath(String path) {
    if(path.endsWith("/")) path = path.substring(0, path.length() - 1);
    int i = path.lastIndexOf('/');
    if(i != -1) path = path.substring(i + 1);
    return path;
  }

  public URL getURL() {
    final String path = getPath();
    try {
      return new URL(path);
    } catch(MalformedURLException e) {
      System.err.println("path: \"" + path + "\"");
      throw new RuntimeException(e);
    }
  }

}
