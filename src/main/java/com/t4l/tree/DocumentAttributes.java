/*
 * Stores a node's named values in two string-keyed maps, one persisted and one transient, plus
 * selection flags and a per-instance ID drawn from a static counter. Reads and writes lowercase
 * keys, locking the map for each access, and notifies registered PropertyChangeListeners when a
 * set changes the stored value. Values go out as XML, through a StAX writer or printed text, or
 * through Java serialization. For serialization, files, rectangles and shapes are wrapped in
 * serializable forms and other values are encoded into XMLShell objects. readObjectData restores
 * the files and decodes the shells through resolveReferences, and loadKeys fills a map from a StAX
 * reader or an XMLTag tree.
 */
package com.t4l.tree;

import com.google.common.collect.Maps;
import com.t4l.awt.SerializableShape;
import com.t4l.awt.ShapeUtils;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.geom.SerializableRectangle2D;
import com.t4l.html.Hyperlink;
import com.t4l.io.BytesOnlyObjectOutputStream;
import com.t4l.io.BytesResourceManager;
import com.t4l.io.ReadableResourceManager;
import com.t4l.io.ResourceManager;
import com.t4l.io.SerializableFile;
import com.t4l.io.TempFileResourceManager;
import com.t4l.obj.animation.ObjectAnimationSequence;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.looks.Look;
import com.t4l.util.CollectionFactory;
import com.t4l.util.Strings;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLShell;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;

import java.awt.Component;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * <p>Use this class to externalize how DomNodes store values. 
 * 
 */
public class DocumentAttributes {
	/**
	 * Each constructed instance and each readObjectData call takes the next value, so the first ID
	 * handed out is 1.
	 */
	static long uniqueCtr = 1;
	/**
	 * Persistent map; null until setValue, loadKeys, assignValues or readObjectData creates it.
	 * The getters treat null as empty.
	 */
	private Map<String,Object>	values = null;
	/**
	 * Not written by writeObjectData; setTransientValue creates it on first use.
	 */
	private Map<String,Object>	transientValues = null;
	transient Vector<PropertyChangeListener> listeners = null;
	boolean selected = false;
	/**
	 * Assigned at construction and replaced by readObjectData, so IDs are never read back from a
	 * stream.
	 */
	long uniqueID = uniqueCtr++;
	boolean indicated = false;
	
	public static final String NAME_KEY = "name";
	/**
	 * Cache for getName; clearCachedValues resets it to null so the next read consults the map.
	 */
	private String name = null;
	
	DocumentAttributes() {}
	
	/**Returns an iterator over the keys.
	   To get the value of a key, call {@link #getValue(String)}.
	*/
	public Iterator<String> getKeys() {return values.keySet().iterator();}

	/**Returns a new table of all the key/value pairs whose keys start with expectedPrefix.
     */
	Map<String,Object> getFamily(String expectedPrefix) {
		// Returns null when no persistent map exists yet.
		return getFamily(expectedPrefix, values);
	}
	
	Map<String,Object> getTransientFamily(String expectedPrefix) {
		return getFamily(expectedPrefix, transientValues);
	}
	
	/**
	 * The prefix is lowercased and then compared case-sensitively, so it matches keys stored
	 * through setValue, which lowercases them. Example: "Look." becomes "look.", which matches
	 * "look.color" but not "look". The result is a new Hashtable, so later changes to the source
	 * map do not reach it.
	 */
	private Map<String,Object> getFamily(String expectedPrefix, Map<String,Object> table) {
		if (table==null) return null;
		expectedPrefix = expectedPrefix.toLowerCase();
		Hashtable<String,Object> t = new Hashtable<String,Object>();
		// Locks the map as setValue does, so its keys cannot change while they are copied.
		synchronized(table) {
			Set<String> s = table.keySet();
			Iterator<String> i = s.iterator();
			while (i.hasNext()) {
				String key = i.next();
				if (key.startsWith(expectedPrefix)) t.put(key, table.get(key));
			}
		}
		return t;
	}
	
	long getUniqueID() {return uniqueID;}
	 
	boolean isSelected() {return selected;}
    void setIndicated(boolean b) {indicated = b;}
	void setSelected(boolean b) {selected = b;}
	boolean isIndicated() {return indicated;}
	
