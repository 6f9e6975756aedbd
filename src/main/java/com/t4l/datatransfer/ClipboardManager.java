/*
 * Reads and writes the system clipboard by delegating to a registry of TransferableToolkit
 * objects, which turn clipboard flavors into Java objects and Java objects into Transferables.
 * Most entry points first call initialize, which fetches the system clipboard once and registers
 * the toolkits. Reading goes through decodeTransferable, which tries each requested content type
 * in turn against the toolkits. Writing goes through encodeTransferable, which expands an object
 * into several representations and merges every toolkit's encoding into one CombinedTransferable;
 * postClipboardContents does the write on a background CopyThread.
 */
package com.t4l.datatransfer;

import com.t4l.OSTricks;
import com.t4l.awt.Cacheable;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Paintable;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Constructor;
import java.text.AttributedString;
import java.util.Vector;

public class ClipboardManager {
  
  /**
   * Content-type names passed as preferredTypes; TYPE_ALL is a wildcard that expandTypes replaces
   * with the other seven in a fixed priority order.
   */
  final public static String TYPE_JAVA_OBJECT="java object";
  final public static String TYPE_FILES="files";
  final public static String TYPE_ALL="all";
  final public static String TYPE_IMAGE="image";
  final public static String TYPE_PLAIN_TEXT="plain text";
  final public static String TYPE_ANIMATION="animation";
  final public static String TYPE_STYLED_TEXT="styled text";
  final public static String TYPE_IMAGE_FILES="image files";
  
  /**
   * Holds the object handed to postClipboardContents while its background copy runs; CopyThread
   * resets it to null afterwards unless a newer post has replaced it.
   */
  public static Object javaObjects = null;
  
  public static boolean debugging = true;
  
  /**
   * Stays null until initialize runs, and so also marks whether the toolkit list has been built.
   */
  protected static Clipboard clipboard = null;
  
  /**
   * Toolkits in registration order; decoding, encoding and class-name lookups all walk it from the
   * end, so the toolkit added last is consulted first.
   */
  private static Vector toolkits = new Vector();
  
  /**
   * Each toolkit is constructed in its own try, so one that cannot be created is skipped without
   * stopping the rest; only a failure of the attributed-string toolkit is logged.
   */
  protected static void initialize()
  {
    if (clipboard==null)
    {
      clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
      
      try {
        toolkits.add(new DefaultJavaClipboardToolkit());
      } catch (Throwable t) {}
      
      try {
        toolkits.add(new ImageTransferableToolkit());
      } catch (Throwable t) {}
      
      try {
        toolkits.add(new SerializedTransferableToolkit());
      } catch (Throwable t) {}
      
      try {
        toolkits.add(new FileTransferableToolkit());
      } catch (Throwable t) {}
      
      try {
        toolkits.add(new ClipboardJ141ImageToolkit());
      } catch (Throwable t) {}
      
      
      try {
        toolkits.add(new AttributedStringTransferableToolkit());
      } catch (Throwable t) {
        ErrorManager.println(t);
      }
      
      try {
        toolkits.add(new JavaClipboardToolkit());
      } catch (Throwable t) {}
    }
  }
  
  /**
   * Returns null when no toolkit could decode the contents or reading the clipboard threw.
   */
  public static Object getClipboardContents(String[] preferredTypes)
  {
    initialize();
    try {
      
      Transferable t = clipboard.getContents(null);
      
      return decodeTransferable(t,preferredTypes);
    }
    catch (Exception e)
    {
      ErrorManager.println(e);
    }
    return null;
  }

