/*
 * Base for sidebar entries, each of which keeps all its settings in one map from keys to String,
 * Boolean or Integer values, where "type" names the kind of entry. The map is filled from a type
 * given to a constructor, copied from another entry by assign, or loaded from the attributes of an
 * XML element. getKeyType tells setValue and loadXML which class each key must hold. getXML writes
 * the map out as attributes of one sidebar-location element, and toString reduces that to a
 * one-line attribute list that parseXML can turn back into an entry. Once a type is stored,
 * setValue, assign and loadXML refuse to change it.
 */
package com.t4l.io.location.sidebar;

import com.obberex.swing.io.IOLocation;
import com.google.common.collect.Maps;
import com.t4l.Cancellable;
import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.xml.DomFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;

import javax.swing.Icon;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public abstract class SidebarLocation {
	
	/**
	 * Read from the roaming preferences once, when the class loads.
	 */
	public static final boolean DEFAULT_SAVE_PASSWORD = PreferenceManager.roaming.getBoolean("sidebar.savePassword", false);
	
	/**
	 * Accepts either a full document or the compact attribute list that toString produces, so
	 * type="ftp" nickname="x" is wrapped into an XML declaration plus <sidebar-location type="ftp"
	 * nickname="x"/>. Only the online, file and ftp types produce an entry; any other type,
	 * including a missing one, throws IllegalArgumentException.
	 */
	public static SidebarLocation parseXML(String xml) throws UnsupportedEncodingException, ParserConfigurationException, SAXException, IOException {
		if(xml.indexOf("<sidebar-location ")==-1) {
			//this is a serialized/compact form of an element
			xml = "<sidebar-location "+xml+"/>";
			if(!xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")) {
				xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml;
			}
		}

		Element element = parseElement(new ByteArrayInputStream(xml.getBytes("UTF-8")), true);
		String newType = element.getAttribute("type");
		if("online".equals(newType)) {
			return new K12ShareSidebarLocation(element);
		} else if("file".equals(newType)) {
			return new FileSidebarLocation(element);
		} else if("ftp".equals(newType)) {
			return new FTPSidebarLocation(element);
		} else {
			throw new IllegalArgumentException("unrecognized type \""+newType+"\"");
		}
	}
	
	/**
	 * Package-visible so that assign and equals can read another entry's map directly.
	 */
	Map<String, Object> values = Maps.newHashMap();

	protected SidebarLocation(String type) {
		setValue("type", type);
	}

	protected SidebarLocation(SidebarLocation loc) {
		assign(loc);
	}

	protected SidebarLocation(Element xmlElement) {
		loadXML(xmlElement);
	}

	public void setSerializable(boolean b) {
		setValue("serializable", new Boolean(b));
	}

	/**
	 * An absent value counts as true, so entries are serializable unless set otherwise.
	 */
	public boolean isSerializable() {
		return Boolean.TRUE.equals(getValue("serializable", Boolean.TRUE));
	}

	public abstract SidebarLocation cloneLocation();
	
	/**
	 * Any key not listed here holds a String; subclasses add their own Boolean keys and defer to
	 * this method for the rest.
	 */
	protected Class<?> getKeyType(String key) {
		if("editable".equals(key) || "deletable".equals(key) || "serializable".equals(key)) return Boolean.class;
		else return String.class;
	}

	/**
	 * A missing key and a stored null both yield defaultValue.
	 */
	protected synchronized Object getValue(String key, Object defaultValue) {
		Object returnValue = values.get(key);
		if(returnValue==null) returnValue = defaultValue;
		return returnValue;
	}

	protected synchronized void setValue(String key, Object value) {
		Class<?> type = getKeyType(key);
		if(type==null) type = String.class;
		// isInstance is false for null, so a null value always throws; the setters replace null
		// with "" before calling this.
		if(!type.isInstance(value)) throw new IllegalArgumentException("\"" + key + "\" must map to a " + type.toString());

		Object existingValue = values.get(key);
		
		// The map is written only when the value differs, so storing the same type again succeeds
		// while storing a different type throws.
		boolean equals = existingValue==null && value==null;
		equals |= existingValue!=null && value!=null && existingValue.equals(value);

		if(!equals) {
			if("type".equals(key) && existingValue!=null) throw new IllegalArgumentException("cannot change from type \"" + existingValue + "\" to \"" + value + "\"");
			values.put(key, value);
		}
	}

	public synchronized void assign(SidebarLocation l) {
		String myType = getType();
		String otherType = l.getType();
		// The type check runs before the map is cleared, so a mismatch leaves this entry
		// unchanged; a null type here lets a fresh copy take any type.
		if(myType!=null && !myType.equals(otherType)) throw new IllegalArgumentException("cannot change from type \"" + myType + "\" to \"" + otherType + "\"");
		values.clear();
		Iterator<String> incomingKeys = l.values.keySet().iterator();
		while(incomingKeys.hasNext()) {
			String key = incomingKeys.next();
			Object value = l.values.get(key);
			Class<?> type = getKeyType(key);
			if(!type.isInstance(value)) throw new IllegalArgumentException("\"" + key + "\" must map to a " + type.toString());
		}
		values.putAll(l.values);
	}

	@Override
	public synchronized boolean equals(Object obj) {
		if(obj==null) return false;
		// The exact class must match, so entries of different subclasses are never equal, even
		// when their maps are.
		if(!this.getClass().equals(obj.getClass())) return false;
		SidebarLocation sl = (SidebarLocation)obj;
		return values.equals(sl.values);
	}

	/**
	 * When asked, the stream is closed even if parsing fails, and any error from close is
	 * swallowed.
	 */
	private static Element parseElement(InputStream is, boolean closeStreamWhenComplete) throws ParserConfigurationException, 
	SAXException, IOException {
		try {
			Document dom = DomFactory.parse(is);
			return dom.getDocumentElement();
		} finally {
			if(closeStreamWhenComplete) {
				try {
					is.close();
				} catch(Throwable t) {
					//do nothing!
				}
			}
		}
	}
	
	/**
	 * When a type is already stored, the element's type attribute must equal it; a missing
	 * attribute reads as "" and fails the check. All existing values are then replaced by the
	 * element's attributes.
	 */
	public synchronized void loadXML(Element element) {
		String type = getType();
		if(type!=null) {
			String newType = element.getAttribute("type");
			if(!type.equals(newType)) throw new IllegalArgumentException("cannot change from type \"" + type + "\" to \"" + newType + "\"");
		}
		values.clear();
		NamedNodeMap map = element.getAttributes();
		Node node;
		// Relies on NamedNodeMap.item returning null past the last index to end the loop.
		for(int i = 0;(node=map.item(i))!=null; i++) {
			String name = node.getNodeName();
			String value = node.getNodeValue();
			Class<?> valueClass = getKeyType(name);
			if(valueClass==null) valueClass = String.class;
			if(String.class.equals(valueClass)) {
				values.put(name, value);
			} else if(Boolean.class.equals(valueClass)) {
				// Boolean.valueOf maps any text other than "true", in any letter case, to false.
				values.put(name, Boolean.valueOf(value));
			} else if(Integer.class.equals(valueClass)) {
				// Integer.valueOf throws NumberFormatException on text that is not a number.
				values.put(name, Integer.valueOf(value));
			} else {
				throw new IllegalArgumentException("unsupported type: " + valueClass.getName() + " (key: \"" + name + "\")");
			}
		}
	}
	
	public void setDeletable(boolean b) {
		setValue("deletable", new Boolean(b));
	}

	public boolean isEditable() {
		return Boolean.TRUE.equals(getValue("editable", Boolean.TRUE));
	}

	public boolean isDeletable() {
		return Boolean.TRUE.equals(getValue("deletable", Boolean.TRUE));
	}

	public void setEditable(boolean b) {
		setValue("editable", new Boolean(b));
	}

	public abstract boolean matches(IOLocation loc);

	public abstract Icon getIcon();

	@Override
	public String toString() {
		return toString(true);
	}

	/**
	 * Cuts the XML down to its attributes by dropping everything up to the element name and from
	 * the final "/>", then joins wrapped lines with single spaces, first at '\n' and then at '\r'.
	 * For example, an indented element with type and nickname becomes type="file" nickname="Docs".
	 */
	public String toString(boolean censorPassword) {
		String s = getXML(censorPassword);
		int i = s.indexOf("sidebar-location");
		s = s.substring(i+"sidebar-location".length());
		i = s.lastIndexOf("/>");
		s = s.substring(0, i);
		s = s.trim();
		{
			StringBuffer sb = new StringBuffer();
			for(i = s.indexOf('\n'); i!=-1; i = s.indexOf('\n')) {
				sb.append(s.substring(0, i) + " ");
				s = s.substring(i+1).trim();
			}
			sb.append(s + " ");
			s = sb.toString().trim();
		}
		StringBuffer sb = new StringBuffer();
		for(i = s.indexOf('\r'); i!=-1; i = s.indexOf('\r')) {
			sb.append(s.substring(0, i) + " ");
			s = s.substring(i+1).trim();
		}
		sb.append(s);
		return sb.toString().trim();
	}
	
	public synchronized String getXML(boolean censorPassword) {
		String string;
		try {
			Document dom2 = DomFactory.newDocument();
			Element rootEle = dom2.createElement("sidebar-location");
			dom2.appendChild( rootEle );
			Iterator<String> keys = values.keySet().iterator();
			while(keys.hasNext()) {
				String key = keys.next();
				Object value = values.get(key);
				if(value instanceof String) {
					string = (String)value;
					if("password".equals(key)) {
						// The password is written only when savePassword, stored or defaulted, is
						// true, and is replaced by dots when censoring; otherwise it is left out
						// entirely.
						if(Boolean.TRUE.equals(getValue("savePassword", new Boolean(DEFAULT_SAVE_PASSWORD)))) {
							if(censorPassword) string = "..........";
						} else {
							string = null;
						}
					}
					// Empty strings are not written, so they read back later as absent keys.
					if(string!=null && string.length()>0) rootEle.setAttribute(key, string);
				} else if(value instanceof Boolean) {
					Boolean b = (Boolean)value;
					rootEle.setAttribute(key, Boolean.toString(b.booleanValue()));
				} else if(value instanceof Integer) {
					Integer i = (Integer)value;
					rootEle.setAttribute(key, Integer.toString(i.intValue()));
				}
			}
		    OutputFormat format = new OutputFormat( dom2);
		    format.setIndenting(true);
		    ByteArrayOutputStream bos = new ByteArrayOutputStream();
		    XMLSerializer serializer = new XMLSerializer(bos, format);
		    serializer.serialize(dom2);
		    string = new String(bos.toByteArray(), "UTF-8");
		} catch(Exception e) {
			// On any failure the error is logged and "" is returned.
			ErrorManager.println(e);
			string = "";
		}
		return string;
	}

	public Object clone() {
		return cloneLocation();
	}

	public abstract IOLocation createIOLocation(Cancellable cancellable) throws IOException;
	
	public String getNickname() {
		return (String)getValue("nickname", "");
	}
	public void setNickname(String nickname) {
		if(nickname==null) nickname = "";
		setValue("nickname", nickname);
	}
	
	public String getType() {
		// Null means no type is stored yet, which the type checks treat as free to set.
		return (String)getValue("type", null);
	}
	
}