	/**Copies attributes (name/values pairs) from the source to this object after
	 * deleting all of the old attributes from this object.  This is a shallow method.
	 * It does not clone the keys or the values.
	 * However, you may specify to clone any recognized value which is not immutable.
	 * @param source - the object whose attributes will be copied to this object.
	 * @param cloneRecognizedValues - set this to true to clone any recognized value
	 * that is not immutable.
	 */
	void assignValues(DocumentAttributes source, boolean cloneRecognizedValues) {
		// Without this check, replacing values below would also empty source.values before the
		// copy runs, losing every value.
		if (source==this) return;
		// New maps are created rather than cleared, so this object and source never share a map.
		// source.values must not be null; source.transientValues may be.
		values = CollectionFactory.getHashMap();
		synchronized(values) {
			assignMap(source.values, values, cloneRecognizedValues);
		}
		transientValues = CollectionFactory.getHashMap();
		synchronized(values) {
			if (source.transientValues != null)
			assignMap(source.transientValues, transientValues, cloneRecognizedValues);
		}
		// Drops the cached name so getName reads the copied one.
		clearCachedValues();
	}
	
	/**
	 * The specific Shape types (Rectangle2D, Area, GeneralPath) are tested before the general
	 * Shape case. Each therefore keeps its own type when cloned, while any other Shape becomes a
	 * new GeneralPath. Values of unlisted types, such as strings, numbers and nodes, are shared,
	 * not copied.
	 */
	private static void assignMap(Map<String,Object> source, Map<String,Object> dest,
			boolean cloneRecognizedValues) {
		
		dest.clear();
		if (!cloneRecognizedValues) {
			dest.putAll(source);
		} else {
			Object value = null;
			Iterator<String> i = source.keySet().iterator();
			while (i.hasNext()) {
				String key = i.next();
				value = source.get(key);
				if      (value instanceof Rectangle2D) value = ((Rectangle2D)value).clone();
				else if (value instanceof Area)        value = ((Area)value).clone();
				else if (value instanceof GeneralPath) value = ((GeneralPath)value).clone();
				else if (value instanceof Look)        value = ((Look)value).clone();
				else if (value instanceof Shape)       value = new GeneralPath((Shape)value);
				else if (value instanceof ObjectAnimationSequence) value = ((ObjectAnimationSequence)value).clone();
				else if (value instanceof Hyperlink)   value = ((Hyperlink)value).clone();
				else if (value instanceof Point2D)     value = ((Point2D)value).clone();
				dest.put(key, value);
			}
		}
	}
	
	/**Clears any cached values this may contain, such as the name,
	so they are re-read from the attributes.*/
	protected void clearCachedValues() {
		name = null;
	}

	/**
	 * Reads in the order writeObjectData writes: two booleans, the value map, then the file table.
	 * Each file is then put back under every key that referred to it. The transient map starts
	 * empty, and XMLShell values are decoded last.
	 */
	void readObjectData(ObjectInputStream in) throws IOException, ClassNotFoundException {
		uniqueID = uniqueCtr++;
		selected = in.readBoolean();
		indicated = in.readBoolean();
		values = (Map<String,Object>) in.readObject();
		// Maps each file to the list of keys that held it, so a file used under several keys is
		// stored once.
		Hashtable<SerializableFile,Vector<String>> requiredFiles = (Hashtable<SerializableFile,Vector<String>>)in.readObject();
		Enumeration<SerializableFile> files = requiredFiles.keys();
		while (files.hasMoreElements()) {
			SerializableFile sf = files.nextElement();
			File f = sf.getFile();
			Vector<String> keys = requiredFiles.get(sf);
			for (int k=0; k<keys.size(); k++) values.put(keys.get(k), f);
		}
		transientValues = Maps.newHashMap();
		resolveReferences();
	}
	
