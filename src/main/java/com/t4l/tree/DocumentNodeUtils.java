package com.t4l.tree;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.tree.TreeNode;

import org.apache.commons.collections.Predicate;

/**
 * Static helpers for arrays and collections of document nodes.
 */
public class DocumentNodeUtils
{
	/** Accepts the nodes that the given node is the direct parent of. */
	public static class IsChildOfPredicate implements Predicate
	{
		DocumentNode parent;
		public IsChildOfPredicate(DocumentNode parent)
		{
			this.parent = parent;
		}
		public boolean evaluate(Object obj)
		{
			return obj instanceof DocumentNode && ((DocumentNode)obj).getParent() == parent;
		}
	}

	public static DocumentNode[] toDocumentNodeArray(Collection<?> c)
	{
		DocumentNode[] array = new DocumentNode[c.size()];
		int i = 0;
		for (Object obj : c)
			array[i++] = (DocumentNode)obj;
		return array;
	}

	/** Keeps only the DocumentNode entries of the array. */
	public static DocumentNode[] isolateDocumentNodes(Object[] objects)
	{
		List<DocumentNode> list = new ArrayList<DocumentNode>();
		if (objects != null)
			for (Object obj : objects)
				if (obj instanceof DocumentNode)
					list.add((DocumentNode)obj);
		return toDocumentNodeArray(list);
	}

	/** Keeps the nodes that are instances of the given class or interface. */
	public static DocumentNode[] isolateInstancesOf(DocumentNode[] nodes, Class<?> type)
	{
		List<DocumentNode> list = new ArrayList<DocumentNode>();
		for (DocumentNode node : nodes)
			if (type.isInstance(node))
				list.add(node);
		return toDocumentNodeArray(list);
	}

	/** Keeps the nodes that are instances of the given class, in an array of that class. */
	@SuppressWarnings("unchecked")
	public static <T> T[] filterObjects(Class<T> type, DocumentNode[] nodes)
	{
		List<T> list = new ArrayList<T>();
		for (DocumentNode node : nodes)
			if (type.isInstance(node))
				list.add((T)node);
		return list.toArray((T[])Array.newInstance(type, list.size()));
	}

	/** Drops every node whose ancestor is also in the array, and duplicates. */
	public static <T extends DocumentNode> T[] filterRootObjects(T[] nodes)
	{
		List<T> list = new ArrayList<T>();
		for (int i = 0; i < nodes.length; i++)
		{
			T node = nodes[i];
			if (node == null || list.contains(node))
				continue;
			boolean hasAncestor = false;
			for (int j = 0; j < nodes.length && !hasAncestor; j++)
				if (nodes[j] != null && nodes[j] != node && nodes[j].isAncestorOf(node))
					hasAncestor = true;
			if (!hasAncestor)
				list.add(node);
		}
		return toArray(nodes, list);
	}

	/** Drops every node that has a descendant in the array. */
	public static <T extends DocumentNode> T[] filterLeafObjects(T[] nodes)
	{
		List<T> list = new ArrayList<T>();
		for (int i = 0; i < nodes.length; i++)
		{
			T node = nodes[i];
			if (node == null || list.contains(node))
				continue;
			boolean hasDescendant = false;
			for (int j = 0; j < nodes.length && !hasDescendant; j++)
				if (nodes[j] != null && nodes[j] != node && node.isAncestorOf(nodes[j]))
					hasDescendant = true;
			if (!hasDescendant)
				list.add(node);
		}
		return toArray(nodes, list);
	}

	@SuppressWarnings("unchecked")
	private static <T> T[] toArray(T[] template, List<T> list)
	{
		T[] array = (T[])Array.newInstance(template.getClass().getComponentType(), list.size());
		return list.toArray(array);
	}

	/** The distinct parents of the nodes, in order of first appearance; nodes without a parent add nothing. */
	public static DocumentNode[] getParents(DocumentNode[] nodes)
	{
		Set<DocumentNode> parents = new LinkedHashSet<DocumentNode>();
		for (DocumentNode node : nodes)
			if (node != null && node.getParent() != null)
				parents.add(node.getParent());
		return toDocumentNodeArray(parents);
	}

	/** Keeps the nodes that are still part of their document. */
	public static DocumentNode[] isolateChildrenInDocument(DocumentNode[] nodes)
	{
		if (nodes == null)
			return new DocumentNode[0];
		List<DocumentNode> list = new ArrayList<DocumentNode>();
		for (DocumentNode node : nodes)
		{
			if (node == null)
				continue;
			DomDocument doc = node.getDocument();
			if (doc != null && (doc.getRoot() == node || doc.getObjectByID(node.getID()) == node))
				list.add(node);
		}
		return toDocumentNodeArray(list);
	}

