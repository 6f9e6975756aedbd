/*
 * Holds a document's XML text together with the resource manager that reads its resources, and
 * serializes only those two fields. The constructor uses the object directly as XML text unless
 * the roaming preference sax.parsing is true, in which case XMLUtils encodes it with the resource
 * manager.
 */
package com.t4l.xml;

import com.t4l.io.ReadableResourceManager;
import com.t4l.io.ResourceManager;
import com.t4l.prefs.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

public class XMLShell implements Serializable { 
	
	public XMLShell(Object object, ReadableResourceManager rm) {
		 if(PreferenceManager.roaming == null || !PreferenceManager.roaming.getBoolean("sax.parsing", false)) {
		 	xml = (String) object;
		} else {
			xml = XMLUtils.getEncodedString(object,rm);
		}
		srm = rm;
	}

	public String toString() {
		return "XMLShell[ xml=\"" + xml + "\" ]";
	}
	
	public ResourceManager getResourceManager() {
		return srm;
	}
	
	public Map<String,File> getTable() throws IOException{
		return srm.getTable();
	}
	
	public String getXML() {
		return xml;
	}
	
	ReadableResourceManager srm;
	String xml;

	/**
	 * readObject must read the fields back in this same order.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(xml);
		out.writeObject(srm);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		xml = (String) in.readObject();
		srm = (ReadableResourceManager) in.readObject();
	}
}