	/**
	 * Writes one property element per key, lowercasing the key before the lookup. A node whose
	 * document has the given root is written as a "number" property holding its ID. Default Looks
	 * and the "id" key are skipped, and every other value goes through XMLUtils.encode. A stream
	 * error is printed and the loop moves on to the next key.
	 */
	void outputTable(XMLStreamWriter writer, ResourceManager rm, Iterator<String> keys, DocumentNode root) {
		while (keys.hasNext()) {
			String key = keys.next();
			key = key.toLowerCase();
			Object value;
			boolean handled = false;
			synchronized(values) {
				value = values.get(key);
			}
			try {
				if (value instanceof DocumentNode && root!=null &&
					((DocumentNode)value).getDocument().getRoot()==root) {
					handled = true;
					writer.writeStartElement("property");
					writer.writeAttribute("key", key);
					writer.writeAttribute("type", "number");
					writer.writeCharacters(""+((DocumentNode)value).getID());
					writer.writeEndElement(); //property
				}
				if (value instanceof Look && ((Look)value).isDefault()) {
					handled = true;
				}
				if (key.equals("id")) handled = true;
				if (!handled) { 
					Attribute attr = XMLUtils.createAttribute("key", key);
					XMLUtils.encode(writer, "property", new Attribute[] {attr}, value, rm);
				}
			} catch (XMLStreamException xs) {
				System.err.println("Error writing "+key+"="+value);
				xs.printStackTrace();
			}
		}
	}

	/**
	 * Plain-text form of the StAX writer above: a key element followed by the encoded value, each
	 * line prefixed by offset. Unlike that version, it also writes an "id" key.
	 */
	void outputTable(PrintStream out, String offset, ResourceManager rm, Iterator<String> keys, DocumentNode root) {
		while (keys.hasNext()) {
			String key = keys.next();
			key = key.toLowerCase();
			Object value;
			synchronized(values) {
				value = values.get(key);
			}
			String text = null;
			boolean handled = false;
			if (value instanceof Look && ((Look)value).isDefault()) {
				handled = true;
			}
			if (value instanceof DocumentNode && root!=null &&
				((DocumentNode)value).getDocument().getRoot()==root) {
				handled = true;
				text = offset+"<key>"+key+"</key>\n"+
						offset+"<number>"+((DocumentNode)value).getID()+"</number>";
			}
			
			if (!handled) text = offset+"<key>"+key+"</key>\n"+offset+XMLUtils.encode(value, rm);
			
			// text stays null only when a default Look was skipped.
			if (text!=null) out.println(text);
		}
	}
	
	/**Tests this object against another object for matching keys and values.<br>
	 *@param other - the object to compare with.
	 *@param transientAttributesAlso - true if transient values must also match.
	 *@return true if the given object's values equal this object's values.
	 */
	boolean valuesEqual(DocumentAttributes other, boolean transientAttributesAlso) {
		if (!valuesEqual(values, other.values)) return false;
		if (transientAttributesAlso)
			if (!valuesEqual(transientValues, other.transientValues)) return false;
		return true;
	}
	
