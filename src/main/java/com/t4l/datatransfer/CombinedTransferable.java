/*
 * Merges several Transferables into one, exposing all of their flavors and answering each request
 * from the first part, in insertion order, that supports it. As clipboard owner, it forwards
 * lost-ownership notices to every part that is itself an owner.
 */
package com.t4l.datatransfer;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Vector;

public class CombinedTransferable implements Transferable, ClipboardOwner {
  
  /**
   * Parts in insertion order; addTransferable drops nulls, so none are stored.
   */
  Vector list = new Vector();
  
  public void addTransferable(Transferable t)
  {
    if (t==null) return;
    list.add(t);
  }
  
  public String toString()
  {
    String s = "";
    for (int i=0;i<list.size();i++)
    {
      if (i>0) s+="\n";
      s+="*" + (i+1) + " : " + list.get(i);
    }
    if (s.length()==0) s="No objects in this CombinedTransferable";
    return s;
  }
  
  public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
    
    for (int i=0;i<list.size();i++)
    {
      Transferable t = (Transferable)list.get(i);
      if (t.isDataFlavorSupported(flavor)) {
        return t.getTransferData(flavor);
      }
    }
    
    throw new UnsupportedFlavorException(flavor);
  }
  
  
  /**
   * Concatenates each part's flavors in insertion order and keeps duplicates, so
   * getDataFlavorCount can exceed the number of distinct flavors.
   */
  public DataFlavor[] getTransferDataFlavors() {
    java.util.Vector  sortedSet = new java.util.Vector();
    
    for (int i=0;i<list.size();i++)
    {
      Transferable t = (Transferable)list.get(i);
      DataFlavor[] d = t.getTransferDataFlavors();
      for (int j=0;j<d.length;j++)
        sortedSet.add(d[j]);
    }
    
    return   (DataFlavor[]) sortedSet.toArray(new DataFlavor[sortedSet.size()]);
  }
  
  public boolean isDataFlavorSupported(DataFlavor d) {
    for (int i=0;i<list.size();i++)
      if (((Transferable)list.get(i)).isDataFlavorSupported(d)) return true;
    
    return false;
  }
  
  public int getDataFlavorCount()
  {
    return getTransferDataFlavors().length;
  }
  
  /**
   * Each owning part receives itself as the contents argument, not this combination.
   */
  public void lostOwnership(Clipboard clipboard, Transferable contents)
  {
    for (int i=0;i<list.size();i++)
    {
      if (list.get(i) instanceof ClipboardOwner)
        ((ClipboardOwner)list.get(i)).lostOwnership(clipboard,(Transferable)list.get(i));
    }
  }
  
}
