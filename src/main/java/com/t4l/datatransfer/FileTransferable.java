/*
 * Puts a single file on the clipboard as a one-element file list, and can delete the file when
 * another owner replaces this content.
 */
package com.t4l.datatransfer;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.util.Vector;

public class FileTransferable
implements Transferable, ClipboardOwner {
  
  File file;
  String mimeType;
  /**
   * Holds only the file-list flavor, so that is the only flavor advertised or reported as
   * supported.
   */
  java.util.HashSet set;
  DataFlavor inputStreamFlavor;
  DataFlavor listFlavor = DataFlavor.javaFileListFlavor;
  boolean deleteWhenFinished;
  
  public FileTransferable(File file,String mimeType,boolean deleteFileWhenFinished) {
    this.deleteWhenFinished = deleteFileWhenFinished;
    this.file = file;
    this.mimeType = mimeType;
    set = new java.util.HashSet();
    try {
      // If the class named in mimeType cannot be loaded, the stream flavor stays null and stream
      // requests end in UnsupportedFlavorException.
      inputStreamFlavor = new DataFlavor(mimeType);
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }
    set.add(listFlavor);
  }
  
  public void lostOwnership(Clipboard clipboard, Transferable contents) {
    if (deleteWhenFinished)
      file.delete();
  }
  
  public Object getTransferData(DataFlavor flavor)
  throws UnsupportedFlavorException {
    // Each stream request opens a new FileInputStream, which the caller must close.
    if (flavor.equals(inputStreamFlavor)) {
      try {
        return new java.io.FileInputStream(file);
      } catch (java.io.IOException e) {
        throw new RuntimeException("The file \"" + file.getAbsolutePath() + "\" could not be read.");
      }
    } else if (flavor.equals(listFlavor)) {
      Vector v = new Vector();
      v.add(file);
      return v;
    }
    throw new UnsupportedFlavorException(flavor);
  }
  
  public DataFlavor[] getTransferDataFlavors() {
    return (DataFlavor[])
      set.toArray(new DataFlavor[set.size()]);
  }
  
  public boolean isDataFlavorSupported(DataFlavor dataFlavor) {
    return set.contains(dataFlavor);
  }
}
