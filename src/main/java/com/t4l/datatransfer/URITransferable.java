package com.t4l.datatransfer;

import com.t4l.io.MimeTypes;
import com.t4l.net.AuthenticatingURL;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.HashSet;
import java.util.Vector;

/**
 * A data source for a DND or copy and paste operation.
 * @see java.awt.datatransfer.Transferable
 */
public class URITransferable implements Transferable, ClipboardOwner {

  /** The 'text/uri-list' data type. */
  public static DataFlavor javaURIListFlavor;

  static {
    try {
      // The flavor is built in a static block because the constructor can throw; if it fails,
      // javaURIListFlavor stays null, and so does every listFlavor.
      javaURIListFlavor = new DataFlavor("text/uri-list;class=java.lang.String", null);
    } catch (Exception e) {
      // Doesn't matter.. this flavour isn't supported in this system

    }
  }

  AuthenticatingURL[] url;

  File filePointer;

  String mimeType;

  HashSet set;

  DataFlavor inputStreamFlavor;

  DataFlavor listFlavor = javaURIListFlavor;

  /**
   * Creates a new transferable instance with a single URI
   * @param u The URI
   * @param mimeType The MIME Type of the data
   */
  public URITransferable(URI u, String mimeType) {
    this(new URI[]{u}, mimeType);
  }

  /**
   * Creates a new transferable instance with a URI list
   * @param u The URI list
   * @param mimeType The MIME Type of the data (may be assumed to be equal) for all URIs
   */
  public URITransferable(URI[] u, String mimeType) {
    // One AuthenticatingURL per URI, in the same order. An empty array leaves url empty, and u[0]
    // below then throws when mimeType is null.
    url = new AuthenticatingURL[u.length];
    for (int i = 0; i < u.length; i++) {
      url[i] = AuthenticatingURL.create(u[i]);
    }
    this.mimeType = mimeType;

    // With no MIME type given, only the first URI decides it. An existing local file is typed from
    // the file and also becomes the stream source; otherwise the type comes from the URL's file
    // part.
    if (this.mimeType == null) {
      File f = null;
      try {
        f = new File(u[0]);
      } catch (IllegalArgumentException e) {
        // Not a file URI; the type comes from the URL below.
      }
      if (f != null && f.exists()) {
        filePointer = f;
        this.mimeType = MimeTypes.getMimeType(filePointer);
      } else {
        this.mimeType = MimeTypes.getMimeType(url[0].getFile());
      }
    }

    set = new HashSet();
    try {
      // A MIME string with no class parameter gives a flavor whose representation class is
      // InputStream.
      inputStreamFlavor = new DataFlavor(this.mimeType);
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }
    // Only the list flavor goes into set, so getTransferDataFlavors and isDataFlavorSupported
    // report just that one.
    set.add(listFlavor);
  }

  /** @see java.awt.datatransfer.Transferable#getTransferData(DataFlavor) */
  public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
    if (flavor.equals(inputStreamFlavor)) {
      try {
        // A local file found in the constructor is read directly; otherwise the first URL is
        // opened.
        if (filePointer != null) {
          return new FileInputStream(filePointer);
        } else {
          return url[0].openStream();
        }
      } catch (IOException e) {
        // The IOException is rethrown unchecked, naming only the first URI.
        throw new RuntimeException("The uri \"" + url[0].getURI() + "\" could not be read.");
      }
    }
    if (flavor.equals(listFlavor)) {
      // The list holds one URI per line, in constructor order.
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < url.length; i++) {
        sb.append(url[i].getURI()).append("\r\n");
      }
      return sb.toString();
    }
    throw new UnsupportedFlavorException(flavor);
  }

  /** @see java.awt.datatransfer.Transferable#getTransferDataFlavors() */
  public DataFlavor[] getTransferDataFlavors() {
    return (DataFlavor[]) set.toArray(new DataFlavor[set.size()]);
  }

  /** @see java.awt.datatransfer.Transferable#isDataFlavorSupported(DataFlavor) */
  public boolean isDataFlavorSupported(DataFlavor dataFlavor) {
    return set.contains(dataFlavor);
  }

  /**
   * @see java.awt.datatransfer.ClipboardOwner#lostOwnership(Clipboard, Transferable)
   */
  public void lostOwnership(Clipboard clipboard, Transferable contents) {
  }

}