	/** Returns the child of parent that is node or an ancestor of node, or null. */
	public static DocumentNode getChildInPath(DocumentNode parent, DocumentNode node)
	{
		while (node != null)
		{
			if (node.getParent() == parent)
				return node;
			node = node.getParent();
		}
		return null;
	}

	/** Sorts the nodes in document order, in place, and returns the same array. */
	public static <T extends DocumentNode> T[] sort(T[] nodes)
	{
		Arrays.sort(nodes, new Comparator<T>() {
			public int compare(T n1, T n2)
			{
				int[] p1 = n1.getTreePosition();
				int[] p2 = n2.getTreePosition();
				for (int i = 0; i < p1.length && i < p2.length; i++)
					if (p1[i] != p2[i])
						return p1[i] < p2[i] ? -1 : 1;
				return p1.length - p2.length;
			}
		});
		return nodes;
	}

	public static TreeNode[] getTreeNodeArrayForDocumentNodeArray(DocumentNode[] nodes)
	{
		TreeNode[] array = new TreeNode[nodes.length];
		for (int i = 0; i < nodes.length; i++)
			array[i] = nodes[i].getTreeNodeView();
		return array;
	}

	public static DocumentNode[] getDocumentNodeArrayForTreeNodeArray(TreeNode[] nodes)
	{
		DocumentNode[] array = new DocumentNode[nodes.length];
		for (int i = 0; i < nodes.length; i++)
			array[i] = ((DocumentNodeInterface.TreeNodeView)nodes[i]).getDocumentNode();
		return array;
	}

	/** The IDs of the nodes and of all their descendants. */
	public static List<Long> getAllIDs(Collection<?> nodes)
	{
		List<Long> ids = new ArrayList<Long>();
		for (Object obj : nodes)
			addIDs((DocumentNode)obj, ids);
		return ids;
	}

	private static void addIDs(DocumentNode node, List<Long> ids)
	{
		if (node == null)
			return;
		ids.add(node.getID());
		for (int i = 0; i < node.getChildCount(); i++)
			addIDs(node.getChildAt(i), ids);
	}

	/**
	 * Returns the preferred ID if neither the document nor the invalid IDs use it; otherwise an ID
	 * above every ID in use.
	 */
	public static long generateUniqueID(long preferredID, DomDocument doc, Set<Long> invalidIDs)
	{
		if (preferredID != -1 && (invalidIDs == null || !invalidIDs.contains(preferredID))
				&& (doc == null || doc.getObjectByID(preferredID, false) == null))
			return preferredID;
		long max = 0;
		if (doc != null && doc.getRoot() != null)
		{
			for (Long id : getAllIDs(Arrays.asList(doc.getRoot())))
				max = Math.max(max, id);
			Object stored = doc.getRoot().attributes.getTransientValue(DocumentNode.MAX_ID_KEY);
			if (stored instanceof Number)
				max = Math.max(max, ((Number)stored).longValue());
		}
		if (invalidIDs != null)
			for (Long id : invalidIDs)
				max = Math.max(max, id);
		// The ID handed out is remembered on the root, so IDs generated before it is used stay apart.
		long id = Math.max(max, preferredID) + 1;
		if (doc != null && doc.getRoot() != null)
			doc.getRoot().attributes.setTransientValue(DocumentNode.MAX_ID_KEY, new Long(id));
		return id;
	}

	public static void guaranteeUniqueID(DocumentNode node, DomDocument doc)
	{
		guaranteeUniqueIDs(Arrays.asList(node), doc, null);
	}

	public static void guaranteeUniqueIDs(Collection<?> nodes, DomDocument doc)
	{
		guaranteeUniqueIDs(nodes, doc, null);
	}

	/**
	 * Gives a new ID to each node (or descendant) whose ID is -1, appears earlier among these
	 * nodes or is held by another node of the document; the IDs of the nodes these replace
	 * (replacedIDs) may be taken over, so a node put back in place of its copy keeps its ID.
	 */
	public static void guaranteeUniqueIDs(Collection<?> nodes, DomDocument doc, Collection<Long> replacedIDs)
	{
		Set<Long> used = new HashSet<Long>();
		for (Object obj : nodes)
			if (obj != null)
				guarantee((DocumentNode)obj, doc, used, replacedIDs);
	}

	private static void guarantee(DocumentNode node, DomDocument doc, Set<Long> used, Collection<Long> replacedIDs)
	{
		long id = node.getID();
		DocumentNode holder = (doc == null || id == -1) ? null : doc.getObjectByID(id, false);
		if (id == -1 || used.contains(id)
				|| (holder != null && holder != node && (replacedIDs == null || !replacedIDs.contains(id))))
		{
			id = generateUniqueID(-1, doc, used);
			node.setID(id);
		}
		used.add(id);
		for (int i = 0; i < node.getChildCount(); i++)
			guarantee(node.getChildAt(i), doc, used, replacedIDs);
	}
}
