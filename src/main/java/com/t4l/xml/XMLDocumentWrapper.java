package com.t4l.xml;

import com.t4l.Application;
import com.t4l.debug.BuildInfo;
import com.t4l.error.ErrorManager;
import com.t4l.io.ResourceManager;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Nameable;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A wrapper class around an XMLSerializable object that adds common XML document 
 * data like save-path, creator, etc, regardless of saved object type.
 * <br><br>
 * Our implementation of the nameable interface does not fully implement a 
 * nameable interface -- instead it second guesses the method implementation of
 * the underlying XMLSerializable object -- if it implements a nameable 
 * interface, we call thru to that, if it doesn't, we use our own implementation.
 */

public class XMLDocumentWrapper implements XMLSerializable, Nameable {
    XMLSerializable obj;

	String name = "Untitled";

    public static float getInternalVersion(XMLTag tag) {
        try {
            XMLTag topmost = tag;
            // Climbs until the grandparent's parent is null, so the tag found sits three levels
            // from the top; fewer levels throws and returns 0.
            while (topmost.getParent().getParent().getParent() != null) {
                topmost = topmost.getParent();
            }
            float ret = 0;
            boolean internalVersionFound = false;
            for (int i = 0; i < topmost.getTagCount(); i++) {
                // The tag after a key named internal_version supplies the value; only the first
                // nonzero result is kept.
                if (ret == 0 && topmost.getTag(i).getName().equals("key") &&
                        topmost.getTag(i).getValue().equals(XMLConstants.INTERNAL_VERSION)) {
                    internalVersionFound = true;
                } else if (ret == 0 && internalVersionFound) {
                    ret = Float.parseFloat(topmost.getTag(i).getValue());
                }
            }
            return ret;
        } catch (Exception e) {
            ErrorManager.println(e);
        }
        // Zero means not found or unreadable.
        return 0;
    }

	// ================================================================
    public XMLDocumentWrapper(DocumentNode obj, String name, String path) {
        this.obj = obj;
        // Called after obj is set so the name reaches the wrapped object when it is Nameable.
        setName(name);
        // Saving stamps creator, build, save path and internal version 0.1 on the document each
        // time a wrapper is built.
        obj.setValue(XMLConstants.CREATOR, Application.getApplicationName() + " " + Application.getApplicationMinorVersion());
        obj.setValue(XMLConstants.CREATOR_VERSION, new Float(Application.getApplicationVersion()));
        obj.setValue("creator_build", BuildInfo.buildNumber);
        obj.setValue(XMLConstants.SAVEPATH, path);
        obj.setValue(XMLConstants.INTERNAL_VERSION, new Float(0.1f));
    }
    
	// ================================================================
	/**
	 * Returns the name of the main document if it is of type Nameable, 
	 * otherwise returns the name of this wrapper.
	 */ 
	public String getName() {
		// Names come from the wrapped object when it is Nameable, so the own name field is used
		// only otherwise.
		if (this.obj instanceof Nameable) {
			return ((Nameable)obj).getName();
		} else {
			return name;
		}
	}
	
	public boolean isRenameable() {
		if (this.obj instanceof Nameable) {
			return ((Nameable)obj).isRenameable();
		} else {
			return true;
		}
	}
	
	public boolean setName(String name) {
		if (this.obj instanceof Nameable) {
			return ((Nameable)obj).setName(name);
		} else {
			this.name = name;
			return true;
		}
	}
	

	// ================================================================
    /** Output the XML tree that this object points to. */
    public void outputXML(PrintStream stream, String offset, ResourceManager resourceManager) {
        // add on header
        stream.println(offset + "<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        // Header lines are printed with the caller's offset before the document element.
        stream.println(offset + "<!DOCTYPE document PUBLIC \"-//Example Vendor//DTD DOC 1.0//EN\" \"http://www.vendor.example/dtd/doc.dtd\">");

        // Output info about the system we got this file generated on into a comment
        Hashtable systemKeys = new Hashtable();
		
		addSystemProperty("java.vm.version", systemKeys);
		addSystemProperty("java.vm.vendor", systemKeys);
		addSystemProperty("os.name", systemKeys);
		addSystemProperty("os.version", systemKeys);
		// The login name of the saving user is written into the file as a comment.
		addSystemProperty("user.name", systemKeys);
		addSystemProperty("user.country",systemKeys);
		addSystemProperty("user.language",systemKeys);
		outputXML(systemKeys, stream, offset);
		
		stream.println(offset + "<" + XMLConstants.DOCUMENT + ">");
        
        obj.outputXML(stream, offset + "\t", resourceManager);
        
        stream.println(offset + "</" + XMLConstants.DOCUMENT + ">");
    }
    
    public static void addSystemProperty(String propertyName, Hashtable systemKeys) {
    	if (System.getProperty(propertyName) != null) {
    		systemKeys.put(propertyName, System.getProperty(propertyName));
    	}
    }

    
    public static void outputXML(Hashtable table, PrintStream stream, String offset) {
    	Enumeration keys = table.keys();
    	while (keys.hasMoreElements()) {
    		String key = keys.nextElement().toString();
    		Object obj = table.get(key);
    		// Hashtable order is unspecified, so comment order can differ between saves.
    		stream.println(offset + "<!-- " + 
    				key + " = " + 
    				obj + " -->");
    	}
    }

}