  /**
   * If any entry equals TYPE_ALL, ignoring case, the whole array is replaced by every concrete
   * type in priority order, so the other entries are dropped; otherwise the array comes back
   * unchanged.
   */
  private static String[] expandTypes(String[] types)
  {
    boolean hit = false;
    for (int i=0;i<types.length;i++)
      if (types[i].equalsIgnoreCase(TYPE_ALL)) hit=true;
    
    if (hit)
      return new String[]{
        TYPE_JAVA_OBJECT,
        TYPE_STYLED_TEXT,
        TYPE_IMAGE_FILES,
        TYPE_ANIMATION,
        TYPE_FILES,
        TYPE_IMAGE,
        TYPE_PLAIN_TEXT
      };
    else
      return types;
  }
  
    
  /**
   * Type order outranks toolkit order: for each preferred type every toolkit is tried from newest
   * to oldest, and the first non-null result is returned. With {TYPE_PLAIN_TEXT, TYPE_IMAGE}, text
   * from any toolkit wins over an image that a newer toolkit could produce. A null or empty
   * preference means TYPE_ALL.
   */
  public static Object decodeTransferable(Transferable transferable,String[] preferredTypes)
  {
    initialize();
    // Describe the flavours available on the clipboard, for debugging
    
    DataFlavor[] flavors = transferable.getTransferDataFlavors();
    String info = "";
    for (int i=0;i<flavors.length;i++) {
      if (flavors[i] == null){
        info += "\nFlavor: " + (i+1) + " / " + flavors.length + " : null";
      } else {
        info += "\nFlavor: " + (i+1) + " / " + flavors.length + " : " + flavors[i].getMimeType();
        String s = ImageTransferableToolkit.getMacFileType(flavors[i].getMimeType());
        if (!s.equals("????"))
        {
          info += "\n(Mac file type: \"" + s + "\")";
        }
      }
    }
    

    // The flavor description is always built, since the failure message below reuses it, but it is
    // printed here only when the clipboard debug mask is set.
    if (Debugger.getMask(Debugger.Mask.CLIPBOARD))
    {
      if (preferredTypes!=null)
      {
        info += "\n\n Looking for Preferred Types:";
        for (int i=0;i<preferredTypes.length;i++)
          info += "\n  " + preferredTypes[i];
      }
      Thread.dumpStack();
      System.out.println("Asked to interpret one of the following data flavors:\n" + info);
    }

    if (preferredTypes==null || preferredTypes.length == 0)
      preferredTypes = new String[]{TYPE_ALL};
    
    preferredTypes = expandTypes(preferredTypes);
    for (int i=0;i<preferredTypes.length;i++)
    {
      String[] thisType = new String[]{preferredTypes[i]};
      for (int j=toolkits.size()-1;j>=0;j--)
  			try {
  				// An UnsupportedOperationException counts as a quiet refusal; any other failure is
  				// logged, and the next toolkit is tried.
  				Object obj = ((TransferableToolkit)toolkits.elementAt(j)).decodeTransferable(transferable,thisType);
  				if (obj!=null) {
            if (Debugger.getMask(Debugger.Mask.CLIPBOARD))
  				    System.out.println("The toolkit \"" + toolkits.get(j) + "\" decoded the clipboard into a \"" + obj.getClass().getName() + "\".");
  					return obj;
          }
  			} catch (UnsupportedOperationException e) {}
  			catch (Throwable t) {
  				ErrorManager.println(t);
  			}
    }
    if (Debugger.getMask(Debugger.Mask.CLIPBOARD))
      System.err.println("None of the available toolkits could decode the transferable object that came in the following flavors:" + info);
    return null;
  }
  
  /**
   * First gathers every representation: a Paragraph or AttributedString also yields the other one
   * of the pair plus its plain string, a HasAttributedString adds its styled and plain text, and a
   * Paintable with positive width and height adds an image rendered on white. Each representation
   * is then offered to every toolkit, newest first. Earlier representations therefore answer a
   * shared flavor first. Returns null if no toolkit produced any flavor.
   */
  public static com.t4l.datatransfer.CombinedTransferable encodeTransferable(Object obj)
  {
    initialize();
    com.t4l.datatransfer.CombinedTransferable combination = new com.t4l.datatransfer.CombinedTransferable();
    
    Vector objects = new Vector();
    
    if (obj instanceof com.t4l.text.Paragraph)
    {
      objects.add(obj);
      AttributedString attr = ((com.t4l.text.Paragraph)obj).createAttributedString();
      objects.add(attr);
      objects.add(MiscAWT.getString(attr));
    } else if (obj instanceof AttributedString) {
      objects.add(new com.t4l.text.Paragraph((AttributedString)obj).clone());
      objects.add(obj);
      objects.add(MiscAWT.getString(obj));
    }
    else
      objects.add(obj );
    
    if (obj instanceof com.t4l.text.HasAttributedString)
    {
      AttributedString as = ((com.t4l.text.HasAttributedString)obj).getAttributedString();
      objects.add(as);
      objects.add(MiscAWT.getString(as));
    }
      
    
    if (obj instanceof Paintable)
    {
    	final Paintable paintable = (Paintable)obj;
    	
    	Runnable paintRunnable =
    		new Runnable() {
    			
    			public void run()
    			{
		    		if (paintable.getWidth()>0&&paintable.getHeight()>0)
		    		{
		    			BufferedImage bi = MiscAWT.paint(new Object[]{paintable},Color.white,false,false,false);
		    			objects.add(bi);
		    		}
    			}
    		};
    	MiscAWT.runInEventDispatchThread(true,paintRunnable);
    }
    if (obj instanceof Cacheable) 
    {
      ((Cacheable)obj).cache();
    }

    
    for (int i=0;i<objects.size();i++)
    for (int j=toolkits.size()-1;j>=0;j--)
			try {
				combination.addTransferable(((TransferableToolkit)toolkits.elementAt(j)).encodeTransferable(objects.get(i)));
			} catch (UnsupportedOperationException e) {}
			catch (Throwable t) {
				ErrorManager.println(t);
			}
    
    if (combination.getDataFlavorCount()==0) return null;
    
    return combination;
  }
  
  static public java.util.Set getSupportingClassNames(DataFlavor[] flavors)
  { 
    initialize();
    java.util.Set set = new java.util.HashSet();
    
    for (int i=toolkits.size()-1;i>=0;i--)
			try {
				set.addAll(((TransferableToolkit)toolkits.elementAt(i)).getSupportingClassNames(flavors));
			} catch (UnsupportedOperationException e) {}
			catch (Throwable t) {
				ErrorManager.println(t);
    }
    
    return set;
  }
  
