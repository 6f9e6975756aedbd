package com.t4l.xml;

import java.io.StringWriter;
import java.util.Vector;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

//================================================================
/**
 * A class of useful DOM related functions.
 */
public class DomUtils {
	
	/**
	 * Matches child names against the literal "child" with case, unlike getNodeByName which
	 * ignores case.
	 */
	public static NodeList getChildNameNode (Node node) {
		NodeList children = node.getChildNodes ();
        Vector childs = new Vector();
        for (int i=0; i<children.getLength(); i++) {
        	if (children.item(i).getNodeName().equals("child")) {
        		childs.add(children.item(i));
        	}
        }
        return new VectorNodeList(childs);
    }

    /**
     * Wraps a Vector so a filtered selection can be handed back as a DOM NodeList; item() throws
     * on an index out of range instead of returning null.
     */
    static class VectorNodeList implements NodeList {
    	private final Vector vector;

    	public VectorNodeList (Vector vector) {
    		this.vector = vector;
    	}
    	public int getLength() {
    		return vector.size();
    	}
    	public Node item(int index) {
    		return (Node) vector.get(index);
    	}

    }

    /** Returns the document type from the document node. */
    public static String getDocumentType(Node node) {
        return getNodeByName(node, XMLConstants.TYPE);
    }

    /**
     * Returns the creator application name from the document node.
     * We assume we can look for the "key" tag and assume the tag after that
     * will be the data value.
     */
    public static String getDocumentCreator(Node node) {
        String creator = null;
        Element doc = node.getOwnerDocument().getDocumentElement();
        // Every child of the document element is tested, including the last; no children means
        // no creator is found.
        Node cur = doc.getFirstChild();
        while (cur != null) {
        	Node next = cur.getNextSibling();
        	if (cur.getNodeType() == Node.ELEMENT_NODE) {
        		Element el = (Element)cur;
        		String key = el.getAttribute("key");
        		// Two layouts are accepted: an element with key="creator" holding the text, or a
        		// <key>creator</key> element whose following sibling is a <value> element.
        		if (key != null && key.equalsIgnoreCase("creator")) {
        			creator = el.getTextContent();
        			break;
        		}
        	}
        	if (cur.getNodeName().equalsIgnoreCase (XMLConstants.KEY) 
        			&& cur.getTextContent().equalsIgnoreCase(XMLConstants.CREATOR)) {

        		if (next != null && next.getNodeName().equalsIgnoreCase(XMLConstants.VALUE)) {
        			creator = next.getTextContent();
        			break;
        		}
        	}
        	cur = next;
        }
        if (creator == null)
            creator = "unknown";
        // Strips one leading and one trailing quote. A lone quote "\"" becomes the empty string,
        // since start 1 and end 0 would be invalid only if both applied; here end becomes 0 and
        // start 1, which throws.
        int start = 0;
        int end = creator.length();
        if (creator.startsWith("\"")) {
        	start = 1;
        }
        if (creator.endsWith("\"")) {
        	end = end - 1;
        }
        creator = creator.substring(start,end);
        return creator;
    }