	/**
	 * A null map counts as empty, so null and an empty map are equal. With equal sizes, a key
	 * missing from v2 reads as null and fails the comparison unless v1 also holds null there.
	 */
	private boolean valuesEqual(Map<String,Object> v1, Map<String,Object> v2) {
		int my_count    = v1==null? 0 : v1.size();
		int others_count= v2==null? 0 : v2.size();
		if (my_count != others_count) return false;
		if (v1==null) return true;
		
		Iterator<String> iter = v1.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			Object myValue = v1.get(key);
			Object theirValue = v2.get(key);
			if (myValue==null && theirValue==null) continue;
			if (myValue==null || theirValue==null) {
				System.out.println("one of values[key] is null: "+key);
				return false;
			}
			if (!isEquivalentTo(myValue, theirValue)) {
				System.out.println("values[key] are inequal: " +key);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Numbers match when they differ by less than 1e-8, so Integer 3 equals Double 3.0. Shapes are
	 * compared with ShapeUtils, Looks with isEquivalentTo, and everything else with equals.
	 */
	private boolean isEquivalentTo(Object obj1, Object obj2) {
		if (obj1 instanceof Number && obj2 instanceof Number) {
			Number n1 = (Number)obj1;
			Number n2 = (Number)obj2;
			final double d = Math.abs(n1.doubleValue()-n2.doubleValue());
			return (d<0.00000001);
		}
		if (obj1 instanceof Shape && obj2 instanceof Shape) {
			Shape s1 = (Shape)obj1;
			Shape s2 = (Shape)obj2;
			return ShapeUtils.shapesEqual(s1,s2);
		}
		if (obj1 instanceof Look && obj2 instanceof Look) {
			Look l1 = (Look)obj1;
			Look l2 = (Look)obj2;
			return l1.isEquivalentTo(l2);
		}
		return obj1.equals(obj2);
	}
	
	/**
	 * Only the persistent map is written; transient values and the unique ID are not.
	 */
	void writeObjectData(ObjectOutputStream out) throws IOException {
		out.writeBoolean(selected);
		out.writeBoolean(indicated);
		writeObjectMapData(out, values, true);
	}
	
	/**
	 * Null keys and values are dropped. A node under "link" or "parent" becomes its Long ID, while
	 * other nodes fall through to the later tests. Rectangles and GeneralPaths are wrapped, files
	 * are grouped into requiredFiles, Serializable values are kept as they are, and other Shapes
	 * are wrapped. Anything left is encoded into an XMLShell. The map is written before the file
	 * table, matching readObjectData.
	 */
	void writeObjectMapData(ObjectOutputStream out, Map<String,Object> table, boolean encodeNonSerializableValues) throws IOException {
		if (table==null) table = CollectionFactory.getHashMap();
		//Make sure that the values in this hashtable
		//can be serialized:
		Map<String,Object> v = CollectionFactory.getHashMap();
		Iterator<String> iter = table.keySet().iterator();
		Hashtable<SerializableFile,Vector<String>> requiredFiles = new Hashtable<SerializableFile,Vector<String>>();
		while (iter.hasNext()) {
			String key = iter.next();
			Object value = table.get(key);
			
			if (key==null || value==null) continue;
			if (value instanceof DocumentNode) {
				//link and parent nodes are stored by ID; other nodes are serialized
				if (key.equals("link")
				 || key.equals("parent")) value = new Long(((DocumentNode)value).getID());
				else {
					if (Debugger.isDebugging()) System.err.println(getName()+" writeObjectMapData Serializing Node for key:"+key);
				}
			}
			// Tested before the Serializable case, so every Rectangle2D goes through the wrapper.
			if (value instanceof Rectangle2D) {
				v.put(key, new SerializableRectangle2D((Rectangle2D) value));
				continue;
			}
			if (value instanceof GeneralPath) {
				v.put(key, new SerializableShape((GeneralPath) value));
				continue;
			}
			// Files are kept out of v. Keys whose files give equal SerializableFile objects share
			// one entry and one key list.
			if (value instanceof File) {
				File f = (File)value;
				SerializableFile sf = new SerializableFile(f, true);
				Vector<String> keys = requiredFiles.get(sf);
				if (keys==null) {
					keys = new Vector<String>();
					requiredFiles.put(sf, keys);
				}
				keys.add(key);
				continue;
			}
			if (value instanceof Serializable) {
				v.put(key, value);
				continue;
			}
			if (value instanceof Shape) {
				v.put(key, new SerializableShape((Shape) value));
				continue;
			}
			if (encodeNonSerializableValues) {
				ReadableResourceManager rrm;
				// A BytesOnlyObjectOutputStream gets in-memory byte resources; any other stream
				// gets temp-file resources.
				if (out instanceof BytesOnlyObjectOutputStream) rrm = new BytesResourceManager();
				else                                            rrm = new TempFileResourceManager();
				Object keyValue = encodeValue(value, rrm);
				v.put(key, keyValue);
				continue;
			} else if (value instanceof Serializable && !(value instanceof Component)) {
				v.put(key, value);
			}
		}
		
		out.writeObject(v);
		out.writeObject(requiredFiles);
	}
	
	/**Wraps a value in an XMLShell, using the XML text encoding unless sax.parsing is enabled.*/
	public static XMLShell encodeValue(Object value, ReadableResourceManager srm) {
		XMLShell keyValue;
		if (PreferenceManager.roaming!=null &&
		    PreferenceManager.roaming.getBoolean("sax.parsing", false))
					keyValue = new XMLShell(value, srm);
		else keyValue = new XMLShell(XMLUtils.encode(value, srm), srm);
		return keyValue;
	}
	
	/**
	 * Both maps must exist, because the helper locks on the map it is given. readObjectData
	 * creates transientValues before calling this.
	 */
	void resolveReferences() {
		resolveReferences(values);
		resolveReferences(transientValues);
	}
	
	/**
	 * Replaces each XMLShell value with the result of XMLUtils.decodeNode on the shell's XML and
	 * table. Both preference branches make the same call. Checked exceptions are rethrown wrapped
	 * in RuntimeException, which stops the pass.
	 */
	private static void resolveReferences(Map<String,Object> map) {
		Object value = null;
		Set<String> set = null;
		synchronized(map) {
			set = map.keySet();
			Iterator<String> keyIterator = set.iterator();
			while (keyIterator.hasNext()) {
				String key = keyIterator.next();
				value = null;
				value = map.get(key);
				if (key.equals("parent") && value instanceof Long) {
				}
				if (value instanceof XMLShell) {
					XMLShell xml = (XMLShell) value;
					if (PreferenceManager.roaming!=null &&
					    PreferenceManager.roaming.getBoolean("sax.parsing", false)) {
								try {
									map.put(key, XMLUtils.decodeNode(xml.getXML(), xml.getTable()));
								} catch (RuntimeException ex) {
									throw ex;
								} catch (Exception ex) {
									throw new RuntimeException(ex);
								}
							}
					else {
						// XMLUtils.encode escaped the text inside the outer tag; this decodeNode strips
						// that tag and unescapes the text.
						try {
							map.put(key, XMLUtils.decodeNode(xml.getXML(), xml.getTable()));
						} catch (RuntimeException ex) {
							throw ex;
						} catch (Exception ex) {
							throw new RuntimeException(ex);
						}
					}
				}
			}
		}
	}

	/**
	 * Holds the lock on values for the whole write, and passes the root so that references to
	 * nodes in this document are written as IDs.
	 */
	void outputXML(XMLStreamWriter writer, ResourceManager rm, DomDocument doc) {
		if (values==null) return;
		synchronized(values) {
			Set<String> set = values.keySet();
			Iterator<String> iter = set.iterator();
			outputTable(writer, rm, iter, doc.getRoot());
		}
	}

	void outputXML(PrintStream out, String offset, ResourceManager rm, Document doc) {
		if (values==null) return;
		synchronized(values) {
			Set<String> set = values.keySet();
			Iterator<String> iter = set.iterator();
			outputTable(out, offset, rm, iter, doc.getRoot());
		}
	}

    
   /**
    * Reads properties until the next event starts or ends a "child" element, or until the document
    * ends. If the current event is a property start, its key is used first. An end element clears
    * the key, and a property start sets it. The value is then decoded from the reader and the key
    * cleared. Name values lose a trailing ".snippet" and then a trailing ".button":
    * "a.button.snippet" gives "a.button" and then "a". A failed property is printed and reading
    * continues.
    */
   static void loadKeys(StaxDocumentReader docReader, Map<String,URL> resources, Map<String,Object> destination) {
	   String propertyKey = null;
	   try {
		   XMLEvent event = docReader.currentEvent();
		   if (event.isStartElement()) {
			   StartElement se = event.asStartElement();
			   String name = se.getName().getLocalPart();
			   if (name.equals("property")) propertyKey = XMLUtils.getAttribute(event, "key", null);
		   }
		   while (docReader.hasNextEvent()) {
			   // Peeks before consuming, so a child element is left in the stream for the caller.
			   XMLEvent peeked = docReader.peek();
			   if (peeked.isStartElement()) {
				   StartElement se = peeked.asStartElement();
				   String name = se.getName().getLocalPart();
				   if (name.equals("child")) break;
			   } else if (peeked.isEndElement()) {
				   EndElement ee = peeked.asEndElement();
				   String name = ee.getName().getLocalPart();
				   if (name.equals("child")) break;
			   }
			   event = docReader.nextEvent();
			   if (event.isEndElement()) {
				   propertyKey = null;
			   } else if (event.isStartElement()) {
				   StartElement se = event.asStartElement();
				   String name = se.getName().getLocalPart();
				   if (name.equals("child")) break;
				   if (name.equals("property")) propertyKey = XMLUtils.getAttribute(event, "key", null);
			   } else if (event.isEndDocument()) break;
			   // A null decode is dropped, with a warning unless the key is a preview.
			   if (propertyKey!=null) {
				   try {
					   Object obj = XMLUtils.decodeNode(docReader, resources);
					   if (obj!=null) {
						   if (propertyKey.equals(NAME_KEY)) {
							   String s = obj.toString();
							   if (s.endsWith(".snippet")) {
								   s = s.substring(0, s.length() - ".snippet".length());
							   }
							   if (s.endsWith(".button")) {
								   s = s.substring(0, s.length() - ".button".length());
							   }
							   obj = s;
						   }
						   synchronized(destination) {
							   destination.put(propertyKey, obj);
						   }
					   } else if (propertyKey.equalsIgnoreCase("large_preview") ||
							   propertyKey.equalsIgnoreCase("preview")) {
						   //no warning for previews
					   } else {
						   System.err.println("Was unable to decode object for property \""+propertyKey+"\". This property was not loaded.");
					   }
				   } catch (Exception e) {
					   e.printStackTrace();
				   }
				   propertyKey = null;
			   }
		   }
	   } catch (XMLStreamException e) {
		   e.printStackTrace();
	   }
   }
   
    /**This loads keys from an XML document into the provided destination.
     */
    static void loadKeys(XMLTag tag, Map<String,URL> resources, Map<String,Object> destination) {
        for (int k=0; k<tag.getTagCount(); k++) {
        	XMLTag child = tag.getTag(k);
            if (child.getName().equalsIgnoreCase("key")) {
                String keyName = child.getValue();
                k++;
                if (k>=tag.getTagCount()) {
                    System.err.println("There was a dangling key \""+keyName+"\" with no value following it.");
                    break;
                }
                child = tag.getTag(k);
                if (child.getName().equalsIgnoreCase("key"))
                {
                    System.err.println("There were two keys in a row in the XML data structure.  The first key \""+keyName+"\" will be ignored.");
                    // Steps back so the loop increment returns to the second key and treats it as
                    // a key.
                    k--;
                    continue;
                } else if (child.getName().equalsIgnoreCase("child")) {
                	continue;
                }
                
                try {
                	Object obj = XMLUtils.decode(child, resources);
                	if (obj!=null) {
	  					// Same name suffix trimming as in the StAX version above.
	  					if (keyName.equals(NAME_KEY)) {
	  						String s = obj.toString();
		  					if (s.endsWith(".snippet")) {
		  						s = s.substring(0, s.length() - ".snippet".length());
		  					}
		  					if (s.endsWith(".button")) {
		  						s = s.substring(0, s.length() - ".button".length());
		  					}
		  					obj = s;
		  				}
	  					synchronized(destination) {
	  						destination.put(keyName, obj);
	  					}
	  				} else if (keyName.equalsIgnoreCase("large_preview") ||
	  							   keyName.equalsIgnoreCase("preview")) {
				           //no warning for previews
	  				} else {
	  					System.err.println("Was unable to decode <"+keyName+"> "+child.getValue()+" </"+keyName+">.  This property was not loaded.");
	  				}
                } catch (Exception e) {
                    System.err.println("An error occurred while parsing the following:");
                    XMLUtils.println(System.err, child, "\t");
                    ErrorManager.println(e);
                }
            }
        }
    }
    
    /**
     * Creates the map if absent; loaded keys are added to any existing ones.
     */
    void loadKeys(XMLTag xml, Hashtable<String,URL> resources) {
    	if (values==null) values = CollectionFactory.getHashMap();
    	loadKeys(xml, resources, values);
    }
    
    void loadKeys(StaxDocumentReader docReader, Hashtable<String,URL> resources) {
    	if (values==null) values = CollectionFactory.getHashMap();
    	loadKeys(docReader, resources, values);
    }
	
	/**
	 * Cached after the first call: it reads NAME_KEY and falls back to the default name. A name
	 * set directly through setValue does not replace a cached one until clearCachedValues runs.
	 */
	String getName() {
		if (name==null) {
			name = (String)getValue(NAME_KEY);
			if (name==null) name = getDefaultName();
		}
		return name;
	}

	/**
	 * Updates the cache and the stored value together. A null value removes the key, and the next
	 * getName call returns the default.
	 */
	void setName(String value) {
		name = value;
		setValue(NAME_KEY, value);
	}

	public static String getDefaultName() {return Strings.Get("SelectableObject.DefaultObjectName");}
	
	
	Object getTransientValue(String key) {
		if (transientValues==null) return null;
		return getValue(transientValues, key);
	}
	
	/**
	 * Returns a copy taken under the lock; it is empty when no transient map exists.
	 */
	Map<String,Object> getTransientValues() {
		Map<String,Object> newTable = CollectionFactory.getHashMap();
		if (transientValues!=null) synchronized(transientValues) {
			newTable.putAll(transientValues);
		}
		return newTable;
	}
	
	Object getValue(String key) {
		if (values==null) return null;
		return getValue(values, key);
	}
	
	/**
	 * Lowercasing makes "Name" and "name" the same key, matching setValue.
	 */
	private Object getValue(Map<String,Object> table, String key) {
		key = key.toLowerCase();
		Object obj;
		synchronized(table) {obj = table.get(key);}
		return obj;
	}

	public Map<String,Object> getValues() {
		Map<String,Object> newTable = CollectionFactory.getHashMap();
		if (values!=null) synchronized(values) {
			newTable.putAll(values);
		}
		return newTable;
	}
	
	protected void dumpValues() {System.out.println(values);}
	
	boolean isTransientKey(String key) {
		if (transientValues==null) return false;
		// Lowercases the key, as the setters do.
		return transientValues.containsKey(key.toLowerCase());
	}
	
	boolean setTransientValue(String key, Object value) {
		if (transientValues==null) transientValues = CollectionFactory.getHashMap();
		return setValue(key, value, transientValues);
	}
	
	/**
	 * Skips null keys. Each entry fires its own change event, and a null value removes its key.
	 */
	void setTransientValues(Map<String,Object> map) {
		Iterator<String> i = map.keySet().iterator();
		while (i.hasNext()) {
			String key = i.next();
			if (key==null) continue;
			setTransientValue(key, map.get(key));
		}
	}
	
	/**Sets a value to be associated with the given key.
	* @return true if the stored value changed.
	*/
	boolean setValue(String key, Object obj) {
		if (values==null) values = CollectionFactory.getHashMap();
		return setValue(key, obj, values);
	}
	
	/**
	 * A null value removes the key and counts as a change only if the key was present. Otherwise
	 * there is a change when no old value existed, when two DocumentNodes are not the same object,
	 * or when isEquivalentTo fails. So replacing 2 with 2.0 stores 2.0 but returns false and fires
	 * nothing. The event is fired after the lock is released.
	 */
	private boolean setValue(String key, Object obj, Map<String,Object> map) {
		key = key.toLowerCase();
		boolean changed = false;
		Object oldValue = null;
		synchronized(map) {
			if (obj==null) {
				if (map.containsKey(key)) {
					oldValue = map.get(key);
					changed = true;
				}
				map.remove(key);
			} else {
				oldValue = map.get(key);
				if (oldValue==null) changed = true;
				else
				if (oldValue instanceof DocumentNode &&
					obj instanceof DocumentNode) changed = oldValue != obj;
				else changed = !isEquivalentTo(oldValue, obj);
				map.put(key, obj);
			}
		}
		if (changed) {
			firePropertyChanged(key, oldValue, obj);
		}
		return changed;
	}
	
	/**
	 * Register to receive notifications when node properties change.
	 * 
	 */
	void addPropertyChangeListener(PropertyChangeListener l) {
		// The list is created on first registration; adding the same listener again does nothing.
		if (listeners==null) listeners = new Vector<PropertyChangeListener>();
		if (listeners.contains(l)) return;
		listeners.add(l);
	}
	
	/**
	 * Remove a previous property change listener.
	 */
	void removePropertyChangeListener(PropertyChangeListener l) {
		if (listeners==null) return;
		listeners.remove(l);
	}
	

	/**
	 * Each listener gets a new event whose source is this object. A listener's exception is
	 * printed and the remaining listeners are still called.
	 */
	void firePropertyChanged(String key, Object oldValue, Object newValue) {
		if (listeners==null) return;
		for (int k=0; k<listeners.size(); k++) {
			PropertyChangeListener listener =
					listeners.get(k);
			try {
				listener.propertyChange(
					new PropertyChangeEvent(
					this, key, oldValue, newValue ));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