  /**
   * With deleteWhenFinished set, the file is deleted once another owner takes the clipboard; any
   * failure is printed and reported as false.
   */
  public static boolean setClipboardContents(File file,String mimeType,boolean deleteWhenFinished)
  {
    initialize();
    try {
      Transferable t = new FileTransferable(file,mimeType,deleteWhenFinished);
      return setClipboardContents(t);
    } catch (Throwable t) {
      t.printStackTrace();
      return false;
    }  
  }
  
  public static boolean setClipboardContents(byte[] b,String mimeType)
  {
    initialize();
    try {
      Transferable t = new ByteArrayTransferable(b,mimeType);
      return setClipboardContents(t);
    } catch (Throwable t) {
      t.printStackTrace();
      return false;
    }  
  }
  
  /**
   * Uses reflection on the MRJ classes so this code still loads where they are absent; returns
   * null when they cannot be found or instantiated.
   */
  public static DataFlavor getMacFlavor(String type)
  {
    Class mrjOSTypeClass;
    Class OSTypeFlavorClass;
    Constructor mrjOSTypeConstructor;
    Constructor OSTypeFlavorConstructor;
    
    try
    {
      mrjOSTypeClass = Class.forName("com.apple.mrj.MRJOSType");
      OSTypeFlavorClass = Class.forName("com.apple.mrj.datatransfer.OSTypeFlavor");
    }
    // Couldn't find them classes
    catch (ClassNotFoundException e) { return null;}
    
    try
    {
      Class[] pTypeList1 = {String.class};
      Object[] pList1 = {type};
      
      mrjOSTypeConstructor = mrjOSTypeClass.getConstructor(pTypeList1);
      Object mrjOSType = mrjOSTypeConstructor.newInstance(pList1);
      
      Class[] pTypeList2 = {mrjOSType.getClass()};
      Object[] pList2 = {mrjOSType};
      
      OSTypeFlavorConstructor = OSTypeFlavorClass.getConstructor(pTypeList2);
      return (DataFlavor)OSTypeFlavorConstructor.newInstance(pList2);
    }
    // Problems invoking the methods (including security exceptions and the like):
    catch (Exception e)
    {
      System.err.println("The Mac DataFlavor for the file type \"" + type + "\" could not be created.  See the error log for details.");
      ErrorManager.println(e);
      return null;
    }
  }
  
  static String mac_os_crap = "application/x-mac-ostype-";
  
  /**
   * Packs the first four bytes of the upper-cased type into a big-endian int and appends it in
   * hex. For example, "abcd" gives bytes 0x41 0x42 0x43 0x44 and the suffix "41424344". Fewer than
   * four bytes throws ArrayIndexOutOfBoundsException.
   */
  public static String getMacMimeType(String fileType)
  {
    if (!OSTricks.usingMac)
      throw new RuntimeException("This method should only be called on Macintosh computers; my internal settings don't reflect this is a Macintosh.");
    
    fileType = fileType.toUpperCase();
    
    byte[] b = fileType.getBytes();
    
    int i =  ( b[0] & 255) << 24
    	| (b[1] & 255) << 16
    	| (b[2] & 255) << 8
    	| (b[3] & 255) << 0 ;
    
    return mac_os_crap +  Integer.toString(i,16);
  }
  
  
  /**
   * A Transferable is placed as it is; anything else is encoded first, and false is returned when
   * no toolkit could encode it.
   */
  public static boolean setClipboardContents(Object obj)
  {
    initialize();
    
    Transferable t ;
    if (obj instanceof Transferable)
      t = (Transferable)obj;
    else
    {
      t = encodeTransferable(obj);
      if (t==null) return false;
    }
    
    if (Debugger.getMask(Debugger.Mask.CLIPBOARD)) {
      DataFlavor f[] = t.getTransferDataFlavors();
      System.out.println("Copied " + obj.getClass().getName() + " using the following data flavors:");
      for (int i=0;i<f.length;i++)
        System.out.println("flavor["+i+"] = " + f[i]);
    }
    
    try {
      // Passing an owning Transferable as its own owner lets it receive lostOwnership, which
      // CombinedTransferable forwards to its parts and FileTransferable uses to delete its file.
      if (t instanceof ClipboardOwner)
        clipboard.setContents(t,(ClipboardOwner)t);
      else
        clipboard.setContents(t,null);
      return true;
    }
    catch (Exception e)
    {
      ErrorManager.println(e);
    }
    return false;
  }
  

  /**
   * Returns at once after recording o; the clipboard write happens later on the new thread.
   */
  public static void postClipboardContents(Object o){
    javaObjects = o;
    Thread copyThread = new CopyThread(o);
    copyThread.start();
  }

  // ApplicationFrame will be updated after copying is done.
  public static void postClipboardContents(Object o, com.t4l.doc.swing.ApplicationFrame af){
    javaObjects = o;
    Thread copyThread = new CopyThread(o, af);
    copyThread.start();
  }
}
