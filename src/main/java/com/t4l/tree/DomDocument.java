package com.t4l.tree;

import com.t4l.awt.Cacheable;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.error.ErrorManager;

import java.awt.image.BufferedImage;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Keeps an ID-keyed map of acquired nodes and a single lock, and registers itself in a static weak
 * list so checkCachedStates can reach every live instance without keeping it alive.
 */
public class DomDocument implements Document
{
	//holds every node acquired by this document, keyed by ID
	Map<Long,DocumentNode> allElements = new HashMap<Long,DocumentNode>();

	private DocumentNode root = null;

	private ReentrantLock lock = new ReentrantLock();

	public DomDocument(DocumentNode rootNode)
	{
		root=rootNode;
		// The root is acquired at construction, so its ID is always in the map unless it is
		// released later.
		allElements.put(new Long(rootNode.getID()), rootNode);

		synchronized(references)
		{
			boolean found = false;
			// A brand new instance cannot already be in the list, so this scan only costs time; it
			// stops at the first match.
			for(int i=0; i <references.size() && !found; i++)
			{
				WeakReference r = references.get(i);
				if(r.get() == this)
					found = true;
			}
			if(! found)
				references.add(new WeakReference(this));
		}
	}

	/**
	 * Weak references let collected documents disappear; the stale entries are pruned only by
	 * checkCachedStates.
	 */
	private static Vector<WeakReference<DomDocument>> references = new Vector<WeakReference<DomDocument>>();

	/**
	 * Prints the cached state of every node of every live DomDocument, and drops
	 * the references to documents that have been collected.
	 */
	public static void checkCachedStates()
	{
		DocumentNode root = null;

		// Holding the Vector's monitor keeps constructors from adding entries while the iterator
		// walks it.
		synchronized(references)
		{
			Iterator<WeakReference<DomDocument>> iterator = references.iterator();
			while(iterator.hasNext())
			{
				WeakReference<DomDocument> ref = iterator.next();
				DomDocument doc = ref.get();
				if(doc != null)
				{
					root = doc.getRoot();
					checkCachedStates(root, "");
				}
				else
					iterator.remove();
			}
		}
	}
	private static void checkCachedStates(DocumentNode node, String indention)
	{
		StringBuffer sb = new StringBuffer();

		sb.append(indention);

		String className = node.getClass().getName();
		int dot = className.lastIndexOf('.');
		// lastIndexOf returns -1 for a class in the default package, so substring(0) keeps the
		// whole name.
		className = className.substring(dot + 1);

		sb.append(className + " " + node.getID() + " \"" + node.getName() + "\"");
		if(node instanceof Cacheable)
		{
			Cacheable c = ((Cacheable) node);
			// Only Cacheable nodes report cache state and big values; other nodes print just
			// class, ID and name.
			if(!c.isCached())
				sb.append(" Uncached");

			//show if any of our big values are not yet cached
			String bigItems = describeBigItems(node.getValues());
			if(bigItems.length() > 0)
				sb.append("(values include: " + bigItems + ")");

			bigItems = describeBigItems(node.getTransientValues());
			if(bigItems.length() > 0)
				sb.append("(transient values include: " + bigItems + ")");
		}

		System.out.println(sb);

		//recurse
		for(int i=0; i < node.getChildCount(); i++)
		{
			DocumentNode child = node.getChildAt(i);
			checkCachedStates(child, indention + "   ");
		}
	}
	//lists the images and uncached image paints among the values
	private static String describeBigItems(Map map)
	{
		StringBuffer sb2 = new StringBuffer();

		Iterator keys = map.keySet().iterator();
		StringBuffer bigItems = new StringBuffer();
		while(keys.hasNext())
		{
			Object key = keys.next();
			Object value = map.get(key);
			if(value instanceof BufferedImage)
			{
				BufferedImage bi = (BufferedImage) value;
				bigItems.append(bi.getWidth() + "x" + bi.getHeight() + " image [" + key + "]" + " ");
			}
			else if(value instanceof CachingTexturePaint)
			{
				CachingTexturePaint ctp = (CachingTexturePaint) value;
				if(!ctp.isCached())
				{
					BufferedImage bi = ctp.getImage();
					bigItems.append(bi.getWidth() + "x" + bi.getHeight() + " image.paint [" + key + "]" + " ");
				}
			}
		}
		return bigItems.toString().trim();
	}
	
	public Lock getDocumentLock()
	{
		return lock;
	}

	public DocumentNode getObjectByID(long id)
	{
		return getObjectByID(id, true);
	}