    /** Returns value of the named node from the document node. */
    public static String getNodeByName(Node node, String name) {
        String ret = "unknown";
        // A document node is replaced by its root element so its direct children are searched.
        if (node.getNodeType() == Node.DOCUMENT_NODE) {
            node = ((Document)node).getDocumentElement();
        }
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeName().equalsIgnoreCase (name)) {
                ret = children.item(i).getTextContent();
                // A match with null text keeps searching; if none is found, the result stays
                // "unknown".
                if (ret != null) break;
            }
        }
        return ret;
    }

    /**
     * Counts the nodes, text included, that come before n in document order, as
     * XMLTag.getOffsetFromRoot does: each earlier sibling adds one for itself plus its
     * descendants, walking up through every ancestor. 0 for a node without a parent.
     */
    public static int getOffsetFromRoot(Node n) {
        int ret = 0;
        for (Node parent = n; parent.getParentNode() != null; parent = parent.getParentNode()) {
            for (Node s = parent.getPreviousSibling(); s != null; s = s.getPreviousSibling()) {
                ret += 1 + getDescendantCount(s);
            }
        }
        return ret;
    }

    private static int getDescendantCount(Node n) {
        int ret = 0;
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
            ret += 1 + getDescendantCount(c);
        }
        return ret;
    }

	/** Parses the given string and returns an element containing the
	 * document node.
	 * @param doc An XML document.
	 * @return The document element.
	 */
	public static Element parseXML(String doc) {
		// parse the document and retrieve the document element
		try {
			Document sourceDoc = DomFactory.parse(doc);
			return sourceDoc.getDocumentElement();
		}
		catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/** Parse out and return the error from the given element. */
	public static String getError(Element e) {
		String ret = getElementValue(e, "Error");
		// Tries "Error" first, then "error", because tag names are case-sensitive.
		if (ret == null) ret = getElementValue(e, "error");
		return ret;
	}
	
	/** Get the value of the first element in the given Element that matches
	 * the given name. For example, given xml input like this:
<xml>
<my-tag>my-value</my-tag>
<my-tag2>my-value2</my-tag2>
</xml>
	 * if you wanted to retrieve "my-value", you would call with
	 * getElementValue(e, "my-tag").
	 * 
	 * @param e The element to pull the value out of.
	 * @param name The tag-name within the element e to look for.
	 * @return The value of the given tag in the element e.
	 */
	public static String getElementValue(Element e, String name) {
		String value = null;
		try {
			NodeList nl;
			nl = e.getElementsByTagName(name);
			if (null == nl) return null;
	
			Element el;
			el = (Element)nl.item(0);
			if (null == el) return null;

			Node namechild = el.getFirstChild();
			if (null == namechild) return null;
			
			// Returns only the first child's value, so text split across several nodes or led by
			// an element is cut short.
			value = namechild.getNodeValue();
		}
		catch (Exception e2) {value = null;}
		return value;
	}

	/** Get the text of all of the given node's children. */
    public static String getNodeValue(Node currentNode) { 
        if (currentNode == null) {
          return null;
        }

        // should be text content here
        StringBuffer buf = new StringBuffer();
        NodeList children = currentNode.getChildNodes();

        for (int i=0;i<children.getLength();i++) {
          Node textChild = children.item(i);
          // Only text nodes count; CDATA and element children are skipped with a warning.
          if (textChild.getNodeType() != Node.TEXT_NODE) {
            System.err.println(
                "Mixed content! Skipping child element " + 
                        textChild.getNodeName());
            continue;
          } 
          buf.append(textChild.getNodeValue());
        }

        return buf.toString();
    }

	/** Find a child node by name. */
    public static Node findChildNode(Node currentNode, String name) {
       // look for the given node
       NodeList children = currentNode.getChildNodes();
       for (int i=0;i<children.getLength();i++) {
           Node node = children.item(i);
           if (node.getNodeName().equals(name)) {
               return node;
           }
       }
       return null;
    }

    //================================================================
	/** Write the given element out to a string. The string includes neither
	 * the XML declaration "<?xml version="1.0" ... ?>" nor a DOCTYPE 
	 * declaration.
	 */
	public static String nodeToString (Node doc) {
        StringWriter sw = new StringWriter ();
        try {
        	OutputFormat of = new OutputFormat("xml", "UTF-8", true);
        	of.setOmitXMLDeclaration(true);
        	// create the serializer
        	XMLSerializer serializer = new XMLSerializer(sw, of);
        	if (doc.getNodeType() == Node.ELEMENT_NODE) {
        		serializer.serialize((Element) doc);
        	} else if (doc.getNodeType() == Node.DOCUMENT_NODE) {
        		serializer.serialize((Document)doc);
        	} else {
        		// Any other node type serializes its whole owner document, not just the node.
        		serializer.serialize (doc.getOwnerDocument());
        	}
        } catch (Exception te) {
			te.printStackTrace();
            System.out.println("DomUtils.nodeToString Exception");
        }

		// On failure the caller gets whatever was written so far, perhaps empty.
		return sw.toString();
	}

	/** Do a special purpose test for node equality which is less
	 * strict than simple reference equality.
	 */

	public static boolean nodesEqual(Node first, Node second) {
		// A null first argument throws; a null second returns false.
		if (second == null)
			return false;
		if (first.equals(second)) {
			return true;
		}
		else {
			if (first.getNodeType() == second.getNodeType()) {
				
				if (first.getNodeType() == Node.DOCUMENT_NODE) {
					first = ((Document)first).getDocumentElement();
					second = ((Document)second).getDocumentElement();
				}
				if (first.getNodeType() == Node.ELEMENT_NODE) {
					return elementsEqual ((Element)first, (Element)second);
				}
			}
			// Nodes with a null value, such as elements under a document of different type
			// handling, would throw here.
			return first.getNodeType() == second.getNodeType() &&
					first.getNodeName().equals(second.getNodeName()) &&
					first.getNodeValue().equals(second.getNodeValue()) &&
					first.getTextContent().equals(second.getTextContent());
		}
	}

	public static boolean elementsEqual(Element first, Element second) {
		// This algorithm is quadratic in the number of children.
		if (first.hasAttributes() != second.hasAttributes())
			return false;

		if (first.hasChildNodes() != second.hasChildNodes())
			return false;

		// check the attributes of the two elements
		NamedNodeMap attr = first.getAttributes();
		for (int i=0; i < attr.getLength(); i++) {
			Node fnode = attr.item(i);
			Node snode = second.getAttributeNode(fnode.getNodeName());
			if (!nodesEqual(fnode, snode)) {
				return false;
			}
		}

		// check the children of the element
		NodeList firstlist = first.getChildNodes();
		NodeList secondlist = second.getChildNodes();
		if (firstlist.getLength() != secondlist.getLength()) {
			return false;
		}

		boolean childsEqual = true;
		// Each first child only needs some equal child in the second list, so counts of repeated
		// children are not compared.
		for (int i=0; i < firstlist.getLength(); i++) {
			Node fnode = firstlist.item(i);

			boolean foundEqualChild = false;
			for (int j=0; j < secondlist.getLength(); j++) {
				Node snode = secondlist.item(j);
				foundEqualChild = nodesEqual(fnode, snode);
				if (foundEqualChild) break;
			}
			if (!foundEqualChild) {
				childsEqual = false;
				break; // from for loop
			}
		}
		return childsEqual;
	}

}