	boolean containsDocumentNode(DocumentNode n)
	{
		return containsDocumentNodeWithID(n.getID());
	}
	boolean containsDocumentNodeWithID(long id)
	{
		// The map only records acquired nodes, so this answers membership by ID, not by walking
		// the tree.
		return allElements.containsKey(new Long(id));
	}
	/**
	 * Returns false without replacing the stored node when the ID is already taken, so the first
	 * node with an ID wins.
	 */
	boolean acquireDocumentNode(DocumentNode n)
	{
		if(! allElements.containsKey(new Long(n.getID())))
		{
			allElements.put(new Long(n.getID()), n);

			return true;
		}
		else
			return false;
	}
	boolean releaseDocumentNode(DocumentNode n)
	{
		if(allElements.containsKey(new Long(n.getID())))
		{
			allElements.remove((new Long(n.getID())));
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Collects the nodes of this document's tree that have the given ID.
	 * @param id the ID to look for
	 * @param collectAll whether to keep visiting after the first match
	 * @param correctStrays whether nodes pointing at another document are reassigned to this one
	 * @return the DocumentNodes found that match the given id.
	 */
	private List<DocumentNode> collectObjectsByID(final long id, final boolean collectAll, final boolean correctStrays)
	{
		final List<DocumentNode> foundNodes = new ArrayList<DocumentNode>();

		//first check the map of acquired nodes
		if(! collectAll && allElements.containsKey(new Long(id)))
		{
			DocumentNode node = allElements.get(new Long(id));
			//the map is only trusted if the node still belongs to this document
			if(node.getDocument() == this)
			{
				foundNodes.add(node);
				return foundNodes;
			}
		}
	
		DocumentNodeInterface.Visitor finder = new DocumentNodeInterface.Visitor()
		{
			public boolean visit(DocumentNode node)
			{
				if(node.getID() == id)
				{
					foundNodes.add(node);
				}
				//repair nodes that still point at another document
				if(correctStrays && node.getDocument() != DomDocument.this)
				{
					// Diagnostics go to standard out before the node is reassigned, so the log
					// shows the foreign document it pointed at.
					System.out.println("DomDocument.collectObjectsByID found invalid document tree");
					System.out.println(DomDocument.this);
					System.out.println(node.getClass()+" "+node);
					if(node.getParent() != null)
					{
						System.out.println(node.getParent().getClass()+" "+node.getParent());
					}
					else
					{
						System.out.println("no parent");
					}
					System.out.println("---"+ErrorManager.getStackTrace());
					node.setDocument(DomDocument.this);
				}
				//stop visiting once a single match is enough
				return collectAll || foundNodes.size() == 0 || correctStrays;
			}
		};
		// A null root yields an empty list rather than an exception.
		if(getRoot() != null)
			getRoot().accept(finder);

		return foundNodes;
	}
	/**
	 * Finds the node with the given ID.  If correctStrays is set, the whole tree is visited and
	 * nodes that point at another document are reassigned to this one.
	 */
	public DocumentNode getObjectByID(long id, boolean correctStrays)
	{
		List<DocumentNode> nodes = collectObjectsByID(id, false, correctStrays);

		// With correctStrays the walk covers the whole tree even after a match, but only the first
		// match is returned.
		if(nodes.size() == 0)
			return null;
		else
			return nodes.get(0);
	}
	public DocumentNode getObjectAtPosition(int[] position)
	{
		DocumentNode node=getRoot();
		String history="";
		for(int i=0; i<position.length; i++)
		{
				try{
			// A bad index is logged and the loop keeps going from the last node reached, so the
			// result may be an ancestor of the requested position.
			node=node.getChildAt(position[i]);
				history+=" child "+position[i]+"->";
				}catch(RuntimeException e){
				String path="";
				for(int j=0; j<position.length; j++)
				path+="[ "+position[j]+" ]";
				System.err.println("position: "+path);
				System.err.println("history: "+history);
				if(node==null)
				System.err.println("t = null");
				else
				System.err.println("t.getClass().getName() = "+node.getClass().getName());
				System.err.println("Document.getClass().getName() = "+getClass().getName());
				}
		}
		return node;
	}
	public DocumentNode getRoot()
	{
		return root;
	}

	/**
	 * Document-level values are stored in the root node's attributes; root must not be null here.
	 */
	public Object getTransientValue(String key)
	{
		return root.attributes.getTransientValue(key);
	}
	public Iterator<String> getKeys()
	{
		return root.attributes.getKeys();
	}
	public boolean setTransientValue(String key, Object value)
	{
		return root.attributes.setTransientValue(key, value);
	}
	public Object getValue(String key)
	{
		return root.attributes.getValue(key);
	}
	public boolean setValue(String key, Object value)
	{
		return root.attributes.setValue(key, value);
	}
}
